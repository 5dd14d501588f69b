/*
 * Replacement of the matsci library, written for this project from its callers.
 */
package matsci.util;

/**
 * Matrix arithmetic on plain arrays.
 */
public class MSMath {

    //~ Methods ------------------------------------------------------------------------------------

    public static double[][] matrixMultiply(double[][] left, double[][] right) {
        double[][] product = new double[left.length][right[0].length];
        for (int row = 0; row < product.length; row++) {
            for (int col = 0; col < product[row].length; col++) {
                for (int inner = 0; inner < right.length; inner++) {
                    product[row][col] += left[row][inner] * right[inner][col];
                }
            }
        }
        return product;
    }

    public static int[][] matrixMultiply(int[][] left, int[][] right) {
        int[][] product = new int[left.length][left.length == 0 ? 0 : right[0].length];
        for (int row = 0; row < product.length; row++) {
            for (int col = 0; col < product[row].length; col++) {
                for (int inner = 0; inner < right.length; inner++) {
                    product[row][col] += left[row][inner] * right[inner][col];
                }
            }
        }
        return product;
    }

    public static double[][] transpose(double[][] matrix) {
        double[][] transpose = new double[matrix[0].length][matrix.length];
        for (int row = 0; row < matrix.length; row++) {
            for (int col = 0; col < transpose.length; col++) {
                transpose[col][row] = matrix[row][col];
            }
        }
        return transpose;
    }

    /**
     * Returns the determinant of a square matrix by expansion along its first row.
     */
    public static int determinant(int[][] matrix) {
        if (matrix.length == 0) {
            return 1;
        }
        int determinant = 0;
        for (int col = 0; col < matrix.length; col++) {
            int[][] minor = new int[matrix.length - 1][matrix.length - 1];
            for (int row = 1; row < matrix.length; row++) {
                for (int col2 = 0; col2 < minor.length; col2++) {
                    minor[row - 1][col2] = matrix[row][col2 < col ? col2 : col2 + 1];
                }
            }
            determinant += (col % 2 == 0 ? 1 : -1) * matrix[0][col] * determinant(minor);
        }
        return determinant;
    }
}
