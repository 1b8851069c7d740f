/*
 * Wraps an SLF4J logger for one class, with a short and a long method name per level; the long
 * names delegate to the short ones. Variants that take a Throwable append the exception and its
 * stack frames to the message. The fatal methods log at error level with a "FATAL: " prefix and
 * return a FatalException rather than throw it, so callers write "throw Log.f(...)".
 */
package com.nornetec.haka.phototest.helpers;

import org.slf4j.LoggerFactory;

public class Logger {
	private final org.slf4j.Logger slflogger;
	public Logger(Class<?> c) { slflogger = LoggerFactory.getLogger(c); }

	/**
	 * Also prints the trace to standard error, so the stack appears there and again in the log.
	 */
	private String merge(String msg, Throwable e) {
		e.printStackTrace();

		String stack = "";
		for (StackTraceElement se : e.getStackTrace()) {
			stack += se.toString() + "\n";
		}
		return String.format("%s: %s\n%s", msg, e, stack);
	}

	// Fatal
	public static class FatalException extends RuntimeException {
		public FatalException(String msg) { super(msg); }
	}
	public FatalException f(String msg) {
		slflogger.error("FATAL: " + msg);
		return new FatalException(msg);
	}
	public FatalException f(String msg, Throwable e) {
		slflogger.error("FATAL: " + merge(msg, e));
		// The exception carries only msg; the cause survives only in the log.
		return new FatalException(msg);
	}
	public FatalException fatal(String msg) { return f(msg); }
	public FatalException fatal(String msg, Throwable e) { return f(msg, e); }

	// Error
	public void e(String msg) {
		slflogger.error(msg);
	}
	public void e(String msg, Throwable e) {
		slflogger.error(merge(msg, e));
	}
	public void error(String msg) { e(msg); }
	public void error(String msg, Throwable e) { e(msg, e); }

	// Warn
	public void w(String msg) {
		slflogger.warn(msg);
	}
	public void w(String msg, Throwable e) {
		slflogger.warn(merge(msg, e));
	}
	public void warn(String msg) { w(msg); }
	public void warn(String msg, Throwable e) { w(msg, e); }

	// Info
	public void i(String msg) {
		slflogger.info(msg);
	}
	public void info(String msg) { i(msg); }

	// Debug
	public void d(String msg) {
		slflogger.debug(msg);
	}
	public void debug(String msg) { d(msg); }

	// Trace
	public void t(String msg) {
		slflogger.trace(msg);
	}
	public void trace(String msg) { t(msg); }
}
