/*
 * Exposes the Unity player to JavaScript as the React Native module UnityViewModule, which can
 * start, pause, resume and destroy the player and send it messages. Messages from the player
 * arrive through the UnityEventListener callback and are emitted to JavaScript as UnityMessage
 * events. The constructor registers the listener, so each instance receives player messages from
 * creation on.
 */
package com.velrezo.unity.view;

import android.app.Activity;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class UnityViewModule extends ReactContextBaseJavaModule implements UnityEventListener
{
  final static String TAG = UnityViewModule.class.getName();

  public UnityViewModule(ReactApplicationContext reactContext)
  {
    super(reactContext);

    UnityUtils.addUnityEventListener(this);
  }

  @ReactMethod
  public void sendMessageToUnity(String message)
  {
    if (!UnityUtils.hasUnityPlayer()) {
      // With no player, the caller gets a FatalError JSON message through the normal UnityMessage
      // event instead of an exception.
      onMessage("{\"type\": \"FatalError\", \"id\": \"Init\", \"msg\": \"Unity not initialized\"}");
      return;
    }

    // The message goes to the onMessage method of the RNBridge object on the Unity side.
    UnityUtils.sendMessageToUnity("RNBridge", "onMessage", message);
  }

  @ReactMethod
  public void destroyUnityPlayer()
  {
    UnityUtils.destroyUnityPlayer(getCurrentActivity());
  }

  @ReactMethod
  public void pause()
  {
    if (UnityUtils.hasUnityPlayer()) {
      // Focus is dropped before pausing, and resume restores focus before resuming.
      UnityUtils.getPlayer().windowFocusChanged(false);
      UnityUtils.getPlayer().pause();
    }
  }

  @ReactMethod
  public void resume()
  {
    if (UnityUtils.hasUnityPlayer()) {
      UnityUtils.getPlayer().windowFocusChanged(true);
      UnityUtils.getPlayer().resume();
    }
  }

  @ReactMethod
  public void initUnityPlayer(Promise promise)
  {
    Activity activity = getCurrentActivity();

    if (activity == null) {
      promise.reject("Unity", "Cannot initialize player, current activity is null");
      return;
    }

    // A repeated call while a player exists resolves at once, so calling init more than once from
    // JavaScript is harmless.
    if (UnityUtils.hasUnityPlayer()) {
      promise.resolve(null);
      return;
    }

    UnityUtils.createPlayer(activity, promise);
  }

  private void sendEvent(ReactContext reactContext, String eventName, WritableMap params)
  {
    reactContext
            .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit(eventName, params);
  }

  @Override
  public void onMessage(String message)
  {
    WritableMap map = Arguments.createMap();
    map.putString("message", message);
    sendEvent(getReactApplicationContext(), "UnityMessage", map);
  }

  @Override
  public String getName()
  {
    return "UnityViewModule";
  }
}
