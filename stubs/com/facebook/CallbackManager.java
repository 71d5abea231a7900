// Stand-in for the Facebook SDK: the app only initialises it; no service is reached.
package com.facebook;

public interface CallbackManager {
    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {};
        }
    }
}
