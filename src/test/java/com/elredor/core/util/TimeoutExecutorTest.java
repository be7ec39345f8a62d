/*
 * Checks that TimeoutExecutor.executeSync runs a task on the caller's thread and calls timeout()
 * again each period until it answers true. Checks that executeAsync runs the task on another
 * thread and makes no timeout call for a task that ends in time. The setter and executeAsync
 * refuse timeouts under the minimum, and executeSync refuses a null task. NamedThreadFactory must
 * number its threads, and SystemOutRunnable must print with its thread's name.
 */
package com.elredor.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class TimeoutExecutorTest {

	/** Runs until timeout() has been called givesUpOnCall times; timeout() answers true then. */
	static class OverrunningTask implements TimeoutExecutableTask {
		/**
		 * Shared between run and timeout, which may be called on different threads.
		 */
		final AtomicInteger timeoutCalls = new AtomicInteger();
		final int givesUpOnCall;
		volatile String runThread;

		OverrunningTask(int givesUpOnCall) {
			this.givesUpOnCall = givesUpOnCall;
		}

		public void run() {
			runThread = Thread.currentThread().getName();
			// Polls every 20 ms; with givesUpOnCall 0 the loop never runs and run returns at once.
			while (timeoutCalls.get() < givesUpOnCall) {
				sleep(20);
			}
		}

		public boolean timeout() {
			// With givesUpOnCall 2, the first call answers false (1 < 2) and the second answers
			// true.
			return timeoutCalls.incrementAndGet() >= givesUpOnCall;
		}
	}

	@Test
	public void executeSyncCallsTimeoutAgainWhileItAnswersFalse() {
		OverrunningTask task = new OverrunningTask(2);
		long start = System.currentTimeMillis();
		new TimeoutExecutor().executeSync(task, TimeoutExecutor.MINIMUM_TIMEOUT_IN_MILLIS);
		assertEquals(2, task.timeoutCalls.get());
		// timeout answered false once, so a second period had to pass: at least twice the minimum
		// in all.
		assertTrue(System.currentTimeMillis() - start >= 2 * TimeoutExecutor.MINIMUM_TIMEOUT_IN_MILLIS);
		assertEquals(Thread.currentThread().getName(), task.runThread);
	}

	@Test
	public void executeAsyncRunsOnAnotherThreadAndATaskInTimeIsNotTimedOut() throws Exception {
		final CountDownLatch ran = new CountDownLatch(1);
		final AtomicInteger timeoutCalls = new AtomicInteger();
		final String[] runThread = new String[1];
		new TimeoutExecutor().executeAsync(new TimeoutExecutableTask() {
			public void run() {
				runThread[0] = Thread.currentThread().getName();
				ran.countDown();
			}

			public boolean timeout() {
				// This would answer true on any call; the test expects no calls, since run ends at
				// once.
				return timeoutCalls.incrementAndGet() > 0;
			}
		});
		assertTrue(ran.await(5, TimeUnit.SECONDS));
		assertNotEquals(Thread.currentThread().getName(), runThread[0]);
		// Sleeps a full minimum period plus 200 ms, so a timer that did fire would have been
		// counted.
		sleep(TimeoutExecutor.MINIMUM_TIMEOUT_IN_MILLIS + 200);
		assertEquals(0, timeoutCalls.get());
	}

	@Test
	public void theMinimumTimeoutIsKeptBySetterAndExecute() {
		TimeoutExecutor executor = new TimeoutExecutor();
		try {
			executor.setDefaultTimeoutInMillis(10);
			fail("a default under the minimum was accepted");
		} catch (IllegalArgumentException expected) {
		}
		// The refused setter call left the default at 3000.
		assertEquals(3000, executor.getDefaultTimeoutInMillis());
		executor.executeSync(new OverrunningTask(0));

		executor.setDefaultTimeoutInMillis(TimeoutExecutor.MINIMUM_TIMEOUT_IN_MILLIS);
		assertEquals(TimeoutExecutor.MINIMUM_TIMEOUT_IN_MILLIS, executor.getDefaultTimeoutInMillis());
		try {
			executor.executeAsync(new OverrunningTask(0), TimeoutExecutor.MINIMUM_TIMEOUT_IN_MILLIS - 1);
			fail("a timeout under the minimum was accepted");
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test(expected = NullPointerException.class)
	public void aNullTaskIsRefused() {
		new TimeoutExecutor().executeSync(null);
	}

	@Test
	public void namedThreadsLogTheirNameThroughLog() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Autoflush writes each println through at once, and the finally block restores System.out
		// even if an assertion fails.
		System.setOut(new PrintStream(captured, true));
		try {
			NamedThreadFactory factory = new NamedThreadFactory("WORKER_");
			for (int i = 0; i < 2; i++) {
				Thread thread = factory.newThread(new SystemOutRunnable("hello"));
				thread.start();
				// Joining each thread keeps the two lines in order; the factory numbers the
				// threads 1 and 2.
				thread.join();
			}
			assertTrue(new NamedThreadFactory().newThread(null).getName().startsWith(
					NamedThreadFactory.DEFAULT_THREAD_NAME_PREFIX));
		} finally {
			System.setOut(out);
		}
		assertEquals("[IDTK_LOG_DEBUG] hello Thread = WORKER_1" + System.lineSeparator()
				+ "[IDTK_LOG_DEBUG] hello Thread = WORKER_2" + System.lineSeparator(), captured.toString());
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// The interrupt is rethrown unchecked so that run(), which may not throw checked
			// exceptions, can call this method.
			throw new IllegalStateException(e);
		}
	}
}
