// Stand-in for the Facebook SDK: the app only initialises it; no service is reached.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    public static void sdkInitialize(Context applicationContext) {
    }
}
