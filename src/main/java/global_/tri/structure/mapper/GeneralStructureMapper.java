/*
 * Searches for ways to place a sub structure inside a host structure, each found as a pairing of a
 * host sublattice with a supercell of the sub lattice plus a host site for every sub site.
 * findMatchingLattices first collects lattice pairs whose cell volume and skew fall within
 * tolerance; findMaps then, for each pair, enumerates site assignments through ArrayIndexer and
 * its filters. Both results are cached on the first call to numMaps, mapExists, getMap, getMaps or
 * getBestMap and never recomputed, so tolerances set afterwards have no effect. Each Map is scored
 * by skew factor plus distance factor, and getBestMap returns the lowest score.
 */
package global_.tri.structure.mapper;

import global_.tri.structure.mapper.filters.DistanceFilter;
import global_.tri.structure.mapper.filters.SpeciesMatchFilter;
import global_.tri.structure.mapper.filters.UniqueSiteFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import matsci.Species;
import matsci.location.Coordinates;
import matsci.location.Vector;
import matsci.location.basis.LinearBasis;
import matsci.structure.BravaisLattice;
import matsci.structure.Structure;
import matsci.structure.StructureBuilder;
import matsci.structure.superstructure.SuperLattice;
import matsci.structure.superstructure.SuperLatticeGenerator;
import matsci.util.MSMath;
import matsci.util.arrays.ArrayIndexer;
import matsci.util.arrays.ArrayUtils;

import org.ejml.simple.SimpleEVD;
import org.ejml.simple.SimpleMatrix;

public class GeneralStructureMapper
{
    
    /**
     * Handed to DistanceFilter, and also widens the slab height in getReducedHostStructure by the
     * factor (1 + tolerance).
     */
    private double m_DistanceTolerance = 0.03;
    /**
     * Upper bound on getSkewFactor for a lattice pair to be kept; 0 would accept only cells of
     * exactly the same shape.
     */
    private double m_SkewTolerance = 0.1;
    /**
     * Fractional bound on the host/sub cell volume ratio in either direction; 0.1 accepts ratios
     * from 1/1.1 ≈ 0.909 up to 1.1.
     */
    private double m_VolumeTolerance = 0.1;
    /**
     * Only handed to SpeciesMatchFilter when site assignments are enumerated.
     */
    private double m_OxidationStateTolerance = 0.0000001;
    
    private Structure m_HostStructure;
    private Structure m_SubStructure;
    
    /**
     * Parallel to m_SubLattices: entry i of each array forms one lattice pair. Left empty when no
     * pair qualifies, so the emptiness check in findMatchingLattices also marks "not yet
     * computed".
     */
    private BravaisLattice[] m_HostLattices = new BravaisLattice[0];
    private SuperLattice[] m_SubLattices = new SuperLattice[0];
    
    /**
     * Null until the first search; after that it holds every map from every lattice pair, in
     * lattice-pair order.
     */
    private Map[] m_Maps;
    
    public GeneralStructureMapper(Structure hostStructure, Structure subStructure)
    {
        m_HostStructure = hostStructure;
        m_SubStructure = subStructure;
    }
    
    public void setDistanceTolerance(double value)
    {
        m_DistanceTolerance = value;
    }
    
    public double getDistanceTolerance()
    {
        return m_DistanceTolerance;
    }
    
    public void setSkewTolerance(double value)
    {
        m_SkewTolerance = value;
    }
    
    public double getSkewTolerance()
    {
        return m_SkewTolerance;
    }
    
    /**
     * Sets the tolerance for cell volume.  The tolerance is set in terms of a multiplicative
     * factor for each periodic dimension of the host structure.  That is, a value of 0.1 would
     * allow the volume to differ by a factor of 1.1^N, where N is the number of periodic dimensions.
     * @param value The fractional tolerance per dimension.
     */
    public void setVolumeTolerancePerDimension(double value)
    {
        int numDimensions = m_HostStructure.numPeriodicDimensions();
        // Compounds the per-dimension factor, e.g. 0.1 on a 3-periodic host gives 1.1^3 - 1 =
        // 0.331. Needs the host structure, and must run before the first search to have any
        // effect.
        m_VolumeTolerance = Math.pow(value + 1, numDimensions) - 1;
    }
    
    public void setVolumeTolerance(double value)
    {
        m_VolumeTolerance = value;
    }
    
    public double getVolumeTolerance()
    {
        return m_VolumeTolerance;
    }
    
    public void setOxidationStateTolerance(double value)
    {
        m_OxidationStateTolerance = value;
    }
    
