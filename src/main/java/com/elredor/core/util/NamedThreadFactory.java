package com.elredor.core.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

public class NamedThreadFactory implements ThreadFactory {

	public static final String DEFAULT_THREAD_NAME_SUFFIX = "NAMED_THREAD_";

	private String threadNameSuffix = null;

	private AtomicLong threadIndex = new AtomicLong(1);

	public NamedThreadFactory() {
		this.threadNameSuffix = DEFAULT_THREAD_NAME_SUFFIX;
	}

	public NamedThreadFactory(String threadNameSuffix) {
		this.threadNameSuffix = threadNameSuffix == null ? DEFAULT_THREAD_NAME_SUFFIX
				: threadNameSuffix;
	}

	public Thread newThread(Runnable runnable) {

		String threadName = new StringBuilder(this.threadNameSuffix)
				.append(threadIndex.getAndIncrement()).toString();

		return new Thread(runnable, threadName);
	}

}
