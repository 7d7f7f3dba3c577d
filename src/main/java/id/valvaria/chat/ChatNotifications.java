/*
 * Turns a push message payload into an Android notification for either a chat message or a
 * subscription warning. receive filters the payload by type, recipient, event id and, for one
 * package, the stored business. For chat it then broadcasts to this app's open screens, and if
 * notifications are allowed it builds a tap intent, picks a channel and posts the notification
 * tagged with the event id. channels creates the channels, and enabled decides whether posting is
 * possible at all.
 */
package id.valvaria.chat;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.util.Map;

public final class ChatNotifications {
    private static final String CHAT_CHANNEL = "chat_v1";
    private static final String MUTED_CHAT_CHANNEL = "chat_muted_v1";
    private static final String SUBSCRIPTION_CHANNEL = "subscription_v1";

    /**
     * Every package gets the chat channel; the muted and subscription channels are created only
     * for the package checked below.
     */
    public static void channels(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        manager.createNotificationChannel(new NotificationChannel(
                CHAT_CHANNEL, "Pesan teks", NotificationManager.IMPORTANCE_HIGH));
        if (!context.getPackageName().equals("id.valvaria.pemilik")) return;
        NotificationChannel muted = new NotificationChannel(
                MUTED_CHAT_CHANNEL, "Pesan komputer tanpa bunyi",
                NotificationManager.IMPORTANCE_LOW);
        muted.setSound(null, null);
        muted.enableVibration(false);
        manager.createNotificationChannel(muted);
        manager.createNotificationChannel(new NotificationChannel(
                SUBSCRIPTION_CHANNEL, "Pengingat langganan",
                NotificationManager.IMPORTANCE_HIGH));
    }

    public static boolean enabled(Context context) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Below API 33 no runtime permission exists for posting, so only the app-level switch is
        // checked there.
        return manager != null && manager.areNotificationsEnabled()
                && (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
                context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        == PackageManager.PERMISSION_GRANTED);
    }

    public static boolean receive(Context context, Map<String, String> data) {
        // Without a SenderSound, every chat uses the channel with sound.
        return receive(context, data, (ownerUid, businessId, fromRole) -> true);
    }

    /**
     * Returns false only for payloads of another type. Every other outcome, including a silently
     * dropped payload, returns true to mark it as handled.
     */
    public static boolean receive(Context context, Map<String, String> data, SenderSound senderSound) {
        String type = data.get("type");
        boolean chat = "chat_message".equals(type);
        if (!chat && !"subscription_warning".equals(type)) return false;
        String ownerUid = data.get("recipientUid");
        String businessId = data.get("businessId");
        String eventId = data.get("eventId");
        // Drops payloads for another account, with a missing business or event id, or whose event
        // id is not exactly 64 lowercase hex characters.
        if (ownerUid == null || !ownerUid.equals(ChatApi.uid())
                || businessId == null || eventId == null
                || !eventId.matches("[a-f0-9]{64}")) return true;
        boolean ownerApp = context.getPackageName().equals("id.valvaria.pemilik");
        // In that package, the business must equal the one saved in the "push" preferences.
        if (ownerApp && !businessId.equals(context.getSharedPreferences("push", 0)
                .getString("businessId", ""))) return true;
        // The broadcast is sent before the enabled check, so open screens update even when
        // notifications are off.
        if (chat) {
            // Tell open screens of this app that a new message arrived for the business.
            context.sendBroadcast(new android.content.Intent("id.valvaria.chat.NEW_MESSAGE")
                    .setPackage(context.getPackageName()).putExtra("bid", businessId));
        }
        if (!enabled(context)) return true;

        android.content.Intent intent;
        if (chat) {
            intent = ChatActivity.intent(context, businessId, ownerUid, data.get("peerUid"));
        } else {
            // A missing or unparsable endAt throws NumberFormatException, and it is dropped like
            // an expired warning.
            try { if (System.currentTimeMillis() >= Long.parseLong(data.get("endAt"))) return true; }
            catch (RuntimeException ignored) { return true; }
            intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (intent == null) return true;
            intent.putExtra("subscriptionUid", ownerUid)
                    .putExtra("subscriptionBid", businessId);
        }
        // Request code 0 is shared by every PendingIntent here, so the event-specific data URI
        // keeps them distinct; without it, FLAG_UPDATE_CURRENT would overwrite the extras of
        // earlier notifications.
        intent.setData(Uri.parse("valvaria://notice/" + eventId));
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP
                | android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Ensures the chosen channel exists before posting, since the payload may arrive before
        // any screen created it.
        channels(context);
        String body = data.get("body");
        String channel = chat
                ? (senderSound.enabled(ownerUid, businessId, data.get("peerUid"))
                    ? CHAT_CHANNEL : MUTED_CHAT_CHANNEL)
                : SUBSCRIPTION_CHANNEL;
        Notification notification = new Notification.Builder(context, channel)
                .setSmallIcon(android.R.drawable.ic_dialog_email)
                .setContentTitle(data.get("title"))
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true)
                // Hide the content on a secure lock screen.
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .build();
        context.getSystemService(NotificationManager.class)
                .notify(eventId, 1, notification);
        return true;
    }
    private ChatNotifications() {}

    /** Decides whether a chat notification plays sound. */
    public interface SenderSound {
        /**
         * peerUid comes straight from the payload and may be null.
         */
        boolean enabled(String ownerUid, String businessId, String peerUid);
    }
}
