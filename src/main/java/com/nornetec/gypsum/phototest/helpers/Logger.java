/*
 * Wraps an SLF4J logger with a short and a long method name for each level, where each long name
 * only forwards to its short form. Variants that take a Throwable print its stack trace to
 * standard error and log the message together with the exception and one line per stack frame. The
 * fatal variants log at error level with a "FATAL: " prefix and return a FatalException instead of
 * throwing it, so callers write throw log.f(...) themselves.
 */
package com.nornetec.gypsum.phototest.helpers;

import org.slf4j.LoggerFactory;

/**
 * Thin wrapper around an SLF4J logger.
 */
public class Logger {

    private final org.slf4j.Logger slflogger;

    public Logger(Class<?> clazz) {
        slflogger = LoggerFactory.getLogger(clazz);
    }

    public static class FatalException extends RuntimeException {
        public FatalException(String err) {
            super(err);
        }
    }

    /**
     * Example: msg "load" with an IOException yields "load: " plus the exception's class and
     * message, followed by each stack frame on its own line.
     */
    private String merge(String msg, Throwable e) {
        e.printStackTrace();
        StackTraceElement[] trace = e.getStackTrace();
        String tr_str = "";
        for (StackTraceElement t : trace) {
            tr_str += t.toString() + "\n";
        }
        return String.format("%s: %s\n%s", msg, e, tr_str);
    }

    public FatalException f(String err) {
        slflogger.error("FATAL: " + err);
        return new FatalException(err);
    }

    /**
     * The returned exception carries only msg; the cause appears only in the log output.
     */
    public FatalException f(String msg, Throwable e) {
        slflogger.error("FATAL: " + merge(msg, e));
        return new FatalException(msg);
    }

    public FatalException fatal(String err) {
        return f(err);
    }

    public FatalException fatal(String msg, Throwable e) {
        return f(msg, e);
    }

    public void e(String err) {
        slflogger.error(err);
    }

    public void e(String msg, Throwable e) {
        slflogger.error(merge(msg, e));
    }

    public void error(String err) {
        e(err);
    }

    public void error(String msg, Throwable e) {
        e(msg, e);
    }

    public void w(String warn) {
        slflogger.warn(warn);
    }

    public void w(String msg, Throwable e) {
        slflogger.warn(merge(msg, e));
    }

    public void warn(String warn) {
        w(warn);
    }

    public void warn(String msg, Throwable e) {
        w(msg, e);
    }

    public void i(String info) {
        slflogger.info(info);
    }

    public void info(String info) {
        i(info);
    }

    public void d(String debug) {
        slflogger.debug(debug);
    }

    public void debug(String debug) {
        d(debug);
    }

    public void t(String trace) {
        slflogger.trace(trace);
    }

    public void trace(String trace) {
        t(trace);
    }
}
