/*
 * Starts the app under Robolectric and checks which packages, native modules and view managers it
 * registers, and in what order. start and instanceManager are also the entry points the other
 * tests use. start runs the launcher activity and returns the React context held by the
 * application's instance manager, so every test sees the modules wired as in the app.
 */
package games.teatime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.oney.WebRTCModule.WebRTCModulePackage;
import com.rnziparchive.RNZipArchivePackage;
import com.velrezo.evrivik.view.EvrivikPackage;
import com.velrezo.unity.view.UnityViewPackage;

import games.teatime.core.deviceinfo.RNDeviceInfoPackage;
import games.teatime.webrtc.RTCWebRTCVideoModulePackage;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (the README's start command runs this): MainApplication from the manifest, the
 * launcher activity, and every registered package built into its modules and view managers.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    /** Starts the launcher activity with the given intent and returns the app's React context. */
    public static ReactApplicationContext start(Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible; a null
        // intent gives a default launch.
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        return (ReactApplicationContext) instanceManager().getCurrentReactContext();
    }

    public static ReactInstanceManager instanceManager() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The application instance comes from the manifest, so this cast fails if another
        // application class is configured there.
        return app.getReactNativeHost().getReactInstanceManager();
    }

    @Test
    public void startsTheAppWithItsPackages() {
        ReactApplicationContext context = start(null);
        ReactInstanceManager manager = instanceManager();
        // The lists are printed so that a failing order can be read from the test output.
        for (ReactPackage reactPackage : manager.getPackages()) System.out.println("package " + reactPackage.getClass().getName());
        for (NativeModule module : context.getNativeModules()) System.out.println("module " + module.getName());
        for (ViewManager viewManager : manager.getViewManagers()) System.out.println("view manager " + viewManager.getName());

        List<Class<?>> expected = Arrays.asList(WebRTCModulePackage.class, EvrivikPackage.class, RTCWebRTCVideoModulePackage.class,
                RNZipArchivePackage.class, RNDeviceInfoPackage.class, ReactNativeTeatimePackage.class, UnityViewPackage.class);
        // These are compared as lists, so package order matters as much as membership.
        assertEquals(expected, manager.getPackages().stream().map(Object::getClass).collect(java.util.stream.Collectors.toList()));
        // The seven packages yield exactly these six module names, in this order.
        assertEquals(Arrays.asList("WebRTCModule", "WebRTCVideoModule", "WebRTCAudioModule", "WebRTCReporter", "BrazeModule", "UnityViewModule"),
                context.getNativeModules().stream().map(NativeModule::getName).collect(java.util.stream.Collectors.toList()));
        // UnityTest looks up its manager by position 2 in this list.
        assertEquals(Arrays.asList("EvrivikLocalView", "EvrivikExternalView", "UnityView"),
                manager.getViewManagers().stream().map(ViewManager::getName).collect(java.util.stream.Collectors.toList()));

        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // The file provider authority, the developer-support flag and the activity's owner are all
        // checked against one MainApplication instance.
        assertEquals("games.teatime.trivia.provider", app.getFileProviderAuthority());
        assertFalse(app.getReactNativeHost().getUseDeveloperSupport());
        assertSame(context.getCurrentActivity().getApplication(), app);
    }
}
