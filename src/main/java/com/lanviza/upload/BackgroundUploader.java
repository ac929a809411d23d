/*
 * Uploads event files left in the app's files directory by earlier runs, one at a time, oldest
 * first. The constructor fills the queue and starts a handler thread, and scheduleUpload posts
 * uploadNext, which takes the head of the queue and sends it down one of two paths. A file with an
 * anonymous token first starts a server session; that renames its queued files to the server token
 * and puts the file back at the head. A file with any other token has its session resumed once per
 * token to learn an endpoint, and its contents are sent there. Each step reposts uploadNext only
 * on success, so a failure ends the chain, and the queue is shared with the callbacks under
 * queueLock.
 */
package com.lanviza.upload;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.lifecycle.Session;
import com.lanviza.network.client.EndpointClient;
import com.lanviza.network.client.NetworkUtils;
import com.lanviza.network.request.Callback;
import com.lanviza.network.request.Request;
import com.lanviza.session.SessionRecorder;
import com.lanviza.session.SessionStore;
import com.lanviza.views.FeedbackKeys;
import com.lanviza.views.FileUtils;
import com.lanviza.views.PrefixFilter;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * BackgroundUploader uploads event files that were left on disk by a previous run of the app,
 * one file at a time from a FIFO queue.
 */
public class BackgroundUploader {

    /**
     * Queue of files waiting to upload, ordered oldest first, with index 0 taken next; structural
     * changes are made under queueLock.
     */
    private Vector pendingFiles = new Vector();
    /**
     * Total bytes found at load time, reduced only when anonymous files are deleted after a
     * code-101 refusal.
     */
    private long bytesPending = 0;
    private long bytesSent = 0;
    private final Object queueLock = new Object();
    private File storageDir;
    private JSONObject metadata;
    private Session session;
    /**
     * Set when a session cannot be started or resumed or its reply can't be parsed; the chain then
     * stops because nothing reposts uploadNext.
     */
    private boolean failed = false;

    // A map of session token to the endpoint address of the resumed session
    private HashMap endpointByToken = new HashMap();

    /**
     * Stays null when the files directory is unavailable, so scheduleUpload needs that directory
     * to exist.
     */
    private Handler handler;

    /**
     * Orders files by last-modified time, oldest first.
     */
    private Comparator fileAgeComparator = new Comparator() {
        public int compare(final Object o1, final Object o2) {
            return compareByModified((File) o1, (File) o2);
        }

        public int compareByModified(File f1, File f2) {
            long delta = f1.lastModified() - f2.lastModified();
            // Maps the long difference to -1, 0 or 1 rather than casting it to int, which could
            // flip the sign for gaps beyond the int range.
            return delta < 0 ? -1 : (delta > 0 ? 1 : 0);
        }
    };

