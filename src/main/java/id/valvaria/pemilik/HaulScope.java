/*
 * Maps truck-trip numbers to a computer slot from 1 to 10, with 0 when a number does not match,
 * and filters hauls by that slot or keeps all of them with ALL. restore maps unknown stored
 * selections back to ALL, and filter throws for any selection restore would change.
 */
package id.valvaria.pemilik;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure rules for the optional per-computer truck-trip filter shown with owner reports. */
final class HaulScope {
    /**
     * Valid selections are ALL, 0 and 1 through 10.
     */
    static final int ALL = -1;
    /**
     * Slot is 1 to 10 without a leading zero, so "AK-10-12345678-000001" yields 10 and "AK-01-…"
     * yields 0.
     */
    private static final Pattern TRIP = Pattern.compile("^AK-([1-9]|10)-[0-9]{8}-[0-9]{6,}$");

    /** Returns 0 for record ids this app cannot safely classify. */
    static int slot(String transactionId) {
        Matcher match = TRIP.matcher(transactionId == null ? "" : transactionId);
        return match.matches() ? Integer.parseInt(match.group(1)) : 0;
    }

    static String label(int selection) {
        if (selection == ALL) return "Semua komputer";
        if (selection == 0) return "Slot belum dikenali";
        return "Komputer " + selection;
    }

    /** Filters an already-validated report; never guesses ownership when the id is ambiguous. */
    static List<Domain.Haul> filter(List<Domain.Haul> source, int selection) {
        // Selection 0 keeps only trips whose number is unrecognized; matching uses haul.no, not
        // haul.id.
        if (restore(selection) != selection) throw new IllegalArgumentException("Pilihan komputer tidak valid.");
        List<Domain.Haul> filtered = new ArrayList<>();
        for (Domain.Haul haul : source)
            if (selection == ALL || slot(haul.no) == selection) filtered.add(haul);
        return filtered;
    }

    /** Defensive restoration: an unknown stored value must never hide trips that may exist. */
    static int restore(int value) { return value >= ALL && value <= 10 ? value : ALL; }

    private HaulScope() {}
}
