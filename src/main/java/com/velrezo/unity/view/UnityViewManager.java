/*
 * Exposes UnityView to React Native under the JS component name "UnityView", creating a new view
 * for each mounted element.
 */
package com.velrezo.unity.view;

import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;

public class UnityViewManager extends SimpleViewManager<UnityView> {
  @Override
  public String getName() {
    return "UnityView";
  }

  @Override
  protected UnityView createViewInstance(ThemedReactContext reactContext) {
    return new UnityView(reactContext);
  }
}