    public double getOxidationStateTolerance()
    {
        return m_OxidationStateTolerance;
    }
    
    private void findMaps()
    {
        // Cached result; an empty array also counts as computed, so a failed search is not
        // retried.
        if(m_Maps != null)
        {
            return;
        }
        
        findMatchingLattices();
        
        ArrayList<Map> allMaps = new ArrayList<>();
        for(int latticeIndex = 0; latticeIndex < m_HostLattices.length; latticeIndex++)
        {
            // The same index into both arrays keeps each host lattice with the sub lattice it was
            // matched to.
            ArrayList<Map> mapsForLattice = findMaps(m_HostLattices[latticeIndex],
                                                     m_SubLattices[latticeIndex]);
            allMaps.addAll(mapsForLattice);
        }
        
        m_Maps = allMaps.toArray(new Map[0]);
    }
    
    private ArrayList<Map> findMaps(BravaisLattice hostLattice, SuperLattice subLattice)
    {
        // The lattice pairs we want to compare need to be projected into the same lattice
        LinearBasis hostLatticeBasis = hostLattice.getLatticeBasis();
        LinearBasis subLatticeBasis = subLattice.getLatticeBasis();
        
        ArrayList<Map> foundMaps = new ArrayList<>();
        
        // Re-create the sub structure in the host lattice, keeping its coordinates in the sub lattice
        StructureBuilder builder = new StructureBuilder(m_SubStructure);
        // Replacing the cell vectors while reusing the fractional coordinates stretches the sub
        // structure onto the host lattice's cell.
        builder.setCellVectors(hostLattice.getCellVectors());
        builder.setVectorPeriodicity(hostLattice.getDimensionPeriodicity());
        for(int siteNum = 0; siteNum < builder.numDefiningSites(); siteNum++)
        {
            // Coordinates are read in the sub lattice basis and written back unchanged as numbers
            // in the host lattice basis, so each site keeps its fractional position within the
            // matched cell.
            double[] coordArray = builder.getSiteCoords(siteNum).getCoordArray(subLatticeBasis);
            Coordinates mappedCoords = new Coordinates(coordArray, hostLatticeBasis);
            builder.setSiteCoordinates(siteNum, mappedCoords);
        }
        
        // Built from a copy of m_SubStructure, so its site order matches the sub structure's; Map
        // and getDistanceFactor rely on that order.
        Structure mappedSubStructure = new Structure(builder);
        
        // Only the last sub site is forced onto each host site
        for(int subSiteNum = mappedSubStructure.numDefiningSites() - 1;
                subSiteNum < mappedSubStructure.numDefiningSites(); subSiteNum++)
        {
            // Pinning one sub site to each candidate host site in turn fixes the translation
            // between the two structures, so the enumeration below only has to place the remaining
            // sites.
            Structure.Site subSite = mappedSubStructure.getDefiningSite(subSiteNum);
            for(int hostSiteNum = 0; hostSiteNum < m_HostStructure.numDefiningSites(); hostSiteNum++)
            {
                Structure.Site hostSite = m_HostStructure.getDefiningSite(hostSiteNum);
                // Uses !=, so a host site is tried only when it holds the same Species object as
                // the pinned sub site.
                if(subSite.getSpecies() != hostSite.getSpecies())
                {
                    continue;
                }
                
                // When the periodic dimensions match this is the host itself; otherwise it is a
                // slab of host sites near the sub lattice plane, laid out in host coordinates.
                Structure reducedHostStructure = getReducedHostStructure(hostSite, subSite, mappedSubStructure);
                // Looked up by coordinates, because the reduced structure numbers its sites
                // differently from the host.
                Structure.Site reducedHostSite = reducedHostStructure.getDefiningSite(hostSite.getCoords());
                
                // One entry per sub site, each ranging over every reduced-host site index; a state
                // is an assignment of sub sites to reduced-host sites.
                int[] numStates = new int[mappedSubStructure.numDefiningSites()];
                Arrays.fill(numStates, reducedHostStructure.numDefiningSites());
                
                ArrayIndexer.Filter[] filters = new ArrayIndexer.Filter[]
                {
                    new UniqueSiteFilter(reducedHostStructure.numDefiningSites()),
                    new SpeciesMatchFilter(reducedHostStructure, mappedSubStructure, m_OxidationStateTolerance),
                    new ForcedPairFilter(reducedHostSite.getIndex(), subSiteNum),
                    new DistanceFilter(reducedHostStructure, mappedSubStructure, m_DistanceTolerance)
                };
                
                ArrayIndexer indexer = new ArrayIndexer(numStates);
                int[] currState = indexer.getInitialState(filters);
                // A null initial state means no assignment passes all filters for this host site.
                if(currState == null)
                {
                    continue;
                }
                do
                {
                    Structure.Site[] hostSites = new Structure.Site[currState.length];
                    for(int subSiteIndex = 0; subSiteIndex < currState.length; subSiteIndex++)
                    {
                        int reducedHostIndex = currState[subSiteIndex];
                        Structure.Site reducedSite = reducedHostStructure.getDefiningSite(
                                reducedHostIndex);
                        
                        // Reduced-host indices are turned back into host sites by coordinates, so
                        // every Map refers to sites of m_HostStructure.
                        hostSites[subSiteIndex] = m_HostStructure.getSite(reducedSite.getCoords());
                    }
                    
                    foundMaps.add(new Map(hostLattice, subLattice, hostSites));
                }
                while(indexer.increment(currState, filters));
            }
        }
        
        return foundMaps;
    }
    
