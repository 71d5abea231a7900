// Stand-in for the Unity engine's player: a plain view that keeps what it is told.
package com.unity3d.player;

import android.app.Activity;
import android.content.res.Configuration;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer extends FrameLayout {
    /** Messages sent to Unity's game objects, each as {gameObject, method, message}. */
    public static final List<String[]> sentMessages = new ArrayList<>();

    public boolean hasWindowFocus;
    public boolean paused = true;
    public boolean quit;
    public Configuration configuration;

    public UnityPlayer(Activity activity) {
        super(activity);
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        sentMessages.add(new String[]{gameObject, method, message});
    }

    public void windowFocusChanged(boolean hasFocus) {
        hasWindowFocus = hasFocus;
    }

    public void configurationChanged(Configuration newConfig) {
        configuration = newConfig;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void quit() {
        quit = true;
    }
}
