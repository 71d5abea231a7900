// Stand-in for react-native-webrtc (the fork the app uses), over the plain WebRTC stand-in.
package com.oney.WebRTCModule;

import org.webrtc.MediaSource;
import org.webrtc.MediaStreamTrack;

import java.util.HashMap;
import java.util.Map;

public class GetUserMediaImpl {
    private final Map<String, MediaStreamTrack> mTracks = new HashMap<>();

    public void addTrack(String id, MediaStreamTrack track, MediaSource source, Object videoCaptureController) {
        mTracks.put(id, track);
    }

    public MediaStreamTrack getTrack(String id) {
        return mTracks.get(id);
    }
}
