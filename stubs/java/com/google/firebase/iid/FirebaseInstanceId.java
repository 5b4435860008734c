/*
 * Stand-in for Firebase Instance ID (pre-AndroidX firebase-iid, not served by Maven Central).
 * No push server is reachable here: the instance has no token until one is handed to it.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public String getToken() {
        return token;
    }
}
