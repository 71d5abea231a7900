// Stand-in for TensorFlow Lite's Delegate (see Interpreter): a marker the interpreter takes.
package org.tensorflow.lite;

/**
 * Declares no methods, unlike TensorFlow Lite's Delegate, which has getNativeHandle.
 */
public interface Delegate {
}
