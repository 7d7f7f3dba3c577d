/*
 * Handles Firebase Cloud Messaging callbacks. Each data message goes to ChatNotifications first
 * and, if chat does not take it, is parsed as a ReceiptNotice and shown. A token change schedules
 * push registration again, and dropped messages set a flag in the push preferences.
 */
package id.valvaria.pemilik;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import id.valvaria.chat.ChatNotifications;

import java.util.Map;

/** Routes incoming pushes to chat or receipt notifications. */
public final class ReceiptMessagingService extends FirebaseMessagingService {
  @Override public void onMessageReceived(@NonNull RemoteMessage message) {
    Map<String, String> data = message.getData();
    // A true return means chat handled the message, so the receipt path is skipped. The lambda
    // lets chat use the receipt sound check.
    if (ChatNotifications.receive(this, data, (key, score, sound) ->
        ReceiptNotifications.deviceSoundOn(this, key, score, sound)))
      return;
    ReceiptNotice notice = ReceiptNotice.from(data);
    ReceiptNotifications.show(this, notice);
  }

  @Override public void onNewToken(@NonNull String token) {
    PushRegistration.schedule(this, true);
  }

  @Override public void onDeletedMessages() {
    getSharedPreferences("push", MODE_PRIVATE).edit()
        .putBoolean("needsInboxSync", true).apply();
  }
}
