/*
 * Controls when Braze in-app messages are shown, using one static flag that all instances and
 * BrazeModule share. While stacking is on, which is the default, every message is deferred with
 * DISPLAY_LATER. When it is off, each message is sent to JavaScript as an InAppMessageReceived
 * event carrying its JSON, then shown at once. Closing a message requests the next one. Turning
 * stacking off also requests a display straight away, so deferred messages drain one after another
 * through the close callback. Click and receive callbacks return false and the view callbacks do
 * nothing.
 */
package games.teatime.core.braze;

import android.view.View;

import com.appboy.models.IInAppMessage;
import com.appboy.models.MessageButton;
import com.appboy.ui.inappmessage.AppboyInAppMessageManager;
import com.appboy.ui.inappmessage.InAppMessageCloser;
import com.appboy.ui.inappmessage.InAppMessageOperation;
import com.appboy.ui.inappmessage.listeners.IInAppMessageManagerListener;
import com.facebook.react.ReactInstanceManager;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.bridge.WritableNativeMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class BrazeInAppMessageManagerListener implements IInAppMessageManagerListener {
    private ReactInstanceManager mReactNativeInstanceManager;
    /**
     * Static, so the setting applies to every listener instance and can be changed before any
     * instance exists.
     */
    private static boolean mShouldStackInAppMessages = true;

    public BrazeInAppMessageManagerListener(ReactInstanceManager reactNativeInstanceManager) {
        mReactNativeInstanceManager = reactNativeInstanceManager;
    }

    public static void setShouldStackInAppMessages(boolean shouldStackInAppMessages) {
        mShouldStackInAppMessages = shouldStackInAppMessages;

        // Only one waiting message is requested here. The rest follow one by one as each message
        // closes.
        if (!mShouldStackInAppMessages) AppboyInAppMessageManager.getInstance().requestDisplayInAppMessage();
    }

	@Override
	public boolean onInAppMessageClicked(IInAppMessage inAppMessage,  InAppMessageCloser inAppMessageCloser) {
		return false;
	}

	@Override
    public boolean onInAppMessageButtonClicked(IInAppMessage inAppMessage, MessageButton button, InAppMessageCloser inAppMessageCloser) {
		return false;
	}

    @Override
    public boolean onInAppMessageReceived(IInAppMessage inAppMessage) {
		return false;
	}

    @Override
    public void onInAppMessageDismissed(IInAppMessage inAppMessage) {
    }

    @Override
    public InAppMessageOperation beforeInAppMessageDisplayed(IInAppMessage inAppMessage) {
        // Deferred messages stay queued in the manager until a later display request.
        if (mShouldStackInAppMessages) return InAppMessageOperation.DISPLAY_LATER;

        WritableMap params = new WritableNativeMap();
        // The message is sent as a JSON string under the key inAppMessage.
        params.putString("inAppMessage", inAppMessage.forJsonPut().toString());

        mReactNativeInstanceManager.getCurrentReactContext()
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("InAppMessageReceived", params);

        return InAppMessageOperation.DISPLAY_NOW;
    }

    @Override
    public void afterInAppMessageViewClosed(IInAppMessage inAppMessage) {
        // While stacking is on, closing a message triggers no further display.
        if (!mShouldStackInAppMessages) AppboyInAppMessageManager.getInstance().requestDisplayInAppMessage();
    }

    @Override
    public void afterInAppMessageViewOpened(View inAppMessageView, IInAppMessage inAppMessage) {
    }

    @Override
    public void beforeInAppMessageViewClosed(View inAppMessageView, IInAppMessage inAppMessage) {
    }

    @Override
    public void beforeInAppMessageViewOpened(View inAppMessageView, IInAppMessage inAppMessage) {
    }
}
