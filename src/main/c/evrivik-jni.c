// evrivik-jni: the native half of co.evrivik.tracker.internal.ResizerGL20.
#include <jni.h>

// Turns the read-back image bytes (RGB or RGBA, 0..255) into the model's float input (0..1), one
// float per byte, in the machine's byte order, for as many values as both buffers hold.
JNIEXPORT void JNICALL Java_co_evrivik_tracker_internal_ResizerGL20_byteImageToFloatImage(
        JNIEnv *env, jobject self, jobject inputBuffer, jobject outputBuffer) {
    const unsigned char *in = (*env)->GetDirectBufferAddress(env, inputBuffer);
    float *out = (*env)->GetDirectBufferAddress(env, outputBuffer);
    jlong n = (*env)->GetDirectBufferCapacity(env, inputBuffer);
    jlong outCount = (*env)->GetDirectBufferCapacity(env, outputBuffer) / (jlong) sizeof(float);
    if (outCount < n) n = outCount;
    for (jlong i = 0; i < n; i++) out[i] = in[i] / 255.0f;
}
