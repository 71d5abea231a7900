/*
 * Lets React Native code control native WebRTC audio. The constructor queues creation of an
 * AppRTCAudioManager on the main looper, and setupAudioSession and tearDownAudioSession queue its
 * start and stop on that same thread. The echo-cancellation, noise-suppression and OpenSL ES flags
 * go straight to static WebRTC settings.
 */
package games.teatime.webrtc;

import android.os.Handler;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

import java.util.Set;

import javax.annotation.Nonnull;

import org.webrtc.voiceengine.WebRtcAudioManager;
import org.webrtc.voiceengine.WebRtcAudioUtils;

public class WebRTCAudioModule extends ReactContextBaseJavaModule {

    private AppRTCAudioManager audioManager;

    public WebRTCAudioModule(ReactApplicationContext reactContext) {
        super(reactContext);
        Handler mainHandler = new Handler(reactContext.getMainLooper());

        // Until this queued task runs, audioManager is null, so anything that reads it directly
        // would see null. Tasks posted to the main looper later run after this one.
        mainHandler.post(() -> audioManager = AppRTCAudioManager.create(reactContext));
    }

    @Nonnull
    @Override
    public String getName() {
        return "WebRTCAudioModule";
    }

    @ReactMethod
    public void setIsAudioEnabled(boolean isAudioEnabled) {
    }

    @ReactMethod
    public void setSoftwareAEC(boolean enabled) {
        // Static setter, so the flag is not tied to this module instance.
        WebRtcAudioUtils.setWebRtcBasedAcousticEchoCanceler(enabled);
    }

    @ReactMethod
    public void setSoftwareNS(boolean enabled) {
        WebRtcAudioUtils.setWebRtcBasedNoiseSuppressor(enabled);
    }

    @ReactMethod
    public void setBlacklistDeviceForOpenSLESUsage(boolean enabled) {
        WebRtcAudioManager.setBlacklistDeviceForOpenSLESUsage(enabled);
    }

    @ReactMethod
    public void setupAudioSession(){

        Handler mainHandler = new Handler(Looper.getMainLooper());

        // Queued behind the creation task, so audioManager is set before start runs.
        mainHandler.post(() -> audioManager.start(new AppRTCAudioManager.AudioManagerEvents() {
            @Override
            public void onAudioDeviceChanged(AppRTCAudioManager.AudioDevice selectedAudioDevice, Set<AppRTCAudioManager.AudioDevice> availableAudioDevices) {
                // Do Nothing
            }
        }));
    }

    @ReactMethod
    public void tearDownAudioSession(){
        Handler mainHandler = new Handler(Looper.getMainLooper());

        // Runs on the main thread, like creation and start.
        mainHandler.post(() -> audioManager.stop());
    }
}
