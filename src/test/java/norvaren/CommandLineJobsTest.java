/*
 * Checks two command-line entry points by running them in process. One test runs norvaren.Test and
 * compares the completion patterns it prints. The other copies the cadence example into a
 * temporary directory and points user.dir at it while MakeReductionApp runs. It then reads back
 * the written matrix and checks its top cell.
 */
package norvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

public class CommandLineJobsTest {

    @Test
    public void testPrintsCompletionPatterns() throws Exception {
        // Output is captured with the shared helper from BatchJobsTest.
        String[] lines = BatchJobsTest.out(() -> {
            new norvaren.Test().run();
            return null;
        }).split("\n");
        assertEquals("2-2 0,1 1,0", lines[0].trim());
        assertEquals("2-2 1,1", lines[1].trim());
        assertTrue(lines[lines.length - 1].startsWith("5-5 "));
    }

    @Test
    public void makeReductionAppWritesReadableMatrix() throws Exception {
        File dir = Files.createTempDirectory("mra").toFile();
        Files.copy(Paths.get("examples", "cadence.txt"), new File(dir, "cadence.txt").toPath());
        String oldDir = System.getProperty("user.dir");
        // user.dir is restored in finally, so the other tests keep the original working directory.
        System.setProperty("user.dir", dir.getPath());
        try {
            new MakeReductionApp(new String[] {"cadence", "4", "2", "9", "0.33", "8", "1"}).run();
        } finally {
            System.setProperty("user.dir", oldDir);
        }
        // The log and matrix names are built from the piece name and the first three numeric
        // arguments.
        assertTrue(new File(dir, "cadence_4_2_9Log.txt").exists());
        ReductionMatrix rm = OtherFramesTest.readMatrix(new File(dir, "cadence_4_2_9.rdm"));
        SegmentSet top = rm.matrix[0][rm.matrix.length - 1].segments;
        assertFalse(top.isEmpty());
        boolean opening = false;
        for (Segment s : top) {
            assertTrue(s.sNotes.size() <= 4);
            // At least one top segment must be the opening chord, C3 with E4.
            opening |= s.sNotes.toString().equals("[C3 E4]");
        }
        assertTrue(opening);
    }
}
