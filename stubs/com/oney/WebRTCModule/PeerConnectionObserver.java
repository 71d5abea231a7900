// Stand-in for react-native-webrtc (the fork the app uses), over the plain WebRTC stand-in.
package com.oney.WebRTCModule;

import android.util.SparseArray;

import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;

public class PeerConnectionObserver {
    private final PeerConnection mPeerConnection;
    private volatile boolean mConnectionActive = true;
    private final SparseArray<DataChannel> mDataChannels = new SparseArray<>();

    PeerConnectionObserver(PeerConnection peerConnection) {
        mPeerConnection = peerConnection;
    }

    public PeerConnection getPeerConnection() {
        return mPeerConnection;
    }

    public DataChannel createDataChannel(int id) {
        // Builds a bare DataChannel that is not tied to the peer connection, whereas real WebRTC
        // channels come only from PeerConnection.createDataChannel.
        DataChannel dataChannel = new DataChannel();
        mDataChannels.put(id, dataChannel);
        return dataChannel;
    }

    public DataChannel getDataChannelById(int id) {
        return mDataChannels.get(id);
    }

    public boolean getConnectionActive() {
        return mConnectionActive;
    }

    public void setConnectionActive(boolean connectionActive) {
        mConnectionActive = connectionActive;
    }
}
