/*
 * Sets up the Android application with a React Native host, a statically shared Facebook callback
 * manager and SDK startup in onCreate. The host's package list is the autolinked PackageList
 * followed by four fixed packages, and subclasses extend it by overriding getReactNativePackages.
 * Developer support follows the DEBUG field of the host app's BuildConfig rather than this
 * library's.
 */
package games.teatime.core;

import android.app.Application;

import cl.json.ShareApplication;

import com.crashlytics.android.Crashlytics;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.ads.AudienceNetworkAds;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.soloader.SoLoader;
import com.rnziparchive.RNZipArchivePackage;
import com.savegame.SavesRestoringPortable;

import games.teatime.core.deviceinfo.RNDeviceInfoPackage;
import games.teatime.webrtc.RTCWebRTCVideoModulePackage;

import io.fabric.sdk.android.Fabric;

import java.util.ArrayList;
import java.util.List;

public class BaseMainApplication extends Application implements ReactApplication, ShareApplication {
    /**
     * Created once when the class loads and shared by every instance through getCallbackManager.
     */
    private static CallbackManager mCallbackManager = CallbackManager.Factory.create();

    protected static CallbackManager getCallbackManager() {
        return mCallbackManager;
    }

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        public boolean getUseDeveloperSupport() {
            return (Boolean) HostAppBuildConfig.get(BaseMainApplication.this, "DEBUG");
        }

        @Override
        protected List<ReactPackage> getPackages() {
            return getReactNativePackages();
        }
    };

    protected List<ReactPackage> getReactNativePackages() {
        List<ReactPackage> packages = new ArrayList<>();
        try {
            // Autolinked packages, loaded by reflection
            Class<?> packageListClass = Class.forName("com.facebook.react.PackageList");
            // PackageList must have a constructor that takes an Application. Its getPackages
            // result is copied into a new list, so later additions leave that list untouched.
            Object packageList = packageListClass.getDeclaredConstructor(Application.class).newInstance(this);
            @SuppressWarnings("unchecked")
            List<ReactPackage> list = (List<ReactPackage>) packageListClass.getMethod("getPackages").invoke(packageList);
            packages.addAll(list);
        } catch (Exception e) {
            // Any reflection failure, such as a missing PackageList class, stops startup instead
            // of running without the autolinked packages.
            throw new IllegalStateException("Cannot get list of react-native packages", e);
        }
        // These four are added after the autolinked packages, so they come after them in the list.
        packages.add(new RTCWebRTCVideoModulePackage());
        packages.add(new RNZipArchivePackage());
        packages.add(new RNDeviceInfoPackage());
        packages.add(new ReactNativeTeatimePackage());
        return packages;
    }

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public String getFileProviderAuthority() {
        return getPackageName() + ".provider";
    }


    @Override
    public void onCreate() {
        SavesRestoringPortable.DoSmth(this);
        setTheme(R.style.TeatimeStyle);
        super.onCreate();
        // Passing false turns off native exopackage loading.
        SoLoader.init(this, /* native exopackage */ false);
        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        Fabric.with(this, new Crashlytics());
        AudienceNetworkAds.initialize(this);
    }
}
