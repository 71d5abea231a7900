// Stand-in for TensorFlow Lite's Interpreter (org.tensorflow:tensorflow-lite, which runs only as Android
// native code). It runs no model. The model it is given is a placeholder text, one tensor a line: "input" or
// "output", then the shape, e.g. "input 1 256 320 3". It answers those shapes and leaves the outputs as
// they are (zeros).
package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class Interpreter {
    public static class Options {
        /**
         * Stores nothing, unlike TensorFlow Lite, where it lets float32 operations run at float16
         * precision.
         */
        public Options setAllowFp16PrecisionForFp32(boolean allow) {
            return this;
        }
    }

    private final List<Tensor> inputs = new ArrayList<>();
    private final List<Tensor> outputs = new ArrayList<>();

    public Interpreter(ByteBuffer model, Options options) {
        byte[] bytes = new byte[model.capacity()];
        model.duplicate().clear().get(bytes);
        for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
            String[] words = line.trim().split("\\s+");
            if (words[0].isEmpty()) continue;
            int[] shape = Arrays.stream(words, 1, words.length).mapToInt(Integer::parseInt).toArray();
            if (words[0].equals("input")) inputs.add(() -> shape);
            else if (words[0].equals("output")) outputs.add(() -> shape);
            else throw new IllegalArgumentException("Not a model placeholder: " + line);
        }
    }

    public int getOutputTensorCount() {
        return outputs.size();
    }

    public Tensor getInputTensor(int index) {
        return inputs.get(index);
    }

    public Tensor getOutputTensor(int index) {
        return outputs.get(index);
    }

    /** Runs no model: the outputs keep what they hold. Takes outputs of any value type, as Kotlin callers pass them. */
    public void runForMultipleInputsOutputs(Object[] inputs, Map<Integer, ?> outputs) {
    }

    /**
     * Applies nothing; TensorFlow Lite hands the operations the delegate supports to it here.
     */
    public void modifyGraphWithDelegate(Delegate delegate) {
    }
}
