/*
 * Registers a new BrazeModule, bound to the given context, as this package's only native module.
 * It contributes no view managers and returns the shared empty list for them.
 */
package games.teatime.core;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import games.teatime.core.braze.BrazeModule;

import java.util.Collections;
import java.util.List;

public class ReactNativeTeatimePackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.singletonList(new BrazeModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
