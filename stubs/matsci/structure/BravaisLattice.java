/*
 * Replacement of the matsci library, written for this project from its callers.
 */
package matsci.structure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import matsci.location.Coordinates;
import matsci.location.Vector;
import matsci.location.basis.LinearBasis;
import matsci.structure.superstructure.SuperLattice;
import matsci.util.arrays.ArrayIndexer;

import org.ejml.simple.SimpleMatrix;

/**
 * A lattice in 3-D space: three cell vectors, each periodic or not. Non-periodic vectors made
 * here are unit length and orthogonal to the periodic vectors and to each other.
 */
public class BravaisLattice {

    //~ Instance fields ----------------------------------------------------------------------------

    private Vector[] m_CellVectors;
    private boolean[] m_Periodicity;
    // An orthonormal basis of the span of the periodic vectors, as Cartesian arrays.
    private List<double[]> m_PlaneBasis;
    private LinearBasis m_LatticeBasis;

    //~ Constructors -------------------------------------------------------------------------------

    /**
     * Creates a lattice whose first cell vectors are the given periodic vectors; the others are
     * made non-periodic.
     *
     * @param periodicVectors zero to three periodic vectors
     */
    public BravaisLattice(Vector[] periodicVectors) {
        this(completeCell(periodicVectors), firstPeriodic(periodicVectors.length));
    }

    public BravaisLattice(Vector[] cellVectors, boolean[] periodicity) {
        m_CellVectors = cellVectors.clone();
        m_Periodicity = periodicity.clone();
        m_PlaneBasis = orthonormalize(getPeriodicVectors());
    }

    //~ Methods ------------------------------------------------------------------------------------

    /**
     * Returns an orthonormal basis of the span of the vectors, as Cartesian arrays.
     */
    private static List<double[]> orthonormalize(Vector[] vectors) {
        List<double[]> orthonormal = new ArrayList<>();
        for (Vector vector : vectors) {
            orthonormal.add(normalize(residual(cartesian(vector), orthonormal)));
        }
        return orthonormal;
    }

    private static Vector[] completeCell(Vector[] periodicVectors) {
        List<double[]> orthonormal = orthonormalize(periodicVectors);
        Vector[] cellVectors = Arrays.copyOf(periodicVectors, 3);
        for (int vecNum = periodicVectors.length; vecNum < 3; vecNum++) {
            // The Cartesian axis least in the span of the vectors so far gives the next one.
            double[] bestResidual = null;
            for (int axis = 0; axis < 3; axis++) {
                double[] axisResidual = residual(LinearBasis.CARTESIAN.getBasisToCartesian()[axis], orthonormal);
                if (bestResidual == null || dot(axisResidual, axisResidual) > dot(bestResidual, bestResidual)) {
                    bestResidual = axisResidual;
                }
            }
            orthonormal.add(normalize(bestResidual));
            cellVectors[vecNum] = new Vector(orthonormal.get(vecNum), LinearBasis.CARTESIAN);
        }
        return cellVectors;
    }

    private static boolean[] firstPeriodic(int numPeriodicVectors) {
        boolean[] periodicity = new boolean[3];
        for (int vecNum = 0; vecNum < numPeriodicVectors; vecNum++) {
            periodicity[vecNum] = true;
        }
        return periodicity;
    }

    private static double[] cartesian(Vector vector) {
        return vector.getCoordArray(LinearBasis.CARTESIAN);
    }

    private static double dot(double[] array1, double[] array2) {
        return array1[0] * array2[0] + array1[1] * array2[1] + array1[2] * array2[2];
    }

    private static double[] normalize(double[] array) {
        double length = Math.sqrt(dot(array, array));
        return new double[] {array[0] / length, array[1] / length, array[2] / length};
    }

