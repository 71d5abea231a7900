/*
 * Keeps one process-wide Unity player in static state. createPlayer builds it on the UI thread,
 * parks its view in the activity at 1x1 pixels and resolves the promise. addUnityViewToGroup later
 * moves that same view into a visible group, and addUnityViewToBackground moves it back. Every
 * move detaches the view from its current parent first, because an Android view can have only one
 * parent.
 */
package com.velrezo.unity.view;

import android.app.Activity;
import android.view.ViewGroup;

import com.facebook.react.bridge.Promise;
import com.unity3d.player.UnityPlayer;

import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Holds the one Unity player of the app. While no UnityView shows it, the player's view waits in
 * the background of its activity.
 */
public class UnityUtils {
  private static UnityPlayer unityPlayer;
  /**
   * Copy-on-write, so onUnityMessage can iterate while listeners are being added; adding the same
   * listener twice keeps a single entry.
   */
  private static final CopyOnWriteArraySet<UnityEventListener> mUnityEventListeners = new CopyOnWriteArraySet<>();

  public static UnityPlayer getPlayer() {
    return unityPlayer;
  }

  public static boolean hasUnityPlayer() {
    return unityPlayer != null;
  }

  public static void createPlayer(final Activity activity, final Promise promise) {
    // The promise resolves only after the player has been created, parked and resumed.
    activity.runOnUiThread(() -> {
      unityPlayer = new UnityPlayer(activity);
      addUnityViewToBackground();
      unityPlayer.windowFocusChanged(true);
      unityPlayer.resume();
      promise.resolve(null);
    });
  }

  public static void destroyUnityPlayer(Activity activity) {
    if (activity == null || unityPlayer == null) return;
    activity.runOnUiThread(() -> {
      // Re-checked on the UI thread, because an earlier queued destroy may already have cleared
      // the player.
      if (unityPlayer == null) return;
      removeFromParent();
      // The field is cleared only after quit, so hasUnityPlayer turns false once teardown is done.
      unityPlayer.quit();
      unityPlayer = null;
    });
  }

  public static void sendMessageToUnity(String gameObject, String methodName, String message) {
    UnityPlayer.UnitySendMessage(gameObject, methodName, message);
  }

  /** Unity calls this with each message it has for the app. */
  public static void onUnityMessage(String message) {
    for (UnityEventListener listener : mUnityEventListeners) {
      listener.onMessage(message);
    }
  }

  public static void addUnityEventListener(UnityEventListener listener) {
    mUnityEventListeners.add(listener);
  }

  public static void addUnityViewToBackground() {
    if (unityPlayer == null) return;
    removeFromParent();
    // The cast holds because createPlayer constructs the player with an Activity.
    Activity activity = (Activity) unityPlayer.getContext();
    activity.addContentView(unityPlayer, new ViewGroup.LayoutParams(1, 1));
  }

  public static void addUnityViewToGroup(ViewGroup group) {
    if (unityPlayer == null) return;
    removeFromParent();
    // Index 0 puts the player beneath the group's other children.
    group.addView(unityPlayer, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
  }

  private static void removeFromParent() {
    if (unityPlayer.getParent() instanceof ViewGroup) {
      ((ViewGroup) unityPlayer.getParent()).removeView(unityPlayer);
    }
  }
}
