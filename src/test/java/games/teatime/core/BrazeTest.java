/*
 * Checks how the Braze module holds in-app messages and which launch URL it reports. While
 * stacking is on, messages stay on the manager's stack and never reach JavaScript. Turning
 * stacking off empties the stack into InAppMessageReceived events.
 */
package games.teatime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.util.Pair;

import com.appboy.models.IInAppMessage;
import com.appboy.ui.inappmessage.AppboyInAppMessageManager;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;

import games.teatime.core.braze.BrazeModule;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrazeTest {

    @Test
    public void heldInAppMessageGoesToJsOnceStackingStops() {
        ReactApplicationContext context = AppStart.start(null);
        BrazeModule braze = context.getNativeModule(BrazeModule.class);
        AppboyInAppMessageManager manager = AppboyInAppMessageManager.getInstance();
        // The manager is a process-wide singleton, so messages left over from earlier use are
        // cleared first.
        manager.getInAppMessageStack().clear();
        JSONObject json = new JSONObject(Collections.singletonMap("message", "Play now"));
        // The lambda implements IInAppMessage's single abstract method and returns the JSON that
        // is expected to reach JavaScript.
        IInAppMessage message = () -> json;

        braze.shouldStackInAppMessages(true);
        manager.addInAppMessage(message);
        assertEquals(message, manager.getInAppMessageStack().peek());
        assertTrue(context.emittedEvents.isEmpty());

        braze.shouldStackInAppMessages(false);
        assertTrue(manager.getInAppMessageStack().isEmpty());
        Pair<String, Object> event = context.emittedEvents.get(0);
        assertEquals("InAppMessageReceived", event.first);
        assertEquals(json.toString(), ((WritableMap) event.second).toHashMap().get("inAppMessage"));
    }

    @Test
    public void initialUrlIsTheLaunchUrl() {
        Object[] url = new Object[1];
        AppStart.start(new Intent(Intent.ACTION_VIEW, Uri.parse("trivia://game/42")))
                .getNativeModule(BrazeModule.class).getInitialUrl(args -> url[0] = args[0]);
        assertEquals("trivia://game/42", url[0]);

        // url[0] still holds the first URL at this point, so the null assert shows that this call
        // overwrote it.
        AppStart.start(null).getNativeModule(BrazeModule.class).getInitialUrl(args -> url[0] = args[0]);
        assertNull(url[0]);
    }
}