    public BackgroundUploader(Context context, Session session) {
        metadata = session.getDeviceInfo();
        this.session = session;
        storageDir = context.getFilesDir();

        Log.d(LogTags.TAG, "BackgroundUploader: persistentPath=" + storageDir);

        if (storageDir != null) {
            loadPendingFiles();
            HandlerThread handlerThread = new HandlerThread("lanviza-background-uploader",
                    1);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
    }

    public int getPendingFileCount() {
        return pendingFiles.size();
    }

    public long getBytesSent() {
        return bytesSent;
    }

    public long getBytesPending() {
        return bytesPending;
    }

    /**
     * Starts the chain after a two-second delay; later steps are posted by the callbacks.
     */
    public void scheduleUpload() {
        handler.postDelayed(uploadNext, 2000);
    }

    /**
     * If sorting throws, the files are logged and the array is returned in whatever order it then
     * holds.
     */
    private File[] sortByModified(File[] files) {
        try {
            Arrays.sort(files, fileAgeComparator);
        } catch (Exception e) {
            Log.e(LogTags.TAG, "Exception while sorting these files:");
            for (File f : files) {
                Log.e(LogTags.TAG, "     " + f.getAbsolutePath() + " @ " + f.lastModified());
            }
        }
        return files;
    }

    private void loadPendingFiles() {

        FilenameFilter filter = new PrefixFilter("lanviza-events");

        File[] files = storageDir.listFiles(filter);

        if (null == files) {
            return;
        }

        // Sorting by age makes the queue FIFO and lets findFileByToken treat a later index as a
        // newer file.
        files = sortByModified(files);

        // A fresh Vector replaces the queue, so calling this again would not duplicate entries.
        pendingFiles = new Vector();

        long bytesTotal = 0;
        for (File f : files) {
            // This run's own anonymous files are the EventLogger's to send.
            if (f.getName().startsWith("lanviza-events." + SessionRecorder.ANONYMOUS_ID + ".")) {
                continue;
            }
            Log.d(LogTags.TAG, "Found file: " + f + ": " + f.length() + " bytes");
            bytesTotal += f.length();
            pendingFiles.add(f);
        }

        Log.v(LogTags.TAG, "Total of " + bytesTotal + " bytes are waiting to be sent");
        // Both counters restart from this scan.
        bytesSent = 0;
        bytesPending = bytesTotal;
    }

    public boolean isQueueEmpty() {

        return pendingFiles.size() == 0;
    }

    public boolean isFailed() {
        return failed;
    }

    /**
     * For ".../lanviza-events.abc.5" this returns "abc". The token ends at the first dot after
     * the prefix, so it can contain no dot. Returns null when the prefix or that dot is missing.
     */
    private String extractToken(File f) {

        String absolutePath = f.getAbsolutePath();
        int prefixOffset = absolutePath.lastIndexOf("/lanviza-events.");

        if (prefixOffset >= 0) {
            int begin = prefixOffset + "/lanviza-events.".length();
            // The token runs from just after the prefix to the next dot; end is either -1 or at
            // least begin, so the check only rejects a missing dot.
            int end = absolutePath.indexOf('.', begin);
            if (end > 0) {
                return absolutePath.substring(begin, end);
            }
        }

        Log.e(LogTags.TAG, "Could not parse token from " + absolutePath);

        return null;
    }

    private void uploadAnonymousFile(File file) {

        String anonymousToken = extractToken(file);
        // Only reached for tokens starting with "anonymous-", so for "anonymous-1500" the start
        // time is "1500".
        String anonymousStartTime = anonymousToken.substring("anonymous-".length());

        Log.v(LogTags.TAG, "Found an anonymous disk event file to be uploaded: "
                + anonymousToken
                + ", with start time " + anonymousStartTime);

        // With start 1500 and a newest matching file modified at 9000, the duration sent is 7500.
        long duration = computeEventDuration(Long.valueOf(anonymousStartTime), file,
                anonymousToken);

        SessionStore sessionStore = session.getStore();

        // The session token joins the API key, build, device and install ids with dashes.
        String anonymousSessionToken = sessionStore.getApiKey()
                + "-" + sessionStore.getBuildId()
                + "-" + sessionStore.getDeviceId()
                + "-" + sessionStore.getInstallId();

        Request request = new Request();
        request.put(FeedbackKeys.ANONYMOUS_SESSION_TOKEN, anonymousSessionToken);
        request.put(FeedbackKeys.START_TIME, anonymousStartTime);
        request.put("duration", String.valueOf(duration));
        request.put(FeedbackKeys.METADATA, metadata.toString());
        request.put(FeedbackKeys.API_VERSION, String.valueOf(2));
        request.put("isOffline", "1");
        if(NetworkUtils.isWifiOn()) {
            request.put("wifi", "on");
        } else {
            request.put("wifi", "off");
        }
        request.put(FeedbackKeys.SDK_VERSION, "20180523-1b223a6");

        // The file is put back at the head so that, once the session starts and the file is
        // renamed, the next uploadNext resends it through the resumed path.
        synchronized (queueLock) {
            pendingFiles.add(0, file);
        }

        EndpointClient sc = new EndpointClient(sessionStore.getServerEndpoint());

        sc.post(request, new StartSessionCallback(anonymousToken));
    }

    /**
     * Called before the file is requeued, so the search covers only the other queued files and
     * falls back to this one.
     */
    private long computeEventDuration(long startTime, File file, String anonymousToken) {

        // Prefer the newest queued file with this token, fall back to the given file
        File f = findFileByToken(anonymousToken);

        if (f == null) {
            f = file;
        }

        long duration = 0;
        long endTime = f.lastModified();

        // A zero lastModified means the time is unknown, and the duration stays 0.
        if (endTime > 0) {
            duration = endTime - startTime;
        }

        return duration;
    }

    private File findFileByToken(String anonymousToken) {

        // Scans from the end so the newest file with this token wins.
        for (int i = pendingFiles.size() - 1; i >= 0; i--) {
            if (extractToken((File) pendingFiles.get(i)).equals(anonymousToken)) {
                return (File) pendingFiles.get(i);
            }
        }

        return null;
    }

    private void uploadResumedFile(File file) throws IOException {

        String token = extractToken(file);

        // A cached endpoint means this token's session was already resumed in this run, so the
        // file is sent straight away.
        if (endpointByToken.containsKey(token)) {

            String endpoint = (String) endpointByToken.get(token);

            String events = FileUtils.readText(file);

            Log.v(LogTags.TAG, "Sending persistent file to endpoint " + endpoint);

            EndpointClient sc = new EndpointClient(endpoint);

            sc.send("20180523-1b223a6", token, events, new SendEventsCallback(file));
        } else {

            Log.d(LogTags.TAG, "Resuming session for token " + token);

            Request request = new Request();
            request.put("sessionToken", token);

            SessionStore ss = session.getStore();

            EndpointClient sc = new EndpointClient(ss.getServerEndpoint());

            // On success the callback caches the endpoint and requeues the file, so the next pass
            // takes the send branch.
            sc.resumeSession(request, new ResumeSessionCallback(token, file));
        }
    }

    private void uploadFile(File f) {

        try {
            String token = extractToken(f);
            if (token.startsWith("anonymous-")) {
                uploadAnonymousFile(f);
            } else {
                uploadResumedFile(f);
            }
        } catch (Throwable t) {
            // Any throwable, including one from a name whose token can't be parsed, is logged here
            // and ends the chain, since uploadNext is not reposted.
            Log.e(LogTags.TAG, "Exception while reading " + f.getAbsolutePath(), t);
        }
    }

    /**
     * Removes at most one file per run; when the queue is empty it does nothing, and that ends the
     * chain.
     */
    private Runnable uploadNext = new Runnable() {

        public void run() {

            File file = null;

            synchronized (queueLock) {
                if (pendingFiles.size() > 0) {
                    file = (File) pendingFiles.remove(0);
                }
            }

            if (null != file) {
                Log.v(LogTags.TAG, "Uploading file " + file.getAbsolutePath());
                uploadFile(file);
            }
        }
    };

    private class ResumeSessionCallback extends Callback {

        private File file;
        private String token;

        public ResumeSessionCallback(String token, File f) {
            this.file = f;
            this.token = token;
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);

            Log.e(LogTags.TAG, "Resumed session with token " + token + " => " + response);

            try {
                JSONObject json = new JSONObject(response);
                String endpoint = json.getString("endpointAddress");
                // Caching by token lets later files of the same session skip the resume request.
                endpointByToken.put(token, endpoint);

                // Requeueing at the head keeps FIFO order, because uploadNext removed this file
                // before the resume.
                synchronized (queueLock) {
                    pendingFiles.add(0, file);
                }

                handler.post(uploadNext);

            } catch (Exception e) {
                Log.e(LogTags.TAG, "Failed to process json response", e);
                failed = true;
            }
        }

        @Override
        public void onFailure(Throwable throwable, String response) {
            super.onFailure(throwable, response);
            Log.e(LogTags.TAG, "Failed to start session ");
            failed = true;
        }

    }

