// Stand-in for Braze (Appboy), the in-app messaging service: messages come only from a caller here.
// Received messages wait on a stack; each display request asks the listener what to do with the top one.
package com.appboy.ui.inappmessage;

import com.appboy.models.IInAppMessage;
import com.appboy.ui.inappmessage.listeners.IInAppMessageManagerListener;

import java.util.Stack;

public class AppboyInAppMessageManager {
    private static final AppboyInAppMessageManager sInstance = new AppboyInAppMessageManager();
    private final Stack<IInAppMessage> mInAppMessageStack = new Stack<>();
    private IInAppMessageManagerListener mListener;

    public static AppboyInAppMessageManager getInstance() {
        return sInstance;
    }

    public void setCustomInAppMessageManagerListener(IInAppMessageManagerListener listener) {
        mListener = listener;
    }

    public Stack<IInAppMessage> getInAppMessageStack() {
        return mInAppMessageStack;
    }

    public void addInAppMessage(IInAppMessage inAppMessage) {
        mInAppMessageStack.push(inAppMessage);
        requestDisplayInAppMessage();
    }

    /** Returns whether the top message was displayed. */
    public boolean requestDisplayInAppMessage() {
        // Displays with no activity registered, unlike Braze, which keeps the message on the stack
        // until an activity is registered to show it.
        if (mInAppMessageStack.isEmpty()) return false;
        IInAppMessage inAppMessage = mInAppMessageStack.peek();
        InAppMessageOperation operation = mListener == null
                ? InAppMessageOperation.DISPLAY_NOW : mListener.beforeInAppMessageDisplayed(inAppMessage);
        if (operation == InAppMessageOperation.DISPLAY_LATER) return false;
        mInAppMessageStack.pop();
        return operation == InAppMessageOperation.DISPLAY_NOW;
    }
}
