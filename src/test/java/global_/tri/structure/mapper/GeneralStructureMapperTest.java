/*
 * Tests GeneralStructureMapper by mapping small sub structures from TestStructures onto a CsCl
 * host of edge 4.12 and, in one case, onto a conventional rocksalt cube. Each test builds a mapper
 * from a host and a sub structure, then asserts on what it reports. These assertions cover whether
 * any map exists and how many there are. They also cover which host species each sub site lands
 * on, how maps are scored and how the volume, skew and distance tolerances change the outcome.
 * CSCL_HOST and HALF are static fixtures shared by several tests.
 */
package global_.tri.structure.mapper;

import static global_.tri.structure.mapper.TestStructures.PERIODIC;
import static global_.tri.structure.mapper.TestStructures.box;
import static global_.tri.structure.mapper.TestStructures.build;
import static global_.tri.structure.mapper.TestStructures.csCl;
import static global_.tri.structure.mapper.TestStructures.species;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import matsci.structure.BravaisLattice;
import matsci.structure.Structure;

import org.junit.jupiter.api.Test;

public class GeneralStructureMapperTest {

    //~ Static fields/initializers -----------------------------------------------------------------

    static final Structure CSCL_HOST = csCl(4.12);
    /**
     * Direct coordinates of the cube centre, where the CsCl builders put Cl.
     */
    static final double[] HALF = {0.5, 0.5, 0.5};

    //~ Methods ------------------------------------------------------------------------------------

    static Structure naClHost() {
        // Four Na on the face-centred positions and four Cl shifted by half an edge; the cell
        // volume is 5.64^3 ≈ 179.4.
        return build(box(5.64, 5.64, 5.64), PERIODIC, species("Na", "Na", "Na", "Na", "Cl", "Cl", "Cl", "Cl"),
                new double[][] {{0, 0, 0}, {0, 0.5, 0.5}, {0.5, 0, 0.5}, {0.5, 0.5, 0}, {0.5, 0, 0}, {0, 0.5, 0},
                    {0, 0, 0.5}, {0.5, 0.5, 0.5}});
    }

    /**
     * Returns a rocksalt primitive cell of a = 5.70.
     */
    static Structure naClPrimitive() {
        // The cell volume is 2 * 2.85^3 ≈ 46.3, so four cells give ≈ 185.2, about 3% more than the
        // host cube.
        return build(new double[][] {{0, 2.85, 2.85}, {2.85, 0, 2.85}, {2.85, 2.85, 0}}, PERIODIC,
                species("Na", "Cl"), new double[][] {{0, 0, 0}, HALF});
    }

    /**
     * Compares by identity, which holds because Species.get hands out one shared instance per
     * symbol and oxidation state; the host site array is read as indexed by sub site number.
     */
    static void assertSpeciesKept(Structure subStructure, GeneralStructureMapper.Map map) {
        Structure.Site[] hostSites = map.getMatchingHostSites();
        for (int siteNum = 0; siteNum < hostSites.length; siteNum++) {
            assertSame(subStructure.getSiteSpecies(siteNum), hostSites[siteNum].getSpecies());
        }
    }

    @Test
    public void periodicSubStructureMapsOntoHostAndItsSupercells() {
        // Edges 1% longer than the host's, and exactly one map is expected.
        Structure strained = csCl(4.16);
        GeneralStructureMapper mapper = new GeneralStructureMapper(CSCL_HOST, strained);
        assertEquals(1, mapper.numMaps());
        assertSpeciesKept(strained, mapper.getMap(0));

        // The conventional host cell holds four primitive cells of the sub structure.
        Structure primitive = naClPrimitive();
        mapper = new GeneralStructureMapper(naClHost(), primitive);
        assertTrue(mapper.mapExists());
        for (GeneralStructureMapper.Map map : mapper.getMaps()) {
            assertSpeciesKept(primitive, map);
            // Each map's sub lattice must span four primitive cells, 4 * 46.3 ≈ 185.2, the
            // supercell that matches the conventional host cube.
            assertEquals(4 * primitive.getDefiningLattice().getCellSize(), map.getSubLattice().getCellSize(), 1E-6);
        }

        // Same geometry as the host but with Br in place of Cl, so the species mismatch alone must
        // rule out every map.
        Structure bromide = csCl(box(4.12, 4.12, 4.12), "Br", HALF);
        assertFalse(new GeneralStructureMapper(CSCL_HOST, bromide).mapExists());
    }

