/*
 * Exercises the core utilities: a timeout executor's synchronous and asynchronous runs, a naming
 * thread factory, and the application's event queue. The asynchronous task and the event handlers
 * end on other threads, so CountDownLatches with 10-second limits let the run wait for them.
 * Elapsed times are rounded down before printing, so the output does not change between runs.
 */
package com.elredor.example;

import com.elredor.core.framework.NativeApplication;
import com.elredor.core.util.NamedThreadFactory;
import com.elredor.core.util.SystemOutRunnable;
import com.elredor.core.util.TimeoutExecutableTask;
import com.elredor.core.util.TimeoutExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static com.elredor.example.EngineExample.print;

/** The core utilities. */
class CoreExample {

	static void run() throws Exception {
		TimeoutExecutor executor = new TimeoutExecutor();
		print("core default timeout " + executor.getDefaultTimeoutInMillis() + " ms, minimum "
				+ TimeoutExecutor.MINIMUM_TIMEOUT_IN_MILLIS + " ms");
		// 10 ms is tried only to show the check: if the executor rejects it, the catch prints the
		// reason and the run continues.
		try {
			executor.setDefaultTimeoutInMillis(10);
		} catch (IllegalArgumentException e) {
			print("core setDefaultTimeoutInMillis(10) refused: " + e.getMessage());
		}

		final AtomicInteger inTimeCalls = new AtomicInteger();
		long start = System.currentTimeMillis();
		// A 200 ms task under a 1000 ms limit; the counter shows whether timeout() was ever asked.
		executor.executeSync(new TimeoutExecutableTask() {
			public void run() {
				sleep(200);
			}

			public boolean timeout() {
				inTimeCalls.incrementAndGet();
				return true;
			}
		}, 1000);
		print("core executeSync of a 200 ms task with a 1000 ms timeout ended after "
				+ (System.currentTimeMillis() - start) / 100 * 100 + " ms; timeout() calls: "
				+ inTimeCalls.get());

		final AtomicInteger overrunCalls = new AtomicInteger();
		final CountDownLatch ended = new CountDownLatch(1);
		start = System.currentTimeMillis();
		executor.executeAsync(new TimeoutExecutableTask() {
			public void run() {
				// works until timeout() gives up
				while (overrunCalls.get() < 2) {
					sleep(50);
				}
				ended.countDown();
			}

			public boolean timeout() {
				int call = overrunCalls.incrementAndGet();
				print("core   timeout() call " + call + " after "
						+ (System.currentTimeMillis() - start) / 500 * 500 + " ms, answers "
						+ (call == 2));
				// Answers false on the first call and true on the second.
				return call == 2;
			}

			// The outer start is reassigned above, so the anonymous class cannot capture it; this
			// field gives timeout() its own start, taken when the task is built.
			long start = System.currentTimeMillis();
		}, 1000);
		// await's result is ignored, so after 10 seconds the run goes on even if the task never
		// finished.
		ended.await(10, TimeUnit.SECONDS);
		print("core executeAsync of an overrunning task gave up after " + overrunCalls.get()
				+ " timeout() calls");

		NamedThreadFactory factory = new NamedThreadFactory("EXAMPLE_WORKER_");
		for (String message : new String[] { "first message", "second message" }) {
			Thread thread = factory.newThread(new SystemOutRunnable(message));
			thread.start();
			// Joining before the next start runs the two threads one after the other, so their
			// output keeps this order.
			thread.join();
		}

		final List<String> events = new ArrayList<String>();
		final CountDownLatch processed = new CountDownLatch(3);
		for (final String name : new String[] { "event 1", "event 2", "event 3" }) {
			NativeApplication.getInstance().processEvent(new Runnable() {
				public void run() {
					events.add(name + " on " + Thread.currentThread().getName());
					processed.countDown();
				}
			});
		}
		// Waits until all three handlers have run, or for 10 seconds at most.
		processed.await(10, TimeUnit.SECONDS);
		print("core processEvent ran, in order: " + events);
	}

	/**
	 * Turns an interrupt into an unchecked exception, so the callers above need no throws clause
	 * for it.
	 */
	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			throw new IllegalStateException(e);
		}
	}
}