    /**
     * Returns the part of the array orthogonal to the given orthonormal vectors.
     */
    private static double[] residual(double[] array, List<double[]> orthonormal) {
        double[] returnArray = array.clone();
        for (double[] unitVector : orthonormal) {
            double projection = dot(array, unitVector);
            for (int dimNum = 0; dimNum < 3; dimNum++) {
                returnArray[dimNum] -= projection * unitVector[dimNum];
            }
        }
        return returnArray;
    }

    public Vector[] getCellVectors() {
        return m_CellVectors.clone();
    }

    public Vector[] getPeriodicVectors() {
        Vector[] returnArray = new Vector[numPeriodicVectors()];
        int returnIndex = 0;
        for (int vecNum = 0; vecNum < m_CellVectors.length; vecNum++) {
            if (m_Periodicity[vecNum]) {
                returnArray[returnIndex++] = m_CellVectors[vecNum];
            }
        }
        return returnArray;
    }

    public int numPeriodicVectors() {
        int returnValue = 0;
        for (boolean periodic : m_Periodicity) {
            returnValue += periodic ? 1 : 0;
        }
        return returnValue;
    }

    public int numNonPeriodicVectors() {
        return m_CellVectors.length - numPeriodicVectors();
    }

    public boolean[] getDimensionPeriodicity() {
        return m_Periodicity.clone();
    }

    public boolean isDimensionPeriodic(int dimNum) {
        return m_Periodicity[dimNum];
    }

    public LinearBasis getLatticeBasis() {
        if (m_LatticeBasis == null) {
            double[][] basisVectors = new double[3][];
            for (int vecNum = 0; vecNum < 3; vecNum++) {
                basisVectors[vecNum] = cartesian(m_CellVectors[vecNum]);
            }
            m_LatticeBasis = new LinearBasis(basisVectors);
        }
        return m_LatticeBasis;
    }

    public Coordinates getOrigin() {
        return new Coordinates(new double[3], LinearBasis.CARTESIAN);
    }

    /**
     * Returns the volume, area or length spanned by the periodic vectors, or 1 when there are
     * none.
     */
    public double getCellSize() {
        Vector[] periodicVectors = getPeriodicVectors();
        if (periodicVectors.length == 0) {
            return 1;
        }
        double[][] vectorArrays = new double[periodicVectors.length][];
        for (int vecNum = 0; vecNum < periodicVectors.length; vecNum++) {
            vectorArrays[vecNum] = cartesian(periodicVectors[vecNum]);
        }
        SimpleMatrix vectorMatrix = new SimpleMatrix(vectorArrays);
        return Math.sqrt(Math.abs(vectorMatrix.mult(vectorMatrix.transpose()).determinant()));
    }

    public Vector removeLattice(Vector vector) {
        return new Vector(residual(cartesian(vector), m_PlaneBasis), LinearBasis.CARTESIAN);
    }

    public Coordinates projectToLattice(Coordinates coords) {
        double[] cartesian = coords.getCoordArray(LinearBasis.CARTESIAN);
        double[] offPlane = residual(cartesian, m_PlaneBasis);
        for (int dimNum = 0; dimNum < 3; dimNum++) {
            cartesian[dimNum] -= offPlane[dimNum];
        }
        return new Coordinates(cartesian, LinearBasis.CARTESIAN);
    }

    /**
     * Returns the shortest vector that differs from the given one by a lattice vector.
     */
    Vector getNearestImage(Vector vector) {
        double[] coordArray = vector.getCoordArray(getLatticeBasis());
        int[] numShifts = new int[3];
        for (int dimNum = 0; dimNum < 3; dimNum++) {
            numShifts[dimNum] = m_Periodicity[dimNum] ? 3 : 1;
            coordArray[dimNum] -= m_Periodicity[dimNum] ? Math.round(coordArray[dimNum]) : 0;
        }
        // Rounding leaves the nearest image within one cell along each periodic vector.
        Vector nearestImage = null;
        ArrayIndexer indexer = new ArrayIndexer(numShifts);
        int[] shiftState = indexer.getInitialState();
        do {
            double[] shiftedArray = coordArray.clone();
            for (int dimNum = 0; dimNum < 3; dimNum++) {
                shiftedArray[dimNum] += m_Periodicity[dimNum] ? shiftState[dimNum] - 1 : 0;
            }
            Vector image = new Vector(shiftedArray, getLatticeBasis());
            if (nearestImage == null || image.length() < nearestImage.length()) {
                nearestImage = image;
            }
        } while (indexer.increment(shiftState));
        return nearestImage;
    }

