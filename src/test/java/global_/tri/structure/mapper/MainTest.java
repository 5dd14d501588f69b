/*
 * Runs Main.run on the example rocksalt files, capturing standard output or error in byte buffers,
 * and checks the exit codes and printed text. Success returns 0, a wrong argument count returns 2
 * with a usage message, and an unreadable file returns 1.
 */
package global_.tri.structure.mapper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

public class MainTest {

    //~ Methods ------------------------------------------------------------------------------------

    @Test
    public void printsMapsOfExampleFiles() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int exitCode = Main.run(new String[] {"examples/NaCl-host.vasp", "examples/NaCl-sub.vasp"},
                new PrintStream(out, true), System.err);
        assertEquals(0, exitCode);
        String printed = out.toString();
        // Four maps are expected for the example host and sub files.
        assertTrue(printed.startsWith("Maps found: 4\nBest map: score "), printed);
        assertTrue(printed.contains("Sub site 0 (Na) -> host site "), printed);
        assertTrue(printed.contains("Sub site 1 (Cl) -> host site "), printed);
        // The (?s) flag lets .* cross line breaks; the pattern requires an Na line with three zero
        // coordinates followed by a line starting with Cl.
        assertTrue(printed.matches("(?s).*\nNa +0\\.000000 +0\\.000000 +0\\.000000\nCl .*"), printed);
    }

    @Test
    public void reportsWrongArgumentsAndUnreadableFiles() {
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        assertEquals(2, Main.run(new String[] {"examples/NaCl-host.vasp"}, System.out, new PrintStream(err, true)));
        assertTrue(err.toString().startsWith("usage: "));
        // The error buffer already holds the usage text, so this check looks for the message
        // anywhere rather than at the start.
        assertEquals(1, Main.run(new String[] {"examples/NaCl-host.vasp", "missing.vasp"}, System.out,
                new PrintStream(err, true)));
        assertTrue(err.toString().contains("Cannot read structure file missing.vasp"));
    }
}
