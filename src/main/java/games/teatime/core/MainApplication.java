/*
 * Adds the Unity view package to the base list and copies the result into a new ArrayList to fit
 * the narrower return type.
 */
package games.teatime.core;

import com.facebook.react.ReactPackage;
import com.velrezo.unity.view.UnityViewPackage;

import java.util.ArrayList;
import java.util.List;

public class MainApplication extends BaseMainApplication {
    @Override
    protected ArrayList<ReactPackage> getReactNativePackages() {
        List<ReactPackage> packages = super.getReactNativePackages();
        packages.add(new UnityViewPackage());
        return new ArrayList<>(packages);
    }
}
