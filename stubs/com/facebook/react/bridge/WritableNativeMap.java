// Stand-in for React Native (the host; its Java API needs a native bridge that no JVM here loads).
// A plain map in place of the native one.
package com.facebook.react.bridge;

import java.util.HashMap;

public class WritableNativeMap implements WritableMap {
    private final HashMap<String, Object> mValues = new HashMap<>();

    @Override public void putString(String key, String value) { mValues.put(key, value); }
    @Override public void putInt(String key, int value) { mValues.put(key, value); }
    @Override public void putDouble(String key, double value) { mValues.put(key, value); }
    @Override public void putBoolean(String key, boolean value) { mValues.put(key, value); }
    @Override public HashMap<String, Object> toHashMap() { return new HashMap<>(mValues); }
}
