package com.lanviza.log;

import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.views.ProcessUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;

/**
 * Base class for threads that read the Android log of the current process,
 * passing each entry to the {@link LogSink} supplied in the constructor.
 */
public abstract class BaseLogReader extends Thread
{
    protected static final String THREAD_NAME = "lanviza-log";

    /** a callback to report to */
    protected LogSink sink;

    /** our current PID and UID */
    protected int pid;
    protected int uid;

    /** true once the reader thread was told to stop */
    protected volatile boolean stopped = false;

    /** true while the reader thread should not report lines */
    protected volatile boolean paused = false;

    /** true once a line was read from the log */
    protected boolean eofSeen = false;


    /**
     * Receive log lines for current PID
     * @param $sink the sink to report log entries to
     */
    public BaseLogReader(LogSink $sink) {
        sink = $sink;
        setName(THREAD_NAME);
        // pid and uid come from the constructing process, before any subclass constructor body
        // runs.
        pid = android.os.Process.myPid();
        uid = android.os.Process.myUid();
        // Runs on the constructing thread, before the reader thread is started.
        killMatchingProcesses(uid);
    }

    /**
     * Instruct this thread to stop reading, e.g. at the next opportunity
     */
    public void stopReading() {
        // Only sets the flag. A read that is already blocked finishes before the loop sees it.
        stopped = true;
    }

    /**
     * Instruct this thread to pause reading, e.g. at the next opportunity
     */
    public void pauseReading() {
        paused = true;
    }

    /**
     * Instruct this thread to resume reading, e.g. at the next opportunity
     */
    public void resumeReading() {
        paused = false;
    }

    public boolean isPaused(){ return paused; }

    /** kills every listed process that belongs to the given uid */
    private void killMatchingProcesses(int uid){
        // Every listed process owned by uid is sent "kill -9". If kill cannot be started, the
        // failure is logged and the loop moves on.
        List<String> list = ProcessUtils.getPids();
        Iterator<String> it = list.iterator();
        while(it.hasNext()){
            String pidString = it.next();
            // An entry that is not a number throws NumberFormatException out of the constructor.
            int pid = Integer.valueOf(pidString);
            if(ProcessUtils.belongsToUid(pid, uid)){
                try {
                    Runtime.getRuntime().exec("kill -9 " + pidString);
                } catch (IOException e) {
                    Log.e(LogTags.TAG,"E",e);
                }
            }
        }
    }

    private void killProcessesByUid(int uid){
        String pids = ProcessUtils.getPidsOfUid(uid);
        if(pids != null){
            String[] pidArray = pids.split(",");
            for(int i = 0; i < pidArray.length; i++){
                try {
                    Runtime.getRuntime().exec("kill -9 " + pidArray[i]);
                } catch (IOException e) {
                    Log.e(LogTags.TAG,"E",e);
                }
            }
        }
    }


    static class LogEntry {
        long timestamp;
        String level;
        String tag;
        String message;
        String pid;

        @Override
        public String toString() {

            // "SSSSSS" zero-pads the millisecond field to six digits, e.g. 250 ms prints as
            // 000250.
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS");
            String date = formatter.format(timestamp);

            StringBuilder b = new StringBuilder();
            b.append("LogObject:");
            b.append("\n");
            b.append("\ttimestemp = ").append(timestamp).append(" (").append(date).append(")");
            b.append("\n");
            b.append("\tlevel = ").append(level);
            b.append("\n");
            b.append("\ttag = ").append(tag);
            b.append("\n");
            b.append("\tpid = ").append(pid);
            b.append("\n");
            b.append("\ttext = ").append(message);
            return b.toString();
        }

    }
}