    private Structure getReducedHostStructure(Structure.Site hostSite,
                                              Structure.Site subSite,
                                              Structure mappedSubStructure)
    {
        // Only a lower-dimensional sub structure, such as a slab or a molecule inside a bulk host,
        // needs the host cut down.
        if(mappedSubStructure.numPeriodicDimensions() == m_HostStructure.numPeriodicDimensions())
        {
            return m_HostStructure;
        }
        
        double maxDistanceFromPlane = 0;
        BravaisLattice subLattice = mappedSubStructure.getDefiningLattice();
        
        // Finds how far the sub structure extends out of its own lattice: removeLattice keeps only
        // the out-of-lattice part of each vector from subSite, and the longest such part bounds
        // the slab's half thickness.
        for(int siteIndex = 0; siteIndex < mappedSubStructure.numDefiningSites(); siteIndex++)
        {
            Structure.Site subSite2 = mappedSubStructure.getDefiningSite(siteIndex);
            
            Vector vector = new Vector(subSite.getCoords(), subSite2.getCoords());
            vector = subLattice.removeLattice(vector);
            maxDistanceFromPlane = Math.max(maxDistanceFromPlane, vector.length());
        }
        
        // E.g. a maximum of 2.0 with a tolerance of 0.03 becomes 2.06.
        maxDistanceFromPlane *= (1 + getDistanceTolerance());
        
        // Translating the host by this vector moves hostSite onto the sub lattice origin, so the
        // plane test below is measured relative to that site.
        Vector shiftVector = new Vector(hostSite.getCoords(), subLattice.getOrigin());

        Structure shiftedHost = m_HostStructure.translate(shiftVector);
        // Translation keeps site indices, so the same index finds the moved copy of hostSite.
        Structure.Site shiftedHostSite = shiftedHost.getDefiningSite(hostSite.getIndex());
        BravaisLattice hostLattice = shiftedHost.getDefiningLattice();
        
        StructureBuilder builder = new StructureBuilder();
        builder.setCellVectors(subLattice.getCellVectors());
        builder.setVectorPeriodicity(subLattice.getDimensionPeriodicity());
        
        // Added first, so any later image that lands on its position is skipped as a duplicate.
        builder.addSite(shiftedHostSite.getCoords(), shiftedHostSite.getSpecies());
        
        // Host sites whose species does not occur in the sub structure are left out of the reduced
        // structure.
        Species[] subSpecies = m_SubStructure.getDistinctSpecies();
        
        // Shifts run from -3 to 3 along each periodic host direction: 7 values each, 1 for
        // non-periodic ones, so at most 343 shifts per site.
        int numShiftCells = 3;
        int[] numAllowedShifts = new int[]{
            hostLattice.isDimensionPeriodic(0) ? numShiftCells * 2 + 1 : 1,
            hostLattice.isDimensionPeriodic(1) ? numShiftCells * 2 + 1 : 1,
            hostLattice.isDimensionPeriodic(2) ? numShiftCells * 2 + 1 : 1
        };
        
        for(int siteNum = 0; siteNum < shiftedHost.numDefiningSites(); siteNum++)
        {
            Structure.Site site = shiftedHost.getNearbySite(shiftedHostSite.getCoords(), siteNum);
            if(!ArrayUtils.arrayContains(subSpecies, site.getSpecies()))
            {
                continue;
            }
            Coordinates siteCoords = site.getCoords();
            ArrayIndexer indexer = new ArrayIndexer(numAllowedShifts);
            // Each state component runs from 0 to 6 on periodic axes and subtracting numShiftCells
            // centres it, so the state {0, 3, 6} gives the shift {-3, 0, 3}.
            int[] shiftState = indexer.getInitialState();
            do
            {
                double[] shiftArray = new double[]{
                    hostLattice.isDimensionPeriodic(0) ? shiftState[0] - numShiftCells : 0,
                    hostLattice.isDimensionPeriodic(1) ? shiftState[1] - numShiftCells : 0,
                    hostLattice.isDimensionPeriodic(2) ? shiftState[2] - numShiftCells : 0
                };
                
                // Integer coefficients in the host direct basis, so every shift is a host lattice
                // translation.
                Vector siteShift = new Vector(shiftArray, shiftedHost.getDirectBasis());
                Coordinates shiftedCoords = siteCoords.translateBy(siteShift);
                
                // Distance from the image to its projection onto the sub lattice plane.
                double distanceFromPlane = shiftedCoords.distanceFrom(
                        subLattice.projectToLattice(shiftedCoords));
                if(distanceFromPlane > maxDistanceFromPlane)
                {
                    // Inside do-while, continue still evaluates indexer.increment, so the next
                    // shift is tried.
                    continue;
                }
                
                double[] subCoordArray = shiftedCoords.getCoordArray(subLattice.getLatticeBasis());
                for(int dimNum = 0; dimNum < subCoordArray.length; dimNum++)
                {
                    if(subLattice.isDimensionPeriodic(dimNum))
                    {
                        // Wraps periodic fractional coordinates into [0, 1): 1.25 becomes 0.25 and
                        // -0.25 becomes 0.75. Non-periodic components stay as they are.
                        subCoordArray[dimNum] -= Math.floor(subCoordArray[dimNum]);
                    }
                }
                
                Coordinates cellCoords = new Coordinates(subCoordArray, subLattice.getLatticeBasis());
                
                // Wrapped images of the same site may coincide; only the first one within
                // isCloseEnoughTo of a known position is added.
                boolean seenBefore = false;
                for(int knownSiteNum = 0; knownSiteNum < builder.numDefiningSites(); knownSiteNum++)
                {
                    seenBefore |= builder.getSiteCoords(knownSiteNum).isCloseEnoughTo(cellCoords);
                    if(seenBefore)
                    {
                        break;
                    }
                }
                
                if(!seenBefore)
                {
                    builder.addSite(cellCoords, site.getSpecies());
                }
            }
            while(indexer.increment(shiftState));
        }
        
        // Undoing the shift puts the slab back in the host's frame, so findMaps can match its
        // sites to host sites by coordinates.
        return new Structure(builder).translate(shiftVector.multiply(-1));
    }
    
