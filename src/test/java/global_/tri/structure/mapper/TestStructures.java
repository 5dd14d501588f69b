/*
 * Builders for the small structures the tests map. The build method turns cell rows and direct
 * coordinates into a Structure through StructureBuilder, and the other methods feed it. The
 * species method makes shared species with oxidation state 0, box makes an orthogonal cell, and
 * csCl makes a two-site cell with Cs at the origin.
 */
package global_.tri.structure.mapper;

import matsci.Species;
import matsci.location.Coordinates;
import matsci.location.Vector;
import matsci.location.basis.LinearBasis;
import matsci.structure.Structure;
import matsci.structure.StructureBuilder;

/**
 * Builds the small structures that the tests map.
 */
public class TestStructures {

    //~ Static fields/initializers -----------------------------------------------------------------

    public static final boolean[] PERIODIC = {true, true, true};

    //~ Methods ------------------------------------------------------------------------------------

    /**
     * Builds a structure from its cell vectors, one a row, and sites given by species and direct
     * coordinates.
     */
    public static Structure build(double[][] cell, boolean[] periodicity, Species[] species, double[][] directCoords) {
        // The same builder is used twice: first for a site-free Structure that supplies the direct
        // basis, then with the sites added.
        StructureBuilder builder = new StructureBuilder();
        Vector[] cellVectors = new Vector[3];
        for (int vecNum = 0; vecNum < 3; vecNum++) {
            // Each row is read as Cartesian components.
            cellVectors[vecNum] = new Vector(cell[vecNum], LinearBasis.CARTESIAN);
        }
        builder.setCellVectors(cellVectors);
        builder.setVectorPeriodicity(periodicity);
        // The cell vectors and periodicity must be set before this point, since the direct
        // coordinates below are converted through this basis.
        LinearBasis directBasis = new Structure(builder).getDirectBasis();
        for (int siteNum = 0; siteNum < species.length; siteNum++) {
            // Coordinates are read per species entry, so directCoords needs at least as many rows
            // as there are species.
            builder.addSite(new Coordinates(directCoords[siteNum], directBasis), species[siteNum]);
        }
        return new Structure(builder);
    }

    public static Species[] species(String... symbols) {
        Species[] returnArray = new Species[symbols.length];
        for (int siteNum = 0; siteNum < symbols.length; siteNum++) {
            // Repeated symbols return the same instance, so tests can compare species with
            // assertSame.
            returnArray[siteNum] = Species.get(symbols[siteNum], 0);
        }
        return returnArray;
    }

    public static double[][] box(double a, double b, double c) {
        // Edges lie along the Cartesian axes with lengths a, b and c.
        return new double[][] {{a, 0, 0}, {0, b, 0}, {0, 0, c}};
    }

    /**
     * Returns a periodic CsCl-type structure with Cl at the given direct coordinates.
     */
    public static Structure csCl(double[][] cell, String clSymbol, double[] clCoords) {
        return build(cell, PERIODIC, species("Cs", clSymbol), new double[][] {{0, 0, 0}, clCoords});
    }

    public static Structure csCl(double a) {
        // Cs is at the origin and Cl is at the body centre of a cube of edge a.
        return csCl(box(a, a, a), "Cl", new double[] {0.5, 0.5, 0.5});
    }
}
