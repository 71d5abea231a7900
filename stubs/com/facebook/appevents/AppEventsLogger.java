// Stand-in for the Facebook SDK: the app only initialises it; no service is reached.
package com.facebook.appevents;

import android.app.Application;

public class AppEventsLogger {
    public static void activateApp(Application application) {
    }
}
