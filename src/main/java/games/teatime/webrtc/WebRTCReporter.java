/*
 * Polls one peer connection's legacy WebRTC statistics once a second and keeps a summary that
 * JavaScript can read later through the React Native bridge. collectStats resets the numeric state
 * and starts a timer, and each tick calls fetchStats while the connection's observer reports it as
 * active. fetchStats's asynchronous onComplete callback adds to frame-rate sums, counters and
 * limited-resolution counts, and overwrites string fields with the latest packet-loss, byte,
 * jitter, connection-type and bandwidth values. getStatsFromLatestSession reads those same fields,
 * turns sums into averages and returns everything as one map, so it reflects whatever the last
 * session gathered.
 */
package games.teatime.webrtc;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.module.annotations.ReactModule;
import com.oney.WebRTCModule.PeerConnectionObserver;
import com.oney.WebRTCModule.WebRTCModule;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import javax.annotation.Nonnull;

import org.webrtc.PeerConnection;
import org.webrtc.StatsObserver;
import org.webrtc.StatsReport;

@ReactModule(name = "WebRTCReporter")
public class WebRTCReporter extends ReactContextBaseJavaModule {

  /**
   * Log tag used when an Error is caught while parsing frame rates.
   */
  private final static String TAG = "WebRTCReporter";
  private ReactApplicationContext reactContext;


  // Receive side: sums of received/output frame rates, counted by counterFrameRateOutput.
  // Send side: sums of input/sent frame rates, counted by counterFrameRateInput.
  private int sumFrameRateOutput;
  private int sumFrameRateReceived;
  private int sumFrameRateSent;
  private int sumFrameRateInput;
  private int counterFrameRateOutput;
  private int counterFrameRateInput;
  /**
   * Incremented once per send-side video ssrc report per poll whose googCpuLimitedResolution is
   * "true", so with one such report and the one-second interval, 20 limited polls give 20.
   */
  private int numCpuLimitedResolution;
  private int numBandwidthLimitedResolution;
  /**
   * Static, so it is shared by every instance; collectStats replaces it and stopCollectingStats
   * cancels it and sets it back to null.
   */
  private static Timer timer;

