/*
 * Replacement of the matsci library, written for this project from its callers.
 */
package matsci.structure.superstructure;

import java.util.ArrayList;

import matsci.util.arrays.ArrayIndexer;
import matsci.util.arrays.ArrayUtils;

/**
 * Lists every distinct superlattice with a given number of primitive cells, one integer matrix
 * each in lower triangular Hermite normal form.
 */
public class SuperLatticeGenerator {

    //~ Instance fields ----------------------------------------------------------------------------

    private int m_NumPrimCells;
    private int m_NumDimensions;

    //~ Constructors -------------------------------------------------------------------------------

    public SuperLatticeGenerator(int numPrimCells, int numDimensions) {
        m_NumPrimCells = numPrimCells;
        m_NumDimensions = numDimensions;
    }

    //~ Methods ------------------------------------------------------------------------------------

    public int[][][] generateSuperLattices() {
        ArrayList<int[][]> superToDirects = new ArrayList<>();
        addMatrices(new int[m_NumDimensions][m_NumDimensions], 0, m_NumPrimCells, superToDirects);
        return superToDirects.toArray(new int[0][][]);
    }

    /**
     * Fills the rows from the given one on, whose diagonal entries must multiply to numCells. Each
     * entry left of the diagonal is below the diagonal entry of its column.
     */
    private void addMatrices(int[][] matrix, int row, int numCells, ArrayList<int[][]> superToDirects) {
        if (row == matrix.length) {
            if (numCells == 1) {
                superToDirects.add(ArrayUtils.copyArray(matrix));
            }
            return;
        }
        int[] numOffDiagonal = new int[row];
        for (int col = 0; col < row; col++) {
            numOffDiagonal[col] = matrix[col][col];
        }
        for (int diagonal = 1; diagonal <= numCells; diagonal++) {
            if (numCells % diagonal != 0) {
                continue;
            }
            matrix[row][row] = diagonal;
            ArrayIndexer indexer = new ArrayIndexer(numOffDiagonal);
            int[] offDiagonal = indexer.getInitialState();
            do {
                System.arraycopy(offDiagonal, 0, matrix[row], 0, row);
                addMatrices(matrix, row + 1, numCells / diagonal, superToDirects);
            } while (indexer.increment(offDiagonal));
        }
    }
}