    private class SendEventsCallback extends Callback {
        private File file;

        public SendEventsCallback(File f) {
            this.file = f;
        }

        @Override
        public void onSuccess(String response) {
            Log.d(LogTags.TAG, "Success sending events to server, continuing to next file in queue");
            super.onSuccess(response);
            // The length is read before the delete, since a deleted file reports length 0.
            bytesSent += file.length();
            file.delete();
            // Continues with the next file; a send failure only logs, leaves the file on disk and
            // stops the chain without setting failed.
            handler.postDelayed(uploadNext, 1);
        }

        @Override
        public void onFailure(Throwable e, String r) {
            super.onFailure(e, r);
            Log.e(LogTags.TAG, "Could not send " + file.getAbsolutePath()
                    + " to server endpoint");
        }
    }

    private class StartSessionCallback extends Callback {

        private String anonymousToken;

        public StartSessionCallback(String anonymousToken) {
            this.anonymousToken = anonymousToken;
        }

        @Override
        public void onSuccess(String response) {
            super.onSuccess(response);
            Log.v(LogTags.TAG, "Background uploader start session received");
            try {

                JSONObject json = new JSONObject(response);

                String status = json.getString("status");

                // Status "ok" renames and resumes, "fail" stops the chain, and any other value
                // also stops it; a reply with no status throws JSONException and stops it too.
                if (status != null && status.equals("ok")) {
                    associateServerToken(json.getString("sessionToken"));
                    handler.post(uploadNext);
                } else if (status != null && status.equals("fail")) {
                    Log.i(LogTags.TAG, "Background uploader will not start a session");

                    // Code 101 drops every queued anonymous file from disk and from the queue
                    // before stopping.
                    if(json.getInt("code") == 101){
                        deleteAnonymousFiles();
                    }

                    failed = true;
                } else {
                    Log.e(LogTags.TAG, "Background uploader could not connect to server to start a session");
                    failed = true;
                }
            } catch (JSONException e) {
                Log.e(LogTags.TAG, "Background uploader could not parse json" + e);
                failed = true;
            }
        }