    public double getNearestImageDistance(Coordinates coords1, Coordinates coords2) {
        return getNearestImage(new Vector(coords1, coords2)).length();
    }

    public boolean isParallelToLatticePlane(Vector vector) {
        return removeLattice(vector).length() < Coordinates.CLOSE_ENOUGH;
    }

    /**
     * Returns true if the vector joins two points of this lattice.
     */
    private boolean isLatticeVector(Vector vector) {
        return getNearestImage(vector).length() < Coordinates.CLOSE_ENOUGH;
    }

    /**
     * Returns true if both lattices have the same periodic lattice points.
     */
    public boolean isEquivalentTo(BravaisLattice lattice) {
        if (lattice.numPeriodicVectors() != numPeriodicVectors()) {
            return false;
        }
        for (Vector periodicVector : lattice.getPeriodicVectors()) {
            if (!isLatticeVector(periodicVector)) {
                return false;
            }
        }
        for (Vector periodicVector : getPeriodicVectors()) {
            if (!lattice.isLatticeVector(periodicVector)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the same lattice with its periodic vectors reduced pairwise until none can be made
     * shorter by adding a multiple of another.
     */
    public BravaisLattice getCompactLattice() {
        double[][] vectorArrays = new double[numPeriodicVectors()][];
        Vector[] periodicVectors = getPeriodicVectors();
        for (int vecNum = 0; vecNum < vectorArrays.length; vecNum++) {
            vectorArrays[vecNum] = cartesian(periodicVectors[vecNum]);
        }
        boolean changed = true;
        while (changed) {
            changed = false;
            for (double[] vector : vectorArrays) {
                for (double[] vector2 : vectorArrays) {
                    if (vector == vector2) {
                        continue;
                    }
                    double multiple = Math.round(dot(vector, vector2) / dot(vector2, vector2));
                    double[] reduced = new double[3];
                    for (int dimNum = 0; dimNum < 3; dimNum++) {
                        reduced[dimNum] = vector[dimNum] - multiple * vector2[dimNum];
                    }
                    if (dot(reduced, reduced) < dot(vector, vector) - Coordinates.CLOSE_ENOUGH) {
                        System.arraycopy(reduced, 0, vector, 0, 3);
                        changed = true;
                    }
                }
            }
        }
        for (int vecNum = 0; vecNum < vectorArrays.length; vecNum++) {
            periodicVectors[vecNum] = new Vector(vectorArrays[vecNum], LinearBasis.CARTESIAN);
        }
        return new BravaisLattice(periodicVectors);
    }

    /**
     * Returns this lattice as a superlattice of the given lattice, whose lattice points it must
     * hold.
     */
    public SuperLattice getSuperLattice(BravaisLattice primLattice) {
        Vector[] periodicVectors = getPeriodicVectors();
        int[][] superToDirect = new int[periodicVectors.length][];
        for (int vecNum = 0; vecNum < periodicVectors.length; vecNum++) {
            double[] coordArray = periodicVectors[vecNum].getCoordArray(primLattice.getLatticeBasis());
            superToDirect[vecNum] = new int[primLattice.numPeriodicVectors()];
            int primVecNum = 0;
            for (int dimNum = 0; dimNum < 3; dimNum++) {
                if (primLattice.isDimensionPeriodic(dimNum)) {
                    superToDirect[vecNum][primVecNum++] = (int) Math.round(coordArray[dimNum]);
                }
            }
        }
        return new SuperLattice(primLattice, superToDirect);
    }
}
