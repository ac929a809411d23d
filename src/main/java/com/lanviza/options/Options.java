/*
 * Mutable holder for capture settings, read through the CaptureSettings interface. Every setting
 * starts from the default given in its field declaration. Each setting has a plain setter, and the
 * getters return the stored field unchanged. OptionsParser creates one instance per parse and
 * calls only the setters whose arguments appear, so any setting not named in the arguments keeps
 * its default. No setter checks its value; any range limit is applied by the parser before the
 * setter is called.
 */
package com.lanviza.options;

/**
 * User choices as represented by the various command line options.
 */
public class Options implements CaptureSettings
{
  /**
   * Default used when no video-quality argument is given. The parser stores 72, 48 or 32 instead.
   */
  private int    jpegQuality                  = 80;
  /**
   * The parser stores either 1 or 0.5 here.
   */
  private float  videoQuality                 = 1.0f;

  /**
   * Every boolean setting defaults to false and is turned on only by its argument.
   */
  private boolean logcatEnabled               = false;
  private boolean memoryEnabled               = false;
  private boolean videoEnabled                = false;
  private boolean videoOnlyWifiEnabled        = false;
  private boolean dataOnlyWifiEnabled         = false;
  private boolean cpuEnabled                  = false;
  private boolean phoneSignalEnabled          = false;
  private boolean gpsEnabled                  = false;
  private boolean wifiEnabled                 = false;
  private boolean microphoneEnabled           = false;
  private boolean recordAudioEnabled          = false;
  private boolean batteryEnabled              = false;
  private boolean networkEnabled              = false;
  private boolean shakeForFeedback            = false;
  private boolean videoFrontCamera            = false;
  private boolean hideUserInput               = false;
  private boolean invalidateViewOnScreenshot  = false;
  private boolean invalidateNativeScript      = false;
  private boolean recordOnBackground          = false;
  private boolean anonymousEnabled            = false;
  private boolean testerEmailVerifyNeeded     = false;
  private boolean anrEnabled                  = false;
  private boolean userInteractionEnabled      = false;

  /**
   * Off unless a viewtree or text-on-screen argument sets them.
   */
  private boolean recordViewTree              = false;
  private boolean recordTextOnScreen          = false;

  /**
   * Milliseconds: 15 * 60 * 1000 = 900,000, i.e. fifteen minutes. The parser can also store -1
   * here for the value unlimited.
   */
  private long sessionLengthCap               = 15 * 60 * 1000;
  /**
   * Milliseconds between screenshots. The parser keeps its own values between 500 and 5000.
   */
  private long screenshotInterval             = 1000;

  /**
   * Replaced by the number given in max-shakes-allowed=.
   */
  private int maxShakes                       = 3;

  /**
   * Defined by CaptureSettings. Like the other getters, it returns the stored field as is.
   */
  @Override
  public int getJpegQuality()
  {
    return jpegQuality;
  }

  @Override
  public boolean isLogcatEnabled()
  {
    return logcatEnabled;
  }

  @Override
  public boolean isMemoryEnabled()
  {
    return memoryEnabled;
  }

  @Override
  public boolean isVideoEnabled()
  {
    return videoEnabled;
  }

  @Override
  public boolean isVideoOnlyWifiEnabled()
  {
    return videoOnlyWifiEnabled;
  }

  @Override
  public boolean isDataOnlyWifiEnabled()
  {
    return dataOnlyWifiEnabled;
  }

  @Override
  public boolean isCpuEnabled()
  {
    return cpuEnabled;
  }

  @Override
  public boolean isMicrophoneEnabled()
  {
    return microphoneEnabled;
  }

  @Override
  public boolean isRecordAudioEnabled()
  {
    return recordAudioEnabled;
  }

  @Override
  public boolean isPhoneSignalEnabled()
  {
    return phoneSignalEnabled;
  }

  @Override
  public boolean isGpsEnabled()
  {
    return gpsEnabled;
  }

  @Override
  public boolean isWifiEnabled()
  {
    return wifiEnabled;
  }

  @Override
  public boolean isBatteryEnabled()
  {
    return batteryEnabled;
  }

  @Override
  public boolean isNetworkEnabled()
  {
    return networkEnabled;
  }

  @Override
  public boolean isShakeForFeedback()
  {
    return shakeForFeedback;
  }

  @Override
  public boolean isVideoFrontCamera()
  {
    return videoFrontCamera;
  }

  @Override
  public boolean isAnrEnabled()
  {
    return anrEnabled;
  }

  @Override
  public long getSessionLengthCap()
  {
    // Can be -1 when the parser was given session-length=unlimited, so callers must not treat it
    // as a plain duration.
    return sessionLengthCap;
  }

  @Override
  public boolean isHideUserInput()
  {
    return hideUserInput;
  }

  @Override
  public long getScreenshotInterval()
  {
    // Milliseconds, as converted by the parser from seconds.
    return screenshotInterval;
  }

  @Override
  public boolean isRecordOnBackground()
  {
    return recordOnBackground;
  }

  @Override
  public boolean isAnonymousEnabled()
  {
    return anonymousEnabled;
  }

  @Override
  public boolean isUserInteractionEnabled()
  {
    return userInteractionEnabled;
  }

  /**
   * Accepts any int. The parser's quality words supply only 72, 48 or 32.
   */
  public void setJpegQuality(int value) {
    this.jpegQuality = value;
  }

  /**
   * Stored without any range check.
   */
  public void setVideoQuality(float value) {
    this.videoQuality = value;
  }

  @Override
  public float getVideoQuality()
  {
    return videoQuality;
  }

  public void setLogcatEnabled(boolean value) {
    this.logcatEnabled = value;
  }