        @Override
        public void onFailure(Throwable throwable, String response) {
            super.onFailure(throwable, response);
            Log.e(LogTags.TAG, "Could not start session");
            failed = true;
        }

        private void deleteAnonymousFiles() {
            int fileCount = 0;
            int totalSize = 0;

            synchronized (queueLock) {
                Iterator<File> itr = pendingFiles.iterator();

                while (itr.hasNext()){
                    File f = itr.next();
                    // Matches any name containing "anonymous", not only this callback's token.
                    if(f.getName().contains("anonymous")){
                        totalSize += f.length();
                        fileCount += 1;

                        f.delete();
                        itr.remove();
                    }
                }
            }

            Log.d(LogTags.TAG, fileCount + " files was deleted (total size : " + totalSize + ")");

            // Only bytesPending is adjusted; bytesSent is left as it is.
            bytesPending -= totalSize;
        }

        /**
         * Renames every queued file of this anonymous token so the requeued file now carries the
         * server token.
         */
        private void associateServerToken(String serverToken) {
            Log.v(LogTags.TAG, "Associating anonymous token " + anonymousToken
                    + " with server token " + serverToken);

            synchronized (queueLock) {
                String anonymousFilePrefix = "lanviza-events." + anonymousToken + ".";

                for (int i = 0; i < pendingFiles.size(); i++) {
                    File file = (File) pendingFiles.elementAt(i);

                    if (file.getName().startsWith(anonymousFilePrefix)) {
                        // For "lanviza-events.anonymous-1500.3" and server token "xyz" the new
                        // name is "lanviza-events.xyz.3" in the same directory.
                        String newName =
                                file.getParent()
                                        + "/lanviza-events."
                                        + serverToken
                                        + "."
                                        + file.getName().substring(anonymousFilePrefix.length());

                        Log.v(LogTags.TAG, "Found matching event file");
                        file.renameTo(new File(newName));
                        // The queue entry is replaced at the same index because the old File still
                        // names the old path after renameTo.
                        pendingFiles.remove(i);
                        pendingFiles.add(i, new File(newName));
                    }
                }
            }
        }
    }
}
