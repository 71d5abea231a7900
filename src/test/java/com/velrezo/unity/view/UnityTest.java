/*
 * Takes the Unity player through its whole life from both the React module and the view. The
 * player is created only once a launcher activity exists, and later init calls reuse it. The
 * module sends messages and pauses or resumes it, the player is attached to whichever UnityView is
 * in the window, and it is finally quit. Messages from Unity reach JavaScript as UnityMessage
 * events, which lastUnityMessage reads.
 */
package com.velrezo.unity.view;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.Configuration;
import android.util.Pair;
import android.view.ViewGroup;

import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.PromiseImpl;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.unity3d.player.UnityPlayer;

import games.teatime.core.AppStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UnityTest {

    private static String lastUnityMessage(ReactApplicationContext context) {
        // Only the latest event is checked, and it must be a UnityMessage; an empty event list
        // throws IndexOutOfBoundsException.
        Pair<String, Object> event = context.emittedEvents.get(context.emittedEvents.size() - 1);
        assertEquals("UnityMessage", event.first);
        return (String) ((WritableMap) event.second).toHashMap().get("message");
    }

    @Test
    public void playerLifecycleThroughTheModuleAndTheView() {
        ReactInstanceManager manager = AppStart.instanceManager();
        // The React context is built before any activity starts, so the first init has no activity
        // to use.
        manager.createReactContextInBackground();
        ReactApplicationContext context = (ReactApplicationContext) manager.getCurrentReactContext();
        UnityViewModule module = context.getNativeModule(UnityViewModule.class);

        PromiseImpl noActivity = new PromiseImpl();
        // Without an activity the init is rejected with code Unity, and a message sent meanwhile
        // comes back as a "Unity not initialized" event.
        module.initUnityPlayer(noActivity);
        assertEquals("Unity", noActivity.rejectCode);
        module.sendMessageToUnity("start");
        assertTrue(lastUnityMessage(context).contains("Unity not initialized"));

        Activity activity = AppStart.start(null).getCurrentActivity();
        PromiseImpl first = new PromiseImpl();
        module.initUnityPlayer(first);
        assertTrue(first.resolved);
        UnityPlayer player = UnityUtils.getPlayer();
        PromiseImpl second = new PromiseImpl();
        // A repeated init resolves without a value and keeps the existing player instead of making
        // a new one.
        module.initUnityPlayer(second);
        assertTrue(second.resolved);
        assertNull(second.value);
        assertSame(player, UnityUtils.getPlayer());

        module.sendMessageToUnity("hello");
        // Messages go to the RNBridge object's onMessage with the text unchanged.
        assertArrayEquals(new String[]{"RNBridge", "onMessage", "hello"}, UnityPlayer.sentMessages.get(UnityPlayer.sentMessages.size() - 1));
        module.pause();
        assertTrue(player.paused);
        assertFalse(player.hasWindowFocus);
        module.resume();
        assertFalse(player.paused);
        assertTrue(player.hasWindowFocus);
        UnityUtils.onUnityMessage("{\"type\":\"Ready\"}");
        assertEquals("{\"type\":\"Ready\"}", lastUnityMessage(context));

        // Index 2 is UnityView in the view manager order that AppStart asserts.
        UnityViewManager viewManager = (UnityViewManager) manager.getViewManagers().get(2);
        UnityView view = viewManager.createView(new ThemedReactContext(context, activity));
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(view);
        // Adding the view to the window re-parents the player into it, and removing the view takes
        // the player out again.
        assertSame(view, player.getParent());
        view.onWindowFocusChanged(false);
        assertFalse(player.hasWindowFocus);
        Configuration configuration = new Configuration();
        view.dispatchConfigurationChanged(configuration);
        // The view passes the same Configuration instance on to the player.
        assertSame(configuration, player.configuration);
        content.removeView(view);
        assertNotSame(view, player.getParent());

        module.destroyUnityPlayer();
        assertTrue(player.quit);
        assertFalse(UnityUtils.hasUnityPlayer());
    }
}
