/*
 * Stand-in for Firebase Cloud Messaging (pre-AndroidX firebase-messaging, not served by Maven
 * Central). There is no push server here: it only keeps the topics the app subscribes to.
 */
package com.google.firebase.messaging;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> topics = new LinkedHashSet<String>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public void subscribeToTopic(String topic) {
        // Only kept in the set; Firebase also subscribes with its server.
        topics.add(topic);
    }
}
