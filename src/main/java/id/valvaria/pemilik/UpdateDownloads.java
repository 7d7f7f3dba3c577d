/*
 * Reads update download state from WorkManager tags, where the request time, version code and hash
 * are each stored as a prefixed tag string.
 */
package id.valvaria.pemilik;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.work.WorkInfo;

import java.util.List;

final class UpdateDownloads {
    static final String REQUESTED = "update-requested-";
    static final String CODE = "update-code-";
    static final String HASH = "update-sha-";

    private UpdateDownloads() { }

    static long requestedAt(@NonNull WorkInfo work) {
        for (String tag : work.getTags()) {
            if (tag.startsWith(REQUESTED)) {
                // The first tag with the request prefix decides the result. If there is no such
                // tag or its suffix is not numeric, the result is 0, which sorts as the oldest.
                try { return Long.parseLong(tag.substring(REQUESTED.length())); } catch (NumberFormatException error) { return 0; }
            }
        }
        return 0;
    }

    // Prefers unfinished work, then the most recently requested one.
    @Nullable
    static WorkInfo latest(@Nullable List<WorkInfo> works) {
        if (works == null) return null;
        WorkInfo selected = null;
        for (WorkInfo work : works) {
            if (selected == null) {
                selected = work;
                continue;
            }
            boolean finished = work.getState().isFinished();
            boolean currentActive = !selected.getState().isFinished();
            // currentActive != finished is true exactly when both jobs share a state. An
            // unfinished job therefore replaces a finished one, and otherwise only a strictly
            // later request time wins. On a tie the earlier list entry stays, and an empty list
            // gives null.
            if ((!currentActive && !finished) || (currentActive != finished && requestedAt(work) > requestedAt(selected))) {
                selected = work;
            }
        }
        return selected;
    }

    static boolean matches(@Nullable WorkInfo work, @Nullable UpdateManifest update) {
        return work != null && update != null
                && work.getTags().contains(CODE + update.code)
                && work.getTags().contains(HASH + update.sha256);
    }
}
