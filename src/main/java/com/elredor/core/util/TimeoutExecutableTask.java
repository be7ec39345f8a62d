package com.elredor.core.util;

/**
 * A task for TimeoutExecutor. timeout() is called each time the task runs past its timeout, and
 * answers whether the task gives up; while it answers false, it is called again after another
 * timeout.
 */
public interface TimeoutExecutableTask {

	public void run();

	public boolean timeout();
}
