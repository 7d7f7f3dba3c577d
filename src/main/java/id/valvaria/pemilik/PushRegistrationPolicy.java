/*
 * Decides whether a push registration must be renewed.
 */
package id.valvaria.pemilik;

final class PushRegistrationPolicy {
    static final String BACKEND = "cloudflare-v1";

    static boolean needsRegistration(String backend, long registeredAt,
            boolean wasEnabled, long appVersionCode, boolean enabled, long now,
            long currentAppVersionCode) {
        // Due when the backend differs, nothing is registered, the clock went backwards,
        // 86,400,000 ms have passed, or the enabled state or app version changed.
        return !BACKEND.equals(backend) || registeredAt <= 0 || now < registeredAt
                || now - registeredAt >= 24 * 60 * 60 * 1000L
                || wasEnabled != enabled || appVersionCode != currentAppVersionCode;
    }

    private PushRegistrationPolicy() { }
}
