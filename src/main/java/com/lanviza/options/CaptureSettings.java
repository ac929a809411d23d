package com.lanviza.options;

/**
 * The capture options a session runs with.
 */
public interface CaptureSettings {

    /**
     * Only getters are declared. Any change to the options happens in the implementing class.
     */
    int getJpegQuality();

    boolean isLogcatEnabled();

    boolean isMemoryEnabled();

    boolean isVideoEnabled();

    boolean isVideoOnlyWifiEnabled();

    boolean isDataOnlyWifiEnabled();

    boolean isCpuEnabled();

    boolean isMicrophoneEnabled();

    boolean isRecordAudioEnabled();

    boolean isPhoneSignalEnabled();

    boolean isGpsEnabled();

    boolean isWifiEnabled();

    boolean isBatteryEnabled();

    boolean isNetworkEnabled();

    boolean isShakeForFeedback();

    boolean isVideoFrontCamera();

    boolean isAnrEnabled();

    long getSessionLengthCap();

    boolean isHideUserInput();

    /**
     * The interval between screenshots. The unit is set by the implementation.
     */
    long getScreenshotInterval();

    boolean isRecordOnBackground();

    boolean isAnonymousEnabled();

    boolean isUserInteractionEnabled();

    float getVideoQuality();

    boolean isInvalidateNativeScript();

    int getMaxShakes();

    boolean isRecordViewTree();

    boolean isRecordTextOnScreen();

    boolean isInvalidateViewOnScreenshot();

    boolean isTesterEmailVerifyNeeded();
}
