/*
 * Exercises the app's WebRTC modules: track creation, permission requests, audio session and
 * settings, and the stats reporter. Each test starts the app, fetches modules from its React
 * context and collects their callback answers into arrays or lists. The reporter tests queue stats
 * reports on a peer connection, start polling with collectStats and count deliveries over time to
 * see when polling stops.
 */
package games.teatime.webrtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.oney.WebRTCModule.WebRTCModule;

import games.teatime.core.AppStart;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;
import org.webrtc.PeerConnection;
import org.webrtc.StatsReport;
import org.webrtc.voiceengine.WebRtcAudioManager;
import org.webrtc.voiceengine.WebRtcAudioUtils;

@RunWith(RobolectricTestRunner.class)
public class WebRTCTest {

    @Test
    public void createdTracksAreRegisteredAndDescribed() {
        ReactApplicationContext context = AppStart.start(null);
        WebRTCVideoModule video = context.getNativeModule(WebRTCVideoModule.class);
        List<Object[]> answers = new ArrayList<>();
        video.createVideoTrack("camera", answers::add);
        video.createAudioTrack(answers::add);

        String[] kinds = {"video", "audio"};
        for (int i = 0; i < 2; i++) {
            // Each answer is an error followed by a description, and the error is null on success.
            assertNull(answers.get(i)[0]);
            HashMap<String, Object> info = ((WritableMap) answers.get(i)[1]).toHashMap();
            assertEquals(true, info.get("enabled"));
            assertEquals(kinds[i], info.get("kind"));
            // A local track's label is its id.
            assertEquals(info.get("id"), info.get("label"));
            assertEquals("LIVE", info.get("readyState"));
            assertEquals(false, info.get("remote"));
            // The id must resolve to a track registered with the WebRTC module.
            assertNotNull(context.getNativeModule(WebRTCModule.class).getUserMediaImpl.getTrack((String) info.get("id")));
        }
    }

    @Test
    public void permissionsAnswerSuccessOrTheDeniedList() {
        ReactApplicationContext context = AppStart.start(null);
        WebRTCVideoModule video = context.getNativeModule(WebRTCVideoModule.class);
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        ArrayList<String> both = new ArrayList<>(Arrays.asList(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO));
        Object[] success = new Object[1];
        Object[] error = new Object[1];

        video.requestPermissions(both, args -> success[0] = args[0], args -> error[0] = args[0]);
        Activity activity = context.getCurrentActivity();
        // The result is delivered by hand with request code 1. The camera grant and audio denial
        // yield a list holding only RECORD_AUDIO on the error callback, and success is never
        // called.
        activity.onRequestPermissionsResult(1, both.toArray(new String[0]),
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertNull(success[0]);
        assertEquals(Collections.singletonList(Manifest.permission.RECORD_AUDIO), ((ReadableArray) error[0]).toArrayList());

        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // With both permissions granted, success answers at once with the whole list, and no
        // permission result is delivered.
        video.requestPermissions(both, args -> success[0] = args[0], args -> error[0] = args[0]);
        assertEquals(both, ((ReadableArray) success[0]).toArrayList());
    }

    @Test
    public void audioSessionAndSettingsReachTheAudioStack() {
        ReactApplicationContext context = AppStart.start(null);
        WebRTCAudioModule audio = context.getNativeModule(WebRTCAudioModule.class);
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        audio.setupAudioSession();
        // The main looper is run so that queued work finishes before each mode check.
        ShadowLooper.idleMainLooper();
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, audioManager.getMode());
        audio.tearDownAudioSession();
        ShadowLooper.idleMainLooper();
        assertEquals(AudioManager.MODE_NORMAL, audioManager.getMode());

        audio.setSoftwareAEC(true);
        audio.setSoftwareNS(true);
        audio.setBlacklistDeviceForOpenSLESUsage(true);
        // The three setters change process-wide WebRTC audio flags, which are read back here.
        assertTrue(WebRtcAudioUtils.useWebRtcBasedAcousticEchoCanceler());
        assertTrue(WebRtcAudioUtils.useWebRtcBasedNoiseSuppressor());
        assertTrue(WebRtcAudioManager.isBlacklistDeviceForOpenSLESUsage());
    }

