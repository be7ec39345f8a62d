/*
 * Logs the given message with the current thread's name at debug level, then flushes standard
 * output.
 */
package com.elredor.core.util;

public class SystemOutRunnable implements Runnable {

	private String message = null;

	public SystemOutRunnable(String message) {
		super();
		this.message = message;
	}

	public void run() {

		// String.valueOf turns a null message into the text "null" instead of throwing.
		Log.log(Log.LogLevel.IDTK_LOG_DEBUG, new StringBuilder(String.valueOf(this.message))
				.append(" Thread = ").append(Thread.currentThread().getName())
				.toString());
		System.out.flush();
	}
}
