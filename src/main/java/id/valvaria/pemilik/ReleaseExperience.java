/*
 * Keeps a per-install journal in "release_experience" and shows the release notes once after an
 * upgrade. recordLaunch has to run first: it stores the launched version code in installedCode and
 * sets pendingCode when ReleasePolicy judges the change an upgrade. showOnce opens the dialog only
 * when pendingCode equals the running code and presentedCode is lower. It then records
 * presentedCode and clears pendingCode.
 */
package id.valvaria.pemilik;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/** Per-install journal deciding when the update notice is shown. */
final class ReleaseExperience {
  static final String PREFS = "release_experience";

  private ReleaseExperience() {}

  static void recordLaunch(Context context) {
    PackageInfo info;
    try {
      info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    } catch (PackageManager.NameNotFoundException missing) { return; }
    long code = AppUpdates.code(info);
    SharedPreferences prefs = context.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    long journalled = prefs.getLong("installedCode", 0L);
    // A relaunch of the same version changes nothing, so a pending notice survives until it is
    // shown.
    if (journalled == code) return;
    boolean upgrade = ReleasePolicy.isUpgrade(journalled, code,
        info.firstInstallTime, info.lastUpdateTime);
    // A first install or a downgrade writes pendingCode 0, which clears any notice still pending.
    prefs.edit()
        .putLong("installedCode", code)
        .putLong("pendingCode", upgrade ? code : 0L).apply();
    if (upgrade) {
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      // Removes the notification with tag "app-update" and id 2 once the upgrade has landed.
      if (manager != null) manager.cancel("app-update", 2);
    }
  }

  static String notes(Context context) {
    try (InputStream input = context.getResources().openRawResource(R.raw.release_notes);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[1024];
      // Reads the whole raw resource in 1 KB chunks, then decodes it as UTF-8 and trims it.
      for (int read; (read = input.read(buffer)) != -1;) bytes.write(buffer, 0, read);
      return new String(bytes.toByteArray(), StandardCharsets.UTF_8).trim();
    } catch (Exception missing) {
      return "Penyempurnaan pengalaman menggunakan Bos Sawit.";
    }
  }

  static void showOnce(Activity activity) {
    // Skips activities that are finishing or destroyed, since the dialog needs a live window.
    if (activity.isFinishing() || activity.isDestroyed()) return;
    SharedPreferences prefs = activity.getSharedPreferences(PREFS, Activity.MODE_PRIVATE);
    long code = AppUpdates.currentCode(activity);
    // Example: pendingCode 42, running 42, presentedCode 41 shows the dialog. Afterwards
    // presentedCode is 42, so it never shows again for that version.
    if (prefs.getLong("pendingCode", 0L) != code
        || prefs.getLong("presentedCode", 0L) >= code) return;
    new AlertDialog.Builder(activity)
        .setTitle("Berhasil diperbarui ke v" + AppUpdates.currentName(activity))
        .setMessage(notes(activity))
        .setPositiveButton("Mengerti", null)
        .create().show();
    // Written right after show, so the notice counts as presented once opened, not when dismissed.
    prefs.edit().putLong("presentedCode", code).remove("pendingCode").apply();
  }
}
