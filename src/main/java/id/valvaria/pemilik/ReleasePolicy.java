/*
 * Decides from the stored and current version codes, plus install times, whether this launch
 * follows an app upgrade.
 */
package id.valvaria.pemilik;

final class ReleasePolicy {
  private ReleasePolicy() {}

  /** Incremental updates show once; first installs and unchanged relaunch do not. */
  static boolean isUpgrade(
      long journalledCode, long currentCode, long firstInstallMillis, long lastUpdateMillis) {
    // With no stored code, an install updated after its first install counts as an upgrade.
    return journalledCode > 0L
        ? currentCode > journalledCode
        : firstInstallMillis > 0L && lastUpdateMillis > firstInstallMillis;
  }
}
