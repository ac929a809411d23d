package com.lanviza.log;

import android.util.Log;

import com.lanviza.LogTags;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A LogfileReader continuously reads and parses binary entries from the Android
 * log file, passing each entry of this process to the {@link LogSink} supplied in the
 * constructor.
 */
public class LogfileReader extends BaseLogReader
{
    protected static final String LOGFILE_THREAD_NAME = "lanviza-logfile-reader";
    public  static final String LOG_PATH = "/dev/log/main";
    private static final int MAX_FAILURES = 20;
    private static final int BUFFER_SIZE = 4096;

    /** translation array for priority name strings */
    private static final String[] LEVEL_NAMES = {"V", "V", "V", "D", "I", "W", "E", "A"};

    private FileInputStream logStream;

    /** the number of reads from the log file */
    private volatile int linesRead = 0;


    /** true once the failure was reported to the sink */
    private final AtomicBoolean failureReported = new AtomicBoolean();

    /** stops reading and reports the failure if nothing was read from the log file in time */
    private TimerTask watchdog = new TimerTask() {
        @Override
        public void run() {
            // Runs once on the timer thread. It acts only when no read succeeded within the 2
            // seconds, and otherwise does nothing.
            if (linesRead == 0) {
                Log.d(LogTags.TAG, "Logfile watchdog woke up, and no logs were read");
                stopReading();

                // close player stream
                try {
                    // logStream is assigned before the timer is scheduled, so it is not null here.
                    logStream.close();
                } catch (Throwable ignored) {}

                // Guards against a second onFinished, since the error path in run() reports
                // through the same flag.
                if (failureReported.compareAndSet(false, true)) {
                    sink.onFinished();
                }
            }
        }
    };

    /**
     *
     * @param $sink the sink to report log entries to
     */
    public LogfileReader(LogSink $sink) {
        super($sink);
        setName(LOGFILE_THREAD_NAME);
    }

    /**
     * Read log entries, exit when told to stop or till EOF.
     */
    @Override
    public void run() {

        // One buffer is reused for every read, and an entry only lives in it until the next read.
        byte[] buffer = new byte[BUFFER_SIZE];
        Timer watchdogTimer = null;

        try {
            logStream = new FileInputStream(LOG_PATH);

            // schedule watchdog task, will stop reading after 2 seconds in case nothing was read
            watchdogTimer = new Timer("lanviza-log-watchdog");
            // A single run after 2000 ms. The normal exit path cancels it.
            watchdogTimer.schedule(watchdog, 2000L);

            while (!stopped) {
                // While paused nothing is read from the log; the flag is polled once per second.
                if (paused) {
                    Thread.sleep(1000);
                    continue;
                }
                // Each read is treated as one whole log entry that starts at buffer[0].
                int count = logStream.read(buffer);
                if (count < 0) {
                    Log.e(LogTags.TAG, "Can't read from Android log file ");
                    break;
                }
                // Counts reads, not lines. Any successful read disarms the watchdog.
                linesRead++;

                LogEntry entry = parseEntry(buffer, count, pid);
                if (entry != null) {
                    sink.onLogEntry(entry.timestamp, entry.level, entry.tag, entry.message);
                }
            } // end of while loop

            if (logStream != null) {
                try {
                    logStream.close();
                } catch (IOException ioe) {
                    Log.e(LogTags.TAG, "IOException", ioe);
                }
            }

            watchdog.cancel();
            watchdogTimer.cancel();


        } catch (Throwable ignored) {

            if (logStream != null) {
                try {
                    logStream.close();
                } catch (IOException ioe) {
                    Log.e(LogTags.TAG, "IOException", ioe);
                }
            }

            if (watchdogTimer != null) {
                watchdog.cancel();
                watchdogTimer.cancel();
            }

            // Any failure, including the log file not existing, reaches the sink as a single
            // onFinished.
            if (failureReported.compareAndSet(false, true)) {
                sink.onFinished();
            }

        }
    }

    /**
     * Return a LogEntry object form a given byte array, or return null if current entry is not part
     * of this pid.
     *
     * @param array the byte buffer containing the log entry
     * @param len   the length of data in array
     * @param myPid the current PID
     * @return a LogEntry object, or null if pid didn't match
     */
    LogEntry parseEntry(byte[] array, int len, int myPid) {

        final LogEntry entry = new LogEntry();

        // bytes 4-7 are the pid, little endian
        final int entryPid = (array[4] & 0xFF) | ((array[5] & 0xFF) << 8) | ((array[6] & 0xFF) << 16) | ((array[7] & 0xFF) << 24);

        // if this entry does not belong to our pid, ignore it
        if (entryPid != myPid) {
            return null;
        }
        entry.pid = String.valueOf(entryPid);

        // bytes 12-15 are the seconds, bytes 16-19 the nanoseconds
        final int sec = (array[12] & 0xFF) | ((array[13] & 0xFF) << 8) | ((array[14] & 0xFF) << 16) | ((array[15] & 0xFF) << 24);
        final int nsec = (array[16] & 0xFF) | ((array[17] & 0xFF) << 8) | ((array[18] & 0xFF) << 16) | ((array[19] & 0xFF) << 24);
        // sec * 1000L widens to long before multiplying. Nanoseconds are truncated to whole
        // milliseconds, e.g. sec=100, nsec=250900000 gives 100250.
        entry.timestamp = (sec * 1000L) + (nsec / 1000000L);

        // first two bytes are the payload length
        final int payloadLength = (array[0] & 0xFF) | ((array[1] & 0xFF) << 8);

        // the payload starts at byte 20: priority byte, tag, nul, message, nul
        final byte level = array[20];
        // The header is 20 bytes, so the payload ends at 20 + payloadLength, and the nul scans
        // stop there.
        final int payloadEnd = 20 + payloadLength;

        final int tagEnd = indexOfNul(array, 21, payloadEnd);
        final int messageStart = tagEnd + 1;
        int messageEnd = indexOfNul(array, messageStart, payloadEnd);
        // With no terminating nul in the payload, the message ends at len - 1, so the last byte of
        // the read is left out.
        if (messageEnd == -1) {
            messageEnd = len - 1;
        }

        // remove a newline symbol from the end
        int finalLen = messageEnd;
        // Only one trailing newline is dropped.
        if (finalLen > 0 && array[finalLen - 1] == '\n') {
            --finalLen;
        }

        // bundle the values into the entry fields.
        entry.tag = new String(array, 21, tagEnd - 21);
        entry.message = new String(array, messageStart, finalLen - messageStart);

        // unknown priorities are reported as debug
        if (level <= 7) {
            // Priorities 0 to 7 map through LEVEL_NAMES, and 0, 1 and 2 all read as "V".
            entry.level = LEVEL_NAMES[level];
        } else {
            entry.level = "D";
        }

        return entry;
    }

    /**
     * Returns the index of the first nul in [start, end), or -1 if there is none.
     */
    private int indexOfNul(byte[] array, int start, int end) {
        int index = start;
        while (index < end) {
            if (array[index] == '\0') {
                return index;
            }
            index++;
        }

        return -1;
    }

}
