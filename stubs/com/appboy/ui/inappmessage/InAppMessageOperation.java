// Stand-in for Braze (Appboy), the in-app messaging service: messages come only from a caller here.
package com.appboy.ui.inappmessage;

public enum InAppMessageOperation {
    DISPLAY_NOW,
    /**
     * Braze also has DISCARD, which this stub lacks.
     */
    DISPLAY_LATER
}
