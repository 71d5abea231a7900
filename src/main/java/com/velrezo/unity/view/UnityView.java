/*
 * A FrameLayout that holds the shared Unity player view. It passes window focus and configuration
 * changes to the player only when a player exists, and it hands the view to UnityUtils when it is
 * attached and detached.
 */
package com.velrezo.unity.view;

import android.content.Context;
import android.content.res.Configuration;
import android.widget.FrameLayout;

public class UnityView extends FrameLayout {
  protected UnityView(Context context) {
    super(context);
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    UnityUtils.addUnityViewToGroup(this);
  }

  @Override
  public void onWindowFocusChanged(boolean hasFocus) {
    super.onWindowFocusChanged(hasFocus);

    if (UnityUtils.hasUnityPlayer()) {
      UnityUtils.getPlayer().windowFocusChanged(hasFocus);
    }
  }

  @Override
  protected void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);

    if (UnityUtils.hasUnityPlayer()) {
      UnityUtils.getPlayer().configurationChanged(newConfig);
    }
  }

  @Override
  protected void onDetachedFromWindow() {
    // This runs before super.onDetachedFromWindow, so UnityUtils acts while this layout is still
    // attached.
    UnityUtils.addUnityViewToBackground();
    super.onDetachedFromWindow();
  }
}
