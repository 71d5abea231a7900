// Stand-in for WebRTC (a native media stack): a plain in-process one.
package org.webrtc;

public abstract class MediaStreamTrack {
    public enum State { LIVE, ENDED }

    private final String mId;
    private final String mKind;
    private boolean mEnabled = true;
    private State mState = State.LIVE;

    MediaStreamTrack(String id, String kind) {
        mId = id;
        mKind = kind;
    }

    public String id() { return mId; }
    public String kind() { return mKind; }
    public boolean enabled() { return mEnabled; }
    public boolean setEnabled(boolean enable) { mEnabled = enable; return true; }
    public State state() { return mState; }
    public void dispose() { mState = State.ENDED; }
}
