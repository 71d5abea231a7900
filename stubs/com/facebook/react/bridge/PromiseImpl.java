// Stand-in for React Native (the host; its Java API needs a native bridge that no JVM here loads).
// Keeps what it was settled with, where JS would have received it.
package com.facebook.react.bridge;

public class PromiseImpl implements Promise {
    public boolean resolved;
    public Object value;
    public String rejectCode;
    public String rejectMessage;

    @Override
    public void resolve(Object value) {
        this.resolved = true;
        this.value = value;
    }

    @Override
    public void reject(String code, String message) {
        this.rejectCode = code;
        this.rejectMessage = message;
    }
}
