// Stand-in for WebRTC (a native media stack): a plain in-process one.
package org.webrtc;

public abstract class MediaStreamTrack {
    public enum State { LIVE, ENDED }

    private final String mKind;
    /**
     * Fixed values, unlike WebRTC, whose tracks can be disabled and can end.
     */
    private final boolean mEnabled = true;
    private final State mState = State.LIVE;

    MediaStreamTrack(String id, String kind) {
        mKind = kind;
    }

    public String kind() { return mKind; }
    public boolean enabled() { return mEnabled; }
    public State state() { return mState; }
}
