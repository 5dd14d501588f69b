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

import matsci.structure.Structure;

import org.junit.jupiter.api.Test;

public class GeneralStructureMapperTest {

    //~ Static fields/initializers -----------------------------------------------------------------

    static final Structure CSCL_HOST = csCl(4.12);

    //~ Methods ------------------------------------------------------------------------------------

    static Structure naClHost() {
        return build(box(5.64, 5.64, 5.64), PERIODIC, species("Na", "Na", "Na", "Na", "Cl", "Cl", "Cl", "Cl"),
                new double[][] {{0, 0, 0}, {0, 0.5, 0.5}, {0.5, 0, 0.5}, {0.5, 0.5, 0}, {0.5, 0, 0}, {0, 0.5, 0},
                    {0, 0, 0.5}, {0.5, 0.5, 0.5}});
    }

    /**
     * Returns a rocksalt primitive cell of a = 5.70 with its sites in the given order.
     */
    static Structure naClPrimitive(String firstSymbol, String secondSymbol, double[] secondCoords) {
        return build(new double[][] {{0, 2.85, 2.85}, {2.85, 0, 2.85}, {2.85, 2.85, 0}}, PERIODIC,
                species(firstSymbol, secondSymbol), new double[][] {{0, 0, 0}, secondCoords});
    }

    static void assertSpeciesKept(Structure subStructure, GeneralStructureMapper.Map map) {
        Structure.Site[] hostSites = map.getMatchingHostSites();
        for (int siteNum = 0; siteNum < hostSites.length; siteNum++) {
            assertSame(subStructure.getSiteSpecies(siteNum), hostSites[siteNum].getSpecies());
        }
    }

    @Test
    public void periodicSubStructureMapsOntoHostAndItsSupercells() {
        Structure strained = csCl(4.16);
        GeneralStructureMapper mapper = new GeneralStructureMapper(CSCL_HOST, strained);
        assertEquals(1, mapper.numMaps());
        assertSpeciesKept(strained, mapper.getMap(0));

        // The conventional host cell holds four primitive cells of the sub structure.
        Structure primitive = naClPrimitive("Na", "Cl", new double[] {0.5, 0.5, 0.5});
        mapper = new GeneralStructureMapper(naClHost(), primitive);
        assertTrue(mapper.mapExists());
        for (GeneralStructureMapper.Map map : mapper.getMaps()) {
            assertSpeciesKept(primitive, map);
            assertEquals(4 * primitive.getDefiningLattice().getCellSize(), map.getSubLattice().getCellSize(), 1E-6);
        }

        Structure bromide = csCl(box(4.12, 4.12, 4.12), "Br", new double[] {0.5, 0.5, 0.5});
        assertFalse(new GeneralStructureMapper(CSCL_HOST, bromide).mapExists());
    }

    /**
     * Returns a square layer with Cs at the origin and Cl at the cell centre, 2.06 A above it.
     */
    static Structure layer(double a) {
        return build(box(a, a, 10), new boolean[] {true, true, false}, species("Cs", "Cl"),
                new double[][] {{0, 0, 0}, {0.5, 0.5, 0.206}});
    }

    static Structure pair(double distance) {
        return build(box(1, 1, 1), new boolean[3], species("Cs", "Cl"), new double[][] {{0, 0, 0}, {distance, 0, 0}});
    }

    @Test
    public void layerAndClusterMapIntoHost() {
        assertTrue(new GeneralStructureMapper(CSCL_HOST, layer(4.12)).mapExists());
        assertFalse(new GeneralStructureMapper(CSCL_HOST, layer(5.0)).mapExists());
        // A chain along the layer's edge, with Cl where the layer has it.
        Structure chain = build(box(4.12, 10, 10), new boolean[] {true, false, false}, species("Cs", "Cl"),
                new double[][] {{0, 0, 0}, {0.5, 0.206, 0.206}});
        assertTrue(new GeneralStructureMapper(layer(4.12), chain).mapExists());

        double hostDistance = 4.12 * Math.sqrt(3) / 2;
        assertTrue(new GeneralStructureMapper(CSCL_HOST, pair(hostDistance)).mapExists());
        assertFalse(new GeneralStructureMapper(CSCL_HOST, pair(0.8 * hostDistance)).mapExists());
    }
}
