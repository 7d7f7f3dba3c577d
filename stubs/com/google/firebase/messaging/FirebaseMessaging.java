/* Stand-in for Firebase Cloud Messaging's token source: one random token per process. */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();
    private final String token = "fcm-" + UUID.randomUUID();

    public static FirebaseMessaging getInstance() { return INSTANCE; }
    public Task<String> getToken() { return Tasks.forResult(token); }
}
