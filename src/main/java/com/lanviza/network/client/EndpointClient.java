package com.lanviza.network.client;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.network.request.Callback;
import com.lanviza.network.request.Request;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Talks to one endpoint of the service. Each call runs on a background thread; its callback runs
 * on the calling thread's looper when it has one, else on that background thread. A null
 * callback is allowed.
 */
public class EndpointClient {

    /**
     * Daemon threads, so a pending call does not keep the JVM from exiting. A cached pool runs
     * many calls at once, one thread each.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "lanviza-http");
        thread.setDaemon(true);
        return thread;
    });

    public final String endpoint;
    public String collector;

    public EndpointClient(String endpoint) {
        this.endpoint = endpoint;
    }

    /** Starts a session, or restarts one. */
    public void post(Request request, Callback callback) {
        // Goes to method startSession, for both a new start and a restart.
        postForm("startSession", request, callback);
    }

    public void resumeSession(Request request, Callback callback) {
        postForm("resumeSession", request, callback);
    }

    public void endSession(Request request, Callback callback) {
        postForm("endSession", request, callback);
    }

    /** Sends a batch of events, as JSON text, for a session. */
    public void send(String sdkVersion, String sessionToken, String events, Callback callback) {
        // A null collector is left out of the form by Request.put.
        send(sdkVersion, sessionToken, null, events, callback);
    }

    /**
     * Parameters are sent in the order they are put.
     */
    public void send(String sdkVersion, String sessionToken, String collector, String events, Callback callback) {
        Request request = new Request().put("sdkVersion", sdkVersion).put("sessionToken", sessionToken)
                .put("collector", collector).put("events", events);
        postForm("addEvents", request, callback);
    }

    /** Sends a crash of a session. */
    public void send(String data, String sessionToken, Callback callback) {
        // Crash data goes under the key data, with the session token first.
        postForm("addCrash", new Request().put("sessionToken", sessionToken).put("data", data), callback);
    }

    /** Posts a crash that happened with no session. */
    public void postCrash(Request request, Callback callback) {
        postForm("postCrash", request, callback);
    }

    public void postFeedback(Request request, Callback callback) {
        postForm("feedback", request, callback);
    }

    public void identify(Request request, Callback callback) {
        postForm("identify", request, callback);
    }

    /** Sends a file the app added to its session. */
    public void addFile(Request request, Callback callback) {
        postForm("addFile", request, callback);
    }

    public void uploadScreenshot(Map headers, byte[] jpeg, Callback callback) {
        call("uploadScreenshot", "image/jpeg", headers, jpeg, callback);
    }

    /**
     * Keys and values are UTF-8 URL-encoded and joined with '&'. For example, a=1 and b=x y give
     * "a=1&b=x+y".
     */
    private void postForm(String path, Request request, Callback callback) {
        StringBuilder form = new StringBuilder();
        for (Map.Entry<String, String> param : request.getParams().entrySet()) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(param.getKey(), StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
        }
        // Form calls send no extra headers.
        call(path, "application/x-www-form-urlencoded", null, form.toString().getBytes(StandardCharsets.UTF_8), callback);
    }

    private void call(final String path, final String contentType, final Map headers, final byte[] body,
                      final Callback callback) {
        // The looper is taken on the calling thread. Inside the executor, myLooper would return
        // the pool thread's looper, which is null.
        Looper looper = Looper.myLooper();
        final Handler handler = looper == null ? null : new Handler(looper);
        // Runs on the pool. Nothing after this line blocks the caller.
        EXECUTOR.execute(() -> {
            String answer = null;
            try {
                // Every call is a POST to the same endpoint, and the method name is a query
                // parameter.
                HttpURLConnection connection = (HttpURLConnection) new URL(endpoint + "?method=" + path).openConnection();
                // Waits 15 s to connect and 30 s for each read.
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                connection.setDoOutput(true);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Content-Type", contentType);
                if (headers != null) {
                    for (Iterator it = headers.entrySet().iterator(); it.hasNext(); ) {
                        Map.Entry header = (Map.Entry) it.next();
                        // Headers with a null value are skipped. Keys and values are sent as text
                        // through String.valueOf.
                        if (header.getValue() != null) {
                            connection.setRequestProperty(String.valueOf(header.getKey()), String.valueOf(header.getValue()));
                        }
                    }
                }
                // The output stream is closed before the response is read.
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
                int code = connection.getResponseCode();
                // Codes of 400 and up carry their body on the error stream, which can be null.
                InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                answer = in == null ? null : readAll(in);
                // The body is read before the throw, so onFailure still gets it. Codes 1xx and 3xx
                // fail as well.
                if (code < 200 || code >= 300) {
                    throw new IOException("HTTP " + code + " from " + endpoint + "?method=" + path);
                }
                deliver(handler, callback, answer, null);
            } catch (Throwable e) {
                Log.v(LogTags.TAG, "Call to " + endpoint + "?method=" + path + " failed: " + e);
                deliver(handler, callback, answer, e);
            }
        });
    }

    private static void deliver(Handler handler, final Callback callback, final String answer, final Throwable error) {
        if (callback == null) {
            return;
        }
        // Runs on the caller's looper when there was one, otherwise on the pool thread.
        Runnable delivery = () -> complete(callback, answer, error);
        if (handler == null) {
            delivery.run();
        } else {
            handler.post(delivery);
        }
    }

    /**
     * onComplete is in the finally, so it runs even when onSuccess or onFailure throws.
     */
    private static void complete(Callback callback, String answer, Throwable error) {
        try {
            if (error == null) {
                callback.onSuccess(answer);
            } else {
                callback.onFailure(error, answer);
            }
        } finally {
            callback.onComplete();
        }
    }

    /**
     * Reads to the end in 8 KB chunks, closes the stream, and decodes the bytes as UTF-8.
     */
    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString(StandardCharsets.UTF_8);
    }
}
