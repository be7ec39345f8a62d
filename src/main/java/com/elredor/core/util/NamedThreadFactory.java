/*
 * Creates threads named by a fixed prefix followed by a counter that starts at 1, so a factory
 * built with no prefix or a null prefix names its first two threads NAMED_THREAD_1 and
 * NAMED_THREAD_2.
 */
package com.elredor.core.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class NamedThreadFactory implements ThreadFactory {

	public static final String DEFAULT_THREAD_NAME_PREFIX = "NAMED_THREAD_";

	private String threadNamePrefix = null;

	private AtomicLong threadIndex = new AtomicLong(1);

	public NamedThreadFactory() {
		this.threadNamePrefix = DEFAULT_THREAD_NAME_PREFIX;
	}

	public NamedThreadFactory(String threadNamePrefix) {
		this.threadNamePrefix = threadNamePrefix == null ? DEFAULT_THREAD_NAME_PREFIX
				: threadNamePrefix;
	}

	public Thread newThread(Runnable runnable) {

		// getAndIncrement is atomic, so threads created at the same time from different callers
		// still get distinct numbers.
		String threadName = new StringBuilder(this.threadNamePrefix)
				.append(threadIndex.getAndIncrement()).toString();

		return new Thread(runnable, threadName);
	}

}
