package com.lanviza.crash;

import android.util.Log;

import com.lanviza.LogTags;
import com.lanviza.network.request.Callback;
import com.lanviza.network.client.EndpointClient;
import com.lanviza.lifecycle.Session;
import com.lanviza.upload.EventLogger;
import com.lanviza.views.FileUtils;
import com.lanviza.views.PrefixFilter;

import java.io.File;

import org.json.JSONObject;

/**
 * Handle any unhandled exception during a session.
 */
public class CrashHandler
{
  /**
   * defaultHandler is the handler replaced by the latest install. previousHandler is the one
   * replaced by the install before that.
   */
  private Thread.UncaughtExceptionHandler defaultHandler = null;
  private Thread.UncaughtExceptionHandler previousHandler = null;
  private final EventLogger eventLogger;
  private final Session session;
  private final EndpointClient uploader;
  /**
   * This is static, so it is shared by every instance and never reset. After the first crash,
   * every later crash is passed straight on without being reported.
   */
  private static boolean handling;

  private final Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler()
  {
    @Override
    public void uncaughtException(Thread thread, Throwable throwable)
    {
      handleCrash(thread, throwable);
    }
  };


  public CrashHandler(EventLogger eventLogger, Session session)
  {
    this(eventLogger, session, null);
  }

  public CrashHandler(EventLogger eventLogger, Session session, EndpointClient uploader)
  {
    this.eventLogger = eventLogger;
    this.session = session;
    this.uploader = uploader;
  }

  public static boolean isHandling()
  {
    return handling;
  }

  /**
   * Install this class as the default uncaught exception handler.
   */
  public void install()
  {
    // The identity check stops a repeated install from saving this handler as its own default,
    // which would recurse forever.
    if (Thread.getDefaultUncaughtExceptionHandler() != uncaughtHandler)
    {
      // Shift the saved handler before overwriting it, or the older one is lost.
      previousHandler = defaultHandler;
      defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
    }
  }

  /**
   * Handles sending a crash to the server, then passes it on to the
   * previously installed handler.
   *
   * @param thread         The thread where the crash happened
   * @param throwable The uncaught exception
   */
  private void handleCrash(Thread thread, Throwable throwable)
  {
    if (handling)
    {
      // Keep killing; after a single install there is no previous handler, only the default
      (previousHandler != null ? previousHandler : defaultHandler).uncaughtException(thread, throwable);
    }
    else
    {
      // Set before sending, so a crash raised while reporting is passed on instead of being
      // reported again.
      handling = true;

      if (!session.isActive())
      {
        Log.v(LogTags.TAG, "Uncaught exception before session started");
        sendCrashWithoutSession(thread, throwable);
      }
      else
      {
        sendCrashInSession(thread, throwable);
      }

      // Runs after reporting whether or not the send succeeded.
      defaultHandler.uncaughtException(thread, throwable);
    }
  }

  /**
   * Sends the crash keeping track of the running session.
   *
   * @param thread         The thread where the crash happened
   * @param throwable The uncaught exception
   */
  private void sendCrashInSession(Thread thread, Throwable throwable)
  {
    try
    {
      Thread sender = new LateCrashSender(thread,
          throwable, session.getFilesPath(), session.getStore(), session.getRecorder(), uploader);

      // join blocks the crashing thread until the sender's run method ends.
      sender.start();
      sender.join();

      // Wait for any pending uploads to finish
      eventLogger.flush();
    }
    catch (InterruptedException e)
    {
      Log.v(LogTags.TAG, "InterruptException during a crash", e);
    }
  }

  /**
   * Sends the crash just like the session did not happen at all.
   *
   * @param thread         The thread where the crash happened
   * @param throwable The uncaught exception
   */
  private void sendCrashWithoutSession(Thread thread, Throwable throwable)
  {
    try
    {
      // Same pattern: start, then join, so the process is not torn down before the post completes.
      Thread sender = new CrashReportSender(
        thread, throwable, session.getStore(), session.getDeviceInfo(), uploader);
      sender.start();
      sender.join();
    }
    catch (Throwable t)
    {
      // not much we can do...
      Log.v(LogTags.TAG, "Exception within a crash, how unfortunate", t);
    }
  }

  /**
   * Sends the stack traces saved in the given directory; each file is
   * deleted once its report has been sent.
   */
  public void sendSavedTraces(final String storageDir)
  {
    try
    {
      Log.v(LogTags.TAG, "Absolute path: " + storageDir);

      // A null directory does nothing.
      if (storageDir != null)
      {
        // Get saved traces, look for any file named "lanviza-stacktrace"
        File dir = new File(storageDir + "/");
        // File.list returns null when the path is not a readable directory, hence the null check.
        String[] traces = dir.list(new PrefixFilter("lanviza-stacktrace"));

        if (traces != null && traces.length > 0)
        {
          logDebug("Found " + traces.length + " traces");

          for (String name : traces)
          {
            // Each file is sent on its own. sendSavedTrace catches its own errors, so one bad file
            // does not stop the rest.
            sendSavedTrace(storageDir + "/" + name);
          }
        }
        else
        {
          logDebug("No previous stack traces found");
        }
      }
    }
    catch (Exception e)
    {
      logError("Can't send old exceptions", e);
    }
  }

  private void sendSavedTrace(final String name)
  {
    try
    {
      Log.v(LogTags.TAG, "Sending " + name);

      final File file = new File(name);
      final String contents = FileUtils.readText(file);

      //noinspection ConstantConditions
      logDebug("Read this from file: '" + contents + "'");

      // Expects the JSON written by the crash senders' saveTrace, with keys "sessionToken" and
      // "data".
      JSONObject tokenAndData = new JSONObject(contents);

      if (!tokenAndData.has("sessionToken"))
      {
        // Files without a token are left on disk.
        logDebug("NO SESSION TOKEN!");
      }
      else
      {
        logDebug("Sending crash report with sessionToken " + tokenAndData.getString("sessionToken"));

        Callback callback = new Callback()
        {
          @Override
          public void onSuccess(String data)
          {
            try
            {
              logDebug("Late-crash report sent back successfully, deleting " + file.getAbsolutePath());
              // The file is deleted only inside the response callback. A trace whose send gets no
              // response stays for the next call.
              file.delete();
            }
            catch (Exception e)
            {
            }
          }
        };

        // Without an injected uploader, the endpoint comes from the session store.
        if (uploader == null)
        {
          new EndpointClient(session.getStore().getServerEndpoint())
              .send(tokenAndData.getString("data"), tokenAndData.getString("sessionToken"), callback);
        }
        else
        {
          uploader.send(tokenAndData.getString("data"), tokenAndData.getString("sessionToken"), callback);
        }
      }
    }
    catch (Exception e)
    {
      logError("Could not read stack trace data from " + name, e);
    }
  }

  private static void logDebug(String message)
  {
    Log.v(LogTags.TAG, message);
  }

  private static void logError(String message, Throwable throwable)
  {
    Log.e(LogTags.TAG, message, throwable);
  }
}
