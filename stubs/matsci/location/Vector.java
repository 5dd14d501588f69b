/*
 * Replacement of the matsci library, written for this project from its callers.
 */
package matsci.location;

import matsci.location.basis.LinearBasis;

/**
 * A displacement in space, stored by its Cartesian components.
 */
public class Vector {

    //~ Instance fields ----------------------------------------------------------------------------

    private double[] m_Cartesian;

    //~ Constructors -------------------------------------------------------------------------------

    public Vector(Coordinates tail, Coordinates head) {
        m_Cartesian = head.getCoordArray(LinearBasis.CARTESIAN);
        double[] tailArray = tail.getCoordArray(LinearBasis.CARTESIAN);
        for (int dimNum = 0; dimNum < m_Cartesian.length; dimNum++) {
            m_Cartesian[dimNum] -= tailArray[dimNum];
        }
    }

    public Vector(double[] coordArray, LinearBasis basis) {
        m_Cartesian = new Coordinates(coordArray, basis).getCoordArray(LinearBasis.CARTESIAN);
    }

    //~ Methods ------------------------------------------------------------------------------------

    /**
     * Returns a new array of the components in the given basis.
     */
    public double[] getCoordArray(LinearBasis basis) {
        return new Coordinates(m_Cartesian, LinearBasis.CARTESIAN).getCoordArray(basis);
    }

    public double length() {
        double sumSquares = 0;
        for (double component : m_Cartesian) {
            sumSquares += component * component;
        }
        return Math.sqrt(sumSquares);
    }

    public Vector multiply(double factor) {
        double[] product = m_Cartesian.clone();
        for (int dimNum = 0; dimNum < product.length; dimNum++) {
            product[dimNum] *= factor;
        }
        return new Vector(product, LinearBasis.CARTESIAN);
    }
}
