// Stand-in for WebRTC (a native media stack): a plain in-process one.
package org.webrtc.voiceengine;

public final class WebRtcAudioUtils {
    private static boolean sUseWebRtcBasedAcousticEchoCanceler;
    private static boolean sUseWebRtcBasedNoiseSuppressor;

    public static synchronized void setWebRtcBasedAcousticEchoCanceler(boolean enable) {
        sUseWebRtcBasedAcousticEchoCanceler = enable;
    }

    public static synchronized void setWebRtcBasedNoiseSuppressor(boolean enable) {
        sUseWebRtcBasedNoiseSuppressor = enable;
    }

    public static synchronized boolean useWebRtcBasedAcousticEchoCanceler() {
        return sUseWebRtcBasedAcousticEchoCanceler;
    }

    public static synchronized boolean useWebRtcBasedNoiseSuppressor() {
        return sUseWebRtcBasedNoiseSuppressor;
    }
}
