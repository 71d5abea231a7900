// Stand-in for react-native-webrtc (the fork the app uses), over the plain WebRTC stand-in.
package com.oney.WebRTCModule;

import org.webrtc.PeerConnection;

public class PeerConnectionObserver {
    private final PeerConnection mPeerConnection;
    private volatile boolean mConnectionActive = true;

    PeerConnectionObserver(PeerConnection peerConnection) {
        mPeerConnection = peerConnection;
    }

    public PeerConnection getPeerConnection() {
        return mPeerConnection;
    }

    public boolean getConnectionActive() {
        return mConnectionActive;
    }

    public void setConnectionActive(boolean connectionActive) {
        mConnectionActive = connectionActive;
    }
}
