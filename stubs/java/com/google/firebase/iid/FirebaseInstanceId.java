/*
 * Stand-in for Firebase Instance ID (pre-AndroidX firebase-iid, not served by Maven Central).
 * No push server is reachable here: the instance issues its own token on the first getToken(), as
 * the service registers one, and keeps it.
 */
package com.google.firebase.iid;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    private String token;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    public synchronized String getToken() {
        if (token == null) {
            // A random UUID made locally; Firebase issues the token from its server.
            token = java.util.UUID.randomUUID().toString();
        }
        return token;
    }
}
