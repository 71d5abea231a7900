// Stand-in for React Native (the host; its Java API needs a native bridge that no JVM here loads).
// Events emitted to JS are kept in emittedEvents, in order, where a run can read them.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.util.Pair;

import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
    public final List<Pair<String, Object>> emittedEvents = new CopyOnWriteArrayList<>();
    private Activity mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    @SuppressWarnings("unchecked")
    public <T> T getJSModule(Class<T> jsInterface) {
        // Only the device event emitter is served here; React Native hands out a proxy for any
        // JavaScript module interface.
        if (jsInterface != DeviceEventManagerModule.RCTDeviceEventEmitter.class) {
            throw new IllegalArgumentException("No JS module " + jsInterface.getName());
        }
        DeviceEventManagerModule.RCTDeviceEventEmitter emitter = (eventName, data) -> emittedEvents.add(Pair.create(eventName, data));
        return (T) emitter;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
    }

    public void onHostDestroy(Activity activity) {
        if (mCurrentActivity == activity) mCurrentActivity = null;
    }
}
