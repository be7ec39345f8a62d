package com.elredor.core.framework;

import com.elredor.core.util.NamedThreadFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The application as the engine sees it. processEvent hands a runnable to the engine's event
 * thread, which runs the runnables one at a time in the order they were given.
 */
public class NativeApplication {

	private static final NativeApplication INSTANCE = new NativeApplication();

	private final ExecutorService eventThread = Executors
			.newSingleThreadExecutor(new NamedThreadFactory("ENGINE_EVENT_THREAD_"));

	public static NativeApplication getInstance() {
		return INSTANCE;
	}

	public void processEvent(Runnable event) {
		eventThread.execute(event);
	}
}
