package global_.tri.structure.mapper.filters;

import matsci.structure.Structure;
import matsci.util.arrays.ArrayIndexer;

/**
 * Filter that returns an index at which a pair of mapped sites has host and sub-structure
 * distances whose ratio exceeds the allowed tolerance.
 */
public class DistanceFilter implements ArrayIndexer.Filter {

    //~ Instance fields ----------------------------------------------------------------------------

    private double[][] m_HostDistances;
    private double[][] m_SubDistances;
    private double m_MaxRatio;

    //~ Constructors -------------------------------------------------------------------------------

    /**
     * Creates a new DistanceFilter object.
     *
     * @param hostStructure the structure the sites are mapped onto
     * @param subStructure the structure whose sites are mapped
     * @param tolerance allowed relative deviation of distances
     */
    public DistanceFilter(Structure hostStructure,Structure subStructure,double tolerance) {
        m_HostDistances = getDistanceMatrix(hostStructure);
        m_SubDistances = getDistanceMatrix(subStructure);
        // A tolerance of 0.1 gives a max ratio of 1.1, so distances may differ by up to ten
        // percent in either direction.
        m_MaxRatio = 1.0+tolerance;
    }
    
    /**
     * Returns an array of distances between all pairs of defining sites in the structure
     * @param structure the structure to measure
     * @return a symmetric matrix of site-to-site distances
     */
    public double[][] getDistanceMatrix(Structure structure) {
        double[][] returnArray = new double[structure.numDefiningSites()][structure.numDefiningSites()];
        for(int siteNum=0;siteNum<structure.numDefiningSites();siteNum++) {
            Structure.Site site = structure.getDefiningSite(siteNum);
            // Only the lower triangle is computed and mirrored; the diagonal stays 0.
            for(int siteNum2=0;siteNum2<siteNum;siteNum2++) {
                // Uses the nearest image of site siteNum2 relative to this site, so distances
                // respect periodicity rather than raw in-cell positions.
                Structure.Site site2 = structure.getNearbySite(site.getCoords(), siteNum2);
                returnArray[siteNum][siteNum2] = site.distanceFrom(site2);
                returnArray[siteNum2][siteNum] = returnArray[siteNum][siteNum2];
            }
        }
        return returnArray;
    }

    /**
     * Returns the index of a site whose distance to a later site differs too much between
     * the sub-structure and the host, or -1 if all distances match.
     *
     * @param currentState host site index for each sub-structure site
     *
     * @return the offending index, or -1
     */
    public int getBranchIndex(int[] currentState) {
        for (int siteNum = currentState.length-1;siteNum >= 0;siteNum--) {
            int hostSiteNum = currentState[siteNum];
            for (int siteNum2 = currentState.length-1;siteNum2 > siteNum;siteNum2--) {
                int hostSiteNum2 = currentState[siteNum2];
                double subDistance = m_SubDistances[siteNum][siteNum2];
                double hostDistance = m_HostDistances[hostSiteNum][hostSiteNum2];
                // Two sub sites at zero distance would divide by zero here.
                double ratio = hostDistance/subDistance;
                // Checking both the ratio and its inverse makes the test symmetric: host 2.2
                // against sub 2.0 and host 2.0 against sub 2.2 both give 1.1.
                if ((ratio > m_MaxRatio) || (1.0/ratio > m_MaxRatio)){
                    // The lower index of the offending pair is returned, scanning from the end so
                    // later sites are blamed first.
                    return siteNum;
                }
            }
        }

        return -1;
    }
}
