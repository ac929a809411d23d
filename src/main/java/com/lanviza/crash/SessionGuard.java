package com.lanviza.crash;

/**
 * Handle any unhandled exception during a session.
 */
public class SessionGuard
{
  /**
   * All state is static, so there is one guard per process whichever caller installs it.
   */
  private static Thread.UncaughtExceptionHandler defaultHandler = null;
  private static Thread.UncaughtExceptionHandler previousHandler = null;
  private static CrashListener listener;
  private static boolean handling;

  private static final Thread.UncaughtExceptionHandler uncaughtHandler = new Thread.UncaughtExceptionHandler()
  {
    @Override
    public void uncaughtException(Thread thread, Throwable throwable)
    {
      handleUncaught(thread, throwable);
    }
  };

  public static boolean isHandling()
  {
    return handling;
  }

  /**
   * Install this class as the default uncaught exception handler.
   *
   * @param listener A listener to be invoked when a crash is handled.
   */
  public static void install(CrashListener listener)
  {
    // The listener is replaced even when the handler is already installed.
    SessionGuard.listener = listener;
    if (Thread.getDefaultUncaughtExceptionHandler() != uncaughtHandler)
    {
      previousHandler = defaultHandler;
      defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
      Thread.setDefaultUncaughtExceptionHandler(uncaughtHandler);
    }
  }

  /**
   * Undo the installation, this is used mostly when a session gets stopped and
   * thus there's no point in handling crashes anymore.
   */
  public static void uninstall()
  {
    // Restores the handler captured at install. The handling flag and the listener are kept.
    if (defaultHandler != null)
    {
      Thread.setDefaultUncaughtExceptionHandler(defaultHandler);
    }
  }

  /**
   * Informs the listener about a crash, then passes it on to the
   * previously installed handler.
   *
   * @param thread    The thread where the crash happened
   * @param throwable The uncaught exception
   */
  private static void handleUncaught(Thread thread, Throwable throwable)
  {
    if (handling)
    {
      // Keep killing; after a single install there is no previous handler, only the default
      (previousHandler != null ? previousHandler : defaultHandler).uncaughtException(thread, throwable);
    }
    else
    {
      // Set before notifying, so a crash inside the listener is passed on unreported.
      handling = true;
      // Notify listener
      if (listener != null)
      {
        listener.onCrash(thread, throwable);
      }
      // Let default handler to handle everything
      defaultHandler.uncaughtException(thread, throwable);
    }
  }
}
