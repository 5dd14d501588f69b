/*
 * Tests the filters that prune assignments of host sites to sub sites, where entry i of the state
 * array is the host site chosen for sub site i. Each filter's getBranchIndex returns -1 for an
 * allowed state, or else the position it reports. The last test runs a UniqueSiteFilter and a
 * SpeciesMatchFilter through ArrayIndexer to list every allowed assignment.
 */
package global_.tri.structure.mapper.filters;

import static global_.tri.structure.mapper.TestStructures.box;
import static global_.tri.structure.mapper.TestStructures.build;
import static global_.tri.structure.mapper.TestStructures.species;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.List;

import matsci.Species;
import matsci.structure.Structure;
import matsci.util.arrays.ArrayIndexer;

import org.junit.jupiter.api.Test;

public class FiltersTest {

    //~ Methods ------------------------------------------------------------------------------------

    /**
     * Returns sites with no periodicity, placed along the x axis.
     */
    static Structure row(Species[] species, double... xCoords) {
        double[][] coords = new double[xCoords.length][];
        for (int siteNum = 0; siteNum < xCoords.length; siteNum++) {
            coords[siteNum] = new double[] {xCoords[siteNum], 0, 0};
        }
        // No periodicity and a unit box, so each x value is a Cartesian distance in Angstrom.
        return build(box(1, 1, 1), new boolean[3], species, coords);
    }

    @Test
    public void uniqueSiteFilterReportsLowerIndexOfDuplicatePair() {
        UniqueSiteFilter filter = new UniqueSiteFilter(3);
        assertEquals(-1, filter.getBranchIndex(new int[] {2, 0, 1}));
        // Positions 0 and 2 both take host site 1, and position 0 is reported.
        assertEquals(0, filter.getBranchIndex(new int[] {1, 0, 1}));
        assertEquals(1, filter.getBranchIndex(new int[] {0, 2, 2}));
    }

    @Test
    public void speciesMatchFilterReportsElementAndOxidationStateMismatch() {
        Structure structure = row(species("Cs", "Cl"), 0, 2);
        SpeciesMatchFilter filter = new SpeciesMatchFilter(structure, structure);
        assertEquals(-1, filter.getBranchIndex(new int[] {0, 1}));
        // Sub site 1 is Cl but host site 0 is Cs, so position 1 is reported.
        assertEquals(1, filter.getBranchIndex(new int[] {0, 0}));

        Structure host = row(new Species[] {Species.get("Cs", 1.0)}, 0);
        Structure sub = row(new Species[] {Species.get("Cs", 1.5)}, 0);
        // The oxidation states differ by 0.5. A tolerance of 0.4 rejects this, and a tolerance of
        // exactly 0.5 accepts it.
        assertEquals(0, new SpeciesMatchFilter(host, sub, 0.4).getBranchIndex(new int[] {0}));
        assertEquals(-1, new SpeciesMatchFilter(host, sub, 0.5).getBranchIndex(new int[] {0}));
    }

    @Test
    public void distanceFilterReportsRatioBeyondToleranceEitherWay() {
        // Host pairs (0, 3), (0, 1) and (0, 2) are 2.2, 1.8 and 2.4 apart; the sub pair is 2.1 apart.
        Structure host = row(species("Cs", "Cs", "Cs", "Cs"), 0, 1.8, 2.4, 2.2);
        Structure sub = row(species("Cs", "Cs"), 0, 2.1);
        // The host-to-sub ratios are 2.2 / 2.1 ≈ 1.048, within 0.1, then 1.8 / 2.1 ≈ 0.857 and 2.4
        // / 2.1 ≈ 1.143, each more than 0.1 off.
        DistanceFilter filter = new DistanceFilter(host, sub, 0.1);
        assertEquals(-1, filter.getBranchIndex(new int[] {0, 3}));
        assertEquals(0, filter.getBranchIndex(new int[] {0, 1}));
        assertEquals(0, filter.getBranchIndex(new int[] {0, 2}));
    }

    @Test
    public void indexerWithFiltersVisitsEveryAllowedAssignment() {
        // Two sub sites, Cs then Cl, on four host sites: Cs, Cl, Cs, Cl.
        Structure host = row(species("Cs", "Cl", "Cs", "Cl"), 0, 1, 2, 3);
        Structure sub = row(species("Cs", "Cl"), 0, 1);
        ArrayIndexer.Filter[] filters = {new UniqueSiteFilter(4), new SpeciesMatchFilter(host, sub)};
        // Each of the two sub sites ranges over four host sites, giving 16 states before
        // filtering.
        ArrayIndexer indexer = new ArrayIndexer(new int[] {4, 4});
        HashSet<String> visited = new HashSet<>();
        int[] state = indexer.getInitialState(filters);
        // A do-while loop, so the first allowed state is recorded before increment moves on;
        // increment returns false once no allowed state remains.
        do {
            visited.add(state[0] + "," + state[1]);
        } while (indexer.increment(state, filters));
        // Cs can only take host site 0 or 2 and Cl only 1 or 3, giving 2 × 2 = 4 assignments.
        assertEquals(new HashSet<>(List.of("0,1", "0,3", "2,1", "2,3")), visited);
    }
}
