package com.lanviza.log;

/**
 * the sink supplied in the constructors will be called with
 * parsed log values.
 */
public interface LogSink
{
    /**
     * timestamp is in milliseconds; level is a one-letter priority such as "D".
     */
    void onLogEntry(long timestamp, String level, String tag, String message);

    /** called when the reader could not deliver any log */
    void onFinished();
}
