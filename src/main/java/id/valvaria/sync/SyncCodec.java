/*
 * Converts cache document values to and from org.json trees, encoding Firestore Timestamps as
 * {"$timestamp": [seconds, nanos]}. Encode and decode recurse through maps and lists. The rows
 * methods serialize SyncDocument lists as path/data pairs and rebuild them. Key builds one string
 * from a SyncQuery's path, filters, orders, limit and start cursor. "in" filter values are sorted
 * and deduplicated first, so queries differing only in that list's order or repeats share a key.
 */
package id.valvaria.sync;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** JSON codec for the document cache and deterministic query keys. */
final class SyncCodec {
  static Object encode(Object value) throws JSONException {
    if (value == null) return JSONObject.NULL;
    if (value instanceof Timestamp) {
      var stamp = (Timestamp) value;
      return new JSONObject().put("$timestamp", new JSONArray()
          .put(stamp.getSeconds()).put(stamp.getNanoseconds()));
    } else if (value instanceof Map<?, ?>) {
      var object = new JSONObject();
      // Map keys are cast to String, so a non-String key fails with ClassCastException.
      for (var entry : ((Map<?, ?>) value).entrySet()) object.put((String) entry.getKey(), encode(entry.getValue()));
      return object;
    } else if (value instanceof List<?>) {
      var array = new JSONArray();
      for (var item : (List<?>) value) array.put(encode(item));
      return array;
    } else if (value instanceof String || value instanceof Boolean || value instanceof Number) {
      return value;
    }
    // Any other value type is rejected rather than stored in a form that could not be decoded.
    throw new IllegalArgumentException(
        "Tipe data cache belum didukung: " + value.getClass().getName());
  }

  @SuppressWarnings("unchecked")
  static Object decode(Object value) throws JSONException {
    if (value == JSONObject.NULL) return null;
    if (value instanceof JSONObject) {
      var object = (JSONObject) value;
      // Any object holding a "$timestamp" key decodes as a Timestamp, and its other keys are
      // dropped.
      if (object.has("$timestamp")) {
        var stamp = object.getJSONArray("$timestamp");
        return new Timestamp(stamp.getLong(0), stamp.getInt(1));
      }
      Map<String, Object> result = new HashMap<>();
      for (var keys = object.keys(); keys.hasNext(); ) {
        var key = keys.next();
        result.put(key, decode(object.get(key)));
      }
      return result;
    } else if (value instanceof JSONArray) {
      var array = (JSONArray) value;
      List<Object> result = new ArrayList<>();
      for (var index = 0; index < array.length(); index++) result.add(decode(array.get(index)));
      return result;
    }
    // Strings, booleans and numbers come back as org.json holds them.
    return value;
  }

  static JSONArray rows(Collection<SyncDocument> input) throws JSONException {
    JSONArray rows = new JSONArray();
    for (var document : input) {
      rows.put(new JSONObject().put("path", document.getPath()).put("data", encode(document.getData())));
    }
    return rows;
  }

  static List<SyncDocument> rows(JSONArray array) throws JSONException {
    List<SyncDocument> rows = new ArrayList<>();
    for (var index = 0; index < array.length(); index++) {
      var row = array.getJSONObject(index);
      // The data must decode to a map; a JSON null there gives a document with null data.
      rows.add(new SyncDocument(row.getString("path"), (Map<String, Object>) decode(row.get("data"))));
    }
    return rows;
  }

  private static Object canonical(SyncQuery.Filter filter) {
    if (!filter.op.equals("in")) return filter.value;
    var values = new ArrayList<>((List<?>) filter.value);
    // Sorting first lets duplicates be found by comparing with the last kept value: [3, 1, 3]
    // becomes [1, 3, 3], then [1, 3].
    values.sort(SyncQuery::compare);
    var unique = new ArrayList<>();
    for (var value : values) {
      if (unique.isEmpty() || SyncQuery.compare(unique.get(unique.size() - 1), value) != 0) unique.add(value);
    }
    return unique;
  }

  private static Object cursor(SyncQuery query) throws JSONException {
    if (query.after == null) return JSONObject.NULL;
    var values = new JSONArray();
    // The cursor carries the start document's id and its value for each order field, so changing
    // those values changes the key.
    for (var order : query.orders) values.put(encode(SyncQuery.value(query.after, order.field)));
    return new JSONObject().put("id", query.after.getId()).put("values", values);
  }

  static String key(SyncQuery query) throws JSONException {
    var filters = new JSONArray();
    var orders = new JSONArray();
    for (var filter : query.filters) {
      filters.put(new JSONArray().put(filter.field).put(filter.op)
          .put(encode(canonical(filter))));
    }
    for (var order : query.orders) orders.put(new JSONArray().put(order.field).put(order.desc));
    return new JSONObject().put("path", query.path).put("filters", filters).put("orders", orders)
        .put("limit", query.maximum).put("after", cursor(query)).toString();
  }
}
