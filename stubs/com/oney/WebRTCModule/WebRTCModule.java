// Stand-in for react-native-webrtc (the fork the app uses), over the plain WebRTC stand-in.
package com.oney.WebRTCModule;

import android.util.SparseArray;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;

public class WebRTCModule extends ReactContextBaseJavaModule {
    public final GetUserMediaImpl getUserMediaImpl = new GetUserMediaImpl();
    private final PeerConnectionFactory mFactory = new PeerConnectionFactory();
    private final SparseArray<PeerConnectionObserver> mPeerConnectionObservers = new SparseArray<>();

    public WebRTCModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "WebRTCModule";
    }

    public PeerConnectionFactory getPeerConnectionFactory() {
        return mFactory;
    }

    @ReactMethod
    public void peerConnectionInit(int id) {
        // Takes no configuration from JavaScript and registers no observer callbacks, unlike the
        // real module, which builds the connection from the configuration it is given.
        mPeerConnectionObservers.put(id, new PeerConnectionObserver(mFactory.createPeerConnection()));
    }

    public PeerConnectionObserver getPeerConnectionObserver(int id) {
        return mPeerConnectionObservers.get(id);
    }

    public PeerConnection getPeerConnection(int id) {
        PeerConnectionObserver pco = mPeerConnectionObservers.get(id);
        return pco == null ? null : pco.getPeerConnection();
    }
}
