package com.lanviza.log;

import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.views.FeedbackKeys;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A LogcatReader continuously reads and parses the output of logcat,
 * passing each line of this process to the {@link LogSink} supplied in the
 * constructor.
 */
public class LogcatReader extends BaseLogReader
{
    protected static final String LOGCAT_THREAD_NAME = "lanviza-logcat-reader";

    /** a reader stream of logcat results */
    private InputStreamReader reader;

    /** line matcher */
    private Pattern LINE_PATTERN = null;

    /** current year */
    private final int year;

    /** cached string version of pid (saves some cycles) */
    private final String pidString;

    /**
     * Create a new Logcat Reader thread
     * @param $sink the LogSink
     */
    public LogcatReader(LogSink $sink) {
        super($sink);
        setName(LOGCAT_THREAD_NAME);
        // Logcat lines carry no year, so the year at construction is prefixed to every line.
        // Entries read after a year change keep the old year.
        year = Calendar.getInstance().get(Calendar.YEAR);
        pidString = String.valueOf(pid);
    }

    /**
     * Read log entries, exit when told to stop or till EOF.
     */
    @Override
    public void run() {
        String line;
        Process process = null;

        try {
            process = Runtime.getRuntime().exec(FeedbackKeys.LOGCAT_COMMAND);
            reader = new InputStreamReader(process.getInputStream());
            BufferedReader in = new BufferedReader(reader);

            while (!stopped) {

                // readLine blocks until logcat prints, so stopReading takes effect only after the
                // next line or the end of the stream.
                line = in.readLine();
                if (line == null) {
                    break;
                }

                // Lines read while paused are discarded, not buffered, so the pipe keeps draining.
                if (!paused) {
                    LogEntry entry = parseLine(line, pidString);
                    if (entry == null) {
                        // Skipping here also skips the sleep and the eofSeen update.
                        continue;
                    }

                    // report back to our LogSink client.
                    sink.onLogEntry(entry.timestamp, entry.level, entry.tag, entry.message);
                }

                Thread.sleep(1);
                // Set after the first line that was either paused or produced an entry. If no such
                // line came, the sink gets onFinished.
                eofSeen = true;
            }

            if (!eofSeen) {
                sink.onFinished();
            }
            // Reached only when the loop ends without an exception.
            process.destroy();

        } catch (Throwable e) {
            Log.e(LogTags.TAG, "Throwable", e);
            if (process != null) {
                process.destroy();
            }
        }

        if (reader != null) {
            try {
                reader.close();
            } catch (Throwable ex) {
                // ignored
            }
        }

        reader = null;
    }

    @Override
    public void stopReading() {
        super.stopReading();
    }


    /**
     * parse a given line from logcat output, and return back a LogEntry
     * object. In case of original line that is not a LogEntry, return null
     * instead (e.g. out-of-band strings)
     *
     * A typical logcat line looks like this:
     * <pre>09-09 15:41:45.246 I/ActivityManager(  368): something something</pre>
     *
     * @param $line a line of input from logcat
     * @param pidStr the pid whose lines are accepted
     * @return a LogEntry bean, or null if not parsed
     */
    LogEntry parseLine(String $line, String pidStr ) {

        LogEntry m = new LogEntry();

        if (LINE_PATTERN == null) {
            // Compiled once per instance, on first use. Groups: 1 date and time, 2 one-letter
            // level, 3 tag (up to the first "(pid):"), 4 pid, 5 message.
            LINE_PATTERN = Pattern.compile("^([0-9]{2}-[0-9]{2} [0-9]{2}:[0-9]{2}:[0-9]{2}.[0-9]{3}) (\\w)/([\\s\\w\\.\\-_\\(\\)\\[\\]\\{\\}\\#\\$\\%\\^\\&\\*\\@\\<\\>\\\\\\/\\:]+?)\\s*\\(\\s*(\\d+)\\s*\\):\\s?(.*)$");
        }

        Matcher matcher = LINE_PATTERN.matcher($line);
        if (!matcher.matches()) {
            return null;
        }

        // match pid(we ignore PIDs other than the one our android runtime belongs to)
        m.pid = matcher.group(4);
        // The pid is compared as text, e.g. group "368" matches only pidStr "368".
        if (!m.pid.equals(pidStr)) {
            return null;
        }

        // ts
        final String timestamp = year + "-" + matcher.group(1);
        // e.g. "09-09 15:41:45.246" becomes "<year>-09-09 15:41:45.246" before parsing.
        m.timestamp = parseTimestamp(timestamp);

        // level
        m.level = matcher.group(2).trim();

        // type
        m.tag = matcher.group(3).trim();

        // content
        m.message = matcher.group(5);

        return m;
    }

    private long parseTimestamp(String timestamp) {
        long result = 0;
        // When parsing, the number of S letters does not fix the width, so ".246" reads as 246 ms.
        // A string that cannot be parsed yields 0.
        final SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
        try {
            Date date = dt.parse(timestamp);
            result = date.getTime();
        } catch(Exception ignored) {
            // ignore
        }
        return result;
    }

}
