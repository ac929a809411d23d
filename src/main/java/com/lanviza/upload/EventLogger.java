/*
 * Queues capture events in memory and drains them on one background thread, in batches of up to
 * 64, either sending them through the EndpointClient or writing them as JSON files under the
 * persistence path. Producers call addEvent from any thread; the thread, its callbacks and the
 * public methods share pendingEvents and persistedFiles under one lock, plus the sending,
 * flushRequested and retryDelay state. Each loop either writes a batch to disk (offline, or
 * wifi-only without network) or sends the oldest saved file ahead of any memory batch. Files
 * written before a session exists carry the anonymous id and are renamed once the session id is
 * known. setPersistencePath must come before start so the backlog is found, and start before
 * setSession, which uses the uploader.
 */
package com.lanviza.upload;

import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.network.client.EndpointClient;
import com.lanviza.network.client.NetworkUtils;
import com.lanviza.network.request.Callback;
import com.lanviza.event.CaptureEvent;
import com.lanviza.options.CaptureSettings;
import com.lanviza.session.SessionRecorder;
import com.lanviza.views.FileUtils;
import com.lanviza.views.PrefixFilter;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventLogger {

    private static final String EVENTS_KEY = "events";
    private static final String COLLECTOR_KEY = "collector";
    /**
     * Events per send or per file; a batch is taken only when at least this many are queued,
     * unless a flush was requested.
     */
    private static final int BATCH_SIZE = 64;
    /**
     * addEvent drops any event that arrives while this many are already queued.
     */
    private final static int MAX_QUEUE_SIZE = 4096;
    private final static int MAX_STORED_EVENTS = 10000;

    // Time between send attempts (doubles every time
    // a send fails and is reset upon success)
    private static final int INITIAL_RETRY_DELAY = 1000;
    /**
     * Cap for the doubling: 1000, 2000, 4000, 8000, then 16000 is clipped to 15000. The same value
     * is also the loop's sleep between iterations.
     */
    private static final int MAX_RETRY_DELAY = 15000;

    /**
     * Created by start; while null, flush, stop and shutdown do nothing to the thread.
     */
    private UploaderThread uploader;
    private SessionRecorder session;
    private CaptureSettings connectionState;
    private EndpointClient sender;
    private String persistencePath;
    /**
     * FIFO of events waiting to go out, oldest at index 0.
     */
    protected Vector pendingEvents = new Vector();
    private final Object lock = new Object(); // lock over pendingEvents & persisted files
    /**
     * Absolute paths of saved batches in send order; the head is sent next, and a failed send puts
     * it back at index 0.
     */
    private List persistedFiles = new Vector();
    // Shared by the queues of a process, so no queue reuses a name that another one gave a file.
    private static final AtomicInteger fileCounter = new AtomicInteger();
    /**
     * True while a send is in flight; the loop does no work until a callback clears it, or until
     * an exception before the send clears it.
     */
    private boolean sending = false;
    private boolean paused = false;
    private int retryDelay = INITIAL_RETRY_DELAY;
    /**
     * Set when a saved file is sent; the next memory batch clears it and logs that the disk
     * backlog is drained.
     */
    private boolean sendingPersisted = false;
    /**
     * Once set, nothing in this class clears it, so every later batch goes to disk.
     */
    private boolean offlineMode = false;
    private int sequence = 0;

    /**
     * Orders files oldest-modified first, so the sorted backlog is sent in the order it was
     * written.
     */
    private Comparator fileAgeComparator = new Comparator() {
        @Override
        public int compare(Object o1, Object o2) {
            return compareModifiedTimes((File)o1, (File)o2);
        }

        public int compareModifiedTimes(File f1, File f2) {
            long t1 = f1.lastModified();
            long t2 = f2.lastModified();
            // Explicit comparison instead of casting t1 - t2 to int, which could flip sign for
            // large gaps.
            return t1 < t2 ? -1 : (t1 == t2 ? 0 : 1);
        }
    };

    /**
     * Only sets the flag; the partial batch leaves on a later loop iteration, not during this
     * call.
     */
    public void flush() {
        if (uploader != null) {
            uploader.forceFlush();
        }
    }

    public void start() {
        uploader = new UploaderThread();
        // Loaded before the thread starts, so the first iteration already sees the backlog.
        loadPersistedFiles();
        uploader.start();
    }

    /**
     * Pausing first stops new events. The flush lets the last partial batch go out before the
     * thread ends; offline, it is written to disk before this returns.
     */
    public void stop() {
        setPaused(true);
        flush();
        if (uploader != null) {
            // persistAll runs on the caller's thread here; requestStop comes last, and the loop
            // ends once the flush is done and the queue is empty.
            if (offlineMode) {
                uploader.persistAll();
            }
            uploader.requestStop();
        }
    }

    /**
     * Unlike stop, this writes every queued event to disk whatever the mode and leaves the thread
     * running.
     */
    public void shutdown(){
        setPaused(true);
        if (uploader != null){
            uploader.forceFlush();
            uploader.persistAll();
        }
    }

    public void enableOfflineMode() {
        Log.v(LogTags.TAG, "Enabling offline-mode for this session");
        offlineMode = true;

        // also send pending events to disk
        flush();
    }

    public void setSession(SessionRecorder session) {
        this.session = session;
        propagateSession();
    }

    public void setConnectionState(CaptureSettings cs) {
        connectionState = cs;
    }

    /**
     * Dereferences uploader, so it fails if start has not run yet.
     */
    private void propagateSession() {
        if (session != null) {
            // Update persisted file names to reflect actual session Id
            uploader.renamePersistedFiles(session.getSessionId());
        }
    }

    public void setSender(EndpointClient sender) {
        this.sender = sender;
    }

    /**
     * Only addEvent checks this; the thread keeps draining what is already queued.
     */
    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    public void setPersistencePath(String path) {
        persistencePath = path;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * Adds an event to event manager queue; the event is dropped when paused or when the queue is full
     */
    public void addEvent(CaptureEvent event) {
        if (isPaused()) {
            return;
        }
        synchronized (lock) {
            if (pendingEvents.size() < MAX_QUEUE_SIZE) {
                pendingEvents.add(event);
            }
        }
    }

    /**
     * Removes up to count events from the front and returns them in order; fewer if the queue is
     * shorter, an empty list if it is empty. The lock is reentrant, so callers that already hold
     * it can call this.
     */
    private List takeEvents(int count) {
        Vector items = new Vector(count);
        synchronized (lock) {
            while ((count > 0) && (pendingEvents.size() > 0)) {
                CaptureEvent e = (CaptureEvent) pendingEvents.remove(0);
                items.add(e);
                count--;
            }
        }
        return items;
    }

    /**
     * Returns the text between "/lanviza-events." and the next dot. For example,
     * "/dir/lanviza-events.abc.000007" gives "abc". Returns null if the separator or a following
     * dot is missing.
     */
    private static String tokenFromPath(String path) {
        String separator = "/lanviza-events.";
        int sepPos = path.lastIndexOf(separator);

        if (sepPos >= 0) {
            int posFrom = sepPos + separator.length();
            int posTo = path.indexOf('.', posFrom);
            // indexOf gives -1 when no dot follows, so "/dir/lanviza-events.abc" yields null.
            if (posTo > 0) {
                return path.substring(posFrom, posTo);
            }
        }

        Log.e(LogTags.TAG, "Could not parse token from " + path);
        return null;
    }

    /**
     * Returns null when the text is not JSON or has no string "collector" field; the caller then
     * sends without a collector.
     */
    private static String collectorFromJson(String json) {
        String collector = null;
        try {
            JSONObject event = new JSONObject(json);
            collector = event.getString(COLLECTOR_KEY);
        } catch (JSONException e) {
        }
        return collector;
    }

    private void saveToDisk(String token, String data) {
        if (persistencePath == null) {
            Log.v(LogTags.TAG, "Cannot save events to disk, path is not defined");
            return;
        }

        String path;
        // The counter is padded to six digits: token "abc" with the counter at 6 gives
        // ".../lanviza-events.abc.000007". Past 999999 the suffix grows to seven digits.
        path = persistencePath + "/lanviza-events." + token + "." + String.format("%06d", fileCounter.incrementAndGet());
        Log.v(LogTags.TAG, "Writing " + data.length() + " bytes to disk at " + path);

        try {
            FileUtils.writeBytesToPath(path, data.getBytes("UTF-8"));
            Log.v(LogTags.TAG, "Saved to disk " + data.getBytes().length + " bytes");
            // The path joins the send list only after the write succeeds; on a write error the
            // batch is only logged.
            synchronized (lock) {
                persistedFiles.add(path);
            }
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Could not save persistent data for token " + token, e);
        }
    }

    /**
     * An unmodifiable view of the live queue, so its contents change as the thread drains it.
     */
    public List getPendingEvents() {
        return Collections.unmodifiableList(pendingEvents);
    }

    public String toString() {
        String summary = "EventQueue " + super.toString() + " (size of pending events=" + pendingEvents.size() + ")\n";
        synchronized (lock) {
            for (Object pendingEvent : pendingEvents) {
                CaptureEvent e = (CaptureEvent) pendingEvent;
                summary += e.toString() + "\n";
            }
            summary += " (size = " + pendingEvents.size() + ")";
        }
        return summary;
    }

    /**
     * Keeps event order; each event's own toJson becomes one array element.
     */
    private static JSONArray toJsonArray(List<CaptureEvent> events) throws JSONException {
        JSONArray eventsJson = new JSONArray();
        for (CaptureEvent event : events) {
            eventsJson.put(event.toJson());
        }
        return eventsJson;
    }

    private void loadPersistedFiles() {
        if (persistencePath == null) {
            return;
        }

        File dir = new File(persistencePath);
        // Only this run's anonymous files: files of earlier runs are BackgroundUploader's.
        File[] files = dir.listFiles(new PrefixFilter("lanviza-events." + SessionRecorder.ANONYMOUS_ID + "."));
        // listFiles gives null when the directory is missing or cannot be read.
        if (files == null) {
            return;
        }


        files = sortFiles(files);

        synchronized (lock) {
            for (File file : files) {
                persistedFiles.add(file.getAbsolutePath());
            }
        }
    }

    /**
     * If sorting throws, the files and their times are logged and the array is returned in
     * whatever order the sort left it.
     */
    private File[] sortFiles(File[] files) {
        try {
            Arrays.sort(files, fileAgeComparator);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Exception while sorting these files:");
            for (File file : files) {
                Log.e(LogTags.TAG, "     " + file.getAbsolutePath() + " @ " + file.lastModified());
            }
        }
        return files;
    }

    /**
     * Puts the type in a one-entry map under "type" and queues it as an event of kind 16, under
     * the same pause and size limits as addEvent.
     */
    public void addEventOfType(int eventType) {
        HashMap<String, Object> data = new HashMap<String, Object>(1);
        data.put("type", eventType);
        addEvent(new CaptureEvent(16, data));
    }

    public void addEventWithData(int eventType, String key, Object data) {
        HashMap<String, Object> dataMap = new HashMap<String, Object>(2);
        dataMap.put("type", eventType);
        // A key of "type" overwrites eventType.
        dataMap.put(key, data);
        addEvent(new CaptureEvent(16, dataMap));
    }

    /**
     * The single worker that drains the queue; apart from it, only persistAll called from stop or
     * shutdown, and the send callbacks, touch the queue and file list.
     */
    private class UploaderThread extends Thread {
        private boolean stopRequested = false;
        private boolean flushRequested = false;

        public UploaderThread() {
            super("lanviza-event-manager");
        }

        /**
         * Tries sending given file to server, if successful, file will be deleted
         *
         * @param path target path
         */
        private void sendPersistedFile(String path) {
            // The path was already removed from the list; SavedFileCallback deletes the file on
            // success or puts it back at the head on failure. If reading or sending throws,
            // sending is cleared so the loop goes on.
            try {
                String content = FileUtils.readTextFile(path);
                String token = tokenFromPath(path);
                String collector = collectorFromJson(content);
                sending = true;
                if (collector == null) {
                    sender.send("20180523-1b223a6", token, content, new SavedFileCallback(path));
                } else {
                    sender.send("20180523-1b223a6", token, collector, content, new SavedFileCallback(path));
                }
            } catch (Exception e) {
                sending = false;
                Log.e(LogTags.TAG, "Exception while reading persistent file " + path, e);
            }
        }

        /**
         * Builds {"events":[...]} plus the sender's collector when it has one. An empty list sends
         * nothing and leaves sending untouched.
         */
        private void sendBatch(List items) {
            try {
                if (items.size() == 0) {
                    return;
                }

                JSONArray eventsJson = EventLogger.toJsonArray(items);
                JSONObject batchJson = new JSONObject();
                batchJson.put(EVENTS_KEY, eventsJson);
                if (sender != null && sender.collector != null) {
                    batchJson.put(COLLECTOR_KEY, sender.collector);
                }

                String content = batchJson.toString();
                // With no session there is no id to send under, so the batch is saved under the
                // anonymous id and renamed later.
                if (session == null) {
                    Log.v(LogTags.TAG, "Session has not been started, saving this batch to disk under token " + SessionRecorder.ANONYMOUS_ID);
                    saveToDisk(SessionRecorder.ANONYMOUS_ID, content);
                    return;
                }
                sending = true;
                EventBatchCallback batchCallback = new EventBatchCallback(content);
                sender.send("20180523-1b223a6", session.getSessionId(), content, batchCallback);
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Failed to send events over the wire", e);
                sending = false;
            }
        }

        /**
         * Uses the same threshold as uploadNext. flushRequested is cleared only when the queue
         * empties, so a flush of 150 events writes files of 64, 64 and 22 over three calls.
         */
        private void persistBatch() {
            try {
                List items = null;
                synchronized (lock) {
                    if (flushRequested || pendingEvents.size() >= BATCH_SIZE) {
                        items = takeEvents(BATCH_SIZE);
                        if (pendingEvents.isEmpty()) {
                            flushRequested = false;
                        }
                    }
                }

                if (items != null) {
                    JSONArray eventsJson = EventLogger.toJsonArray(items);
                    JSONObject batchJson = new JSONObject();
                    batchJson.put(EVENTS_KEY, eventsJson);
                    if (sender != null && sender.collector != null) {
                        batchJson.put(COLLECTOR_KEY, sender.collector);
                    }

                    String content = batchJson.toString();
                    String token = SessionRecorder.ANONYMOUS_ID;
                    if (session != null) {
                        token = session.getSessionId();
                    }

                    saveToDisk(token, content);
                }
            } catch (Exception e) {
                Log.e(LogTags.TAG, "Failed to save events to disk", e);
            }

        }

        /**
         * Depends on flushRequested being set first, as stop and shutdown do; otherwise
         * persistBatch takes nothing from a queue shorter than one batch.
         */
        private void persistAll() {
            while (!pendingEvents.isEmpty()) {
                persistBatch();
            }
        }

        private void uploadNext() {
            synchronized (EventLogger.this.lock) {
                // With a backlog on disk, a full memory batch is appended as a file behind it, so
                // older events still go out first and memory is freed.
                if (persistedFiles.size() > 0 && pendingEvents.size() >= BATCH_SIZE) {
                    Log.v(LogTags.TAG, "There are some events in memory, but there are still unflushed persistent files");
                    try {
                        JSONArray eventsJson = EventLogger.toJsonArray(takeEvents(BATCH_SIZE));
                        JSONObject batchJson = new JSONObject();
                        if (sender != null && sender.collector != null) {
                            batchJson.put(COLLECTOR_KEY, sender.collector);
                        }
                        batchJson.put(EVENTS_KEY, eventsJson);

                        String content = batchJson.toString();
                        String token = SessionRecorder.ANONYMOUS_ID;
                        if (session != null) {
                            token = session.getSessionId();
                        }

                        saveToDisk(token, content);
                    } catch (JSONException e) {
                        Log.v(LogTags.TAG, "JSON Exception while storing events on disk", e);
                    }
                }
            }

            // Each thread iteration, we try to *send* either a batch of events from memory or a file from persisted storage
            // if both fail, or are not available, we will try on the next interval again
            // Since we can only send an anonymous user's file when user authenticates, we keep it around until
            // an identifying token is available

            if (sender != null) {
                String path = null;
                synchronized (EventLogger.this.lock) {
                    if (persistedFiles.size() > 0) {
                        Log.d(LogTags.TAG, "There are " + persistedFiles.size() + " files on disk, waiting to be sent");
                        path = (String) persistedFiles.get(0);

                        // An anonymous file at the head holds back everything. This return skips
                        // the rest of uploadNext, so neither later files nor memory batches are
                        // sent until renamePersistedFiles gives it a session token; one written
                        // just after the session was set is renamed here.
                        if (path.contains("anonymous")) {
                            Log.d(LogTags.TAG, "Can't send anonymous file to the server, waiting to be renamed");
                            // anonymous user file, must wait until token is available
                            if (session != null) {
                                renamePersistedFiles(session.getSessionId());
                            }
                            return;
                        } else {
                            // Taken off the list before sending; the failure callback reinserts it
                            // at the head.
                            persistedFiles.remove(0);
                        }
                    }
                }

                if (path != null) {
                    sendingPersisted = true;
                    sendPersistedFile(path);
                    // At most one send starts per iteration; a memory batch waits while files
                    // remain.
                    return;
                }
            }

            // no persisted file was sent, so send a batch from memory instead

            List items = null;
            synchronized (lock) {
                // Only a full batch leaves unless a flush is pending, so small trickles of events
                // wait for 64 or a flush.
                if (flushRequested || pendingEvents.size() >= BATCH_SIZE) {
                    items = takeEvents(BATCH_SIZE);
                    if (pendingEvents.isEmpty()) {
                        flushRequested = false;
                    }
                }
            }

            if (items != null) {
                if (sendingPersisted) {
                    sendingPersisted = false;
                    Log.d(LogTags.TAG, "All persistent events from disk have been sent to server");
                }

                sendBatch(items);
            }
        }

        // Requests that all pending events be taken from memory, even if less than a full batch
        public void forceFlush() {
            // Set outside the lock; the lock is held only to read the count for the log.
            flushRequested = true;
            synchronized (lock) {
                Log.d(LogTags.TAG, "Forcing a flush of all " + pendingEvents.size() + " events that are in memory");
            }
        }


        /**
         * An interrupt just ends the sleep early; the interrupted status is not restored.
         */
        private void sleepFor(long millis) {
            try {
                Thread.sleep(millis);
            } catch (InterruptedException ie) {
                // just wake up
            }
        }

        @Override
        public void run() {
            Log.d(LogTags.TAG, "Starting event uploader background thread");

            boolean stop = false;
            while (!stop) {
                if (!sending) {
                    CaptureSettings connectionSettings = connectionState;
                    // Events go to disk when offline mode is on, or when data may only go over wifi
                    // and there is no network.
                    if (offlineMode ||
                            ((connectionSettings != null) &&
                                    connectionSettings.isDataOnlyWifiEnabled() &&
                                    !NetworkUtils.isNetworkAvailable())) {
                        persistBatch();
                    } else {
                        uploadNext();
                    }
                }

                // Sleeps after every iteration, so even with no failures at most one send starts
                // per second.
                sleepFor(retryDelay);

                // Ends only once a stop was requested, no flush is pending and the queue is empty;
                // saved files stay on disk.
                if (stopRequested && !flushRequested) {
                    if (pendingEvents.isEmpty()) {
                        stop = true;
                    }
                }
            }
        }

        public void requestStop() {
            stopRequested = true;
        }

        // token matching routines
        public void renamePersistedFiles(String newSessionId) {
            Log.v(LogTags.TAG, "Update saved file names with new token (" + newSessionId + ")");
            synchronized (lock) {
                for (int i = 0; i < persistedFiles.size(); i++) {
                    String path = (String) persistedFiles.get(i);

                    // The token is replaced but the counter suffix is kept. For example,
                    // ".../lanviza-events.anonymous.000003" becomes
                    // ".../lanviza-events.<newSessionId>.000003". The list entry is swapped in
                    // place, so the send order stays the same.
                    if (path.contains("anonymous")) {
                        // rename only the token part of the filename
                        File eventsFile = new File(path);
                        // The last dot-separated part is the counter, which is carried into the
                        // new name.
                        String[] parts = path.split("\\.");
                        path = eventsFile.getParent() + "/lanviza-events." + newSessionId + "." + parts[parts.length - 1];
                        Log.v(LogTags.TAG, "Found matching event file, renaming to " + path);
                        eventsFile.renameTo(new File(path));
                        persistedFiles.remove(i);
                        persistedFiles.add(i, path);
                    }
                }
            }
        }
    }

    /**
     * Tied to one in-memory batch; a failure turns that batch into a saved file.
     */
    private class EventBatchCallback extends Callback {
        /**
         * Holds the batch JSON text. onFailure writes this text to disk as a
         * new file.
         */
        private String content;

        public EventBatchCallback(String content) {
            super();

            this.content = content;
        }

        @Override
        public void onSuccess(String payload) {
            super.onSuccess(payload);
            // A success resets the delay to 1000 ms, whatever it had grown to.
            retryDelay = INITIAL_RETRY_DELAY;
        }

        @Override
        public void onComplete() {
            super.onComplete();
            // Lets the loop start its next send.
            sending = false;
        }

        @Override
        public void onFailure(Throwable error, String payload) {
            super.onFailure(error, payload);
            Log.v(LogTags.TAG, "Failed to send some events over the wire, saving to disk");

            String token = SessionRecorder.ANONYMOUS_ID;
            if (session != null) {
                token = session.getSessionId();
            }

            // The failed batch becomes a new file at the end of the list, so it is sent after
            // older files, under the session id if one is set by now.
            saveToDisk(token, content);
            // Doubles the delay for the next iteration, for example 8000 to 16000, clipped to
            // 15000.
            retryDelay = Math.min(2 * retryDelay, MAX_RETRY_DELAY);
        }
    }

    /**
     * Tied to one saved path taken from the head of persistedFiles.
     */
    private class SavedFileCallback extends Callback {
        private String filePath;

        private SavedFileCallback(String filePath) {
            super();

            this.filePath = filePath;
        }

        @Override
        public void onSuccess(String payload) {
            super.onSuccess(payload);
            Log.v(LogTags.TAG, "Successfully sent " + filePath + " over the wire");
            // The file is deleted only after the server accepts it, so a crash before this leaves
            // it on disk.
            new File(filePath).delete();
            retryDelay = INITIAL_RETRY_DELAY;
        }

        @Override
        public void onFailure(Throwable error, String payload) {
            Log.v(LogTags.TAG, "Failed to send " + filePath + " over the wire, adding back to queue");
            super.onFailure(error, payload);

            synchronized (lock) {
                // Back at the head, so this same file is retried before any other, after the
                // longer delay.
                persistedFiles.add(0, filePath);
            }
            retryDelay = Math.min(2 * retryDelay, MAX_RETRY_DELAY);
        }

        @Override
        public void onComplete() {
            super.onComplete();
            // Lets the loop start its next send.
            sending = false;
        }
    }
}
