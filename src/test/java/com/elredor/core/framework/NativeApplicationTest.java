/*
 * Checks that processEvent runs the Runnables it is given one at a time, in the order they were
 * submitted, on a single thread that is not the caller's.
 */
package com.elredor.core.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class NativeApplicationTest {

	@Test
	public void processEventRunsEachRunnableInOrderOnTheEventThread() throws Exception {
		// Both collections are written on the event thread and read here, hence the synchronized
		// wrappers.
		final List<Integer> order = Collections.synchronizedList(new ArrayList<Integer>());
		final Set<String> threads = Collections.synchronizedSet(new HashSet<String>());
		final CountDownLatch done = new CountDownLatch(50);
		for (int i = 0; i < 50; i++) {
			final int index = i;
			NativeApplication.getInstance().processEvent(new Runnable() {
				public void run() {
					order.add(index);
					threads.add(Thread.currentThread().getName());
					done.countDown();
				}
			});
		}
		// The five-second bound makes a lost Runnable fail the test rather than hang it.
		assertTrue(done.await(5, TimeUnit.SECONDS));
		for (int i = 0; i < 50; i++) {
			assertEquals(Integer.valueOf(i), order.get(i));
		}
		assertEquals(1, threads.size());
		assertNotEquals(Thread.currentThread().getName(), threads.iterator().next());
	}
}
