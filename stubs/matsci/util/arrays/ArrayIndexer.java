/*
 * Replacement of the matsci library, written for this project from its callers.
 */
package matsci.util.arrays;

/**
 * Walks every state with 0 <= state[i] < numStates[i], like an odometer whose index 0 turns
 * fastest and whose last index is the most significant. Filters skip whole branches of states.
 */
public class ArrayIndexer {

    //~ Instance fields ----------------------------------------------------------------------------

    private int[] m_NumStates;

    //~ Constructors -------------------------------------------------------------------------------

    public ArrayIndexer(int[] numStates) {
        m_NumStates = numStates.clone();
    }

    //~ Methods ------------------------------------------------------------------------------------

    public int numAllowedStates() {
        int returnValue = 1;
        for (int numStates : m_NumStates) {
            returnValue *= numStates;
        }
        return returnValue;
    }

    public int[] getInitialState() {
        return new int[m_NumStates.length];
    }

    /**
     * Moves the state to the next one in place.
     *
     * @return false once the last state has been passed
     */
    public boolean increment(int[] state) {
        return increment(state, 0);
    }

    /**
     * Returns the first state that every filter accepts, or null if there is none.
     */
    public int[] getInitialState(Filter[] filters) {
        int[] state = getInitialState();
        return findAllowedState(state, filters) ? state : null;
    }

    /**
     * Moves the state to the next one that every filter accepts.
     *
     * @return false when no such state is left
     */
    public boolean increment(int[] state, Filter[] filters) {
        return increment(state) && findAllowedState(state, filters);
    }

    /**
     * Adds one at the given position, carrying upward and zeroing the positions below it.
     */
    private boolean increment(int[] state, int position) {
        for (int index = 0; index < position; index++) {
            state[index] = 0;
        }
        for (int index = position; index < state.length; index++) {
            if (++state[index] < m_NumStates[index]) {
                return true;
            }
            state[index] = 0;
        }
        return false;
    }

    /**
     * Moves the state forward, skipping the branches the filters report, until all accept it.
     */
    private boolean findAllowedState(int[] state, Filter[] filters) {
        while (true) {
            int branchIndex = -1;
            for (Filter filter : filters) {
                branchIndex = Math.max(branchIndex, filter.getBranchIndex(state));
            }
            if (branchIndex < 0) {
                return true;
            }
            if (!increment(state, branchIndex)) {
                return false;
            }
        }
    }

    //~ Inner Interfaces ---------------------------------------------------------------------------

    /**
     * Judges a state.
     */
    public interface Filter {

        /**
         * Returns -1 to accept the state, or an index i such that every state equal to this one
         * at positions i to the last fails too.
         */
        int getBranchIndex(int[] state);
    }

    //~ Inner Classes ------------------------------------------------------------------------------

    /**
     * Accepts the states whose entries add up to a fixed sum.
     */
    public static class FixedSumFilter implements Filter {

        private int[] m_NumStates;
        private int m_Sum;

        public FixedSumFilter(int[] numStates, int sum) {
            m_NumStates = numStates.clone();
            m_Sum = sum;
        }

        public int getBranchIndex(int[] state) {
            int lowerMax = 0;
            for (int numStates : m_NumStates) {
                lowerMax += numStates - 1;
            }
            int upperSum = 0;
            // The highest position from which the sum can no longer be met is reported.
            for (int index = state.length - 1; index >= 0; index--) {
                upperSum += state[index];
                lowerMax -= m_NumStates[index] - 1;
                if (upperSum > m_Sum || upperSum + lowerMax < m_Sum) {
                    return index;
                }
            }
            return -1;
        }
    }
}
