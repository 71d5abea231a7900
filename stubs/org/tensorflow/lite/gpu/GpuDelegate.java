// Stand-in for TensorFlow Lite's GPU delegate (org.tensorflow:tensorflow-lite-gpu, Android native code): it
// takes its options and changes nothing (see org.tensorflow.lite.Interpreter).
package org.tensorflow.lite.gpu;

import org.tensorflow.lite.Delegate;

public class GpuDelegate implements Delegate {
    public static class Options {
        public static final int INFERENCE_PREFERENCE_SUSTAINED_SPEED = 1;

        /**
         * Both setters store nothing, unlike TensorFlow Lite's.
         */
        public Options setPrecisionLossAllowed(boolean allowed) {
            return this;
        }

        public Options setInferencePreference(int preference) {
            return this;
        }
    }

    public GpuDelegate(Options options) {
    }
}