    /**
     * Returns a square layer with Cs at the origin and Cl at the cell centre, 2.06 A above it.
     */
    static Structure layer(double a) {
        // Only x and y are periodic. Cl sits at z = 0.206 * 10 = 2.06, half the 4.12 host edge, so
        // at a = 4.12 it takes the host's body-centre position.
        return build(box(a, a, 10), new boolean[] {true, true, false}, species("Cs", "Cl"),
                new double[][] {{0, 0, 0}, {0.5, 0.5, 0.206}});
    }

    static Structure pair(double distance) {
        // No periodic vectors and a unit box, so the direct x coordinate is the Cs–Cl distance in
        // Angstrom.
        return build(box(1, 1, 1), new boolean[3], species("Cs", "Cl"), new double[][] {{0, 0, 0}, {distance, 0, 0}});
    }

    @Test
    public void layerAndClusterMapIntoHost() {
        assertTrue(new GeneralStructureMapper(CSCL_HOST, layer(4.12)).mapExists());
        // At a = 5.0 the in-plane edges are about 21% longer than the host's, so no map is
        // expected.
        assertFalse(new GeneralStructureMapper(CSCL_HOST, layer(5.0)).mapExists());
        // A chain along the layer's edge, with Cl where the layer has it.
        Structure chain = build(box(4.12, 10, 10), new boolean[] {true, false, false}, species("Cs", "Cl"),
                new double[][] {{0, 0, 0}, {0.5, 0.206, 0.206}});
        // The chain's Cl at (2.06, 2.06, 2.06) is where the layer's Cl is, and its periodic edge
        // equals the layer's.
        assertTrue(new GeneralStructureMapper(layer(4.12), chain).mapExists());

        // The nearest Cs–Cl distance in CsCl is half the body diagonal, 4.12 * √3 / 2 ≈ 3.568.
        double hostDistance = 4.12 * Math.sqrt(3) / 2;
        assertTrue(new GeneralStructureMapper(CSCL_HOST, pair(hostDistance)).mapExists());
        // At 0.8 times the pair is ≈ 2.85 apart, matching no host Cs–Cl distance. The next
        // assertion uses 4.12 * √11 / 2 ≈ 6.83, the length of the host vectors (±3/2, ±1/2, ±1/2)
        // * 4.12 and their permutations, of which there are 3 * 8 = 24.
        assertFalse(new GeneralStructureMapper(CSCL_HOST, pair(0.8 * hostDistance)).mapExists());
        // This Cl lies one host cell beyond the nearest image of the Cl site.
        assertEquals(24, new GeneralStructureMapper(CSCL_HOST, pair(4.12 * Math.sqrt(11) / 2)).numMaps());
    }

    @Test
    public void bestMapHasLowestScore() {
        // In a host stretched along z, the layer fits the square plane without skew.
        GeneralStructureMapper mapper = new GeneralStructureMapper(csCl(box(4.12, 4.12, 4.22), "Cl", HALF), layer(4.12));
        // The host is 4.12 × 4.12 × 4.22, so the layer fits the square xy face exactly and any
        // other orientation must take the longer edge.
        GeneralStructureMapper.Map bestMap = mapper.getBestMap();
        assertEquals(0, bestMap.getSkewFactor(), 1E-9);
        double highestScore = 0;
        for (GeneralStructureMapper.Map map : mapper.getMaps()) {
            // The score is asserted to be the sum of the skew and distance factors.
            assertEquals(map.getSkewFactor() + map.getDistanceFactor(), map.scoreMap(), 1E-12);
            assertTrue(bestMap.scoreMap() <= map.scoreMap());
            highestScore = Math.max(highestScore, map.scoreMap());
        }
        // Requires the maps to differ in score by more than 0.01, so the best map is a real choice
        // rather than a tie.
        assertTrue(highestScore > bestMap.scoreMap() + 0.01);

        BravaisLattice cubic = csCl(4.0).getDefiningLattice();
        BravaisLattice permuted = csCl(new double[][] {{0, 4, 0}, {0, 0, 4}, {4, 0, 0}}, "Cl", HALF).getDefiningLattice();
        // Edges 4.4, 4 / 1.1 ≈ 3.636 and 4 give a volume of 64, the same as the cube, so only the
        // shape differs.
        BravaisLattice stretched = csCl(box(4.4, 4 / 1.1, 4), "Cl", HALF).getDefiningLattice();
        assertEquals(0, GeneralStructureMapper.getSkewFactor(cubic, cubic), 1E-9);
        // A zero skew here means the factor ignores the order of the cell vectors.
        assertEquals(0, GeneralStructureMapper.getSkewFactor(cubic, permuted), 1E-9);
        assertEquals(0.156, GeneralStructureMapper.getSkewFactor(cubic, stretched), 1E-3);
    }

