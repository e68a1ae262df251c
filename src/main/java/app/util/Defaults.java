package app.util;

/** Fixed values of the annotation editor. */
public class Defaults {
    /** Milliseconds a single click waits, so a double click can replace it. */
    public static int traceCategory = 250;

    /** A new shape must be wider or higher than this (page units) to be kept. */
    public static int minimumSize = 5;
}
