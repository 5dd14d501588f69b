package global_.tri.structure.mapper.filters;

import matsci.Species;
import matsci.structure.Structure;
import matsci.util.arrays.ArrayIndexer;

/**
 * Filter that returns an index at which species at corresponding mapped sites do not match
 * in element or oxidation state.
 */
public class SpeciesMatchFilter implements ArrayIndexer.Filter {

    //~ Instance fields ----------------------------------------------------------------------------

    private Structure m_HostStructure;
    private Structure m_SubStructure;
    private double m_OxidationStateTolerance = 0.0;

    //~ Constructors -------------------------------------------------------------------------------

    /**
     * Creates a new SpeciesMatchFilter object.
     *
     * @param hostStructure the structure the sites are mapped onto
     * @param subStructure the structure whose sites are mapped
     * @param oxidationStateTolerance allowed difference in oxidation state
     */
    public SpeciesMatchFilter(Structure hostStructure, Structure subStructure,double oxidationStateTolerance) {
        m_HostStructure = hostStructure;
        m_SubStructure = subStructure;
        // Zero means oxidation states must match exactly.
        m_OxidationStateTolerance = oxidationStateTolerance;
    }

    /**
     * Defaults to an exact oxidation-state match.
     */
    public SpeciesMatchFilter(Structure hostStructure, Structure subStructure) {
        this(hostStructure,subStructure,0);
    }

    /**
     * Returns the index of a site whose species does not match its mapped host site,
     * or -1 if all species match.
     *
     * @param currentState host site index for each sub-structure site
     *
     * @return the offending index, or -1
     */
    public int getBranchIndex(int[] currentState) {
        // Scans from the last site down, so the highest mismatching index is returned.
        for (int siteNum = currentState.length-1;siteNum >= 0;siteNum--) {
            Species sourceSpecies = m_SubStructure.getSiteSpecies(siteNum);
            Species targetSpecies = m_HostStructure.getSiteSpecies(currentState[siteNum]);
            // Elements are compared by reference, so this relies on one shared instance per
            // element.
            if (sourceSpecies.getElement() != targetSpecies.getElement()) {
                return siteNum;
            }
            
            // The element check comes first, so oxidation states are only compared for like
            // elements.
            double oxiDelta = sourceSpecies.getOxidationState() - targetSpecies.getOxidationState();            
            // The test uses the absolute difference, so a tolerance of 0.5 accepts +2 against +2.5
            // but not against +3.
            if (Math.abs(oxiDelta) > m_OxidationStateTolerance) {
                return siteNum;
            }
        }

        return -1;
    }
}
