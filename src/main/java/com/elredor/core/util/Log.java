package com.elredor.core.util;

/**
 * The engine's log: writes each message to standard output, tagged with its level.
 */
public class Log {

	public enum LogLevel {
		IDTK_LOG_DEBUG, IDTK_LOG_INFO, IDTK_LOG_ERROR
	}

	public static void log(LogLevel level, String message) {
		System.out.println("[" + level + "] " + message);
	}
}
