// Stand-in for the Facebook SDK (a sign-in service that can't be had here): the callback manager the
// share screen creates. No sign-in or share result ever comes back through it.
package com.facebook;

public interface CallbackManager {

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
            };
        }
    }
}
