// Stand-in for WebRTC (a native media stack): a plain in-process one.
package org.webrtc;

/**
 * Has no timestamp field, which WebRTC's StatsReport carries.
 */
public class StatsReport {
    public static class Value {
        public final String name;
        public final String value;

        public Value(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }

    public final String id;
    public final String type;
    public final Value[] values;

    public StatsReport(String id, String type, Value[] values) {
        this.id = id;
        this.type = type;
        this.values = values;
    }
}