    private void findMatchingLattices()
    {
        // Already computed; an empty result is recomputed on the next call, but findMaps only
        // calls this once.
        if(m_HostLattices.length > 0)
        {
            return;
        }
        
        int numDimensions = m_SubStructure.numPeriodicDimensions();
        if(numDimensions > m_HostStructure.numPeriodicDimensions())
        {
            // A sub structure with more periodic dimensions cannot fit, so the lattice arrays stay
            // empty and no maps are found.
            return;
        }
        
        // No lattice, so no lattices to match!
        if(numDimensions == 0)
        {
            // With no periodic vectors, the sub lattice is taken as a superlattice of an empty
            // lattice, and the host side reuses that same lattice, so the pair compares the sub
            // lattice with itself.
            BravaisLattice normalLattice = new BravaisLattice(new Vector[]{});
            m_SubLattices = new SuperLattice[]
            {
                m_SubStructure.normalizeNonPeriodicVectors().getDefiningLattice().getSuperLattice(normalLattice)
            };
            m_HostLattices = new BravaisLattice[]
            {
                m_SubLattices[0]
            };
            
            return;
        }
        
        // We want to count the maximum number of primitive cells in the host cell.
        int maxNumPrimCells = Integer.MAX_VALUE;
        for(Species species : m_SubStructure.getDistinctSpecies())
        {
            // Integer division per species, e.g. a sub with 2 O and 1 Fe in a host with 8 O and 3
            // Fe gives min(8/2, 3/1) = 3. A sub species missing from the host gives 0.
            int numSubSpecies = m_SubStructure.numDefiningSitesWithSpecies(species);
            int numHostSpecies = m_HostStructure.numDefiningSitesWithSpecies(species);
            maxNumPrimCells = Math.min(maxNumPrimCells, numHostSpecies / numSubSpecies);
        }
        
        if(maxNumPrimCells == 0)
        {
            return;
        }
        
        ArrayList<BravaisLattice> hostLattices = new ArrayList<>();
        ArrayList<SuperLattice> subLattices = new ArrayList<>();
        
        // Both sides use compact lattices with normalized non-periodic vectors, so volumes and
        // shapes are compared on a like-for-like basis.
        BravaisLattice hostLattice = m_HostStructure.getCompactStructure().normalizeNonPeriodicVectors().getDefiningLattice();
        BravaisLattice subLattice = m_SubStructure.getCompactStructure().normalizeNonPeriodicVectors().getDefiningLattice();
        // Get the sublattices of the host lattice with the same number of periodic dimensions
        // as the sub structure.
        Collection<BravaisLattice> hostSubLattices = getSubLattices(hostLattice, numDimensions);
        
        double volumeFactor = 1 + m_VolumeTolerance;
        // All integer matrices with entries in [-1, 0, 1] and a determinant of +/-1.
        int[][][] shiftMatrices = getUnitShifts(numDimensions);

        for(BravaisLattice hostSubLattice : hostSubLattices)
        {
            for(int numPrimCells = 1; numPrimCells <= maxNumPrimCells; numPrimCells++)
            {
                // Find all the super-lattices with this number of primitive cells.
                SuperLatticeGenerator generator = new SuperLatticeGenerator(numPrimCells, numDimensions);
                // Every supercell of the sub lattice with numPrimCells primitive cells, tried from
                // the smallest size upward.
                int[][][] superToDirects = generator.generateSuperLattices();
                for(int[][] superToDirect : superToDirects)
                {
                    for(int[][] shiftMatrix : shiftMatrices)
                    {
                        // The shift matrix has determinant ±1, so |det(shift · superToDirect)| =
                        // |det(superToDirect)| and the cell size stays the same; only the choice
                        // of cell vectors changes.
                        int[][] shiftedSuperToDirect = MSMath.matrixMultiply(shiftMatrix, superToDirect);
                        SuperLattice shiftedSubLattice = new SuperLattice(subLattice, shiftedSuperToDirect);
                        
                        // We want to make sure the volume stacks up!
                        double volumeRatio = hostSubLattice.getCellSize() / shiftedSubLattice.getCellSize();
                        // Tests the ratio in both directions, e.g. host 10 against sub 9.5 gives
                        // 1.053 and passes at tolerance 0.1, while sub 8 gives 1.25 and is
                        // rejected.
                        if(volumeRatio > volumeFactor || 1 / volumeRatio > volumeFactor)
                        {
                            continue;
                        }
                        
                        // Scaling the sub lattice to the host cell size first makes the skew
                        // depend on shape alone, not volume.
                        double eigNorm = getSkewFactor(hostSubLattice,
                                                       shiftedSubLattice.scaleToSize(hostSubLattice.getCellSize()));
                        if(eigNorm > m_SkewTolerance)
                        {
                            continue;
                        }
                        
                        // Make sure we haven't seen a match to this before.
                        boolean seenBefore = false;
                        for(int latticeIndex = 0; latticeIndex < hostLattices.size(); latticeIndex++)
                        {
                            // A pair is a duplicate only when both its host side and its sub side
                            // are equivalent to a stored pair.
                            seenBefore |= (hostLattices.get(latticeIndex).isEquivalentTo(hostSubLattice)
                                    && subLattices.get(latticeIndex).isEquivalentTo(shiftedSubLattice));
                            if(seenBefore)
                            {
                                break;
                            }
                        }
                        
                        if(seenBefore)
                        {
                            continue;
                        }
                        
                        hostLattices.add(hostSubLattice);
                        subLattices.add(shiftedSubLattice);
                        // Stops at the first accepted shift for this supercell, so at most one
                        // pair is stored per supercell and host sublattice; a duplicate instead
                        // moves on to the next shift.
                        break;
                    }
                }
            }
        }
        
        m_HostLattices = hostLattices.toArray(new BravaisLattice[0]);
        m_SubLattices = subLattices.toArray(new SuperLattice[0]);
    }
    
