/*
 * Replacement of the matsci library, written for this project from its callers.
 */
package matsci.util.arrays;

import java.util.Arrays;
import java.util.Comparator;

/**
 * Helpers for arrays.
 */
public class ArrayUtils {

    //~ Methods ------------------------------------------------------------------------------------

    public static boolean arrayContains(Object[] array, Object value) {
        return Arrays.asList(array).contains(value);
    }

    public static int[][] copyArray(int[][] array) {
        int[][] copy = new int[array.length][];
        for (int row = 0; row < array.length; row++) {
            copy[row] = array[row].clone();
        }
        return copy;
    }

    /**
     * Returns a new array of the first entries of the given one.
     */
    public static <T> T[] truncateArray(T[] array, int length) {
        return Arrays.copyOf(array, length);
    }

    /**
     * Returns p such that p[k] is the index of the k-th smallest value; equal values keep their
     * order.
     */
    public static int[] getSortPermutation(int[] values) {
        Integer[] permutation = new Integer[values.length];
        for (int index = 0; index < values.length; index++) {
            permutation[index] = index;
        }
        Arrays.sort(permutation, Comparator.comparingInt(index -> values[index]));
        return Arrays.stream(permutation).mapToInt(Integer::intValue).toArray();
    }
}