  public WebRTCReporter(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  @Nonnull
  @Override
  public String getName() {
    // Must match the @ReactModule name, since JavaScript looks up the native module by this
    // string.
    return "WebRTCReporter";
  }


  // Fetches statistics from the given peer connection through the legacy stats API
  private void fetchStats(final PeerConnection peerConnection) {
    // Legacy getStats delivers its reports later in onComplete, so the fields below change after
    // fetchStats has already returned; the null second argument asks for no single track.
    peerConnection.getStats(new StatsObserver() {
      @Override
      public void onComplete(final StatsReport[] reports) {

        for (final StatsReport report : reports) {
          final StatsReport.Value[] values = report.values;
          // Flattens each report's name/value pairs into a map; if a name repeats, the last value
          // wins.
          final Map<String, String> valuesMap = new HashMap<>();
          for (StatsReport.Value value : values) {
            valuesMap.put(value.name, value.value);
          }
          // ssrc reports are per media stream; the stream's direction is picked from its id, where
          // any id without "recv" is handled as the send side.
          if (report.type.equals("ssrc")) {
            String mediaType = valuesMap.get("mediaType");
            if (mediaType != null && mediaType.contains("video")) {
              if (report.id.contains("recv")) {
                receiverVideoPacketsLost = valuesMap.get("packetsLost");
                videoBytesReceived = valuesMap.get("bytesReceived");
                String recvFrameRate = valuesMap.get("googFrameRateReceived");
                String outFrameRate = valuesMap.get("googFrameRateOutput");
                // Both rates must be present so the two sums share one counter; for example
                // received 30 and 28 with output 29 and 27 over two polls give sums 58 and 56 with
                // counter 2, so averages 29 and 28.
                if (outFrameRate != null && outFrameRate.length() > 0 && recvFrameRate != null && recvFrameRate.length() > 0) {
                  try {
                    int outFrameRateInt = Integer.parseInt(outFrameRate);
                    int recvFrameRateInt  = Integer.parseInt(recvFrameRate);
                    sumFrameRateReceived += recvFrameRateInt;
                    sumFrameRateOutput += outFrameRateInt;
                    counterFrameRateOutput++;
                  }
                  catch(Error error) {
                    Log.e(TAG, error.getMessage());
                  }
                }
              } else {
                // These string fields are overwritten on every poll, so they hold only the most
                // recent report's values.
                videoBytesSent = valuesMap.get("bytesSent");
                senderVideoPacketsLost = valuesMap.get("packetsLost");
                String sentFrameRate = valuesMap.get("googFrameRateSent");
                String inputFrameRate = valuesMap.get("googFrameRateInput");
                if (inputFrameRate != null && inputFrameRate.length() > 0 && sentFrameRate != null && sentFrameRate.length() > 0) {
                  try {
                    int inputFrameRateInt = Integer.parseInt(inputFrameRate);
                    int sentFrameRateInt = Integer.parseInt(sentFrameRate);
                    sumFrameRateInput += inputFrameRateInt;
                    sumFrameRateSent += sentFrameRateInt;
                    counterFrameRateInput++;
                  }
                  catch(Error error) {
                    Log.e(TAG, error.getMessage());
                  }
                }
                String cpuLimitedResolution = valuesMap.get("googCpuLimitedResolution");
                String bandwidthLimitedResolution = valuesMap.get("googBandwidthLimitedResolution");

                // Only the literal "true" counts; a missing, empty or "false" flag leaves the
                // count unchanged.
                if (cpuLimitedResolution != null && cpuLimitedResolution.length() > 0) {
                  if (cpuLimitedResolution.equals("true")) {
                    numCpuLimitedResolution++;
                  }
                }
                if (bandwidthLimitedResolution != null && bandwidthLimitedResolution.length() > 0) {
                  if (bandwidthLimitedResolution.equals("true")) {
                    numBandwidthLimitedResolution++;
                  }
                }
              }
            } else if (mediaType != null && mediaType.contains("audio")) {
              if (report.id.contains("recv")) {
                audioBytesReceived = valuesMap.get("bytesReceived");
                receiverAudioPacketsLost = valuesMap.get("packetsLost");
              } else {
                audioBytesSent = valuesMap.get("bytesSent");
                senderAudioPacketsLost = valuesMap.get("packetsLost");
                jitterReceived = valuesMap.get("googJitterReceived");
              }
            }

          } else if (report.type.equals("googCandidatePair")) {
            // Only the active candidate pair's remote candidate type is kept; if several reports
            // say active, the last one processed wins.
            String activeConnection = valuesMap.get("googActiveConnection");
            if (activeConnection != null && activeConnection.equals("true")) {
              webrtcConnectionType = valuesMap.get("googRemoteCandidateType");
            }
          } else if (report.type.equals("VideoBwe")) {
            // Bandwidth estimates are stored as the raw strings from the report.
            availableSendBandwidth = valuesMap.get("googAvailableSendBandwidth");
            availableReceiveBandwidth = valuesMap.get("googAvailableReceiveBandwidth");
          }
        }
      }
    }, null);
  }

  /**
   * Stops an earlier session's polling, then resets the sums, counters and limited-resolution
   * counts for a new session. The string fields are not cleared, so values from an earlier session
   * remain until a new report overwrites them.
   */
  @ReactMethod
  public void collectStats(final int peerConnectionId) {
    // Cancelling any running timer first keeps two timers from polling at once and adding twice to
    // the freshly zeroed sums.
    stopCollectingStats();
    sumFrameRateOutput = 0;
    sumFrameRateReceived = 0;
    sumFrameRateSent = 0;
    sumFrameRateInput = 0;
    counterFrameRateOutput = 0;
    counterFrameRateInput = 0;
    numCpuLimitedResolution = 0;
    numBandwidthLimitedResolution = 0;

    WebRTCModule webRTCModule = getReactApplicationContext().getNativeModule(WebRTCModule.class);

    // The observer and connection are looked up once and captured by the task, so every tick polls
    // the same connection.
    final PeerConnectionObserver pco = webRTCModule.getPeerConnectionObserver(peerConnectionId);
    final PeerConnection peerConnection = webRTCModule.getPeerConnection(peerConnectionId);

    this.timer = new Timer();
    TimerTask timerTask = new TimerTask() {
      @Override
      public void run() {
        // On the first tick where the connection is inactive the timer stops, leaving the
        // collected values for getStatsFromLatestSession.
        if(pco.getConnectionActive()) {
          fetchStats(peerConnection);
        } else {
          stopCollectingStats();
        }
      }
    };
    // First run after 1000 ms, then every 1000 ms at a fixed rate.
    this.timer.scheduleAtFixedRate(timerTask, 1000, 1000);
  }

  private void stopCollectingStats() {

    // The null check makes repeated calls do nothing; cancel stops future runs and purge drops
    // cancelled tasks from the timer's queue.
    if (this.timer != null) {
      this.timer.cancel();
      this.timer.purge();
      this.timer = null;
    }
  }

  /**
   * Latest raw values from the stats reports; each stays null until a matching report has been
   * seen.
   */
  private String senderVideoPacketsLost;
  private String receiverVideoPacketsLost;
  private String senderAudioPacketsLost;
  private String receiverAudioPacketsLost;
  private String audioBytesReceived;
  private String audioBytesSent;
  private String videoBytesReceived;
  private String videoBytesSent;
  private String webrtcConnectionType;
  private String availableSendBandwidth;
  private String availableReceiveBandwidth;
  private String jitterReceived;

  @ReactMethod
  public void getStatsFromLatestSession(final Callback callback) {
    WritableMap result = Arguments.createMap();
    // The two limited-resolution counts are always present, even as 0.
    result.putInt("numBandwidthLimitedResolution", numBandwidthLimitedResolution);
    result.putInt("numCpuLimitedResolution", numCpuLimitedResolution);

    // Averages are added only when at least one sample exists, which avoids dividing by a zero
    // counter; with no samples the keys are simply absent.
    if(counterFrameRateOutput > 0) {
      double frameRateOutput = (double)sumFrameRateOutput / (double)counterFrameRateOutput;
      double frameRateReceived = (double)sumFrameRateReceived / (double)counterFrameRateOutput;
      result.putDouble("averageFrameRateOutput", frameRateOutput);
      result.putDouble("averageFrameRateReceived", frameRateReceived);
    }

    if(counterFrameRateInput > 0) {
      double frameRateInput = (double)sumFrameRateInput / (double)counterFrameRateInput;
      double frameRateSent = (double)sumFrameRateSent / (double)counterFrameRateInput;
      result.putDouble("averageFrameRateInput", frameRateInput);
      result.putDouble("averageFrameRateSent", frameRateSent);
    }

    // Each string value is added only when it is non-empty, so a missing key means no report ever
    // supplied that value.
    if (this.senderVideoPacketsLost != null && this.senderVideoPacketsLost.length() > 0) {
      result.putString("senderVideoPacketsLost", this.senderVideoPacketsLost);
    }
    if (this.receiverVideoPacketsLost != null && this.receiverVideoPacketsLost.length() > 0) {
      result.putString("receiverVideoPacketsLost", this.receiverVideoPacketsLost);
    }
    if (this.senderAudioPacketsLost != null && this.senderAudioPacketsLost.length() > 0) {
      result.putString("senderAudioPacketsLost", this.senderAudioPacketsLost);
    }
    if (this.receiverAudioPacketsLost != null && this.receiverAudioPacketsLost.length() > 0) {
      result.putString("receiverAudioPacketsLost", this.receiverAudioPacketsLost);
    }
    if(this.audioBytesReceived != null && this.audioBytesReceived.length() > 0) {
      result.putString("audioBytesReceived", this.audioBytesReceived);
    }
    if(this.audioBytesSent != null && this.audioBytesSent.length() > 0) {
      result.putString("audioBytesSent", this.audioBytesSent);
    }
    if(this.videoBytesReceived != null && this.videoBytesReceived.length() > 0) {
      result.putString("videoBytesReceived", this.videoBytesReceived);
    }
    if(this.videoBytesSent != null && this.videoBytesSent.length() > 0) {
      result.putString("videoBytesSent", this.videoBytesSent);
    }
    if (this.webrtcConnectionType != null && this.webrtcConnectionType.length() > 0) {
      result.putString("webrtcConnectionType", this.webrtcConnectionType);
    }
    if (this.availableSendBandwidth != null && this.availableSendBandwidth.length() > 0) {
      result.putString("availableSendBandwidth", this.availableSendBandwidth);
    }
    if (this.availableReceiveBandwidth != null && this.availableReceiveBandwidth.length() > 0) {
      result.putString("availableReceiveBandwidth", this.availableReceiveBandwidth);
    }
    if(this.jitterReceived!= null && this.jitterReceived.length() > 0) {
      result.putString("jitterReceived", this.jitterReceived);
    }

    // The callback receives the whole summary as its single argument.
    callback.invoke(result);
  }

}