    /**
     * Collects lattices spanned by numPeriodicDimensions of the periodic vectors of every
     * unit-shifted basis of the lattice, keeping only the smallest cell for each plane.
     */
    protected Set<BravaisLattice> getSubLattices(BravaisLattice lattice, int numPeriodicDimensions)
    {
        HashSet<BravaisLattice> returnSet = new HashSet<>();
        // Asking for more dimensions than the lattice has gives an empty set; asking for exactly
        // as many gives the lattice itself.
        if(numPeriodicDimensions > lattice.numPeriodicVectors())
        {
            return returnSet;
        }
        
        if(numPeriodicDimensions == lattice.numPeriodicVectors())
        {
            returnSet.add(lattice);
            return returnSet;
        }
        
        int[][][] shiftMatrices = getUnitShifts(lattice.numPeriodicVectors());
        for(int[][] shiftMatrix : shiftMatrices)
        {
            SuperLattice shiftedLattice = new SuperLattice(lattice, shiftMatrix);
            
            // Each state flags every periodic vector with 0 or 1; the fixed-sum filter keeps
            // states selecting numPeriodicDimensions vectors. For 3 vectors and 2 dimensions that
            // is 110, 101 and 011.
            int[] allowedStates = new int[shiftedLattice.numPeriodicVectors()];
            Arrays.fill(allowedStates, 2);
            ArrayIndexer indexer = new ArrayIndexer(allowedStates);
            ArrayIndexer.Filter[] filters = new ArrayIndexer.Filter[]
            {
                new ArrayIndexer.FixedSumFilter(allowedStates, numPeriodicDimensions)
            };
            int[] state = indexer.getInitialState(filters);
            Vector[] periodicVectors = shiftedLattice.getPeriodicVectors();
            
            do
            {
                Vector[] subVectors = new Vector[numPeriodicDimensions];
                int subVecNum = 0;
                // Relies on each accepted state having exactly numPeriodicDimensions nonzero
                // entries to fill subVectors completely.
                for(int hostVecNum = 0; hostVecNum < periodicVectors.length; hostVecNum++)
                {
                    if(state[hostVecNum] != 0)
                    {
                        subVectors[subVecNum++] = periodicVectors[hostVecNum];
                    }
                }
                
                BravaisLattice newLattice = (new BravaisLattice(subVectors)).getCompactLattice();
                
                boolean addNewLattice = true;
knownLatticeSearch:
                for(BravaisLattice knownLattice : returnSet)
                {
                    // A new lattice whose vectors all lie parallel to a known lattice's plane
                    // spans the same plane; only the one with the smaller cell is kept.
                    boolean parallel = true;
                    for(Vector subVector : subVectors)
                    {
                        parallel &= knownLattice.isParallelToLatticePlane(subVector);
                    }
                    
                    if(!parallel)
                    {
                        continue;
                    }
                    
                    if(newLattice.getCellSize() < knownLattice.getCellSize())
                    {
                        // The break right after this removal ends the iteration, so the set is not
                        // iterated again after it changes.
                        returnSet.remove(knownLattice);
                    }
                    else
                    {
                        addNewLattice = false;
                    }
                    break knownLatticeSearch;
                }
                
                if(addNewLattice)
                {
                    returnSet.add(newLattice);
                }
            }
            while(indexer.increment(state, filters));
        }
        
        return returnSet;
    }
    
