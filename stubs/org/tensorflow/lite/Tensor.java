// Stand-in for TensorFlow Lite's Tensor (see Interpreter): only its shape.
package org.tensorflow.lite;

public interface Tensor {
    int[] shape();
}
