/*
 * Routes every logging entry point to one private print method that takes an android.util.Log
 * priority. The many public names are aliases that only fix the priority: debug, info, warn or
 * error. print turns the tag into a String and the message into text. It appends a stack trace
 * when a Throwable comes either as the message or on its own.
 */
package com.brivirel.notepad.core;

import android.util.Log;

/**
 * The app's one logger. A tag may be a String, a Class or any object (its class name is used);
 * a message may be a String or a Throwable.
 */
public final class Logger {

    private Logger() {
    }

    private static String tag(Object tag) {
        if (tag instanceof String) {
            return (String) tag;
        }
        if (tag instanceof Class) {
            return ((Class<?>) tag).getSimpleName();
        }
        // A null tag falls back to the fixed tag Notepad, and any other object is named by its
        // class, so passing an activity instance gives that activity's simple class name.
        return tag == null ? "Notepad" : tag.getClass().getSimpleName();
    }

    private static void print(int priority, Object tag, Object message, Throwable t) {
        // A Throwable message replaces any separate one and prints as its toString followed by its
        // stack.
        if (message instanceof Throwable) {
            t = (Throwable) message;
            message = t.toString();
        }
        // String.valueOf makes a null message print as null instead of throwing.
        String text = String.valueOf(message);
        if (t != null) {
            text += '\n' + Log.getStackTraceString(t);
        }
        Log.println(priority, tag(tag), text);
    }

    public static void verbose(Object tag, Object message) {
        print(Log.VERBOSE, tag, message, null);
    }

    public static void debug(Object tag, Object message) {
        print(Log.DEBUG, tag, message, null);
    }

    public static void d(Object tag, Object message) {
        debug(tag, message);
    }

    public static void debugWithTag(Object tag, Object message) {
        debug(tag, message);
    }

    public static void logDebug(Object tag, Object message) {
        debug(tag, message);
    }

    public static void logEvent(Object tag, Object message) {
        debug(tag, message);
    }

    public static void info(Object tag, Object message) {
        print(Log.INFO, tag, message, null);
    }

    public static void log(Object tag, Object message) {
        info(tag, message);
    }

    /** A format with arguments; a Throwable among the arguments is logged with its stack. */
    public static void log(Object tag, String format, Object... args) {
        Throwable t = null;
        // If several Throwables are passed, the last one wins.
        for (Object arg : args) {
            if (arg instanceof Throwable) {
                t = (Throwable) arg;
            }
        }
        // With a Throwable present the format is logged unformatted, so placeholders stay as
        // written: log(tag, "x=%d", 3, e) prints x=%d followed by the stack of e.
        print(Log.INFO, tag, t != null ? format : String.format(format, args), t);
    }

    public static void warn(Object tag, Object message) {
        print(Log.WARN, tag, message, null);
    }

    public static void warning(Object tag, Object message) {
        warn(tag, message);
    }

    public static void logWarning(Object tag, Object message) {
        warn(tag, message);
    }

    public static void error(Object tag, Object message) {
        print(Log.ERROR, tag, message, null);
    }

    public static void error(Object tag, String message, Throwable t) {
        print(Log.ERROR, tag, message, t);
    }

    public static void logError(Object tag, Object message) {
        error(tag, message);
    }

    public static void logException(Object tag, Throwable t) {
        error(tag, t);
    }

    public static void reportException(Object tag, Throwable t) {
        error(tag, t);
    }
}