    /**
     * Gives a factor approximating how "skewed" one cell is from another: the root mean
     * square of the logarithms of the eigenvalues of M*(M^T), where M maps the periodic
     * vectors of the sub lattice into the basis of the host lattice.
     * @param hostLattice
     * @param subLattice
     * @return The skew factor, zero if the cells have the same shape.
     */
    public static double getSkewFactor(BravaisLattice hostLattice, BravaisLattice subLattice)
    {
        // Rebuilds each lattice from its periodic vectors alone before taking bases.
        hostLattice = new BravaisLattice(hostLattice.getPeriodicVectors());
        subLattice = new BravaisLattice(subLattice.getPeriodicVectors());
        
        double[][] hostC2D = hostLattice.getLatticeBasis().getCartesianToBasis();
        double[][] subD2C = subLattice.getLatticeBasis().getBasisToCartesian();
        
        // M maps sub lattice fractional coordinates to Cartesian and then into host lattice
        // coordinates.
        double[][] cartesianOperation = MSMath.matrixMultiply(hostC2D, subD2C);
        // For an isometry M, M*(M^T) is the identity
        double[][] isometryCheck = MSMath.matrixMultiply(cartesianOperation, MSMath.transpose(cartesianOperation));
        
        SimpleMatrix isometryCheckMatrix = new SimpleMatrix(isometryCheck);
        @SuppressWarnings("unchecked")
        SimpleEVD<SimpleMatrix> eig = isometryCheckMatrix.eig();

        double eigNorm = 0;
        for(int i = 0; i < eig.getNumberOfEigenvalues(); i++)
        {
            // M·Mᵀ is symmetric, so only real parts are read. Eigenvalues {1, 1, 4} give logs {0,
            // 0, 1.386}, and sqrt(1.922 / 3) ≈ 0.80.
            double logValue = Math.log(eig.getEigenvalue(i).getReal());
            eigNorm += logValue * logValue;
        }
        
        return Math.sqrt(eigNorm / eig.getNumberOfEigenvalues());
    }
    
