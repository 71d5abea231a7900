// Stand-in for WebRTC (a native media stack): a plain in-process one.
package org.webrtc.voiceengine;

public class WebRtcAudioManager {
    private static boolean sBlacklistDeviceForOpenSLESUsage;

    public static synchronized void setBlacklistDeviceForOpenSLESUsage(boolean enable) {
        sBlacklistDeviceForOpenSLESUsage = enable;
    }

    public static synchronized boolean isBlacklistDeviceForOpenSLESUsage() {
        return sBlacklistDeviceForOpenSLESUsage;
    }
}
