/*
 * Callback through which UnityUtils fans out each message from Unity.
 */
package com.velrezo.unity.view;

public interface UnityEventListener {
  void onMessage(String message);
}
