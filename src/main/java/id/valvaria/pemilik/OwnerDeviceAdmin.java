/*
 * Receives the system's device-admin enable and disable callbacks, and for both stamps the current
 * time under adminStateChanged in the "push" preferences.
 */
package id.valvaria.pemilik;

import android.app.admin.DeviceAdminReceiver;
import android.content.Context;
import android.content.Intent;

public final class OwnerDeviceAdmin extends DeviceAdminReceiver {
    @Override public void onEnabled(Context context, Intent intent) {
        changed(context);
    }

    @Override public void onDisabled(Context context, Intent intent) {
        changed(context);
    }

    private void changed(Context context) {
        // Writing a fresh timestamp changes the value on every event, so a preference listener on
        // this file fires for each switch.
        context.getSharedPreferences("push", Context.MODE_PRIVATE).edit()
                .putLong("adminStateChanged", System.currentTimeMillis()).apply();
    }
}
