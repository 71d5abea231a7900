/*
 * Supplies React Native with the app's packages: the WebRTC module package and EvrivikPackage.
 * Both are created anew, in this fixed order, on each getPackages call.
 */
package com.facebook.react;

import android.app.Application;

import com.oney.WebRTCModule.WebRTCModulePackage;
import com.velrezo.evrivik.view.EvrivikPackage;

import java.util.Arrays;
import java.util.List;

/**
 * The app's autolinked react-native packages, in the form React Native's autolinking generates.
 */
public class PackageList {
    public PackageList(Application application) {
    }

    public List<ReactPackage> getPackages() {
        return Arrays.<ReactPackage>asList(
                new WebRTCModulePackage(),
                new EvrivikPackage());
    }
}
