/*
 * Posts receipt, cash, haul and audit push notices, choosing between a horn channel and a silent
 * channel based on a global switch and a per-device toggle stored in the "owner" preferences. show
 * drops notices that fail the PushRegistration check and passes the rest to post. post recreates
 * both channels, checks permission and channel state, and suppresses a notice key seen within
 * seven days using timestamps kept in "receiptNotices". It then builds a tap intent routed to the
 * matching screen, posts, and prunes the timestamp store. preview takes the same path but skips
 * the duplicate check, the per-device toggle and the push extras.
 */
package id.valvaria.pemilik;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import java.util.Arrays;

/** Separate sound and silent notification channels. */
final class ReceiptNotifications {
  static final String SOUND_CHANNEL = "nota_horn_v1";
  static final String SILENT_CHANNEL = "nota_silent_v1";
  /**
   * 7 × 24 × 60 × 60 × 1000 = 604,800,000 ms. This is the repeat-suppression window and also the
   * age beyond which stored timestamps are pruned.
   */
  private static final long KEEP_MS = 7L * 24L * 60L * 60L * 1000L;
  /**
   * Cap on stored notice timestamps. After pruning and the new write, the store holds about this
   * many keys.
   */
  private static final int MAX_SEEN = 4096;

  private ReceiptNotifications() {}

