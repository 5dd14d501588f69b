/*
 * Replacement of the matsci library, written for this project from its callers.
 */
package matsci.structure;

import java.util.ArrayList;

import matsci.Species;
import matsci.location.Coordinates;
import matsci.location.Vector;

/**
 * Collects the cell, its periodicity and the sites of a Structure to be built.
 */
public class StructureBuilder {

    //~ Instance fields ----------------------------------------------------------------------------

    Vector[] m_CellVectors;
    boolean[] m_Periodicity;
    ArrayList<Coordinates> m_SiteCoords = new ArrayList<>();
    ArrayList<Species> m_SiteSpecies = new ArrayList<>();

    //~ Constructors -------------------------------------------------------------------------------

    public StructureBuilder() {
    }

    /**
     * Copies the cell, periodicity and sites of the given structure.
     */
    public StructureBuilder(Structure structure) {
        setCellVectors(structure.getDefiningLattice().getCellVectors());
        setVectorPeriodicity(structure.getDefiningLattice().getDimensionPeriodicity());
        for (int siteNum = 0; siteNum < structure.numDefiningSites(); siteNum++) {
            addSite(structure.getSiteCoords(siteNum), structure.getSiteSpecies(siteNum));
        }
    }

    //~ Methods ------------------------------------------------------------------------------------

    public void setCellVectors(Vector[] cellVectors) {
        m_CellVectors = cellVectors.clone();
    }

    public void setVectorPeriodicity(boolean[] periodicity) {
        m_Periodicity = periodicity.clone();
    }

    public int numDefiningSites() {
        return m_SiteCoords.size();
    }

    public Coordinates getSiteCoords(int siteNum) {
        return m_SiteCoords.get(siteNum);
    }

    public void setSiteCoordinates(int siteNum, Coordinates coords) {
        m_SiteCoords.set(siteNum, coords);
    }

    public void setSiteSpecies(int siteNum, Species species) {
        m_SiteSpecies.set(siteNum, species);
    }

    public void addSite(Coordinates coords, Species species) {
        m_SiteCoords.add(coords);
        m_SiteSpecies.add(species);
    }
}
