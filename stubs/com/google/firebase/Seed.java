/*
 * Stand-in support: reads the JSON seed file that fills the in-memory Firestore and the sign-in
 * accounts. The file is named by the system property "firebase.seed". Its shape:
 * {"accounts": [{"email", "password", "uid"}], "documents": {"path/to/doc": {fields}}}.
 * A field {"__time": "2026-12-20T08:00:00Z"} becomes a Timestamp.
 */
package com.google.firebase;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class Seed {
    private Seed() {}

    public static JSONObject read() {
        String path = System.getProperty("firebase.seed");
        if (path == null || path.isEmpty()) return new JSONObject();
        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (Exception error) {
            throw new IllegalStateException("Seed file cannot be read: " + path, error);
        }
    }

    public static Object value(Object json) {
        if (json == JSONObject.NULL) return null;
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            if (object.length() == 1 && object.has("__time")) {
                Instant instant = Instant.parse(object.optString("__time"));
                return new Timestamp(instant.getEpochSecond(), instant.getNano());
            }
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : iterable(object)) map.put(key, value(object.opt(key)));
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(value(((JSONArray) json).opt(i)));
            return list;
        }
        if (json instanceof Integer) return ((Integer) json).longValue();
        return json;
    }

    public static Iterable<String> iterable(JSONObject object) {
        List<String> keys = new ArrayList<>();
        object.keys().forEachRemaining(keys::add);
        return keys;
    }
}
