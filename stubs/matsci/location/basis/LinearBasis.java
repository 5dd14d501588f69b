/*
 * Replacement of the matsci library, written for this project from its callers.
 */
package matsci.location.basis;

import org.ejml.simple.SimpleMatrix;

/**
 * A basis of three vectors. Basis vector i is row i of the basis-to-Cartesian matrix, so
 * Cartesian coordinates are the coordinate array times that matrix. The matrices are shared with
 * the caller, not copied.
 */
public class LinearBasis {

    //~ Static fields/initializers -----------------------------------------------------------------

    public static final LinearBasis CARTESIAN = new LinearBasis(new double[][] {
            {1, 0, 0}, {0, 1, 0}, {0, 0, 1}});

    //~ Instance fields ----------------------------------------------------------------------------

    private double[][] m_BasisToCartesian;
    private double[][] m_CartesianToBasis;

    //~ Constructors -------------------------------------------------------------------------------

    /**
     * Creates a new LinearBasis object.
     *
     * @param basisVectors the Cartesian components of the three basis vectors, one a row
     */
    public LinearBasis(double[][] basisVectors) {
        m_BasisToCartesian = basisVectors;
        m_CartesianToBasis = new SimpleMatrix(basisVectors).invert().toArray2();
    }

    //~ Methods ------------------------------------------------------------------------------------

    public double[][] getBasisToCartesian() {
        return m_BasisToCartesian;
    }

    public double[][] getCartesianToBasis() {
        return m_CartesianToBasis;
    }
}
