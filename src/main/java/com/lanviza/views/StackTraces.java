package com.lanviza.views;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Turns throwables into the text the service receives.
 */
public class StackTraces {

    public static String toStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * The message of a trace's first line: "java.lang.IllegalStateException: boom" gives "boom",
     * a line without a message gives the line itself.
     */
    public static String extractMessage(String trace) {
        // Only the first line counts; trim drops a trailing "\r" and surrounding spaces.
        String firstLine = trace.split("\n", 2)[0].trim();
        // Only the first ": " splits: "java.lang.Exception: a: b" gives "a: b".
        int colon = firstLine.indexOf(": ");
        return colon < 0 ? firstLine : firstLine.substring(colon + 2);
    }
}
