// Stand-in for React Native (the host; its Java API needs a native bridge that no JVM here loads).
package com.facebook.react.bridge;

import java.util.List;

public class Arguments {
    public static WritableMap createMap() {
        return new WritableNativeMap();
    }

    /** A bridge array of the list's strings, which a callback can hand to JavaScript. */
    public static WritableArray fromList(List<String> list) {
        WritableArray array = new WritableNativeArray();
        for (String value : list) {
            array.pushString(value);
        }
        return array;
    }
}
