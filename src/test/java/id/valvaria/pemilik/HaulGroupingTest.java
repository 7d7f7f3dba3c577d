/*
 * Checks Domain.groupHauls: hauls with the same plate and destination merge into one group,
 * counting hauls and summing net grams, groups keep the order in which their first haul appears,
 * and a haul id that appears twice makes the call throw.
 */
package id.valvaria.pemilik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class HaulGroupingTest {
    /**
     * The second weight is 1000 plus net, so each haul's second weight minus first weight equals
     * its net.
     */
    private static Domain.Haul haul(String id, String plate, String destination, long net) {
        return new Domain.Haul(id, "R-" + id, plate, "Sopir", destination, 1000, 1000 + net, net, 10, 20, "a", "b");
    }

    @Test
    public void groupsByPlateAndDestinationInFirstSeenOrder() {
        // Hauls 1 and 3 share plate and destination: 500 + 200 = 700 grams, count 2. Haul 2 forms
        // the second group and haul 4 the third.
        List<Domain.HaulGroup> groups = Domain.groupHauls(Arrays.asList(
                haul("1", "BK 1", "PKS A", 500), haul("2", "BK 2", "PKS A", 300),
                haul("3", "BK 1", "PKS A", 200), haul("4", "BK 1", "PKS B", 100)));
        assertEquals(3, groups.size());
        assertEquals("BK 1", groups.get(0).plate);
        assertEquals(2, groups.get(0).count);
        assertEquals(700, groups.get(0).grams);
        assertEquals("PKS B", groups.get(2).destination);
    }

    @Test
    public void repeatedHaulIdFailsTheGrouping() {
        // Ids repeat even though the plates differ, so the duplicate check is on the id alone.
        assertThrows(IllegalArgumentException.class, () -> Domain.groupHauls(Arrays.asList(
                haul("1", "BK 1", "PKS A", 500), haul("1", "BK 2", "PKS A", 300))));
    }
}
