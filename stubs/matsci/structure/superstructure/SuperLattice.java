/*
 * Replacement of the matsci library, written for this project from its callers.
 */
package matsci.structure.superstructure;

import matsci.location.Vector;
import matsci.location.basis.LinearBasis;
import matsci.structure.BravaisLattice;

/**
 * A lattice whose periodic vectors are integer combinations of those of a primitive lattice.
 */
public class SuperLattice extends BravaisLattice {

    //~ Constructors -------------------------------------------------------------------------------

    /**
     * Creates a new SuperLattice object.
     *
     * @param primLattice the primitive lattice
     * @param superToDirect row i holds the multiples of each primitive periodic vector that add up
     *        to periodic vector i; the non-periodic vectors are those of primLattice
     */
    public SuperLattice(BravaisLattice primLattice, int[][] superToDirect) {
        super(getCellVectors(primLattice, superToDirect), primLattice.getDimensionPeriodicity());
    }

    //~ Methods ------------------------------------------------------------------------------------

    private static Vector[] getCellVectors(BravaisLattice primLattice, int[][] superToDirect) {
        Vector[] primVectors = primLattice.getPeriodicVectors();
        Vector[] cellVectors = primLattice.getCellVectors();
        int superVecNum = 0;
        for (int dimNum = 0; dimNum < cellVectors.length; dimNum++) {
            if (!primLattice.isDimensionPeriodic(dimNum)) {
                continue;
            }
            double[] sum = new double[3];
            for (int primVecNum = 0; primVecNum < primVectors.length; primVecNum++) {
                double[] primArray = primVectors[primVecNum].multiply(superToDirect[superVecNum][primVecNum])
                        .getCoordArray(LinearBasis.CARTESIAN);
                for (int coordNum = 0; coordNum < 3; coordNum++) {
                    sum[coordNum] += primArray[coordNum];
                }
            }
            cellVectors[dimNum] = new Vector(sum, LinearBasis.CARTESIAN);
            superVecNum++;
        }
        return cellVectors;
    }

    /**
     * Returns a lattice with the periodic vectors scaled alike so that the cell size is the given
     * size.
     */
    public BravaisLattice scaleToSize(double size) {
        double factor = Math.pow(size / getCellSize(), 1.0 / numPeriodicVectors());
        Vector[] cellVectors = getCellVectors();
        for (int dimNum = 0; dimNum < cellVectors.length; dimNum++) {
            if (isDimensionPeriodic(dimNum)) {
                cellVectors[dimNum] = cellVectors[dimNum].multiply(factor);
            }
        }
        return new BravaisLattice(cellVectors, getDimensionPeriodicity());
    }
}