  public void setMemoryEnabled(boolean value) {
    this.memoryEnabled = value;
  }

  /**
   * Independent of the Wi-Fi-only flag; setting one leaves the other unchanged.
   */
  public void setVideoEnabled(boolean value) {
    this.videoEnabled  = value;
  }

  /**
   * The parser sets this for video=wifi, video-only-wifi and data-only-wifi.
   */
  public void setVideoOnlyWifiEnabled(boolean value) {
    this.videoOnlyWifiEnabled = value;
  }

  public void setDataOnlyWifiEnabled(boolean value) {
    this.dataOnlyWifiEnabled = value;
  }

  public void setCpuEnabled(boolean value) {
    this.cpuEnabled = value;
  }

  public void setPhoneSignalEnabled(boolean value) {
    this.phoneSignalEnabled = value;
  }

  public void setGpsEnabled(boolean value) {
    this.gpsEnabled  = value;
  }

  public void setWifiEnabled(boolean value) {
    this.wifiEnabled = value;
  }

  public void setMicrophoneEnabled(boolean value) {
    this.microphoneEnabled  = value;
  }

  public void setRecordAudioEnabled(boolean value) {
    this.recordAudioEnabled  = value;
  }

  public void setBatteryEnabled(boolean value) {
    this.batteryEnabled = value;
  }

  public void setNetworkEnabled(boolean value) {
    this.networkEnabled = value;
  }

  /**
   * Milliseconds, taken as given, including -1.
   */
  public void setSessionLengthCap(long value) {
    this.sessionLengthCap = value;
  }

  /**
   * Milliseconds. No clamping happens here, only in the parser.
   */
  public void setScreenshotInterval(long value) {
    this.screenshotInterval = value;
  }

  public void setShakeForFeedback(boolean value)
  {
    this.shakeForFeedback = value;
  }

  public void setVideoFrontCamera(boolean value)
  {
    this.videoFrontCamera = value;
  }

  public void setHideUserInput(boolean value)
  {
    this.hideUserInput = value;
  }

  public void setRecordOnBackground(boolean value)
  {
    this.recordOnBackground = value;
  }

  public void setAnonymousEnabled(boolean value)
  {
    this.anonymousEnabled = value;
  }

  /**
   * Read back through isTesterEmailVerifyNeeded.
   */
  public void setTesterEmailVerifyNeeded(boolean value)
  {
    this.testerEmailVerifyNeeded = value;
  }

  public void setAnrEnabled(final boolean anrEnabled)
  {
    this.anrEnabled = anrEnabled;
  }

  public void setUserInteractionEnabled(final boolean userInteractionEnabled)
  {
    this.userInteractionEnabled = userInteractionEnabled;
  }

  public void setInvalidateNativeScript(final boolean enabled)
  {
    this.invalidateNativeScript = enabled;
  }

  public void setInvalidateViewOnScreenshot(boolean enabled)
  {
    this.invalidateViewOnScreenshot = enabled;
  }

  public void setRecordViewTree(boolean enabled)
  {
    this.recordViewTree = enabled;
  }
  public void setRecordTextOnScreen(boolean enabled)
  {
    this.recordTextOnScreen = enabled;
  }

  /**
   * No lower bound is applied, so zero or a negative count is stored as given.
   */
  public void setMaxShakes(int shakeCount)
  {
    this.maxShakes = shakeCount;
  }

  @Override
  public boolean isInvalidateNativeScript() {
    return invalidateNativeScript;
  }

  @Override
  public int getMaxShakes()
  {
    return maxShakes;
  }

  @Override
  public boolean isRecordViewTree()
  {
    return recordViewTree;
  }
  @Override
  public boolean isRecordTextOnScreen()
  {
    return recordTextOnScreen;
  }
  @Override
  public boolean isInvalidateViewOnScreenshot()
  {
    return invalidateViewOnScreenshot;
  }

  @Override public boolean isTesterEmailVerifyNeeded()
  {
    return this.testerEmailVerifyNeeded;
  }

  @Override
  public String toString()
  {
    // Values fill the %d and %b slots by position. Adding a field means adding its slot and its
    // argument at the same place in both lists, or the output shifts. A missing argument makes
    // String.format throw.
    return String.format("Options{jpegQuality=%d, logcatEnabled=%b, memoryEnabled=%b, videoEnabled=%b, " +
                    "videoOnlyWifiEnabled=%b, dataOnlyWifiEnabled=%b, cpuEnabled=%b, " +
                    "phoneSignalEnabled=%b, gpsEnabled=%b, wifiEnabled=%b, " +
                    "microphoneEnabled=%b, batteryEnabled=%b, networkEnabled=%b, " +
                    "sessionLengthCap=%d,screenshotInterval=%d, shakeForFeedback=%b, " +
                    "hideUserInput=%b, recordOnBackground=%b, anonymousEnabled=%b, " +
                    "testerEmailVerifyNeeded=%b, anrEnabled=%b, recordAudioEnabled=%b, "+
                    "userInteractionEnabled=%b}" +
                    "recordViewTree=%b, recordTextOnScreen=%b",
      jpegQuality, logcatEnabled, memoryEnabled, videoEnabled,
      videoOnlyWifiEnabled, dataOnlyWifiEnabled, cpuEnabled,
      phoneSignalEnabled, gpsEnabled, wifiEnabled,
      microphoneEnabled, batteryEnabled, networkEnabled,
      sessionLengthCap, screenshotInterval, shakeForFeedback,
      hideUserInput, recordOnBackground, anonymousEnabled,
      testerEmailVerifyNeeded, anrEnabled, recordAudioEnabled,
      userInteractionEnabled,
      recordViewTree, recordTextOnScreen);
  }
}