    /**
     * Finds all matrices of integers from [0,1,-1] such that the absolute
     * value of the determinant is 1.
     * @param numPeriodicDimensions The size of the square matrices.
     * @return The matching matrices.
     */
    private int[][][] getUnitShifts(int numPeriodicDimensions)
    {
        // One slot per matrix entry with 3 values each, giving 3^(n·n) candidates: 19683 when n is
        // 3.
        int[] arraySizes = new int[numPeriodicDimensions * numPeriodicDimensions];
        // 0, 1 and -1
        Arrays.fill(arraySizes, 3);
        
        ArrayIndexer indexer = new ArrayIndexer(arraySizes);
        int[] currentState = indexer.getInitialState();
        
        int[][] superToDirect = new int[numPeriodicDimensions][numPeriodicDimensions];
        
        // Sized for every candidate, then trimmed to the matches at the end.
        int[][][] returnArray = new int[indexer.numAllowedStates()][][];
        int returnIndex = 0;
        do
        {
            for(int i = 0; i < currentState.length; i++)
            {
                int row = i / numPeriodicDimensions;
                int col = i % numPeriodicDimensions;
                // Row-major unpacking, with index 4 in 3 dimensions going to row 1, column 1;
                // state values 0, 1 and 2 become -1, 0 and 1.
                superToDirect[row][col] = currentState[i] - 1;
            }
            
            // Including chirality in this search...
            int determinant = MSMath.determinant(superToDirect);
            // A squared determinant of 1 accepts both +1 and -1.
            if(determinant * determinant == 1)
            {
                // Copied, because superToDirect is overwritten on every pass.
                returnArray[returnIndex++] = ArrayUtils.copyArray(superToDirect);
            }
        }
        while(indexer.increment(currentState));
        
        return ArrayUtils.truncateArray(returnArray, returnIndex);
    }
    
    public boolean mapExists()
    {
        // Triggers the full search on the first call.
        if(numMaps() > 0)
        {
            return true;
        }
        
        return false;
    }
    
    public int numMaps()
    {
        findMaps();
        return m_Maps.length;
    }
    
    public Map getMap(int mapIndex)
    {
        findMaps();
        // mapIndex must be below numMaps().
        return m_Maps[mapIndex];
    }
    
    public Map[] getMaps()
    {
        findMaps();
        // Clones only the array; the Map objects are shared with this mapper.
        return m_Maps.clone();
    }
    
    public Map getBestMap()
    {
        findMaps();
        Map bestMap = null;
        // Stays null when no map exists; with strict <, ties keep the earlier map.
        double bestScore = Double.POSITIVE_INFINITY;
        
        for(Map map : m_Maps)
        {
            double score = map.scoreMap();
            if(score < bestScore)
            {
                bestScore = score;
                bestMap = map;
            }
        }
        
        return bestMap;
    }
    
    /**
     * One candidate embedding: a host sublattice, the sub lattice paired with it, and a host site
     * for each sub site, indexed like the sub structure's defining sites.
     */
    public class Map
    {
        private BravaisLattice m_HostSubLattice;
        private BravaisLattice m_SubLattice;
        
        private Structure.Site[] m_HostSites;
        
        private Map(BravaisLattice hostSubLattice, BravaisLattice subLattice,
                    Structure.Site[] hostSites)
        {
            m_HostSubLattice = hostSubLattice;
            m_SubLattice = subLattice;
            // Copied, so the caller's array and this map do not share changes.
            m_HostSites = hostSites.clone();
        }
        
        public Structure.Site[] getMatchingHostSites()
        {
            return m_HostSites.clone();
        }
        
        public BravaisLattice getHostSubLattice()
        {
            return m_HostSubLattice;
        }
        public BravaisLattice getSubLattice()
        {
            return m_SubLattice;
        }
        
        public double getSkewFactor()
        {
            return GeneralStructureMapper.getSkewFactor(m_HostSubLattice, m_SubLattice);
        }
        
        public double scoreMap()
        {
            // Both terms are root mean squares of logarithms, so 0 means an undistorted match and
            // lower is better.
            return getSkewFactor() + getDistanceFactor();
        }
        
