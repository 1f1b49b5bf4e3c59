/*
 * A static facade over one SLF4J logger named after DTLogger, so every message is logged under
 * that name, whichever class calls it.
 */
package com.brivoto.dt.core.log;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 统一日志入口，消息使用SLF4J的"{}"占位符。
 */
public class DTLogger {
    private static final Logger log = LoggerFactory.getLogger(DTLogger.class);

    public static void info(String pattern, Object... arguments) {
        log.info(pattern, arguments);
    }

    public static void debug(String pattern, Object... arguments) {
        log.debug(pattern, arguments);
    }

    public static void error(String pattern, Object... arguments) {
        log.error(pattern, arguments);
    }

    /**
     * With a Throwable as the second argument, Java picks this fixed-arity overload before the
     * varargs one, so the stack trace is logged.
     */
    public static void error(String message, Throwable e) {
        log.error(message, e);
    }
}
