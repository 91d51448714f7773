/*
 * One global switch, false by default, read by AppSettings.isLogToFile on each call.
 */
package com.brivirel.core;

/**
 * The help library's debug switch: with it FileLogger writes to logcat and to files/log.txt.
 */
public class DebugConfig {
    public static boolean debug = false;
}
