// Stand-in for WebRTC (a native media stack): a plain in-process one.
package org.webrtc;

public class MediaSource {
}
