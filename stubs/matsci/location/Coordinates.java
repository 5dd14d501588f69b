/*
 * Replacement of the matsci library, written for this project from its callers.
 */
package matsci.location;

import matsci.location.basis.LinearBasis;
import matsci.util.MSMath;

/**
 * A point in space, stored by its Cartesian position.
 */
public class Coordinates {

    //~ Static fields/initializers -----------------------------------------------------------------

    /** Points closer than this many Angstrom are taken as the same position. */
    public static final double CLOSE_ENOUGH = 1E-4;

    //~ Instance fields ----------------------------------------------------------------------------

    private double[] m_Cartesian;

    //~ Constructors -------------------------------------------------------------------------------

    public Coordinates(double[] coordArray, LinearBasis basis) {
        m_Cartesian = (basis == LinearBasis.CARTESIAN) ? coordArray.clone()
                : MSMath.matrixMultiply(new double[][] {coordArray}, basis.getBasisToCartesian())[0];
    }

    //~ Methods ------------------------------------------------------------------------------------

    /**
     * Returns a new array of the coordinates in the given basis.
     */
    public double[] getCoordArray(LinearBasis basis) {
        return (basis == LinearBasis.CARTESIAN) ? m_Cartesian.clone()
                : MSMath.matrixMultiply(new double[][] {m_Cartesian}, basis.getCartesianToBasis())[0];
    }

    public Coordinates translateBy(Vector vector) {
        double[] shift = vector.getCoordArray(LinearBasis.CARTESIAN);
        for (int dimNum = 0; dimNum < shift.length; dimNum++) {
            shift[dimNum] += m_Cartesian[dimNum];
        }
        return new Coordinates(shift, LinearBasis.CARTESIAN);
    }

    public double distanceFrom(Coordinates coords) {
        return new Vector(this, coords).length();
    }

    public boolean isCloseEnoughTo(Coordinates coords) {
        return distanceFrom(coords) < CLOSE_ENOUGH;
    }
}
