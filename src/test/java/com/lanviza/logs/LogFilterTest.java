package com.lanviza.logs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.lanviza.log.LogFilter;
import com.lanviza.views.ProcessUtils;

import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** The built-in log filter's rules, and which processes a new log reader would kill. */
public class LogFilterTest {

    @Test
    public void dropsNoiseTagsAndKnownMessagesOnly() {
        LogFilter filter = new LogFilter();
        // These tags are dropped whatever the message.
        for (String tag : new String[]{"dalvikvm", "libc", "memmalloc", "NativeCrypto", "TS_DISCARD_TEST"}) {
            assertFalse(tag, filter.accept("D", tag, "anything"));
        }
        // (level, tag, message): the tag is the second argument, matched exactly
        assertTrue(filter.accept("libc", "D", "anything"));
        // The tag match is case-sensitive.
        assertTrue(filter.accept("D", "LIBC", "anything"));

        // These two messages are dropped only under the System.out tag.
        assertFalse(filter.accept("I", "System.out", "Thread-3 calls detatch()"));
        assertFalse(filter.accept("I", "System.out", "x (ApacheHTTPLog):isShipBuild y"));
        assertTrue(filter.accept("I", "System.out", "hello"));
        assertTrue(filter.accept("I", "Other", "x (ApacheHTTPLog):isShipBuild y"));

        // These are dropped under any tag; the RegisterTcmMonitor message only when it comes from
        // that class.
        assertFalse(filter.accept("D", "Any", "get result from proxy >>"));
        assertFalse(filter.accept("D", "Any", "RegisterTcmMonitor from: org.apache.http.impl.conn.TcmIdleTimerMonitor"));
        assertTrue(filter.accept("D", "Any", "RegisterTcmMonitor from: elsewhere"));
    }

    @Test
    public void listsOnlyRunningLogcatProcesses() throws Exception {
        File dir = Files.createTempDirectory("logcat").toFile();
        File logcat = new File(dir, "logcat");
        File other = new File(dir, "other");
        for (File script : new File[]{logcat, other}) {
            // The script blocks on read, so it keeps running until it is destroyed. Only the file
            // named "logcat" should be listed.
            Files.write(script.toPath(), "#!/bin/sh\nread x\n".getBytes());
            assertTrue(script.setExecutable(true));
        }
        Process a = new ProcessBuilder(logcat.getPath()).start();
        Process b = new ProcessBuilder(other.getPath()).start();
        try {
            // Gives both processes time to start.
            Thread.sleep(300);
            String pid = String.valueOf(a.pid());
            List<String> pids = ProcessUtils.getPids();
            assertTrue(pids.contains(pid));
            assertFalse(pids.contains(String.valueOf(b.pid())));
            // The test's own process is never listed.
            assertFalse(pids.contains(String.valueOf(ProcessHandle.current().pid())));
            // Commas around the list keep one pid from matching inside a longer one.
            assertTrue(("," + ProcessUtils.getPidsOfUid(uid()) + ",").contains("," + pid + ","));
            assertFalse(ProcessUtils.belongsToUid((int) a.pid(), uid() + 1));
        } finally {
            a.destroy();
            b.destroy();
        }
    }

    private static int uid() throws Exception {
        // The owner of /proc/self is this process's uid, so uid() + 1 is a uid that does not own
        // the script.
        return (Integer) Files.getAttribute(new File("/proc/self").toPath(), "unix:uid");
    }
}
