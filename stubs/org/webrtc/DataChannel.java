// Stand-in for WebRTC (a native media stack): a plain in-process one.
// A data channel hands each sent buffer to its observers, as the far end's would receive it.
package org.webrtc;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DataChannel {
    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;

        public Buffer(ByteBuffer data, boolean binary) {
            this.data = data;
            this.binary = binary;
        }
    }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);

        void onStateChange();

        void onMessage(Buffer buffer);
    }

    private final List<Observer> mObservers = new CopyOnWriteArrayList<>();

    public void registerObserver(Observer observer) {
        mObservers.add(observer);
    }

    /**
     * Returns true every time, even when no observer is registered; WebRTC's send returns false
     * when the channel cannot send.
     */
    public boolean send(Buffer buffer) {
        for (Observer observer : mObservers) observer.onMessage(buffer);
        return true;
    }
}
