/*
 * Runs reductions and the batch jobs on a three-chord piece in C: E4 over C3 for one unit, D4 over
 * G2 for one, then C4 over C3 for two. The static helpers are shared with the other test class.
 * They build the reduced matrix, write files into temporary directories, and capture what a job
 * prints to System.out. The tests check sample-based counting, the highest pitch, and the
 * best-first search ending in null. They also check that random selection gives the same scores on
 * a clone, how ReductionTester scores agreement and rejects bad input, and what the prune and
 * best-analysis batch runs write.
 */
package norvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.Callable;

import org.junit.Test;

public class BatchJobsTest {

    static final String PIECE = "Three chords\ntonic: C\nmetre: 2 / 1\n1 E4 C3\n1 D4 G2\n2 C4 C3\n";

    static ReductionMatrix reduced() throws Exception {
        ReductionMatrix rm = ReductionMatrix.fromVText(new Scanner(PIECE));
        // The log is written to a discarded StringWriter.
        rm.reduce(4, 2, 9, 0.33f, 8, 1, new PrintWriter(new StringWriter()));
        return rm;
    }

    /** Writes the reduced piece as an .rdm file. */
    static File reducedRdm(File f) throws Exception {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(f))) {
            reduced().write(out);
        }
        return f;
    }

    static File write(File dir, String name, String text) throws Exception {
        File f = new File(dir, name);
        Files.write(f.toPath(), text.getBytes());
        return f;
    }

    /**
     * System.out is restored in finally even when the job throws, so later tests print normally.
     */
    static String out(Callable<?> job) throws Exception {
        PrintStream old = System.out;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        System.setOut(new PrintStream(bytes));
        try {
            job.call();
        } finally {
            System.setOut(old);
        }
        return bytes.toString();
    }

    /** A batch processor working in a temporary piece directory holding the piece. */
    static BatchProcessor processor() throws Exception {
        BatchProcessor bp = new BatchProcessor(2, 1, 1);
        bp.directory = Files.createTempDirectory("batch").toString();
        // The job name is the directory plus "Mozart2", which matches the piece file written next
        // to it.
        bp.name = bp.directory + File.separator + "Mozart2";
        write(new File(bp.directory), "Mozart2.txt", PIECE);
        return bp;
    }

    @Test
    public void countReductionsEstimatesFromSamples() throws Exception {
        File dir = Files.createTempDirectory("count").toFile();
        reducedRdm(new File(dir, "piece.rdm"));
        String[] lines = out(() -> {
            CountReductionsApp.main(new String[] {new File(dir, "piece").getPath()});
            return null;
        }).trim().split("\n");
        String last = lines[lines.length - 1];
        assertTrue(last, last.matches("Maximum size: [0-9.E]+; [0-9]+ OK: Estimated size [0-9.E]+"));
        double max = Double.parseDouble(last.replaceAll("Maximum size: ([^;]*);.*", "$1"));
        int ok = Integer.parseInt(last.replaceAll(".*; ([0-9]+) OK.*", "$1"));
        double estimate = Double.parseDouble(last.replaceAll(".*Estimated size ", ""));
        assertTrue(max > 0 && ok > 0);
        // For example, a maximum of 2000 with 50 OK gives an estimate of 2000 × 50 / 10000 = 10.
        assertEquals(max * ok / 10000, estimate, 1e-6);
    }

    /** Ab6, the highest pitch a pitch set holds, reduces like any other note. */
    @Test(timeout = 60000)
    public void pieceWithHighestPitchReduces() throws Exception {
        ReductionMatrix rm = ReductionMatrix.fromVText(new Scanner(PIECE.replace("E4", "G#6")));
        rm.reduce(4, 2, 9, 0.33f, 8, 1, new PrintWriter(new StringWriter()));
        // G#6 is printed with its flat spelling.
        assertEquals("[Ab6]", new PitchSet(new Pitch("G#6")).toString());
        assertTrue(rm.matrix[0][2].segments.size() > 0);
    }

    @Test
    public void nextBestEndsWithNull() throws Exception {
        ReductionMatrix rm = reduced();
        rm.pruneToUrsatz();
        AnalysisBFS search = new AnalysisBFS(rm);
        int n = 0;
        // The search must end with null within 1000 results, and it keeps returning null after
        // that.
        for (AnalysisRecord ar = search.nextBest(true); ar != null; ar = search.nextBest(true)) {
            assertNotNull(ar.asReductionMatrix());
            assertTrue(++n < 1000);
        }
        assertTrue(n > 0);
        assertEquals(null, search.nextBest(true));
    }

    static String scores(ReductionMatrix rm) {
        // Gives one string per matrix: the selection IDs followed by every harmony's best overall
        // score, in cell order.
        StringBuilder sb = new StringBuilder(rm.selectionIDs());
        for (MatrixCell[] column : rm.matrix)
            for (MatrixCell cell : column)
                for (Segment s : cell.segments)
                    for (Harmony h : s.childPairMap.harmonies())
                        sb.append(' ').append(h.bestOverallScore);
        return sb.toString();
    }

    @Test
    public void selectionOnCloneScoresAsOnOriginal() throws Exception {
        for (int seed = 0; seed < 10; seed++) {
            ReductionMatrix original = reduced();
            new SegmentSizeAnnotation().annotate(original);
            ReductionMatrix copy = original.clone();
            for (ReductionMatrix rm : new ReductionMatrix[] {original, copy}) {
                new CellSelectionAnnotation().annotate(rm);
                rm.selectAtRandom(new Random(seed));
            }
            // Both matrices use the same seed after the same annotations, so their strings must be
            // equal.
            assertEquals(scores(original), scores(copy));
        }
    }

    static ReductionMatrix bestAnalysis() throws Exception {
        ReductionMatrix rm = reduced();
        rm.pruneToUrsatz();
        return new AnalysisBFS(rm).nextBest(true).asReductionMatrix();
    }

    @Test
    public void reductionTesterScoresAgreement() throws Exception {
        File dir = Files.createTempDirectory("tester").toFile();
        ReductionMatrix analysis = bestAnalysis();
        ReductionTester full = new ReductionTester(write(dir, "full.txt",
                "total duration: 4\n2 ^E4\n2 C4 C3\n---\n1 E4 C3\n1 D4 G2\n2 C4 C3\n"));
        // The first level's 2 ^E4 pulse falls on the cell covering columns 0 to 1, which is
        // counted. Its 2 C4 C3 pulse is the surface cell at column 2. Every pulse of the second
        // level lies on the surface. That leaves one counted pulse, which agrees, giving 1.0.
        assertEquals(1.0, full.conformity1(analysis), 1e-9);
        assertEquals(1.0, full.conformity2(analysis), 1e-9);
        ReductionTester partial = new ReductionTester(write(dir, "partial.txt",
                "total duration: 4\n2 ^E4\n2 C4\n---\n2 ^G4\n2 C4\n---\n1 E4\n3 C4\n"));
        // The counted pulses are the two 2-unit pulses at column 0 and the 3 C4 pulse at column 1.
        // Two of their cells hold a segment, and one of those fits the notes, giving 2/3 and 1/3.
        assertEquals(2.0 / 3, partial.conformity1(analysis), 1e-9);
        assertEquals(1.0 / 3, partial.conformity2(analysis), 1e-9);
        // The matrix is not changed by testing it.
        assertEquals(1.0, full.conformity2(analysis), 1e-9);
    }

    @Test
    public void reductionTesterRejectsMisfitsAndBadFiles() throws Exception {
        File dir = Files.createTempDirectory("tester").toFile();
        ReductionMatrix analysis = bestAnalysis();
        // Duration 3 does not divide the piece's 4. With 2, 2 and 1, the third pulse starts at
        // column 3, past the end. No cell at column 0 lasts 3.
        for (String misfit : new String[] {"total duration: 3\n1 E4\n", "total duration: 4\n2 E4\n2 C4\n1 C4\n",
                "total duration: 4\n3 E4\n"}) {
            try {
                new ReductionTester(write(dir, "misfit.txt", misfit)).conformity1(analysis);
                fail(misfit);
            } catch (ReductionTester.ConformityException expected) {
            }
        }
        // The three bad inputs are a file with no total-duration line, a note that cannot be read,
        // and a file that does not exist.
        for (File bad : new File[] {write(dir, "bad.txt", "2 E4\n"), write(dir, "bad2.txt", "total duration: 4\n2 X9\n"),
                new File(dir, "missing.txt")}) {
            try {
                new ReductionTester(bad);
                fail(bad.getName());
            } catch (MusicDataFormatException expected) {
            }
        }
    }

    @Test
    public void testPruneWritesConformityRow() throws Exception {
        BatchProcessor bp = processor();
        File dir = new File(bp.directory);
        write(dir, "Mozart2Reduction1.txt", "total duration: 4\n2 ^E4\n2 C4 C3\n");
        write(dir, "Mozart2Reduction2.txt", "total duration: 3\n3 E4\n");
        out(() -> {
            bp.runTestPrune(0, 0, 2);
            return null;
        });
        String row = new String(Files.readAllBytes(new File(dir, "Mozart2TestPruneMeasures.txt").toPath())).trim();
        // The first reduction file is the one scored 1.0 above. The second has the duration 3
        // rejected as a misfit. The expected 1.0 and 0.0 pairs and their 0.5 means match that.
        assertTrue(row, row.matches("0(, -?[0-9.E]+){3}, 1\\.0, 1\\.0, 0\\.0, 0\\.0, 0\\.5, 0\\.5"));
    }

    @Test
    public void testBestAnalysesComparesSavedPrunings() throws Exception {
        BatchProcessor bp = processor();
        String printed = out(() -> {
            // Two runs of best analyses with different first arguments are saved, and then the two
            // are compared.
            bp.runGetBestAnalyses(26, 2);
            bp.runGetBestAnalyses(27, 2);
            bp.runTestBestAnalyses(26, 27);
            return null;
        });
        assertTrue(new File(bp.directory, "best2.rdm").exists());
        assertTrue(printed, printed.contains("Analysis complete"));
    }
}
