// Stand-in for React Native (the host; its Java API needs a native bridge that no JVM here loads).
package com.facebook.react.bridge;

import java.util.ArrayList;

public interface ReadableArray {
    ArrayList<Object> toArrayList();
}
