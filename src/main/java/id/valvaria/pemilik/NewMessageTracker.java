/*
 * Returns ids not seen before, but a channel's first call only records its ids as a baseline and
 * returns none. The seen set is shared by all channels.
 */
package id.valvaria.pemilik;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reports ids not seen before once a channel has its baseline, and throttles notification sounds.
 */
final class NewMessageTracker {
    static final long MIN_SOUND_GAP_MS = 1_200L;

    private final Set<String> seen = new HashSet<>();
    private final Set<String> baselines = new HashSet<>();
    private long lastSound = -1L;

    List<String> accept(List<String> messageIds) {
        return accept("updates", messageIds);
    }

    List<String> accept(String channel, List<String> messageIds) {
        boolean baseline = baselines.contains(channel);
        List<String> unseen = new ArrayList<>();
        for (String id : messageIds) {
            // The id is recorded even during the baseline call, so it is never reported later.
            if (seen.add(id) && baseline) unseen.add(id);
        }
        baselines.add(channel);
        return unseen;
    }

    /**
     * Seen ids are kept, so the next call for each channel again returns nothing.
     */
    void restart() { baselines.clear(); }

    void clear() {
        seen.clear();
        baselines.clear();
        lastSound = -1L;
    }

    boolean allowSound(long now) {
        // For example, last 1000 and now 2100 is a gap of 1100, which is under 1200, so the sound
        // is refused and lastSound stays 1000.
        if (lastSound >= 0L && now - lastSound < MIN_SOUND_GAP_MS) return false;
        lastSound = now;
        return true;
    }
}
