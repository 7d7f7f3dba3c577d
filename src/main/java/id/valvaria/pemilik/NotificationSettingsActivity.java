/*
 * Builds, in code, a settings screen for notification permission, alert sound, push connection,
 * battery optimization and optional device-admin protection, and keeps its status lines current.
 * onCreate lays out three cards and keeps the status views and two buttons in fields.
 * refreshStatus rewrites those fields from live system and preference state. It runs in onResume,
 * after a permission result, when the sound box is toggled, after admin removal, and whenever a
 * preference in PushRegistration's store changes while the screen is resumed. Every jump into
 * system settings goes through openSettings, so a missing or refused screen shows a toast instead
 * of throwing.
 */
package id.valvaria.pemilik;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public final class NotificationSettingsActivity extends Activity {
    private TextView permissionStatus;
    private TextView deliveryStatus;
    private TextView batteryStatus;
    private TextView adminStatus;
    private Button permissionAction;
    private Button adminAction;
    /**
     * runOnUiThread keeps view updates on the main thread whatever thread the callback arrives on.
     * The listener is held in a field so onPause can unregister the same instance, and because
     * SharedPreferences keeps listeners only weakly.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener statusListener =
            (preferences, key) -> runOnUiThread(this::refreshStatus);

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        // The channels are ensured here as well as at app start, so the channel-settings button
        // and the test notification below target a channel that exists.
        ReceiptNotifications.createChannels(this);
        NotificationSettingsActivity activity = this;
        LinearLayout page = Ui.settingsPage(this, "Notifikasi & perlindungan", () -> activity.finish());

        LinearLayout alerts = Ui.card(page);
        Ui.text(alerts, "Bunyi aktivitas usaha", 20, Ui.INK, true);
        Ui.gap(alerts, 8);
        Ui.text(alerts, "Terima pemberitahuan nota, saldo awal, penambahan saldo, dan angkut buah saat aplikasi terbuka, berada di latar belakang, atau layar terkunci.", 14, Ui.MUTED, false);
        Ui.gap(alerts, 12);
        // Both status views start empty and get their text from refreshStatus in onResume.
        permissionStatus = status(alerts);
        deliveryStatus = status(alerts);
        // This button's label is swapped by refreshStatus once permission is granted, but it
        // always calls requestNotifications.
        permissionAction = action(alerts, "Izinkan notifikasi", true, this::requestNotifications);
        CheckBox sound = new CheckBox(this);
        sound.setText("Bunyikan klakson aktivitas usaha");
        sound.setTextColor(Ui.INK);
        sound.setMinHeight(Ui.dp(this, 48));
        // The initial state is set before the listener is attached, so loading the saved value
        // does not write it back or reschedule registration.
        sound.setChecked(ReceiptNotifications.soundOn(this));
        alerts.addView(sound);
        sound.setOnCheckedChangeListener((button, enabled) -> {
            // The flag goes into the "owner" preferences. Registration is then rescheduled with
            // true, as on the other user-driven paths, while onResume passes false.
            getSharedPreferences("owner", MODE_PRIVATE).edit().putBoolean("messageSound", enabled).apply();
            refreshStatus();
            PushRegistration.schedule(this, true);
        });
        Ui.text(alerts, "Di tab Komputer, Anda juga bisa membisukan aktivitas dan chat dari komputer tertentu di HP ini.", 13, Ui.MUTED, false);
        action(alerts, "Tes bunyi di HP ini", false, () -> {
            // The test is refused while sound is off. Otherwise preview's boolean picks the toast,
            // so false is reported as blocked notifications.
            if (!ReceiptNotifications.soundOn(this)) {
                toast("Aktifkan Bunyikan klakson aktivitas usaha terlebih dahulu.");
            } else {
                toast(ReceiptNotifications.preview(this)
                        ? "Notifikasi tes dikirim. Dengarkan klakson dari HP."
                        : "Notifikasi diblokir. Periksa izin dan pengaturan notifikasi.");
            }
        });
        // The channel id comes from ReceiptNotifications.channel, so the system page opens
        // whichever channel that method currently names.
        action(alerts, "Atur suara notifikasi", false, () -> openSettings(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, ReceiptNotifications.channel(this))));
        action(alerts, "Hubungkan notifikasi", false, () -> {
            PushRegistration.schedule(this, true);
            toast("Pendaftaran dicoba saat internet tersedia.");
        });
        Ui.gap(alerts, 8);
        Ui.text(alerts, "Volume notifikasi, mode senyap, dan Jangan Ganggu tetap mengikuti pengaturan HP. Tes bunyi hanya memeriksa suara di HP ini.", 12, Ui.MUTED, false);

        LinearLayout battery = Ui.card(page);
        Ui.text(battery, "Penggunaan baterai", 18, Ui.INK, true);
        Ui.gap(battery, 8);
        batteryStatus = status(battery);
        Ui.text(battery, "Jika notifikasi terlambat, izinkan penggunaan baterai tanpa pembatasan untuk Bos Sawit. Pada beberapa HP, izin mulai otomatis juga perlu diaktifkan.", 14, Ui.MUTED, false);
        action(battery, "Buka pengaturan baterai", false, () -> openSettings(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)));
        action(battery, "Buka informasi aplikasi", false, this::openAppDetails);

        LinearLayout protection = Ui.card(page);
        Ui.text(protection, "Perlindungan penghapusan", 18, Ui.INK, true);
        Ui.gap(protection, 8);
        adminStatus = status(protection);
        Ui.text(protection, "Device Admin bersifat opsional. Saat aktif, administrator perlu dinonaktifkan sebelum aplikasi dihapus. Anda tetap dapat menonaktifkannya kapan saja.", 14, Ui.MUTED, false);
        // The label and enabled state are set by refreshStatus, which disables the button on
        // devices without device-admin support.
        adminAction = action(protection, "Aktifkan Device Admin", false, this::toggleAdmin);
        Ui.gap(protection, 8);
        Ui.text(protection, "Fitur ini tidak memperpanjang proses di latar belakang. Bos Sawit tidak meminta izin menghapus data, mengganti PIN, mengunci layar, atau mematikan kamera.", 12, Ui.MUTED, false);
        Ui.text(page, "Notifikasi memerlukan internet dan layanan notifikasi usaha yang aktif. Setelah Paksa berhenti, buka aplikasi kembali agar dapat menerima notifikasi.", 12, Ui.MUTED, false);
    }

    @Override protected void onResume() {
        super.onResume();
        // Registration here is paired with removal in onPause, so status refreshes driven by the
        // preference store only run while the screen is in the foreground.
        PushRegistration.prefs(this).registerOnSharedPreferenceChangeListener(statusListener);
        refreshStatus();
        PushRegistration.schedule(this, false);
    }

    @Override protected void onPause() {
        PushRegistration.prefs(this).unregisterOnSharedPreferenceChangeListener(statusListener);
        super.onPause();
    }

    /**
     * The polite live region lets accessibility services announce the new text when refreshStatus
     * changes it, without interrupting the user. An 8dp gap follows each status line.
     */
    private TextView status(LinearLayout parent) {
        TextView value = Ui.text(parent, "", 14, Ui.INK, false);
        value.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        Ui.gap(parent, 8);
        return value;
    }
    /**
     * The -1 and -2 layout values are MATCH_PARENT width and WRAP_CONTENT height, so each button
     * spans the card with an 8dp top margin.
     */
    private Button action(LinearLayout parent, String label, boolean primary, Runnable action) {
        Button button = Ui.action(this, label, primary, action);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.topMargin = Ui.dp(this, 8);
        parent.addView(button, params);
        return button;
    }
    private DevicePolicyManager adminManager() {
        return getSystemService(DevicePolicyManager.class);
    }
    private ComponentName adminComponent() {
        return new ComponentName(this, OwnerDeviceAdmin.class);
    }
    private void refreshStatus() {
        // This guard covers calls posted by the listener that land after the activity is
        // destroyed, or before onCreate has set the views.
        if (permissionStatus == null || isDestroyed()) return;
        permissionStatus.setText(ReceiptNotifications.enabled(this)
                ? "Izin notifikasi: aktif"
                : "Izin notifikasi: belum aktif atau kanal diblokir");
        permissionAction.setText(ReceiptNotifications.enabled(this)
                ? "Buka pengaturan notifikasi"
                : "Izinkan notifikasi");
        deliveryStatus.setText("Koneksi: " + PushRegistration.status(this));
        PowerManager power = getSystemService(PowerManager.class);
        // A missing PowerManager counts as not exempt.
        boolean exempt = power != null && power.isIgnoringBatteryOptimizations(getPackageName());
        batteryStatus.setText(exempt ? "Optimasi baterai: dikecualikan" : "Optimasi baterai: mengikuti pengaturan HP");
        // Support needs both the device-admin system feature and a manager. When unsupported,
        // active stays false, so the button keeps the enable label but is disabled.
        boolean supported = getPackageManager().hasSystemFeature(PackageManager.FEATURE_DEVICE_ADMIN)
                && adminManager() != null;
        boolean active = supported && adminManager().isAdminActive(adminComponent());
        adminStatus.setText(!supported ? "Device Admin tidak tersedia pada HP ini."
                : active ? "Device Admin: aktif" : "Device Admin: belum aktif");
        adminAction.setEnabled(supported);
        adminAction.setText(active ? "Nonaktifkan Device Admin" : "Aktifkan Device Admin");
    }
    private void requestNotifications() {
        SharedPreferences preferences = getSharedPreferences("owner", MODE_PRIVATE);
        // Ask at runtime only the first time or when Android still allows a rationale; otherwise open settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
                && (!preferences.getBoolean("notificationAsked", false)
                || shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS))) {
            // The flag is saved before the dialog appears. After one denial with "don't ask
            // again", rationale is false and the flag is true, so the next tap opens notification
            // settings instead of a dialog that would not show.
            preferences.edit().putBoolean("notificationAsked", true).apply();
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 14);
            return;
        }
        // This also runs below API 33 and when permission is already granted, so the button then
        // opens the app's notification page.
        openSettings(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName()));
    }

    /**
     * The result arrays are not read. refreshStatus checks the live permission, and registration
     * is retried with true.
     */
    @Override public void onRequestPermissionsResult(
            int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        refreshStatus();
        PushRegistration.schedule(this, true);
    }
    private void toggleAdmin() {
        DevicePolicyManager manager = adminManager();
        // Without a manager nothing happens. refreshStatus already disables the button in that
        // case.
        if (manager == null) return;
        // An active admin is removed only after confirmation. An inactive one is added through the
        // system's add-admin screen, which shows the explanation text and lets the user decline.
        if (manager.isAdminActive(adminComponent())) {
            new AlertDialog.Builder(this)
                    .setTitle("Nonaktifkan Device Admin?")
                    .setMessage("Setelah dinonaktifkan, Bos Sawit dapat dihapus seperti aplikasi biasa. Notifikasi tetap dapat digunakan.")
                    .setNegativeButton("Batal", null)
                    .setPositiveButton("Nonaktifkan", (dialog, which) -> {
                        try {
                            manager.removeActiveAdmin(adminComponent());
                            refreshStatus();
                            toast("Permintaan penonaktifan dikirim ke Android.");
                        } catch (SecurityException error) {
                            toast("Buka pengaturan keamanan HP untuk menonaktifkan administrator.");
                        }
                    }).show();
        } else {
            openSettings(new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN)
                    .putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent())
                    .putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                            "Pilihan ini menambah langkah sebelum Bos Sawit dihapus. Anda tetap bisa menonaktifkannya. Tidak memengaruhi masa hidup aplikasi di latar belakang."));
        }
    }
    private void openAppDetails() {
        // The package: URI selects this app's own details page.
        openSettings(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + getPackageName())));
    }
    private void openSettings(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException | SecurityException error) {
            toast("Menu ini tidak tersedia. Buka Pengaturan HP → Aplikasi → Bos Sawit.");
        }
    }
    private void toast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }
}
