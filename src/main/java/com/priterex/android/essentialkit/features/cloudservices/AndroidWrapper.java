package com.priterex.android.essentialkit.features.cloudservices;

/**
 * Results handed from the Android side to the features.
 */
public class AndroidWrapper {

    public static class GoogleSignInSuccess {

        public final String playerId;

        public GoogleSignInSuccess(String playerId) {
            this.playerId = playerId;
        }
    }
}
