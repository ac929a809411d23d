/*
 * Turns a list of word arguments into an Options object, returned as CaptureSettings. Each
 * argument is compared in a fixed order: first exact flag words, then key=value prefixes. The
 * first match wins, and arguments that match nothing are ignored. Later arguments overwrite
 * earlier ones for the same setting. Numeric and keyword values go through small helper parsers
 * that turn them into milliseconds or quality levels. The optional Context matters only for video
 * quality.
 */
package com.lanviza.options;

import android.content.Context;
import android.util.Log;

import com.lanviza.LogTags;

public class OptionsParser
{
  /**
   * Milliseconds per second, the base unit for session lengths.
   */
  private static final long SESSION_LENGTH_MS_UNIT = 1000;
  /**
   * 15 * 60 * 1000 = 900,000 ms. This matches the default in Options.
   */
  private static final long DEFAULT_SESSION_LENGTH_MS = 15 * 60 * SESSION_LENGTH_MS_UNIT;
  private static final int HIGH_JPEG_QUALITY = 72;
  private static final int MEDIUM_JPEG_QUALITY = 48;
  private static final int LOW_JPEG_QUALITY = 32;
  private static final float LOW_VIDEO_QUALITY = 0.5f;
  /**
   * Upper bound in seconds; the lower bound of 0.5 is written inline where the clamp is done.
   */
  private static final float MAX_SCREENSHOT_INTERVAL = 5;

  /**
   * Only checked for null, in parseVideoQuality.
   */
  private Context context;

  public OptionsParser()
  {
    this((Context) null);
  }

  public OptionsParser(Context context)
  {
    this.context = context;
  }


  /**
   * Examples: "10m" gives 10 * 60 * 1000 = 600,000 ms, "30s" gives 30,000 ms, "unlimited" gives
   * -1, and any other word gives 900,000 ms. A unit suffix with a non-number before it, such as
   * "xm", throws NumberFormatException from Long.valueOf, and nothing in this class catches it.
   */
  private long parseSessionLength(String value)
  {
    if (value.endsWith("m"))
    {
      String length = value.substring(0, value.length() - 1);
      Log.v(LogTags.TAG, "Maximum session length is " + length + " minutes");
      return Long.valueOf(length) * 60 * SESSION_LENGTH_MS_UNIT;
    }
    else if (value.endsWith("s"))
    {
      String length = value.substring(0, value.length() - 1);
      Log.v(LogTags.TAG, "Maximum session length is " + length + " sec");
      return Long.valueOf(length) * SESSION_LENGTH_MS_UNIT;
    }
    else if (value.equals("unlimited"))
    {
      return -1L;
    }
    else
    {
      Log.v(LogTags.TAG, "Unparsable session-length value '" + value + "'");
    }
    // Reached only by the unparsable branch. Every other branch has already returned.
    return DEFAULT_SESSION_LENGTH_MS;
  }

  private int parseJpegQuality(String value)
  {
    if (value.equals("high"))
    {
      return HIGH_JPEG_QUALITY;
    }
    else if (value.equals("medium"))
    {
      return MEDIUM_JPEG_QUALITY;
    }
    else if (value.equals("low"))
    {
      return LOW_JPEG_QUALITY;
    }
    // Unknown words fall back to the high value, the same as "high" itself.
    return HIGH_JPEG_QUALITY;
  }

  private float parseVideoQuality(String value)
  {
    if (context == null)
    {
      // Without a context the video quality is always 1, whatever the word.
      return 1;
    }

    if (value.equals("high"))
    {
      return 1;
    }
    else
    {
      // Any word other than "high", including "medium", gives 0.5.
      return LOW_VIDEO_QUALITY;
    }
  }

  /**
   * The value is in seconds and may be a decimal. "2.5" gives 2500 ms, "0.1" is clamped to 0.5 and
   * gives 500, "10" is clamped to 5 and gives 5000, and "abc" gives the 1000 ms fallback.
   */
  private long parseScreenshotInterval(String value)
  {
    float parsed;

    try
    {
      parsed = Float.valueOf(value);
      parsed = Math.min(MAX_SCREENSHOT_INTERVAL, Math.max(0.5f, parsed));
    }
    catch (NumberFormatException e)
    {
      return 1000;
    }

    // The cast truncates, e.g. 1.2345 s becomes 1234 ms.
    return (long) (parsed * 1000);
  }

