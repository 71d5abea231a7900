// Stand-in for React Native (the host; its Java API needs a native bridge that no JVM here loads).
package com.facebook.react.bridge;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class ReactApplicationContext extends ReactContext {
    private final List<NativeModule> mNativeModules = new ArrayList<>();

    public ReactApplicationContext(Context context) {
        super(context.getApplicationContext());
    }

    public void addNativeModules(List<NativeModule> modules) {
        mNativeModules.addAll(modules);
    }

    public List<NativeModule> getNativeModules() {
        return mNativeModules;
    }

    public <T> T getNativeModule(Class<T> moduleInterface) {
        for (NativeModule module : mNativeModules) {
            if (moduleInterface.isInstance(module)) return moduleInterface.cast(module);
        }
        return null;
    }
}