  /**
   * Runs on every post. Recreating an existing channel id only updates its name and description,
   * so the sound, vibration and importance set here take effect only when a channel is first
   * created.
   */
  static void createChannels(Context context) {
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null) return;
    NotificationChannel sound = new NotificationChannel(
        SOUND_CHANNEL,
        "Aktivitas transaksi — klakson",
        NotificationManager.IMPORTANCE_HIGH);
    sound.setDescription("Pemberitahuan nota, saldo operator, angkut buah, dan audit penghapusan, termasuk saat layar terkunci.");
    sound.setSound(
        android.net.Uri.parse("android.resource://" + context.getPackageName() + "/raw/message_horn"),
        new android.media.AudioAttributes.Builder()
            .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
            .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build());
    sound.enableVibration(true);
    sound.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);

    NotificationChannel silent = new NotificationChannel(
        SILENT_CHANNEL,
        "Aktivitas transaksi — tanpa bunyi",
        NotificationManager.IMPORTANCE_DEFAULT);
    // Clearing the sound removes the default notification tone that IMPORTANCE_DEFAULT would
    // otherwise play.
    silent.setSound(null, null);
    silent.enableVibration(false);
    silent.setLockscreenVisibility(android.app.Notification.VISIBILITY_PRIVATE);
    manager.createNotificationChannels(Arrays.asList(sound, silent));
  }

  /**
   * Global sound switch; an unset preference counts as on.
   */
  static boolean soundOn(Context context) {
    return context.getSharedPreferences("owner", Activity.MODE_PRIVATE)
        .getBoolean("messageSound", true);
  }

  /**
   * Returns null when any id fails validId, and callers treat null as "no stored setting".
   */
  private static String deviceSoundKey(String uid, String businessId, String deviceUid) {
    if (!ReceiptNotice.validId(uid) || !ReceiptNotice.validId(businessId)
        || !ReceiptNotice.validId(deviceUid)) return null;
    return "deviceSound/" + uid + "/" + businessId + "/" + deviceUid;
  }

  /** Per-device sound toggle. Default remains on. */
  static boolean deviceSoundOn(Context context, String uid, String businessId, String deviceUid) {
    String key = deviceSoundKey(uid, businessId, deviceUid);
    // Invalid ids read as on, matching the default for a device never toggled.
    return key == null
        || context.getSharedPreferences("owner", Activity.MODE_PRIVATE).getBoolean(key, true);
  }

  static void setDeviceSoundOn(
      Context context, String uid, String businessId, String deviceUid, boolean enabled) {
    String key = deviceSoundKey(uid, businessId, deviceUid);
    // Invalid ids have no key, so the toggle is silently not stored.
    if (key != null) {
      context.getSharedPreferences("owner", Activity.MODE_PRIVATE).edit()
          .putBoolean(key, enabled).apply();
    }
  }

  static String channel(Context context) {
    return soundOn(context) ? SOUND_CHANNEL : SILENT_CHANNEL;
  }

  /** Whether notifications can be posted on the currently selected channel. */
  static boolean enabled(Context context) {
    return enabled(context, channel(context));
  }

  /**
   * Needs all three: the runtime permission on API 33+, app-level notifications on, and a channel
   * that exists with importance above NONE. A missing channel gives false.
   */
  private static boolean enabled(Context context, String channelId) {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
        != PackageManager.PERMISSION_GRANTED) return false;
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager == null || !manager.areNotificationsEnabled()) return false;
    NotificationChannel channelInfo = manager.getNotificationChannel(channelId);
    return channelInfo != null
        && channelInfo.getImportance() != NotificationManager.IMPORTANCE_NONE;
  }

  static boolean show(Context context, ReceiptNotice notice) {
    // Notices for an account or business other than the registered one are dropped.
    if (notice == null || !PushRegistration.matches(
        context, notice.uid, notice.businessId)) return false;
    return post(context, notice, false);
  }

  /** Posts a sound test notification, bypassing duplicate suppression. */
  static boolean preview(Context context) {
    return post(context, new ReceiptNotice("preview", "preview", "sound-test", "Tes bunyi"), true);
  }

  /**
   * Synchronized so the duplicate check and the timestamp write for one key cannot interleave
   * between concurrent calls.
   */
  static synchronized boolean post(
      Context context, ReceiptNotice notice, boolean preview) {
    createChannels(context);
    // Sound requires the global switch and either preview or the device toggle. For example,
    // global on with the device off gives the silent channel; preview ignores the device toggle.
    String targetChannel = soundOn(context)
        && (preview || deviceSoundOn(context, notice.uid, notice.businessId, notice.deviceUid))
        ? SOUND_CHANNEL : SILENT_CHANNEL;
    // Returns before reading or writing the store, so a blocked notice is not recorded and can
    // post on a later delivery.
    if (!enabled(context, targetChannel)) return false;
    String key = notice.key();
    long now = System.currentTimeMillis();
    SharedPreferences seen = context.getSharedPreferences("receiptNotices", Activity.MODE_PRIVATE);
    long previous = seen.getLong(key, 0L);
    // previous of 0 means never seen. Seen 3 days ago gives a gap under KEEP_MS, so the notice is
    // suppressed; seen 8 days ago, it posts again.
    if (!preview && previous > 0L && now - previous < KEEP_MS) return false;

    // Precedence is cash, haul, audit, then receipt; routeKind follows the same order so screen
    // and route agree.
    Class<?> screen = notice.isCash() ? CashActivity.class
        : notice.isHaul() ? HaulsActivity.class
            : notice.isAudit() ? AuditActivity.class : MainActivity.class;
    String routeKind = notice.isCash() ? "cash" : notice.isHaul() ? "haul"
        : notice.isAudit() ? "audit" : "nota";
    Intent open = new Intent(context, screen)
        .setAction(notice.isOperation() ? "id.valvaria.pemilik.OPEN_" + routeKind.toUpperCase(
            java.util.Locale.ROOT) : notice.isAudit() ? "id.valvaria.pemilik.OPEN_AUDIT"
                : "id.valvaria.pemilik.OPEN_RECEIPT")
        .setData(new Uri.Builder().scheme("bos-sawit").authority(routeKind)
            .appendPath(notice.businessId).appendPath(notice.isAudit()
                ? notice.auditId : notice.receiptId).build())
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    // Preview adds no push extras, so the opened screen receives no target ids.
    if (!preview) {
      open.putExtra("pushOwnerUid", notice.uid).putExtra("pushBusinessId", notice.businessId)
          .putExtra("pushReceiptId", notice.receiptId);
    }
    if (!preview && notice.isAudit()) open.putExtra("pushAuditId", notice.auditId);
    if (!preview && notice.isOperation()) {
      open.putExtra("pushTargetId", notice.targetId());
    }
    if (!preview && notice.isCash()) {
      // True only for the "cash_topup" type.
      open.putExtra("cashTopupsOnly", "cash_topup".equals(notice.type));
    }
    // FLAG_UPDATE_CURRENT means an equal intent (same action and data) replaces the extras of an
    // earlier pending one.
    PendingIntent action = PendingIntent.getActivity(context, 0, open,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    String title = preview ? "Tes bunyi Bos Sawit" : notice.title();
    // Both the channel and the notification are VISIBILITY_PRIVATE, so the lock screen shows this
    // generic version instead of the title and text.
    Notification lockscreenVersion = new Notification.Builder(context, targetChannel)
        .setSmallIcon(R.drawable.ic_notification)
        .setContentTitle("Bos Sawit")
        .setContentText(notice.isOperation() ? "Ada aktivitas operasional baru."
            : notice.isAudit() ? "Ada audit tindakan pada nota." : "Ada nota baru.")
        .build();
    // setOnlyAlertOnce(!preview) lets a repost under the same tag update without sounding again,
    // while each preview alerts.
    Notification notification = new Notification.Builder(context, targetChannel)
        .setSmallIcon(R.drawable.ic_notification)
        .setColor(Ui.GREEN)
        .setContentTitle(title)
        .setContentText(preview
            ? "Klakson mengikuti pengaturan suara HP."
            : notice.isCash() ? "Ketuk untuk melihat nominal dan mutasi saldo."
                : notice.isHaul() ? "Ketuk untuk melihat perjalanan dan uang jalan."
                    : notice.isAudit() ? "Ketuk untuk melihat catatan audit." : "Ketuk untuk membuka nota lengkap.")
        .setCategory(Notification.CATEGORY_MESSAGE)
        .setVisibility(Notification.VISIBILITY_PRIVATE)
        .setPublicVersion(lockscreenVersion)
        .setContentIntent(action)
        .setAutoCancel(true)
        .setOnlyAlertOnce(!preview)
        .setShowWhen(true)
        .build();
    try {
      // The tag is the notice key with id 1, so each key occupies its own slot. All previews share
      // the "sound-test" tag and replace each other.
      context.getSystemService(NotificationManager.class)
          .notify(preview ? "sound-test" : key, 1, notification);
      if (!preview) {
        SharedPreferences.Editor editor = seen.edit();
        java.util.List<java.util.Map.Entry<String, ?>> entries
            = new java.util.ArrayList<>(seen.getAll().entrySet());
        // Ascending by timestamp; values that are not Long sort as 0, so they come first.
        entries.sort(java.util.Comparator.comparingLong(entry -> entry.getValue()
            instanceof Long ? (Long) entry.getValue() : 0L));
        // Drop non-timestamp, expired and oldest entries beyond the limit.
        for (int index = 0; index < entries.size(); index++) {
          java.util.Map.Entry<String, ?> entry = entries.get(index);
          // Indexes up to size − MAX_SEEN are the oldest. For example, 4100 entries removes
          // indexes 0–4, leaving 4095 before the new key is written.
          if (!(entry.getValue() instanceof Long) || now - (Long) entry.getValue() > KEEP_MS
              || index <= entries.size() - MAX_SEEN) {
            editor.remove(entry.getKey());
          }
        }
        // commit writes synchronously, so the timestamp is stored before true is returned.
        editor.putLong(key, now).commit();
      }
      return true;
    } catch (RuntimeException error) {
      // Posting may fail at runtime; skip the visual notification.
      android.util.Log.w("BosSawitPush", "Notifikasi belum dapat ditampilkan.", error);
      // No timestamp is written here, so the same notice can post on a later delivery.
      return false;
    }
  }

  /** Cancels visible notifications; stored delivery keys remain. */
  static void clearVisible(Context context) {
    // cancelAll removes every notification this app has posted, not only receipt notices.
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (manager != null) manager.cancelAll();
  }
}