        public Structure getTransformedSubStructure(boolean sortSites)
        {
            if(!sortSites)
            {
                return getTransformedSubStructure();
            }
            
            int[] hostSiteIndices = new int[m_HostSites.length];
            for(int siteNum = 0; siteNum < m_HostSites.length; siteNum++)
            {
                hostSiteIndices[siteNum] = m_HostSites[siteNum].getIndex();
            }
            
            // map[destinationIndex] names the sub site placed at destinationIndex, which orders
            // the output by the sorted host site indices.
            int[] map = ArrayUtils.getSortPermutation(hostSiteIndices);
            
            StructureBuilder builder = new StructureBuilder(m_SubStructure);
            builder.setCellVectors(m_HostSubLattice.getCellVectors());
            builder.setVectorPeriodicity(m_HostSubLattice.getDimensionPeriodicity());
            for(int destinationIndex = 0; destinationIndex < map.length; destinationIndex++)
            {
                int siteNum = map[destinationIndex];
                
                // Each site takes its species from the matched host site, not from the sub
                // structure.
                Species species = m_HostSites[siteNum].getSpecies();
                
                // Reads the original sub site's fractional position in m_SubLattice and reuses it
                // in the host sublattice basis, as findMaps does.
                double[] coordArray = m_SubStructure.getSiteCoords(siteNum)
                                                           .getCoordArray(m_SubLattice.getLatticeBasis());
                Coordinates newCoords = new Coordinates(coordArray, m_HostSubLattice.getLatticeBasis());
                
                builder.setSiteCoordinates(destinationIndex, newCoords);
                builder.setSiteSpecies(destinationIndex, species);
            }
            
            return new Structure(builder);
        }
        
        public Structure getTransformedSubStructure()
        {
            // Same stretch as findMaps: sub sites keep their order and species, and only the cell
            // changes.
            StructureBuilder builder = new StructureBuilder(m_SubStructure);
            builder.setCellVectors(m_HostSubLattice.getCellVectors());
            builder.setVectorPeriodicity(m_HostSubLattice.getDimensionPeriodicity());
            for(int siteNum = 0; siteNum < builder.numDefiningSites(); siteNum++)
            {
                double[] coordArray = builder.getSiteCoords(siteNum)
                                                           .getCoordArray(m_SubLattice.getLatticeBasis());
                Coordinates newCoords = new Coordinates(coordArray, m_HostSubLattice.getLatticeBasis());
                
                builder.setSiteCoordinates(siteNum, newCoords);
            }
            
            return new Structure(builder);
        }
        
        public double getDistanceFactor()
        {
            double returnValue = 0;
            int numPairs = 0;
            // Compares each unordered pair of sites once, taking nearest-image distances on each
            // side.
            for(int siteNum = 0; siteNum < m_HostSites.length; siteNum++)
            {
                Structure.Site subSite = m_SubStructure.getDefiningSite(siteNum);
                Structure.Site hostSite = m_HostSites[siteNum];
                
                for(int siteNum2 = 0; siteNum2 < siteNum; siteNum2++)
                {
                    Structure.Site subSite2 = m_SubStructure.getDefiningSite(siteNum2);
                    Structure.Site hostSite2 = m_HostSites[siteNum2];
                    
                    double subDistance = m_SubLattice.getNearestImageDistance(
                            subSite.getCoords(), subSite2.getCoords());
                    
                    double hostDistance = m_HostSubLattice.getNearestImageDistance(
                            hostSite.getCoords(), hostSite2.getCoords());
                    
                    // E.g. a sub distance of 2.0 against a host distance of 2.2 gives ratio 1.1,
                    // ln 0.0953, and adds 0.00908.
                    double ratio = hostDistance / subDistance;
                    returnValue += Math.log(ratio) * Math.log(ratio);
                    numPairs++;
                }
            }
            
            // A single site has no pairs, so there is no distance distortion
            if(numPairs == 0)
            {
                return 0;
            }
            
            return Math.sqrt(returnValue / numPairs);
        }
    }
     
    /**
     * Pins one sub site to one host site during the assignment enumeration in findMaps.
     */
    private class ForcedPairFilter implements ArrayIndexer.Filter
    {
        
        /**
         * Index into the reduced host structure that the pinned sub site must take.
         */
        private int m_HostSiteIndex;
        private int m_SubSiteIndex;
        
        private ForcedPairFilter(int hostSiteIndex, int subSiteIndex)
        {
            m_HostSiteIndex = hostSiteIndex;
            m_SubSiteIndex = subSiteIndex;
        }

        @Override
        public int getBranchIndex(int[] currentState)
        {
            // Returns the pinned sub site's position when it holds any other host index, and -1
            // when the state satisfies the pin.
            if(currentState[m_SubSiteIndex] != m_HostSiteIndex)
            {
                return m_SubSiteIndex;
            }
            
            return -1;
        }
    }
    
}
