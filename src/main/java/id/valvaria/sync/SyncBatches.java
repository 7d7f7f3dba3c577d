/*
 * Splits ids into batches of at most 30 by recursively dividing them on successive SHA-256 bits of
 * each id. Because this is deterministic, the same set of ids always yields the same batches in
 * the same order, whatever the input order. Adding an id can only change batches in the branch of
 * its own hash prefix. Duplicate ids collapse to one, and a null or empty id throws.
 */
package id.valvaria.sync;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Deterministic hash-based batches of at most MAX_IDS ids. */
public final class SyncBatches {
  public static final int MAX_IDS = 30;

  public static List<List<String>> partition(Collection<String> input) {
    Map<String, byte[]> hashes = new HashMap<>();
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      for (String id : input) {
        if (id == null || id.isEmpty()) throw new IllegalArgumentException("ID kosong");
        hashes.put(id, digest.digest(id.getBytes(StandardCharsets.UTF_8)));
      }
    } catch (NoSuchAlgorithmException error) {
      throw new IllegalStateException(error);
    }
    List<List<String>> batches = new ArrayList<>();
    // Duplicate ids are already merged because hashes is keyed by id.
    split(new ArrayList<>(hashes.keySet()), hashes, 0, batches);
    return batches;
  }

  private static void split(List<String> ids, Map<String, byte[]> hashes,
                            int bit, List<List<String>> out) {
    if (ids.isEmpty()) return;
    // Sorting makes each batch's contents independent of map iteration order.
    if (ids.size() <= MAX_IDS) {
      Collections.sort(ids);
      out.add(Collections.unmodifiableList(ids));
      return;
    }
    if (bit == 256) { // all hash bits used up; fall back to plain chunks
      Collections.sort(ids);
      for (int i = 0; i < ids.size(); i += MAX_IDS) {
        out.add(Collections.unmodifiableList(new ArrayList<>(
            ids.subList(i, Math.min(ids.size(), i + MAX_IDS)))));
      }
      return;
    }
    List<String> zeros = new ArrayList<>();
    List<String> ones = new ArrayList<>();
    for (String id : ids) {
      // Bits are read from the most significant end of each byte; for example, bit 10 checks byte
      // 1 with mask 0x20.
      int value = hashes.get(id)[bit / 8] & (1 << (7 - (bit % 8)));
      (value == 0 ? zeros : ones).add(id);
    }
    // Zero-bit ids come first, so batch order follows hash prefix order.
    split(zeros, hashes, bit + 1, out);
    split(ones, hashes, bit + 1, out);
  }

  private SyncBatches() {}
}
