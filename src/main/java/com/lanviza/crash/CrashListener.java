package com.lanviza.crash;

/**
 * SessionGuard calls this before passing the crash on to the default handler that was in place at
 * install time.
 */
public interface CrashListener
{
  /**
   * Invoked when a thread gets an uncaught fatal exception.
   *
   * @param thread The thread where the crash happened.
   * @param throwable The offending exception.
   */
  void onCrash(Thread thread, Throwable throwable);
}
