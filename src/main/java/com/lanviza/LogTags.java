package com.lanviza;

/**
 * The tag under which the SDK writes to the Android log.
 */
public final class LogTags {

    public static final String TAG = "LanviZa";

    /**
     * No instances; the class only holds the tag.
     */
    private LogTags() {
    }
}
