/*
 * Caches query snapshots in a SQLite database under the no-backup files directory, one row per
 * scope and query pair, each holding a JSON payload, its byte size and a last-touched time. The
 * constructor creates the table, adds and backfills the size column when an existing table lacks
 * it, and indexes the touch time. Reads decode a row into an Entry and refresh its touch time.
 * Writes replace the row, then evict the least recently touched rows until the byte and row limits
 * hold. Reads, writes and clearing all synchronize on the instance.
 */
package id.valvaria.sync;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class SyncStore {
    /**
     * Cap on the summed payload bytes of all rows (64 MiB); write also uses it as the cap for any
     * single payload.
     */
    static final long MAX_BYTES = 64L * 1024L * 1024L;
    static final int MAX_ENTRIES = 8192;
    private final SQLiteDatabase db;
    SyncStore(Context context) {
        File dir = context.getNoBackupFilesDir(); db = SQLiteDatabase.openOrCreateDatabase(new File(dir, "sync-v1.db"), null);
        db.enableWriteAheadLogging();
        // The primary key on scope and query means each pair has at most one row, which write
        // replaces in place.
        db.execSQL("CREATE TABLE IF NOT EXISTS snapshots (scope TEXT NOT NULL, query TEXT NOT NULL, payload TEXT NOT NULL, touched INTEGER NOT NULL, payload_bytes INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(scope,query))");
        boolean hasBytes = false;
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(snapshots)", null)) {
            while (cursor.moveToNext()) if ("payload_bytes".equals(cursor.getString(1))) hasBytes = true;
        }
        if (!hasBytes) {
            db.execSQL("ALTER TABLE snapshots ADD COLUMN payload_bytes INTEGER NOT NULL DEFAULT 0");
            db.execSQL("UPDATE snapshots SET payload_bytes=length(CAST(payload AS BLOB))");
        }
        // Supports the ORDER BY touched scan that eviction in write runs.
        db.execSQL("CREATE INDEX IF NOT EXISTS snapshots_lru ON snapshots(touched)");
    }
    /**
     * Returns null when no row exists; any decoding failure (bad JSON, a missing key, a stamp that
     * is not a Timestamp) deletes the row and also returns null, so a broken snapshot is dropped
     * instead of served again.
     */
    synchronized Entry read(String scope, String query) {
        try (Cursor cursor = db.rawQuery("SELECT payload FROM snapshots WHERE scope=? AND query=?", new String[]{scope, query})) {
            if (!cursor.moveToFirst()) return null;
            JSONObject object = new JSONObject(cursor.getString(0));
            Entry entry = new Entry(object.getString("epoch"), object.getString("token"), (com.google.firebase.Timestamp) SyncCodec.decode(object.get("stamp")), SyncCodec.rows(object.getJSONArray("rows")));
            // Refreshing touched marks the row as recently used, which moves it to the back of the
            // eviction order.
            ContentValues touched = new ContentValues(); touched.put("touched", System.currentTimeMillis());
            db.update("snapshots", touched, "scope=? AND query=?", new String[]{scope, query});
            return entry;
        } catch (Exception ignored) { db.delete("snapshots", "scope=? AND query=?", new String[]{scope, query}); return null; }
    }
    synchronized void write(String scope, String query, Entry entry) throws org.json.JSONException {
        String wire = new JSONObject().put("epoch", entry.epoch).put("token", entry.token).put("stamp", SyncCodec.encode(entry.stamp)).put("rows", SyncCodec.rows(entry.rows)).toString();
        int bytes = wire.getBytes(StandardCharsets.UTF_8).length;
        // A payload over MAX_BYTES could never fit, so the existing row for this key is removed
        // rather than left holding older data.
        if (bytes > MAX_BYTES) { db.delete("snapshots", "scope=? AND query=?", new String[]{scope, query}); return; }
        ContentValues values = new ContentValues(); values.put("scope", scope); values.put("query", query); values.put("payload", wire); values.put("touched", System.currentTimeMillis()); values.put("payload_bytes", bytes);
        db.beginTransaction();
        try {
            // Runs in the same transaction as the eviction below, so the new row and the deletions
            // commit together.
            db.insertWithOnConflict("snapshots", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            long total = 0, count = 0;
            try (Cursor size = db.rawQuery("SELECT COALESCE(SUM(payload_bytes),0),COUNT(*) FROM snapshots", null)) { size.moveToFirst(); total = size.getLong(0); count = size.getLong(1); }
            // Evict least recently touched snapshots until both limits hold.
            java.util.List<String> evictions = new java.util.ArrayList<>();
            // Walks rows oldest first, with rowid breaking ties, subtracting each row's bytes and
            // count until both limits hold; e.g. 8193 rows under the byte cap evicts only the
            // single oldest row.
            if (total > MAX_BYTES || count > MAX_ENTRIES) try (Cursor lru = db.rawQuery("SELECT rowid,payload_bytes FROM snapshots ORDER BY touched,rowid", null)) {
                while ((total > MAX_BYTES || count > MAX_ENTRIES) && lru.moveToNext()) { evictions.add(lru.getString(0)); total -= lru.getLong(1); count--; }
            }
            // Deletes run after the cursor has closed, using the rowids collected above.
            for (String row : evictions) db.delete("snapshots", "rowid=?", new String[]{row});
            db.setTransactionSuccessful();
        } finally { db.endTransaction(); }
    }
    synchronized void clear() { db.delete("snapshots", null, null); }
    /**
     * Immutable holder for one snapshot: epoch, token, stamp and document rows.
     */
    static final class Entry { final String epoch, token; final com.google.firebase.Timestamp stamp; final java.util.List<SyncDocument> rows; Entry(String epoch, String token, com.google.firebase.Timestamp stamp, java.util.List<SyncDocument> rows) { this.epoch = epoch; this.token = token; this.stamp = stamp; this.rows = rows; } }
}
