// Stand-in for React Native (the host; its Java API needs a native bridge that no JVM here loads).
// A plain list in place of the native array.
package com.facebook.react.bridge;

import java.util.ArrayList;

public class WritableNativeArray implements WritableArray {
    private final ArrayList<Object> mValues = new ArrayList<>();

    @Override public void pushString(String value) { mValues.add(value); }
    @Override public ArrayList<Object> toArrayList() { return new ArrayList<>(mValues); }
}
