package net.brironix.app.util;

/**
 * Turns an exception into one line for the log.
 */
public final class ErrorUtil {
	public static String describe(Throwable t) {
		return t == null ? "" : t.getClass().getName() + ": " + t.getMessage();
	}
}
