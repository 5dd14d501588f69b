package global_.tri.structure.mapper.filters;

import matsci.util.arrays.ArrayIndexer;

/**
 * Filter that returns an index at which two sites map to the same host site.
 */
public class UniqueSiteFilter implements ArrayIndexer.Filter {

    //~ Instance fields ----------------------------------------------------------------------------

    private int m_NumHostSites;

    //~ Constructors -------------------------------------------------------------------------------

    /**
     * Creates a new UniqueSiteFilter object.
     *
     * @param numHostSites number of sites in the host
     */
    public UniqueSiteFilter(int numHostSites) {
        m_NumHostSites = numHostSites;
    }

    /**
     * Returns the index of a site mapped to a host site already used by a later site,
     * or -1 if all mapped host sites are distinct.
     *
     * @param currentState host site index for each mapped site
     *
     * @return the offending index, or -1
     */
    public int getBranchIndex(int[] currentState) {
        // Each host index in the state must lie in 0 to numHostSites - 1, or the array access
        // throws.
        boolean[] seenSites = new boolean[m_NumHostSites];
        for (int siteNum = currentState.length-1;siteNum >= 0;siteNum--) {
            int siteIndex = currentState[siteNum];
            if (seenSites[siteIndex]) {
                // Scanning downward marks later sites first, so the lower index of a duplicate
                // pair is reported.
                return siteNum;
            }
            seenSites[siteIndex] = true;
        }
        return -1;
    }
}