    private static StatsReport videoReceived(String frameRateOutput) {
        // Builds one received-video ssrc report; only the output frame rate varies between calls,
        // so the averages can be traced.
        return new StatsReport("ssrc_1_recv", "ssrc", new StatsReport.Value[]{
                new StatsReport.Value("mediaType", "video"),
                new StatsReport.Value("packetsLost", "2"),
                new StatsReport.Value("googFrameRateReceived", "30"),
                new StatsReport.Value("googFrameRateOutput", frameRateOutput)});
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times 50 ms apart, 10 s in all, then asserts once more.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void statsArePolledUntilTheConnectionIsInactive() throws InterruptedException {
        ReactApplicationContext context = AppStart.start(null);
        WebRTCModule webRTCModule = context.getNativeModule(WebRTCModule.class);
        WebRTCReporter reporter = context.getNativeModule(WebRTCReporter.class);
        webRTCModule.peerConnectionInit(7);
        PeerConnection peerConnection = webRTCModule.getPeerConnection(7);
        // Output rates 30, 28 and 29 average to 29, and received rates of 30 average to 30, as
        // asserted below.
        for (String rate : new String[]{"30", "28", "29"}) peerConnection.addStatsReports(videoReceived(rate));

        reporter.collectStats(7);
        waitFor(() -> peerConnection.getStatsDelivered() >= 3);
        webRTCModule.getPeerConnectionObserver(7).setConnectionActive(false);
        // The 2.1 s wait lets any poll begun before the connection went inactive finish; the count
        // must then stay fixed for a further 1.1 s.
        Thread.sleep(2100);
        int delivered = peerConnection.getStatsDelivered();
        Thread.sleep(1100);
        assertEquals(delivered, peerConnection.getStatsDelivered());

        Object[] result = new Object[1];
        reporter.getStatsFromLatestSession(args -> result[0] = args[0]);
        HashMap<String, Object> stats = ((WritableMap) result[0]).toHashMap();
        assertEquals(29.0, (double) stats.get("averageFrameRateOutput"), 1e-9);
        assertEquals(30.0, (double) stats.get("averageFrameRateReceived"), 1e-9);
        // Packets lost stays the report's string "2". Send-side keys are absent because only
        // receive reports were queued.
        assertEquals("2", stats.get("receiverVideoPacketsLost"));
        assertEquals(0, stats.get("numCpuLimitedResolution"));
        assertFalse(stats.containsKey("averageFrameRateInput"));
        assertFalse(stats.containsKey("videoBytesSent"));
    }

    @Test
    public void aNewSessionStopsPollingTheEarlierOne() throws InterruptedException {
        ReactApplicationContext context = AppStart.start(null);
        WebRTCModule webRTCModule = context.getNativeModule(WebRTCModule.class);
        WebRTCReporter reporter = context.getNativeModule(WebRTCReporter.class);
        webRTCModule.peerConnectionInit(7);
        // Connection 7 is polled first, and starting collectStats on 8 must stop it.
        webRTCModule.peerConnectionInit(8);
        PeerConnection earlier = webRTCModule.getPeerConnection(7);

        reporter.collectStats(7);
        waitFor(() -> earlier.getStatsDelivered() >= 1);
        reporter.collectStats(8);
        // The 200 ms pause lets an in-flight poll on 7 finish before its count is fixed.
        Thread.sleep(200);
        int delivered = earlier.getStatsDelivered();
        waitFor(() -> webRTCModule.getPeerConnection(8).getStatsDelivered() >= 2);
        assertEquals(delivered, earlier.getStatsDelivered());
    }
}
