/*
 * Drives the application's Swing frames end to end through Gui: each test builds or launches a
 * frame, starts the answer to any file chooser or option pane before the click that opens it,
 * clicks on the event thread, then polls frame fields until background work has settled. Inputs
 * and outputs live in a fresh temporary directory per test, and tearDown disposes every window, so
 * Gui.window and Gui.showing never pick up a frame left by an earlier test. Results are checked by
 * rereading saved files with ReductionMatrix.read and comparing ReductionInspector2Test.counts of
 * the file with the in-memory matrix.
 */
package norvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;

import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class OtherFramesTest {

    /**
     * Created anew in setUp; frames under test are constructed with its path, and every file a
     * test writes or saves goes into it.
     */
    File dir;

    @Before
    public void setUp() throws Exception {
        dir = Files.createTempDirectory("frames").toFile();
    }

    @After
    public void tearDown() throws Exception {
        // Runs on the event thread; a window left showing would be the first match for Gui.window
        // in the next test.
        Gui.edt(() -> {
            for (Window w : Window.getWindows()) w.dispose();
        });
    }

    /**
     * Writes the text to the named file in dir through BatchJobsTest.write and returns that file.
     */
    File file(String name, String text) throws Exception {
        return BatchJobsTest.write(dir, name, text);
    }

    /**
     * Decodes with the platform default charset, the same way the tests compare it with their
     * expected strings.
     */
    static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()));
    }

    /**
     * The try-with-resources closes the stream even when ReductionMatrix.read throws.
     */
    static ReductionMatrix readMatrix(File f) throws Exception {
        try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
            return ReductionMatrix.read(in);
        }
    }

    /**
     * A reduced matrix file named three.rdm in dir, produced by BatchJobsTest.reducedRdm.
     */
    File reducedRdm() throws Exception {
        return BatchJobsTest.reducedRdm(new File(dir, "three.rdm"));
    }

    /**
     * Builds and shows the frame on the event thread and waits for that; the one-element array
     * carries the frame out of the lambda, and a checked exception from make is wrapped because a
     * Runnable cannot throw it, so invokeAndWait reports it to the caller.
     */
    static <T extends JFrame> T show(java.util.concurrent.Callable<T> make) throws Exception {
        Object[] frame = new Object[1];
        Gui.edt(() -> {
            try {
                frame[0] = make.call();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            ((JFrame) frame[0]).setVisible(true);
        });
        // The cast is unchecked; the caller's T must match what make returns.
        @SuppressWarnings("unchecked")
        T result = (T) frame[0];
        return result;
    }

    /**
     * The chooser answer is registered first because Gui.click waits in invokeAndWait until the
     * button's handler returns, which it does only after the chooser opened there has been
     * answered.
     */
    static void chooseAndClick(JFrame frame, String button, File f) throws Exception {
        Gui.chooseFile(f);
        Gui.click(Gui.button(frame, button));
    }

    /**
     * One frame through its whole workflow: load, reduce in the background, save, display and save
     * the piece and the log.
     */
    @Test
    public void makeReductionFrameLoadsReducesDisplaysAndSaves() throws Exception {
        MakeReductionFrame frame = show(() -> new MakeReductionFrame(dir.getPath()));
        chooseAndClick(frame, "Load Piece ...", file("three.txt", BatchJobsTest.PIECE));
        AbstractButton go = Gui.button(frame, "Make Reduction");
        Gui.click(go);
        // Make Reduction returns before the work ends, so this waits until the matrix is reduced
        // and the button reads Make Reduction again.
        Gui.waitFor(() -> frame.matrix != null && frame.matrix.reduced && "Make Reduction".equals(go.getText()));
        File rdm = new File(dir, "out.rdm");
        chooseAndClick(frame, "Save Reduction ...", rdm);
        // The saved file must hold the same counts as the matrix in memory.
        assertEquals(ReductionInspector2Test.counts(frame.matrix), ReductionInspector2Test.counts(readMatrix(rdm)));
        Gui.click(Gui.button(frame, "Display Reduction"));
        // Gui.window polls for up to 400 times 50 ms, about 20 seconds, for the inspector to show.
        ReductionInspector inspector = Gui.window(ReductionInspector.class);
        Gui.waitFor(() -> inspector.matrixValid);
        File piece = new File(dir, "copy.txt");
        chooseAndClick(frame, "Save Piece ...", piece);
        // Saving the piece writes back exactly the text that was loaded.
        assertEquals(BatchJobsTest.PIECE, read(piece));
        File log = new File(dir, "log.txt");
        chooseAndClick(frame, "Save Output ...", log);
        assertTrue(read(log).contains("Reduction finished"));
    }

    /** After a piece with a syntax error the message shows and the button works again. */
    static void badThenGood(JFrame frame, File bad, File good) throws Exception {
        chooseAndClick(frame, "Load Piece ...", bad);
        // Holder filled by the answerer with the pane's message, so null means the pane has not
        // been answered yet.
        String[] message = new String[1];
        // Registered before the click so the pane is answered with option 0 as soon as it shows.
        Gui.answer(0, message);
        AbstractButton go = Gui.button(frame, "Make Analysis");
        Gui.click(go);
        Gui.waitFor(() -> message[0] != null);
        // The message doubles as the assertion text, so a failure shows what was reported instead.
        assertTrue(message[0], message[0].contains("Bad pitch letter"));
        chooseAndClick(frame, "Load Piece ...", good);
        // Not waited on here; callers wait for the analysis window this second run opens.
        Gui.click(go);
    }

    @Test
    public void makeAnalysisFrameShowsAndSavesAnalyses() throws Exception {
        // Launched through main, so the frame is not returned and has to be found with Gui.window.
        MakeAnalysisFrame.main(new String[0]);
        MakeAnalysisFrame frame = Gui.window(MakeAnalysisFrame.class);
        badThenGood(frame, file("bad.txt", "Bad\nmetre: 2 / 1\n1 Q4\n"), file("three.txt", BatchJobsTest.PIECE));
        AnalysisDisplay display = Gui.window(AnalysisDisplay.class);
        Gui.waitFor(() -> display.analysis != null);
        // Kept by reference so the wait below can tell when Next Best has put a different analysis
        // in place.
        AnalysisRecord first = display.analysis;
        Gui.click(Gui.button(display, "Next Best"));
        // Both conditions matter: a new analysis object and the button enabled again, which is
        // when the display is ready for the save.
        Gui.waitFor(() -> display.analysis != first && Gui.button(display, "Next Best").isEnabled());
        File saved = new File(dir, "analysis.rdm");
        chooseAndClick(display, "Save This Reduction", saved);
        // Cell [0][2] of the saved reduction holds a single segment.
        assertEquals(1, readMatrix(saved).matrix[0][2].segments.size());
    }

    @Test
    public void bestFirstSearchFrameShowsAnalysis() throws Exception {
        BestFirstSearchFrame frame = show(() -> new BestFirstSearchFrame(dir.getPath()));
        badThenGood(frame, file("bad.txt", "Bad\nmetre: 2 / 1\n1 Q4\n"), file("three.txt", BatchJobsTest.PIECE));
        AnalysisDisplay2 display = Gui.window(AnalysisDisplay2.class);
        // The predicate accepts anything, so this is the first text area in the display.
        JTextArea text = Gui.find(display, JTextArea.class, t -> true);
        Gui.waitFor(() -> display.analysis != null && Gui.button(display, "Next").isEnabled());
        // Once the analysis is in, the text area no longer starts with Finding.
        assertFalse(text.getText().startsWith("Finding"));
        String searched = ReductionInspector2Test.counts(display.reductionMatrix);
        File saved = new File(dir, "analysis.rdm");
        chooseAndClick(display, "Save This Reduction", saved);
        assertEquals(1, readMatrix(saved).matrix[0][2].segments.size());
        // Saving leaves the display's matrix counts as they were before the save.
        assertEquals(searched, ReductionInspector2Test.counts(display.reductionMatrix));
    }

    @Test
    public void makeReductionFrameRecoversFromFailedReduction() throws Exception {
        MakeReductionFrame frame = show(() -> new MakeReductionFrame(dir.getPath()));
        String[] message = new String[1];
        Gui.answer(0, message);
        // Sent with invokeLater rather than Gui.click so the test thread goes on to wait for the
        // answered message instead of blocking on the click.
        SwingUtilities.invokeLater(Gui.button(frame, "Save Reduction ...")::doClick);
        Gui.waitFor(() -> message[0] != null);
        // With nothing made yet, saving only reports this exact message.
        assertEquals("There is no reduction to save", message[0]);
        AbstractButton go = Gui.button(frame, "Make Reduction");
        Gui.click(go);
        // Make Reduction with no piece loaded; the frame must end with reducer null so that the
        // later run can start.
        Gui.waitFor(() -> frame.reducer == null);
        chooseAndClick(frame, "Load Piece ...", file("three.txt", BatchJobsTest.PIECE));
        Gui.click(go);
        // After loading a piece, the same button completes a reduction.
        Gui.waitFor(() -> frame.matrix != null && frame.matrix.reduced && "Make Reduction".equals(go.getText()));
    }

    @Test
    public void reductionInspectorMovesEditsAndSelectsFromLoaded() throws Exception {
        // Constructed with the name empty, then filled from a reduced file.
        ReductionInspector frame = show(() -> new ReductionInspector("empty", dir.getPath()));
        chooseAndClick(frame, "Load ...", reducedRdm());
        Gui.waitFor(() -> frame.matrixValid);
        // After loading, the current cell is in row 2.
        assertEquals(2, frame.currentCellIndex.row);
        Gui.click(Gui.button(frame, "Down"));
        Gui.click(Gui.button(frame, "Fwd"));
        assertEquals(1, frame.currentCellIndex.row);
        // Down then Fwd lands on row 1, column 1; Back then Up returns to row 2.
        assertEquals(1, frame.currentCellIndex.column);
        Gui.click(Gui.button(frame, "Back"));
        Gui.click(Gui.button(frame, "Up"));
        assertEquals(2, frame.currentCellIndex.row);
        Gui.click(Gui.button(frame, "Next"));
        // Next moves the segment index from 0 to 1; Previous moves it back, so index 0 is the
        // segment kept below.
        assertEquals(1, frame.currentSegmentIndex);
        Gui.click(Gui.button(frame, "Previous"));
        Segment kept = frame.currentSegments[0];
        // Selection text naming cell 0 2 and the kept segment's id, typed into the input pane
        // Select opens.
        String selection = "0 2 " + kept.id + " ;";
        int n = frame.matrix.matrix[0][2].segments.size();
        Gui.click(Gui.find(frame, AbstractButton.class, b -> "Delete".equals(b.getText())));
        // Delete removes one segment from cell [0][2].
        assertEquals(n - 1, frame.matrix.matrix[0][2].segments.size());
        Gui.click(Gui.button(frame, "Ursatz"));
        // Select... starts again from the reduction as loaded.
        Gui.type(selection);
        Gui.click(Gui.button(frame, "Select ..."));
        Gui.waitFor(() -> frame.matrix.matrix[0][2].segments.size() == 1);
        // Only the kept segment remains in cell [0][2], even though one segment was deleted after
        // loading.
        assertEquals(kept.id, frame.matrix.matrix[0][2].segments.first().id);
        File saved = new File(dir, "selected.rdm");
        chooseAndClick(frame, "Save ...", saved);
        // The saved file keeps that single segment.
        assertEquals(1, readMatrix(saved).matrix[0][2].segments.size());
        // The spelling buttons change how a newly built PitchClass(3) prints, so the choice is
        // held outside the instance and applies program-wide; D# sets it back for later tests.
        Gui.click(Gui.find(frame, AbstractButton.class, b -> "Eb".equals(b.getText())));
        assertEquals("Eb", new PitchClass(3).toString());
        Gui.click(Gui.find(frame, AbstractButton.class, b -> "D#".equals(b.getText())));
        assertEquals("D#", new PitchClass(3).toString());
    }

    @Test
    public void dataCollectorSelectsMergesMeasuresAndSelectsReduction() throws Exception {
        // The text fields are private, so they are set through Gui.field by reflection on the
        // event thread.
        DataCollector frame = show(() -> new DataCollector(dir.getPath()));
        File rdm = reducedRdm();
        String root = new File(dir, "root").getPath();
        Gui.edt(() -> {
            try {
                ((JTextField) Gui.field(frame, "sourceTextField")).setText(rdm.getPath());
                ((JTextField) Gui.field(frame, "selectionsTextField")).setText(root);
                ((JTextField) Gui.field(frame, "sampleSizeTextField")).setText("2");
                ((JTextField) Gui.field(frame, "measureDestinationTextField")).setText(root + ".csv");
                ((JTextField) Gui.field(frame, "mergeSourceTextField")).setText(root + "B");
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Gui.click(Gui.button(frame, "Make selections"));
        // With sample size 2, a second selection file root2.rdm is written.
        assertTrue(new File(root + "2.rdm").exists());
        // A copy of the first selection under the merge source name rootB gives the merge
        // something to read.
        Files.copy(new File(root + "1.rdm").toPath(), new File(root + "B1.rdm").toPath());
        Gui.click(Gui.button(frame, "Merge selections"));
        // Merging writes no third selection file.
        assertFalse(new File(root + "3.rdm").exists());
        Gui.click(Gui.button(frame, "Measure"));
        String[] rows = read(new File(root + ".csv")).trim().split("\n");
        // The measure file has three lines, the third starting with 2 and a comma.
        assertEquals(3, rows.length);
        assertTrue(rows[2].startsWith("2, "));
        // Reduction spec: a total duration line and two timed lines; the reduction is written as
        // spec.rdm beside it.
        File spec = file("spec.txt", "total duration: 4\n2 ^E4\n2 C4 C3\n");
        Gui.edt(() -> {
            try {
                ((JTextField) Gui.field(frame, "reductionSpecTextField")).setText(spec.getPath());
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        Gui.click(Gui.button(frame, "Select Reduction"));
        ReductionMatrix selected = readMatrix(new File(dir, "spec.rdm"));
        assertNotEquals(0, selected.matrix[0][1].segments.size());
        // Every segment of cell [0][1] in the selected reduction has E4 as its highest note.
        for (Segment s : selected.matrix[0][1].segments)
            assertEquals("E4", s.sNotes.highest().toString());
    }

    @Test
    public void pitchSpellingDialogAppliesChoice() throws Exception {
        // One-element holder so the dialog built on the event thread is visible to the test
        // thread.
        PitchSpellingDialog[] dialog = new PitchSpellingDialog[1];
        Gui.edt(() -> {
            dialog[0] = new PitchSpellingDialog(new JFrame(), false);
            dialog[0].setVisible(true);
        });
        Gui.click(Gui.button(dialog[0], "Gb"));
        // Gb and F# switch how pitch class 6 prints, as the Eb and D# buttons do for pitch class
        // 3.
        assertEquals("Gb", new PitchClass(6).toString());
        Gui.click(Gui.button(dialog[0], "F#"));
        assertEquals("F#", new PitchClass(6).toString());
        Gui.click(Gui.button(dialog[0], "OK"));
        // Clicking OK sets the dialog's return status to RET_OK.
        assertEquals(PitchSpellingDialog.RET_OK, dialog[0].getReturnStatus());
    }
}
