/*
 * Stores a telemetry queue as a JSON file using AtomicFile replacement and splits it into bounded
 * upload batches. Every file operation holds LOCK, so the read-compare-delete in acknowledge and
 * the read-filter-write in acknowledgeRows cannot interleave with writes. After an upload,
 * acknowledge deletes the file only if its content is unchanged, while acknowledgeRows removes
 * just the rows that were sent. batches checks that each row's hour falls within retention, then
 * packs rows in order into copies of the queue object with at most 32 rows and 7,900 UTF-8 bytes
 * each.
 */
package id.valvaria.sync;

import android.util.AtomicFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class TelemetryFiles {
    static final Object LOCK = new Object();
    static void write(File file, String value) throws IOException {
        synchronized (LOCK) {
            AtomicFile target = new AtomicFile(file); FileOutputStream stream = null;
            // finishWrite commits the new content; on an IOException, failWrite discards the
            // partial output so the file keeps its previous content.
            try { stream = target.startWrite(); stream.write(value.getBytes(StandardCharsets.UTF_8)); target.finishWrite(stream); }
            catch (IOException error) { if (stream != null) target.failWrite(stream); throw error; }
        }
    }
    static String read(File file) throws IOException {
        synchronized (LOCK) { return new String(new AtomicFile(file).readFully(), StandardCharsets.UTF_8); }
    }
    static void acknowledge(File file, String value) throws IOException {
        // If rows were added since the sent value was read, the contents differ and the file is
        // kept.
        synchronized (LOCK) { if (value.equals(read(file))) new AtomicFile(file).delete(); }
    }
    static void acknowledgeRows(File file, org.json.JSONObject sent) throws IOException, org.json.JSONException {
        synchronized (LOCK) {
            org.json.JSONObject current = new org.json.JSONObject(read(file));
            org.json.JSONArray retained = new org.json.JSONArray();
            org.json.JSONArray rows = current.getJSONArray("rows"), sentRows = sent.getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++) {
                org.json.JSONObject row = rows.getJSONObject(i); boolean acknowledged = false;
                for (int j = 0; j < sentRows.length(); j++) {
                    org.json.JSONObject item = sentRows.getJSONObject(j);
                    // A row counts as sent when hour, module and the serialized counts all match
                    // any sent row; identical current rows are therefore all removed, even when
                    // only one copy was sent.
                    if (row.getLong("hour") == item.getLong("hour") && row.getString("module").equals(item.getString("module")) && row.getJSONObject("counts").toString().equals(item.getJSONObject("counts").toString())) { acknowledged = true; break; }
                }
                if (!acknowledged) retained.put(row);
            }
            write(file, current.put("rows", retained).toString());
        }
    }
    static List<org.json.JSONObject> batches(org.json.JSONObject queue, long currentHour) throws org.json.JSONException {
        List<org.json.JSONObject> output = new ArrayList<>(); org.json.JSONArray rows = new org.json.JSONArray(), source = queue.getJSONArray("rows");
        for (int i = 0; i < source.length(); i++) {
            org.json.JSONObject row = source.getJSONObject(i);
            // Rows must lie within the last 720 hours, current hour included.
            if (row.getLong("hour") < currentHour - 719L || row.getLong("hour") > currentHour) throw new org.json.JSONException("Telemetry hour outside retention");
            org.json.JSONArray candidate = new org.json.JSONArray(rows.toString()).put(row);
            org.json.JSONObject candidateDocument = new org.json.JSONObject(queue.toString()).put("rows", candidate);
            // Closes the current batch before adding a row that would push it past 32 rows or
            // 7,900 bytes; e.g. with 32 rows collected, row 33 starts a new batch. The length
            // check keeps an empty batch from being emitted.
            if (rows.length() > 0 && (candidate.length() > 32 || candidateDocument.toString().getBytes(StandardCharsets.UTF_8).length > 7_900)) {
                output.add(new org.json.JSONObject(queue.toString()).put("rows", rows)); rows = new org.json.JSONArray();
            }
            rows.put(row);
            // A flush has already happened, so this only fires when one row alone, together with
            // the queue's other fields, exceeds the limit.
            if (new org.json.JSONObject(queue.toString()).put("rows", rows).toString().getBytes(StandardCharsets.UTF_8).length > 7_900) throw new org.json.JSONException("Telemetry row too large");
        }
        // Emits the last partial batch; a queue with no rows yields an empty list.
        if (rows.length() > 0) output.add(new org.json.JSONObject(queue.toString()).put("rows", rows)); return output;
    }
    private TelemetryFiles() { }
}
