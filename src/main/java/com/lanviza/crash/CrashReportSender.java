/*
 * Posts one crash report to a crash endpoint as URL-encoded form fields, on its own thread. The
 * constructor only stores its inputs; all the work happens in run, so a caller starts the thread
 * and can join it to wait for the post. In CrashHandler, that happens when a crash arrives before
 * a session is active. The endpoint comes from the injected uploader if there is one, otherwise
 * from the session store, otherwise from a built-in default.
 */
package com.lanviza.crash;

import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.network.client.EndpointClient;
import com.lanviza.session.SessionStore;
import com.lanviza.views.FeedbackKeys;
import com.lanviza.views.StackTraces;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * Subclass of Thread which handles sending a crash to the server
 * when processing an uncaught exception.
 */
public class CrashReportSender extends Thread
{
  private final Thread thread;
  private final Throwable throwable;
  /**
   * May be null. When it is null, the project, build and tester ids are left out of the form.
   */
  private final SessionStore session;
  private final EndpointClient uploader;
  /**
   * Sent only when it is non-null and has at least one key.
   */
  private final JSONObject deviceData;

  public CrashReportSender(Thread thread, Throwable throwable, SessionStore session, JSONObject deviceData)
  {
    // Passes a null uploader, so the endpoint comes from the session store or the default.
    this(thread, throwable, session, deviceData, null);
  }

  public CrashReportSender(Thread thread, Throwable throwable, SessionStore session, JSONObject deviceData, EndpointClient uploader)
  {
    super();
    this.thread = thread;
    this.throwable = throwable;
    this.session = session;
    this.deviceData = deviceData;
    this.uploader = uploader;
  }

  @Override
  public void run()
  {
    try
    {
      // Kept only when there is neither an uploader nor a session store.
      String crashEndpoint = "https://app.sdkvendor.example/services/?method=" + FeedbackKeys.CRASH_METHOD;

      if (uploader == null) {
        if (session != null)
          crashEndpoint = session.getServerEndpoint() + "?method=" + FeedbackKeys.CRASH_METHOD;
      }
      else
      {
        // The uploader's endpoint wins over the store, even when a store is also present.
        crashEndpoint = uploader.endpoint + "?method=" + FeedbackKeys.CRASH_METHOD;
      }

      Log.d(LogTags.TAG, "Sending crash to " + crashEndpoint);
      HttpClient client = new DefaultHttpClient();

      HttpPost httpPost = new HttpPost(crashEndpoint);
      // The capacity only sizes the list. At most eight pairs are added: three ids, deviceData,
      // timestamp, version, message and stackTrace.
      List<NameValuePair> nvp = new ArrayList<NameValuePair>(16);
      if (session != null)
      {
        nvp.add(new BasicNameValuePair("projectId", String.valueOf(session.getProjectId())));
        nvp.add(new BasicNameValuePair("buildId", String.valueOf(session.getBuildId())));
        nvp.add(new BasicNameValuePair("testerId", String.valueOf(session.getTesterId())));
      }
      if (deviceData != null && deviceData.length() > 0)
      {
        nvp.add(new BasicNameValuePair("deviceData", deviceData.toString()));
      }
      // Integer division drops the milliseconds, e.g. 1,234,567 ms becomes 1234.
      long timestamp = System.currentTimeMillis() / 1000; // gives seconds
      nvp.add(new BasicNameValuePair("timestamp", String.valueOf(timestamp)));
      nvp.add(new BasicNameValuePair(FeedbackKeys.VERSION_KEY, "20180523-1b223a6"));
      nvp.add(new BasicNameValuePair("message", throwable.getMessage()));
      nvp.add(new BasicNameValuePair("stackTrace", StackTraces.toStackTrace(throwable)));
      httpPost.setEntity(new UrlEncodedFormEntity(nvp));
      // The response is not read. Any Exception from building or posting the request is caught
      // below and only logged, so it never leaves run.
      client.execute(httpPost);
    }
    catch (Exception e)
    {
      // not much we can do...
      Log.v(LogTags.TAG, "Exception within a crash, how unfortunate", e);
    }
  }
}
