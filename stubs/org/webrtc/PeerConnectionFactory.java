// Stand-in for WebRTC (a native media stack): a plain in-process one.
package org.webrtc;

public class PeerConnectionFactory {
    public VideoSource createVideoSource(boolean isScreencast, boolean alignTimestamps) {
        return new VideoSource();
    }

    /**
     * The source is unused here; WebRTC builds the track on it.
     */
    public VideoTrack createVideoTrack(String id, VideoSource source) {
        return new VideoTrack(id);
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource();
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id);
    }

    public PeerConnection createPeerConnection() {
        return new PeerConnection();
    }
}
