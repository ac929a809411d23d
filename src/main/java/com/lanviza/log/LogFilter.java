/*
 * Drops noisy log entries before they are kept: entries from a few system tags and a handful of
 * known chatter messages are rejected, and everything else passes.
 */
package com.lanviza.log;

import com.lanviza.LanviZa;

public class LogFilter implements LanviZa.LogEventFilter {

    private static final String LIBC_TAG = "libc";
    private static final String DALVIK_TAG = "dalvikvm";
    private static final String MEMMALLOC_TAG = "memmalloc";
    private static final String NATIVE_CRYPTO_TAG = "NativeCrypto";
    private static final String SYSTEM_OUT_TAG = "System.out";

    private static final String DETACH_MESSAGE = "calls detatch()";
    private static final String[] IGNORED_MESSAGES = {
            "(HTTPLog)-Static: isSBSettingEnabled",
            "(ApacheHTTPLog):isShipBuild",
            "(ApacheHTTPLog):isSBSettingEnabled",
            "(ApacheHTTPLog):getDebugLevel",
            "(ApacheHTTPLog):Smart Bonding Setting is"
    };

    /**
     * The level is never consulted; tag and message must be non-null since methods are called on
     * both. For example, tag "System.out" with message "View calls detatch()" returns false, while
     * the same message under tag "MyApp" returns true.
     */
    @Override
    public boolean accept(String level, String tag, String message) {
        // Ignore all logs of these tags.
        if (
                tag.equals(DALVIK_TAG) ||

                tag.equals(LIBC_TAG) ||

                tag.equals(MEMMALLOC_TAG) ||

                tag.equals(NATIVE_CRYPTO_TAG) ||

                tag.equals("TS_DISCARD_TEST")) {
            return false;
        }

        if (tag.equals(SYSTEM_OUT_TAG)) {

            if (message.endsWith(DETACH_MESSAGE)) {
                return false;
            }

            // Substring matches, so the text may appear anywhere in the message.
            for (String ignoredMessage : IGNORED_MESSAGES) {
                if (message.contains(ignoredMessage)) {
                    return false;
                }
            }
        }

        // This and the next check apply to every tag; the second needs an exact, whole-message
        // match.
        if (message.endsWith("get result from proxy >>")){
            return false;
        }

        if (message.equals("RegisterTcmMonitor from: org.apache.http.impl.conn.TcmIdleTimerMonitor")) {
            return false;
        }

        return true;
    }
}
