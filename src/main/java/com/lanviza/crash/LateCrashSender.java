package com.lanviza.crash;

import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.network.request.Callback;
import com.lanviza.network.client.EndpointClient;
import com.lanviza.session.SessionRecorder;
import com.lanviza.session.SessionStore;
import com.lanviza.views.FileUtils;
import com.lanviza.views.StackTraces;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Subclass of Thread which handles sending a crash to the server
 * when processing an uncaught exception.
 * <p>
 * This should be used when session details need to be sent
 * along with the crash.
 */
public class LateCrashSender extends Thread
{
  private final Thread thread;
  private final Throwable throwable;
  private final SessionStore project;
  private final SessionRecorder session;
  private final EndpointClient uploader;
  private final String storageDir;

  /**
   * The response is ignored. The saved file is the fallback if the post fails.
   */
  private Callback callback = new Callback()
  {
    @Override
    public void onSuccess(String data)
    {
      // ignore it
    }
  };

  public LateCrashSender(Thread thread, Throwable throwable, String storageDir, SessionStore project, SessionRecorder session)
  {
    this(thread, throwable, storageDir, project, session, null);
  }

  public LateCrashSender(Thread thread, Throwable throwable, String storageDir, SessionStore project, SessionRecorder session, EndpointClient uploader)
  {
    super();
    this.thread = thread;
    this.throwable = throwable;
    this.storageDir = storageDir;
    this.project = project;
    this.session = session;
    this.uploader = uploader;
  }

  /**
   * The file name prefix and the "sessionToken"/"data" keys must match what the saved-trace
   * readers expect.
   */
  private void saveTrace(JSONObject data) throws JSONException
  {
    if( storageDir != null )
    {
      // The millisecond suffix keeps several crashes in one session in separate files.
      File file = new File(storageDir + "/" + "lanviza-stacktrace." + session.getSessionId() + "." + System.currentTimeMillis());
      JSONObject savedCrash = new JSONObject();
      savedCrash.put("sessionToken", session.getSessionId());
      savedCrash.put("data", data);

      FileUtils.tryWriteBytes(file, savedCrash.toString().getBytes());
      Log.i(LogTags.TAG, "Saved stack trace to " + file.getAbsolutePath());
    }
  }

  @Override
  public void run()
  {
    try
    {
      String stackTrace = StackTraces.toStackTrace(throwable);
      String message = StackTraces.extractMessage(stackTrace);

      JSONObject data = new JSONObject();

      data.put("timestamp", System.currentTimeMillis() / 1000);
      data.put("message", message);
      data.put("stackTrace", stackTrace);

      // Saved before posting, so a trace not delivered before the process dies can be re-sent by
      // sendSavedTraces.
      saveTrace(data);

      Log.i(LogTags.TAG, "Sending crash " + data.toString());

      // The same object that was saved to disk, sent as JSON text.
      // Without an injected uploader, the endpoint comes from the session store.
      if (uploader == null) {
        new EndpointClient(project.getServerEndpoint()).send(data.toString(), session.getSessionId(), this.callback);
      } else {
        uploader.send(data.toString(), session.getSessionId(), this.callback);
      }

    }
    catch (Throwable e)
    {
      // not much we can do...
      Log.e(LogTags.TAG, "Ouch! JSON Exception", e);
    }
  }
}
