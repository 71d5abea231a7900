// Stand-in for WebRTC (a native media stack): a plain in-process one.
// Each stats request answers with the next reports that a caller handed it, or with none.
package org.webrtc;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class PeerConnection {
    private final Queue<StatsReport[]> mStatsReports = new ConcurrentLinkedQueue<>();
    private final AtomicInteger mStatsDelivered = new AtomicInteger();

    public void addStatsReports(StatsReport... reports) {
        mStatsReports.add(reports);
    }

    public int getStatsDelivered() {
        return mStatsDelivered.get();
    }

    /**
     * Calls onComplete before returning and ignores the track; WebRTC reports later, on its own
     * thread.
     */
    public boolean getStats(StatsObserver observer, MediaStreamTrack track) {
        StatsReport[] reports = mStatsReports.poll();
        observer.onComplete(reports != null ? reports : new StatsReport[0]);
        mStatsDelivered.incrementAndGet();
        return true;
    }
}
