/*
 * React Native host activity. On creation it stores the launch intent's data URI for BrazeModule.
 * It also installs a custom in-app message listener that is given the activity's
 * ReactInstanceManager.
 */
package games.teatime.core;

import android.net.Uri;
import android.os.Bundle;

import com.appboy.ui.inappmessage.AppboyInAppMessageManager;
import com.facebook.react.ReactActivity;

import games.teatime.core.braze.BrazeInAppMessageManagerListener;
import games.teatime.core.braze.BrazeModule;

public class MainActivity extends ReactActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The URL the app was launched with, read by JS through BrazeModule.getInitialUrl.
        Uri launchUrl = getIntent().getData();
        // A launch without a data URI passes null.
        BrazeModule.setInitialUrl(launchUrl != null ? launchUrl.toString() : null);
        AppboyInAppMessageManager.getInstance().setCustomInAppMessageManagerListener(
                new BrazeInAppMessageManagerListener(getReactInstanceManager()));
    }
}
