// Stand-in for React Native (the host; its Java API needs a native bridge that no JVM here loads).
package com.facebook.react.bridge;

public interface WritableArray extends ReadableArray {
    void pushString(String value);
}
