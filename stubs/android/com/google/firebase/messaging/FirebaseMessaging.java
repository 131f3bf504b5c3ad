/*
 * Stand-in for Firebase Messaging, which no registry here serves: it gives this install one random
 * push token. Only the members the library calls.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        // Completes at once with this instance's random token, unlike Firebase, which gets its
        // token from the FCM service.
        return Tasks.forResult(token);
    }
}
