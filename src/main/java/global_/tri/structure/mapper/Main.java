/*
 * Reads a host and a sub structure from two POSCAR files, hands them to GeneralStructureMapper
 * (host first), and prints the map count, the best map's score factors, the sub-to-host site
 * pairing and the transformed sub structure in Cartesian coordinates. run takes its output streams
 * as arguments, so it can be driven without ending the JVM; main only calls System.exit for a
 * nonzero code.
 */
package global_.tri.structure.mapper;

import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import matsci.Species;
import matsci.location.Coordinates;
import matsci.location.Vector;
import matsci.location.basis.LinearBasis;
import matsci.structure.Structure;
import matsci.structure.StructureBuilder;

/**
 * Entry point: reads a host and a sub structure from files in VASP's POSCAR format and prints
 * the maps of the sub structure onto the host.
 */
public class Main {

    //~ Methods ------------------------------------------------------------------------------------

    public static void main(String[] args) {
        // On success, exit is skipped so the JVM ends normally with status 0.
        int exitCode = run(args, System.out, System.err);
        if (exitCode != 0) {
            System.exit(exitCode);
        }
    }

    /**
     * Runs the program and returns its exit code: 0 on success, 1 for a file that cannot be read
     * and 2 for a wrong number of arguments.
     */
    static int run(String[] args, PrintStream out, PrintStream err) {
        if (args.length != 2) {
            err.println("usage: java -jar structure-mapper.jar HOST_POSCAR SUB_POSCAR");
            return 2;
        }
        Structure[] structures = new Structure[2];
        // Index 0 is the host and 1 is the sub structure, matching the order of the command-line
        // arguments and of the mapper's constructor.
        for (int fileNum = 0; fileNum < 2; fileNum++) {
            try {
                structures[fileNum] = readPoscar(Path.of(args[fileNum]));
            } catch (IOException | RuntimeException e) {
                err.println("Cannot read structure file " + args[fileNum] + ": "
                        + e.getClass().getSimpleName() + " " + e.getMessage());
                return 1;
            }
        }

        GeneralStructureMapper mapper = new GeneralStructureMapper(structures[0], structures[1]);
        out.println("Maps found: " + mapper.numMaps());
        GeneralStructureMapper.Map bestMap = mapper.getBestMap();
        // With no best map, nothing more is printed, but the run still counts as a success.
        if (bestMap == null) {
            out.println("The sub structure does not map onto the host.");
            return 0;
        }
        out.println(String.format(Locale.ROOT, "Best map: score %.6f (skew factor %.6f, distance factor %.6f)",
                bestMap.scoreMap(), bestMap.getSkewFactor(), bestMap.getDistanceFactor()));
        Structure.Site[] hostSites = bestMap.getMatchingHostSites();
        // The host-site array is indexed by sub site number, so entry siteNum pairs sub site
        // siteNum of structures[1] with its host site.
        for (int siteNum = 0; siteNum < hostSites.length; siteNum++) {
            out.println("Sub site " + siteNum + " (" + structures[1].getSiteSpecies(siteNum).getSymbol()
                    + ") -> host site " + hostSites[siteNum].getIndex() + " (" + hostSites[siteNum].getSpecies().getSymbol() + ")");
        }

        Structure transformed = bestMap.getTransformedSubStructure(true);
        out.println("Transformed sub structure, sorted by host site:");
        for (Vector cellVector : transformed.getDefiningLattice().getCellVectors()) {
            out.println(format("Cell vector", cellVector.getCoordArray(LinearBasis.CARTESIAN)));
        }
        for (int siteNum = 0; siteNum < transformed.numDefiningSites(); siteNum++) {
            double[] coordArray = transformed.getSiteCoords(siteNum).getCoordArray(LinearBasis.CARTESIAN);
            out.println(format(transformed.getSiteSpecies(siteNum).getSymbol(), coordArray));
        }
        return 0;
    }

    private static String format(String label, double[] coordArray) {
        // Locale.ROOT keeps '.' as the decimal separator whatever the default locale is; the label
        // is left-aligned in 12 columns.
        return String.format(Locale.ROOT, "%-12s %12.6f %12.6f %12.6f", label, coordArray[0], coordArray[1], coordArray[2]);
    }

    /**
     * Reads a structure in the VASP 5 POSCAR layout: a comment line, the scale factor, three cell
     * vectors, the element symbols, the count of each, Direct or Cartesian, then one line a site.
     */
    static Structure readPoscar(Path file) throws IOException {
        List<String> lines = Files.readAllLines(file);
        // The scale multiplies every Cartesian value, so scale 2 with the line "1 0 0" gives the
        // cell vector (2, 0, 0).
        double scale = Double.parseDouble(lines.get(1).trim());
        Vector[] cellVectors = new Vector[3];
        for (int vecNum = 0; vecNum < 3; vecNum++) {
            cellVectors[vecNum] = new Vector(parseCoords(lines.get(2 + vecNum), scale), LinearBasis.CARTESIAN);
        }
        StructureBuilder builder = new StructureBuilder();
        builder.setCellVectors(cellVectors);
        builder.setVectorPeriodicity(new boolean[] {true, true, true});
        // The lattice-only structure supplies the direct basis for converting fractional site
        // coordinates; the same builder then receives the sites.
        Structure cell = new Structure(builder);

        String[] symbols = lines.get(5).trim().split("\\s+");
        String[] counts = lines.get(6).trim().split("\\s+");
        // Any mode line starting with d or D means Direct; anything else is read as Cartesian.
        boolean direct = lines.get(7).trim().toLowerCase(Locale.ROOT).startsWith("d");
        int lineNum = 8;
        for (int speciesNum = 0; speciesNum < symbols.length; speciesNum++) {
            // Every species is created with oxidation state 0.
            Species species = Species.get(symbols[speciesNum], 0);
            // Counts pair with symbols by position, and lineNum keeps advancing across species, so
            // sites are read in file order.
            for (int siteNum = 0; siteNum < Integer.parseInt(counts[speciesNum]); siteNum++) {
                String line = lines.get(lineNum++);
                // Direct coordinates are left unscaled because the scale is already in the cell
                // vectors; Cartesian ones are scaled here.
                Coordinates coords = direct ? new Coordinates(parseCoords(line, 1), cell.getDirectBasis())
                        : new Coordinates(parseCoords(line, scale), LinearBasis.CARTESIAN);
                builder.addSite(coords, species);
            }
        }
        return new Structure(builder);
    }

    private static double[] parseCoords(String line, double scale) {
        // Fields after the third, such as per-site labels, are ignored.
        String[] fields = line.trim().split("\\s+");
        double[] coordArray = new double[3];
        for (int dimNum = 0; dimNum < 3; dimNum++) {
            coordArray[dimNum] = Double.parseDouble(fields[dimNum]) * scale;
        }
        return coordArray;
    }
}
