// Stand-in for the event fabric's logging: writes through java.util.logging under the source's class.
package com.alvitra;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class Trace {

    public static void logInfo(Object source, String message) {
        logger(source).info(message);
    }

    public static void logDebug(Object source, String message) {
        logger(source).fine(message);
    }

    public static void logError(Object source, String message) {
        logger(source).severe(message);
    }

    public static void logException(Object source, Throwable exception, boolean withStackTrace) {
        logger(source).log(Level.SEVERE, exception.toString(), withStackTrace ? exception : null);
    }

    // Callers pass either an object or, from static code, a class.
    private static Logger logger(Object source) {
        return Logger.getLogger((source instanceof Class ? (Class<?>) source : source.getClass()).getName());
    }
}