  /**
   * argv and each of its elements must be non-null, because every test calls a method on arg.
   */
  public CaptureSettings parse(String[] argv)
  {
    Options result = new Options();

    for (String arg : argv)
    {
      if (arg.equals("logcat"))
      {
        result.setLogcatEnabled(true);
      }
      else if (arg.equals("cpu"))
      {
        result.setCpuEnabled(true);
      }
      else if (arg.equals("gps"))
      {
        result.setGpsEnabled(true);
      }
      else if (arg.equals("wifi"))
      {
        result.setWifiEnabled(true);
      }
      else if (arg.equals("battery"))
      {
        result.setBatteryEnabled(true);
      }
      else if (arg.equals("network"))
      {
        result.setNetworkEnabled(true);
      }
      else if (arg.equals("memory"))
      {
        result.setMemoryEnabled(true);
      }
      else if (arg.equals("mic"))
      {
        result.setMicrophoneEnabled(true);
      }
      else if (arg.equals("record-audio"))
      {
        result.setRecordAudioEnabled(true);
      }
      else if (arg.equals("phone-signal"))
      {
        result.setPhoneSignalEnabled(true);
      }
      else if (arg.equals("hide-user-input"))
      {
        result.setHideUserInput(true);
      }
      else if (arg.equals("video"))
      {
        result.setVideoEnabled(true);
      }
      else if (arg.equals("video=wifi"))
      {
        // Shorthand that turns on video and limits it to Wi-Fi.
        result.setVideoEnabled(true);
        result.setVideoOnlyWifiEnabled(true);
      }
      else if (arg.equals("video-only-wifi"))
      {
        result.setVideoOnlyWifiEnabled(true);
      }
      else if (arg.equals("data-only-wifi"))
      {
        // Turns on the video Wi-Fi limit as well as the data one.
        result.setVideoOnlyWifiEnabled(true);
        result.setDataOnlyWifiEnabled(true);
      }
      else if (arg.equals("shake"))
      {
        result.setShakeForFeedback(true);
      }
      else if (arg.equals("video-front-camera"))
      {
        result.setVideoFrontCamera(true);
      }
      else if (arg.equals("record-on-background"))
      {
        result.setRecordOnBackground(true);
      }
      else if (arg.equals("anonymous"))
      {
        result.setAnonymousEnabled(true);
      }
      else if (arg.equals("verify-email"))
      {
        result.setTesterEmailVerifyNeeded(true);
      }
      else if (arg.equals("anr"))
      {
        result.setAnrEnabled(true);
      }
      else if (arg.equals("user-interactions"))
      {
        result.setUserInteractionEnabled(true);
      }
      else if (arg.startsWith("video-quality="))
      {
        // Skips the key and its '=' and keeps only the value.
        String value = arg.substring("video-quality".length() + 1);
        // One word drives both settings. With a context, "medium" gives JPEG quality 48 and video
        // quality 0.5.
        result.setJpegQuality(parseJpegQuality(value));
        result.setVideoQuality(parseVideoQuality(value));
      }
      else if (arg.startsWith("screenshot-interval="))
      {
        // The text after '=' is in seconds; the helper converts it to milliseconds.
        result.setScreenshotInterval(parseScreenshotInterval(arg.substring("screenshot-interval".length() + 1)));
      }
      else if (arg.startsWith("session-length="))
      {
        result.setSessionLengthCap(parseSessionLength(arg.substring("session-length".length() + 1)));
      }
      else if (arg.equals("x-invalidate-view-on-screenshot"))
      {
        result.setInvalidateViewOnScreenshot(true);
      }
      else if (arg.equals("x-invalidate-nativescript"))
      {
        result.setInvalidateNativeScript(true);
      }
      else if (arg.startsWith("max-shakes-allowed="))
      {
        // A non-number after '=' throws NumberFormatException, and parse fails instead of skipping
        // the argument.
        result.setMaxShakes(Integer.valueOf(arg.substring("max-shakes-allowed".length() + 1)));
      }
      else if (arg.startsWith("viewtree"))
      {
        // Matched by prefix, so any argument that starts with viewtree, such as viewtree=1, turns
        // this on.
        result.setRecordViewTree(true);
      }
      else if (arg.startsWith("text-on-screen"))
      {
        result.setRecordTextOnScreen(true);
      }
    }
    // Returned through the interface type, so callers see only the getters.
    return result;
  }
}
