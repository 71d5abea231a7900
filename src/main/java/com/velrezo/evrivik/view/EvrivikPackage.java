/*
 * Registers the React Native pieces of the Evrivik view layer: it adds no native modules and two
 * view managers, and only the local one gets a dispatch queue. It also gives the base URL for
 * model assets. The flag picks the debug or the regular server, and a system property can override
 * either one.
 */
package com.velrezo.evrivik.view;

import co.evrivik.async.DispatchQueue;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

public class EvrivikPackage implements ReactPackage {
    public static final String VERSION = "0.1.2020-12-16T11:35";
    private static final String ASSETS_SERVER_URL_DEBUG = "https://storage.googleapis.com/example-avatars-bucket/Models/";
    private static final String ASSETS_SERVER_URL = "https://203.0.113.10/Models/";

    public static String getAssetsServerUrl(Boolean useTestUrl) {
        // The parameter is a boxed Boolean, so passing null throws NullPointerException on
        // unboxing. The system properties evrivik.assetsServerUrlDebug and evrivik.assetsServerUrl,
        // where set, point a run at another server.
        return useTestUrl ? System.getProperty("evrivik.assetsServerUrlDebug", ASSETS_SERVER_URL_DEBUG)
                : System.getProperty("evrivik.assetsServerUrl", ASSETS_SERVER_URL);
    }

    @Nonnull
    @Override
    public List<NativeModule> createNativeModules(@Nonnull ReactApplicationContext reactContext) {
        // No native modules are exposed, so JavaScript only reaches this package through its
        // views.
        return new ArrayList<>();
    }

    @Nonnull
    @Override
    public List<ViewManager> createViewManagers(@Nonnull ReactApplicationContext reactContext) {
        // A fresh queue is made each time React asks for view managers, and only the local view
        // manager uses it.
        DispatchQueue dispatchQueue = new DispatchQueue("EvrivikLocalViewManager");

        // Arrays.asList returns a fixed-size list, so callers cannot add or remove managers from
        // it.
        return Arrays.asList(
                new EvrivikLocalViewManager(reactContext, dispatchQueue),
                new EvrivikExternalViewManager(reactContext)
        );
    }
}
