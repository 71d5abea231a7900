// Stand-in for React Native (the host; its Java API needs a native bridge that no JVM here loads).
// Builds every package into its native modules and view managers, and passes the host activity on.
package com.facebook.react;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    private final Context mApplicationContext;
    private final List<ReactPackage> mPackages;
    private final List<ViewManager> mViewManagers = new ArrayList<>();
    private ReactApplicationContext mCurrentReactContext;

    ReactInstanceManager(Context applicationContext, List<ReactPackage> packages) {
        mApplicationContext = applicationContext;
        mPackages = packages;
    }

    public List<ReactPackage> getPackages() {
        return mPackages;
    }

    /**
     * Builds the context on the calling thread and does nothing once one exists, unlike React
     * Native, which builds it in the background and asserts that it is called only once.
     */
    public void createReactContextInBackground() {
        if (mCurrentReactContext != null) return;
        ReactApplicationContext context = new ReactApplicationContext(mApplicationContext);
        for (ReactPackage reactPackage : mPackages) {
            context.addNativeModules(reactPackage.createNativeModules(context));
            mViewManagers.addAll(reactPackage.createViewManagers(context));
        }
        mCurrentReactContext = context;
    }

    public ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public List<ViewManager> getViewManagers() {
        return mViewManagers;
    }

    public void onHostResume(Activity activity) {
        createReactContextInBackground();
        mCurrentReactContext.onHostResume(activity);
    }

    public void onHostDestroy(Activity activity) {
        if (mCurrentReactContext != null) mCurrentReactContext.onHostDestroy(activity);
    }
}
