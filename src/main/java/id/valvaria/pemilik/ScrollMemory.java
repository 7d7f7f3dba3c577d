/*
 * Remembers scroll positions per key for RecyclerViews that use a LinearLayoutManager, and can
 * round-trip them through a Bundle. For a ReceiptAdapter it also stores the receipt id, so restore
 * can follow that receipt if the list has shifted. The number of stored keys is capped by dropping
 * the one saved longest ago.
 */
package id.valvaria.pemilik;

import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedHashMap;

final class ScrollMemory {
    private final LinkedHashMap<String, Bundle> saved = new LinkedHashMap<>();

    void save(String key, RecyclerView recycler) {
        if (!(recycler.getLayoutManager() instanceof LinearLayoutManager)) return;
        LinearLayoutManager layout = (LinearLayoutManager) recycler.getLayoutManager();
        int position = layout.findFirstVisibleItemPosition();
        View first = layout.findViewByPosition(position);
        if (position < 0 || first == null) return;
        Bundle state = new Bundle();
        state.putInt("position", position);
        // The offset is measured from the top padding so that scrollToPositionWithOffset puts the
        // item back at the same pixel position.
        state.putInt("offset", first.getTop() - recycler.getPaddingTop());
        if (recycler.getAdapter() instanceof ReceiptAdapter) {
            state.putString("id", ((ReceiptAdapter) recycler.getAdapter()).receiptIdAt(position));
        }
        // Removing then re-putting moves the key to the end of insertion order, so the eviction on
        // the next lines drops the key saved longest ago once there are more than 32.
        saved.remove(key);
        saved.put(key, state);
        if (saved.size() > 32) saved.remove(saved.keySet().iterator().next());
    }

    void restore(String key, RecyclerView recycler) {
        Bundle state = saved.get(key);
        if (state == null || recycler.getAdapter() == null
                || !(recycler.getLayoutManager() instanceof LinearLayoutManager)) return;
        int position = state.getInt("position");
        String id = state.getString("id");
        // A position found by receipt id wins over the saved position; when the id is gone, the
        // saved index is used instead.
        if (id != null && recycler.getAdapter() instanceof ReceiptAdapter) {
            int found = ((ReceiptAdapter) recycler.getAdapter()).positionOf(id);
            if (found >= 0) position = found;
        }
        // Clamps to the adapter's range; with an empty adapter, min gives -1 and max lifts it to
        // 0.
        position = Math.max(0, Math.min(position, recycler.getAdapter().getItemCount() - 1));
        ((LinearLayoutManager) recycler.getLayoutManager()).scrollToPositionWithOffset(position, state.getInt("offset"));
    }

    void write(Bundle output) {
        for (String key : saved.keySet()) output.putBundle(key, saved.get(key));
    }

    /**
     * Takes every key in input that holds a Bundle, without applying the 32-key cap.
     */
    void read(Bundle input) {
        if (input == null) return;
        for (String key : input.keySet()) {
            if (input.getBundle(key) != null) saved.put(key, input.getBundle(key));
        }
    }

    void clear() {
        saved.clear();
    }
}
