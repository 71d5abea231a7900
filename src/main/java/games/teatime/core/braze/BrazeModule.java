/*
 * Exposes Braze controls to JavaScript under the name BrazeModule. One call switches in-app
 * message stacking on the listener. The other returns an initial URL that native code stored
 * earlier through setInitialUrl.
 */
package games.teatime.core.braze;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class BrazeModule extends ReactContextBaseJavaModule {
    /**
     * Static and null until setInitialUrl runs, in which case getInitialUrl passes null to the
     * callback.
     */
    private static String mInitialUrl;

    public BrazeModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    public static void setInitialUrl(String initialUrl) {
      mInitialUrl = initialUrl;
    }

    @Override
    public String getName() {
        return "BrazeModule";
    }

    @ReactMethod
    public void shouldStackInAppMessages(boolean shouldStackInAppMessages) {
        BrazeInAppMessageManagerListener.setShouldStackInAppMessages(shouldStackInAppMessages);
    }

    @ReactMethod
    public void getInitialUrl(Callback onResult) {
      onResult.invoke(mInitialUrl);
    }
}
