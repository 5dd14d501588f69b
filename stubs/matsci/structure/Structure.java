/*
 * Replacement of the matsci library, written for this project from its callers.
 */
package matsci.structure;

import java.util.LinkedHashSet;

import matsci.Species;
import matsci.location.Coordinates;
import matsci.location.Vector;
import matsci.location.basis.LinearBasis;

/**
 * An immutable set of defining sites in a lattice; the lattice repeats them along its periodic
 * vectors.
 */
public class Structure {

    //~ Instance fields ----------------------------------------------------------------------------

    private BravaisLattice m_Lattice;
    private Site[] m_Sites;

    //~ Constructors -------------------------------------------------------------------------------

    public Structure(StructureBuilder builder) {
        m_Lattice = new BravaisLattice(builder.m_CellVectors, builder.m_Periodicity);
        m_Sites = new Site[builder.numDefiningSites()];
        for (int siteNum = 0; siteNum < m_Sites.length; siteNum++) {
            m_Sites[siteNum] = new Site(builder.getSiteCoords(siteNum), builder.m_SiteSpecies.get(siteNum), siteNum);
        }
    }

    //~ Methods ------------------------------------------------------------------------------------

    public int numDefiningSites() {
        return m_Sites.length;
    }

    public Site getDefiningSite(int siteNum) {
        return m_Sites[siteNum];
    }

    /**
     * Returns the defining site at the given coordinates or at a lattice image of them, or null
     * if there is none.
     */
    public Site getDefiningSite(Coordinates coords) {
        for (Site site : m_Sites) {
            if (m_Lattice.getNearestImage(new Vector(coords, site.getCoords())).length() < Coordinates.CLOSE_ENOUGH) {
                return site;
            }
        }
        return null;
    }

    /**
     * Returns a site of the defining site found at the given coordinates, placed at them, or null
     * if there is none.
     */
    public Site getSite(Coordinates coords) {
        Site definingSite = getDefiningSite(coords);
        return (definingSite == null) ? null : new Site(coords, definingSite.getSpecies(), definingSite.getIndex());
    }

    /**
     * Returns the image of the given defining site nearest to the coordinates.
     */
    public Site getNearbySite(Coordinates coords, int siteIndex) {
        Vector nearestImage = m_Lattice.getNearestImage(new Vector(coords, m_Sites[siteIndex].getCoords()));
        return new Site(coords.translateBy(nearestImage), m_Sites[siteIndex].getSpecies(), siteIndex);
    }

    public Coordinates getSiteCoords(int siteNum) {
        return m_Sites[siteNum].getCoords();
    }

    public Species getSiteSpecies(int siteNum) {
        return m_Sites[siteNum].getSpecies();
    }

    public Species[] getDistinctSpecies() {
        LinkedHashSet<Species> species = new LinkedHashSet<>();
        for (Site site : m_Sites) {
            species.add(site.getSpecies());
        }
        return species.toArray(new Species[0]);
    }

    public int numDefiningSitesWithSpecies(Species species) {
        int returnValue = 0;
        for (Site site : m_Sites) {
            returnValue += (site.getSpecies() == species) ? 1 : 0;
        }
        return returnValue;
    }

    public int numPeriodicDimensions() {
        return m_Lattice.numPeriodicVectors();
    }

    public BravaisLattice getDefiningLattice() {
        return m_Lattice;
    }

    public LinearBasis getDirectBasis() {
        return m_Lattice.getLatticeBasis();
    }

    public Structure translate(Vector vector) {
        StructureBuilder builder = new StructureBuilder(this);
        for (int siteNum = 0; siteNum < m_Sites.length; siteNum++) {
            builder.setSiteCoordinates(siteNum, getSiteCoords(siteNum).translateBy(vector));
        }
        return new Structure(builder);
    }

    /**
     * Returns the same sites in the given lattice.
     */
    private Structure setLattice(BravaisLattice lattice) {
        StructureBuilder builder = new StructureBuilder(this);
        builder.setCellVectors(lattice.getCellVectors());
        builder.setVectorPeriodicity(lattice.getDimensionPeriodicity());
        return new Structure(builder);
    }

    public Structure getCompactStructure() {
        return setLattice(m_Lattice.getCompactLattice());
    }

    public Structure normalizeNonPeriodicVectors() {
        return setLattice(new BravaisLattice(m_Lattice.getPeriodicVectors()));
    }

    //~ Inner Classes ------------------------------------------------------------------------------

    /**
     * A defining site or one of its images.
     */
    public static class Site {

        private Coordinates m_Coords;
        private Species m_Species;
        private int m_Index;

        private Site(Coordinates coords, Species species, int index) {
            m_Coords = coords;
            m_Species = species;
            m_Index = index;
        }

        public Coordinates getCoords() {
            return m_Coords;
        }

        public Species getSpecies() {
            return m_Species;
        }

        /**
         * Returns the index of the defining site, also for an image.
         */
        public int getIndex() {
            return m_Index;
        }

        public double distanceFrom(Site site) {
            return m_Coords.distanceFrom(site.getCoords());
        }
    }
}