    @Test
    public void transformedSubStructureTakesHostCell() {
        // The sub lists Cl before Cs; the host has Cs at index 0.
        Structure sub = build(box(4.16, 4.16, 4.16), PERIODIC, species("Cl", "Cs"), new double[][] {{0, 0, 0}, HALF});
        GeneralStructureMapper.Map map = new GeneralStructureMapper(CSCL_HOST, sub).getBestMap();
        // Passing true is expected to reorder the sites to follow the host, so the sorted site 0
        // is Cs while the unsorted site 0 stays Cl.
        Structure sorted = map.getTransformedSubStructure(true);
        Structure unsorted = map.getTransformedSubStructure();
        for (int siteNum = 0; siteNum < 2; siteNum++) {
            assertSame(CSCL_HOST.getSiteSpecies(siteNum), sorted.getSiteSpecies(siteNum));
            assertSame(sub.getSiteSpecies(siteNum), unsorted.getSiteSpecies(siteNum));
            // With two sites, 1 - siteNum picks the other site, so the two orderings must be swaps
            // of each other.
            assertTrue(sorted.getSiteCoords(siteNum).isCloseEnoughTo(unsorted.getSiteCoords(1 - siteNum)));
        }
        // Both transformed structures take the host cell volume, 4.12^3 ≈ 69.93, rather than the
        // sub's 4.16^3 ≈ 71.99.
        assertEquals(CSCL_HOST.getDefiningLattice().getCellSize(), sorted.getDefiningLattice().getCellSize(), 1E-6);
        assertEquals(CSCL_HOST.getDefiningLattice().getCellSize(), unsorted.getDefiningLattice().getCellSize(), 1E-6);
    }

    @Test
    public void tolerancesDecideWhetherSubMaps() {
        // The volume ratio is (4.5 / 4.12)^3 ≈ 1.303, about 30% larger, which fails by default but
        // passes a tolerance of 0.4.
        Structure large = csCl(4.5);
        assertFalse(new GeneralStructureMapper(CSCL_HOST, large).mapExists());
        GeneralStructureMapper mapper = new GeneralStructureMapper(CSCL_HOST, large);
        mapper.setVolumeTolerance(0.4);
        assertTrue(mapper.mapExists());
        mapper.setVolumeTolerancePerDimension(0.1);
        // A per-dimension tolerance of 0.1 gives 1.1^3 - 1 = 0.331 as the volume tolerance.
        assertEquals(0.331, mapper.getVolumeTolerance(), 1E-9);

        // Only c is stretched, by about 9.2%, which the default tolerances accept but a skew
        // tolerance of 0.05 rejects.
        Structure tetragonal = csCl(box(4.12, 4.12, 4.5), "Cl", HALF);
        assertTrue(new GeneralStructureMapper(CSCL_HOST, tetragonal).mapExists());
        mapper = new GeneralStructureMapper(CSCL_HOST, tetragonal);
        mapper.setSkewTolerance(0.05);
        assertFalse(mapper.mapExists());

        // Cl moves 0.06 * 4.12 ≈ 0.247 Å along z. Its distance to the Cs at the origin becomes ≈
        // 3.716 and to the Cs at z = 4.12 it becomes ≈ 3.431, against 3.568 in the host.
        Structure displaced = csCl(box(4.12, 4.12, 4.12), "Cl", new double[] {0.5, 0.5, 0.56});
        assertFalse(new GeneralStructureMapper(CSCL_HOST, displaced).mapExists());
        mapper = new GeneralStructureMapper(CSCL_HOST, displaced);
        mapper.setDistanceTolerance(0.05);
        assertTrue(mapper.mapExists());
    }
}
