/*
 * Runs a task on the caller's thread or on a new thread while a timer watches it. When the timeout
 * passes and the task has not finished, the task's timeout() is asked what to do. Each call builds
 * its own InnerTimeoutExecutor, so every run has its own timer, flag and thread.
 */
package com.elredor.core.util;

import java.util.TimerTask;

public class TimeoutExecutor {

	public static final long MINIMUM_TIMEOUT_IN_MILLIS = 1000;

	/**
	 * Used by the one-argument overloads; the setter keeps it at or above
	 * MINIMUM_TIMEOUT_IN_MILLIS.
	 */
	private long defaultTimeoutInMillis = 3000;

	public void executeSync(TimeoutExecutableTask task) {
		this.executeSync(task, this.defaultTimeoutInMillis);
	}

	public void executeSync(TimeoutExecutableTask task, long timeoutInMillis) {
		new InnerTimeoutExecutor().execute(true, task, timeoutInMillis);
	}

	public void executeAsync(TimeoutExecutableTask task) {
		this.executeAsync(task, this.defaultTimeoutInMillis);
	}

	public void executeAsync(TimeoutExecutableTask task, long timeoutInMillis) {
		new InnerTimeoutExecutor().execute(false, task, timeoutInMillis);
	}

	public void setDefaultTimeoutInMillis(long timeoutInMillis) {

		if (timeoutInMillis < MINIMUM_TIMEOUT_IN_MILLIS) {
			throw new IllegalArgumentException(
					"The minimum timeout in milliseconds must be "
							+ MINIMUM_TIMEOUT_IN_MILLIS + ".");
		}

		this.defaultTimeoutInMillis = timeoutInMillis;
	}

	public long getDefaultTimeoutInMillis() {
		return this.defaultTimeoutInMillis;
	}

	/**
	 * Holds the state of one run: it is started once through execute, and its timer thread and
	 * worker share the executed flag.
	 */
	private class InnerTimeoutExecutor {

		private TimeoutExecutableTask task;
		private Executor executor = new Executor();
		private Thread thread = new Thread(executor);

		private long timeoutInMillis = 0;

		/**
		 * Volatile because the worker writes it and the timer thread reads it.
		 */
		private volatile boolean executed = false;

		private java.util.Timer timer = new java.util.Timer();
		private TimeoutTask timeoutTask = new TimeoutTask();

		public void execute(boolean sync, TimeoutExecutableTask task,
				long timeoutInMillis) {

			if (task == null) {
				throw new NullPointerException(
						"The given task cannot be null.");
			}

			if (timeoutInMillis < MINIMUM_TIMEOUT_IN_MILLIS) {
				throw new IllegalArgumentException(
						"The minimum timeout in milliseconds must be "
								+ MINIMUM_TIMEOUT_IN_MILLIS + ".");
			}

			this.task = task;
			this.timeoutInMillis = timeoutInMillis;
			this.executed = false;

			// The timer is started before the task runs, so the timeout period also covers the
			// synchronous case, where the call below blocks until the task returns.
			this.timer.schedule(this.timeoutTask, timeoutInMillis);

			if (sync) {
				this.executor.run();
			} else {
				this.thread.start();
			}
		}

		/**
		 * When the task finishes normally, it sets executed and then cancels the timer, so no
		 * later timeout check fires. If task.run throws, neither step happens, and timeout() is
		 * still consulted.
		 */
		private class Executor implements Runnable {
			public void run() {
				InnerTimeoutExecutor.this.task.run();
				InnerTimeoutExecutor.this.executed = true;
				InnerTimeoutExecutor.this.timer.cancel();
			}
		}

		private class TimeoutTask extends TimerTask {

			public void run() {

				// The timer thread runs this check; a task that has already finished is never
				// asked about its timeout.
				if (!InnerTimeoutExecutor.this.executed) {

					// A false result means "keep waiting": the same timeout is scheduled again, so
					// with a 3000 ms timeout, timeout() is asked at about 3 s, 6 s and so on. A
					// true result stops the checks.
					boolean isTimeout = InnerTimeoutExecutor.this.task.timeout();

					if (!isTimeout) {
						// a TimerTask can only be scheduled once, so a fresh one is needed
						InnerTimeoutExecutor.this.timeoutTask = new TimeoutTask();
						InnerTimeoutExecutor.this.timer.schedule(
								InnerTimeoutExecutor.this.timeoutTask,
								InnerTimeoutExecutor.this.timeoutInMillis);
					}
				}
			}
		}
	}
}
