/*
 * Creates local audio and video tracks through the WebRTC module's PeerConnectionFactory and
 * registers each under a fresh random id so JavaScript can refer to it, returning a track
 * description map. requestPermissions passes a permission list to PermissionUtils and splits the
 * grant results into one success or one error callback.
 */
package games.teatime.webrtc;

import android.content.pm.PackageManager;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.oney.WebRTCModule.WebRTCModule;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.webrtc.AudioSource;
import org.webrtc.AudioTrack;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

@ReactModule(name = "WebRTCVideoModule")
public class WebRTCVideoModule extends ReactContextBaseJavaModule {

  static final String TAG = "games.teatime.webrtc.WebRTCVideoModule";

  public WebRTCVideoModule(ReactApplicationContext reactContext) {
    super(reactContext);
  }

  @Override
  public Map<String, Object> getConstants() {
    // An empty map, so this module exposes no constants to JavaScript.
    final Map<String, Object> constants = new HashMap<>();
    return constants;
  }

  private static final String PERMISSION_AUDIO = "android.permission.RECORD_AUDIO";
  private static final String PERMISSION_VIDEO = "android.permission.CAMERA";

  /**
   * Requests runtime permissions (for Android) and returns the result through
   * a specific {@link Callback}. Examples of permissions include
   * {@link android.Manifest.permission#RECORD_AUDIO} and
   * {@link android.Manifest.permission#CAMERA}.
   *
   * @param permissions The list of runtime permissions to request.
   * @param successCallback The {@code Callback} to which the result of the
   *            permission request is to be returned through an invocation of
   *            {@link Callback#invoke(Object...)}. The first argument is an
   *            array of the granted permissions.
   * @param errorCallback The {@code Callback} to which an error related to the
   *            permission request is to be returned through an invocation of
   *            {@link Callback#invoke(Object...)}. The only argument is an
   *            array of the denied permissions.
   */
  public void requestPermissions(
          ArrayList<String> permissions,
          final Callback successCallback,
          final Callback errorCallback) {

    // Pairs requestedPermissions[i] with grantResults[i] by index to sort each permission into
    // granted or denied.
    PermissionUtils.Callback callback = new PermissionUtils.Callback() {
      @Override
      public void invoke(String[] requestedPermissions, int[] grantResults) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        for (int i = 0; i < requestedPermissions.length; i++) {
          String permission = requestedPermissions[i];
          if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
            granted.add(permission);
          } else {
            denied.add(permission);
          }
        }

        // Success requires every asked-for permission to be granted; asking for CAMERA and
        // RECORD_AUDIO with only CAMERA granted calls errorCallback with [RECORD_AUDIO] and
        // returns, so at most one callback fires, and an empty request succeeds with the granted
        // list.
        for (String permission : permissions) {
          if (!granted.contains(permission)) {
            // Permission denied
            errorCallback.invoke(Arguments.fromList(denied));
            return;
          }
        }

        successCallback.invoke(Arguments.fromList(granted));
      }
    };

    // The list is converted to a String array for PermissionUtils, which reports back through the
    // callback above.
    PermissionUtils.requestPermissions(
            getReactApplicationContext(),
            permissions.toArray(new String[permissions.size()]),
            callback);
  }

  @ReactMethod
  public void createVideoTrack(String className, Callback callback) {
    WebRTCModule module = getReactApplicationContext().getNativeModule(WebRTCModule.class);
    PeerConnectionFactory pcf = module.getPeerConnectionFactory();
    VideoSource videoSource = pcf.createVideoSource(false, true);
    // A random UUID serves as the track id and the label, and is the key the track is registered
    // under.
    String trackId = UUID.randomUUID().toString();
    VideoTrack track = pcf.createVideoTrack(trackId, videoSource);
    // Registering the track with its source lets later calls from JavaScript that pass this id
    // find it.
    module.getUserMediaImpl.addTrack(trackId, track, videoSource, null);
    // The map carries the fields a MediaStreamTrack needs on the JavaScript side; remote is false
    // because the track is created locally.
    WritableMap mediaStreamTrackInfo = Arguments.createMap();
    mediaStreamTrackInfo.putBoolean("enabled", track.enabled());
    mediaStreamTrackInfo.putString("id", trackId);
    mediaStreamTrackInfo.putString("kind", track.kind());
    mediaStreamTrackInfo.putString("label", trackId);
    mediaStreamTrackInfo.putString("readyState", track.state().toString());
    mediaStreamTrackInfo.putBoolean("remote", false);
    // The first argument is null in the error position, so the track info arrives as the second
    // argument.
    callback.invoke(null, mediaStreamTrackInfo);
  }

  @ReactMethod
  public void createAudioTrack(Callback callback) {
    WebRTCModule module = getReactApplicationContext().getNativeModule(WebRTCModule.class);
    PeerConnectionFactory pcf = module.getPeerConnectionFactory();
    // Empty constraints, so the audio source is created with default settings.
    MediaConstraints audioSourceConstraints = new MediaConstraints();
    AudioSource audioSource = pcf.createAudioSource(audioSourceConstraints);
    String trackId = UUID.randomUUID().toString();
    AudioTrack track = pcf.createAudioTrack(trackId, audioSource);
    // Registered under its UUID exactly like the video track, and described to JavaScript with the
    // same map fields.
    module.getUserMediaImpl.addTrack(trackId, track, audioSource, null);
    WritableMap mediaStreamTrackInfo = Arguments.createMap();
    mediaStreamTrackInfo.putBoolean("enabled", track.enabled());
    mediaStreamTrackInfo.putString("id", trackId);
    mediaStreamTrackInfo.putString("kind", track.kind());
    mediaStreamTrackInfo.putString("label", trackId);
    mediaStreamTrackInfo.putString("readyState", track.state().toString());
    mediaStreamTrackInfo.putBoolean("remote", false);
    callback.invoke(null, mediaStreamTrackInfo);
  }

  @ReactMethod
  public void closeVideoTrack() {
  }

  @Override
  public String getName() {
    return "WebRTCVideoModule";
  }
}
