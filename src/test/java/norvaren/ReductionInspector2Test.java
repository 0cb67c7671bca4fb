/*
 * Drives the reduction-inspector window the way a user would: the Gui helper supplies file-chooser
 * choices and dialog answers, clicks buttons, and polls with waitFor until the window reaches the
 * expected state. Each test gets a new frame over its own temporary directory in open(). close()
 * disposes that frame and its segment dialogs, and fails the test if any SEVERE log record or
 * uncaught exception was collected. The tests read the frame's fields (matrix, display, reducer,
 * analysis) directly, and read private fields by name through Gui.field. The helpers openFile,
 * reduce and displayed each return only after the display shows the result of the step.
 */
package norvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.JTable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import soundcontrol.SoundSetup;

public class ReductionInspector2Test {

    /**
     * Built on the event thread in open() and disposed in close().
     */
    ReductionInspector2 frame;
    File dir;
    /**
     * Synchronized because the log handler and the uncaught-exception handler can add to it from
     * the event thread or from worker threads while the test thread reads it.
     */
    final List<Object> errors = Collections.synchronizedList(new ArrayList<>());
    /**
     * Keeps the message and throwable of each record at SEVERE or above.
     */
    final Handler severe = new Handler() {
        public void publish(LogRecord r) {
            if (r.getLevel().intValue() >= Level.SEVERE.intValue()) errors.add(r.getMessage() + " " + r.getThrown());
        }
        public void flush() {}
        public void close() {}
    };

    @Before
    public void open() throws Exception {
        // Pieces and saved files written by the tests go here, and the frame is opened on this
        // directory.
        dir = Files.createTempDirectory("ri2").toFile();
        // Added on the root logger, so records from any logger reach it.
        Logger.getLogger("").addHandler(severe);
        // Exceptions that escape any thread, such as the event thread or the reduction worker, are
        // collected as well.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
        Gui.edt(() -> {
            frame = new ReductionInspector2(dir.getPath());
            frame.setVisible(true);
        });
    }

    @After
    public void close() throws Exception {
        Gui.edt(() -> {
            frame.dispose();
            // The segment dialogs are separate windows held in segmentDisplayMap, so disposing the
            // frame alone leaves them open.
            for (SegmentDisplayDialog d : frame.segmentDisplayMap.values()) d.dispose();
        });
        // Removed before the assertion, so the handler does not stay on the root logger after this
        // test.
        Logger.getLogger("").removeHandler(severe);
        // Comparing against "[]" puts the collected errors into the failure message.
        assertEquals("[]", errors.toString());
    }

    File piece(String name, String text) throws Exception {
        return BatchJobsTest.write(dir, name, text);
    }

    void openFile(File f) throws Exception {
        // The file is queued before the click, so the chooser that Open displays picks it.
        Gui.chooseFile(f);
        Gui.click(Gui.button(frame, "Open ..."));
        Gui.waitFor(() -> frame.display != null && frame.display.isShowing());
    }

    void reduce() throws Exception {
        AbstractButton go = Gui.button(frame, "Make Reduction");
        Gui.click(go);
        // A reduction is finished once the matrix is marked reduced and the button's label has
        // returned from its running state.
        Gui.waitFor(() -> frame.matrix.reduced && "Make Reduction".equals(go.getText()));
        displayed();
    }

    /** Waits until the matrix is shown in a display of its own. */
    void displayed() throws Exception {
        // The identity check rejects a display that is still showing the previous matrix.
        Gui.waitFor(() -> frame.display != null && frame.display.isShowing() && frame.display.matrix == frame.matrix);
    }

    /**
     * Builds a fingerprint of a matrix: the segment counts of its non-null cells, column by
     * column. For example, cells holding 3 and 1 segments give "3 1 ".
     */
    static String counts(ReductionMatrix rm) {
        StringBuilder sb = new StringBuilder();
        for (MatrixCell[] column : rm.matrix)
            for (MatrixCell cell : column)
                if (cell != null) sb.append(cell.segments.size()).append(' ');
        return sb.toString();
    }

    static List<Integer> sorted(List<Integer> l) {
        // Sorting a copy leaves the caller's list, often a subList view, in its original order.
        List<Integer> result = new ArrayList<>(l);
        Collections.sort(result);
        return result;
    }

    /**
     * A title, tonic and metre line, then one line per chord: a number followed by its pitches.
     */
    static final String THREE = "Three chords\ntonic: C\nmetre: 2 / 1\n1 E4 C3\n1 D4 G2\n2 C4 C3\n";

    @Test
    public void openReduceSaveAndReopen() throws Exception {
        openFile(new File("examples/cadence.txt"));
        reduce();
        String reduced = counts(frame.matrix);
        File saved = new File(dir, "cadence.rdm");
        Gui.chooseFile(saved);
        Gui.click(Gui.button(frame, "Save As ..."));
        // Saving is done once the file has bytes and Open is enabled again.
        Gui.waitFor(() -> saved.length() > 0 && Gui.button(frame, "Open ...").isEnabled());
        openFile(saved);
        assertTrue(frame.matrix.reduced);
        // The reopened file keeps both the reduced flag and the segment count of every cell.
        assertEquals(reduced, counts(frame.matrix));
        // Selecting through a cell's own button is an unsaved change.
        MatrixCell top = frame.matrix.matrix[0][frame.matrix.matrix.length - 1];
        Gui.click(frame.display.getCellDisplay(top).selectCellButton);
        assertTrue(Gui.field(frame, "dataChanged"));
    }

    @Test
    public void pieceWithSyntaxErrorIsReported() throws Exception {
        // A one-element array lets the answer hook write the dialog text where the lambda can read
        // it.
        String[] message = new String[1];
        // Answers the next dialog with option 0 and records its text in message[0].
        Gui.answer(0, message);
        Gui.chooseFile(piece("bad.txt", "Bad\nmetre: 2 / 1\n1 E4 Q9\n"));
        Gui.click(Gui.button(frame, "Open ..."));
        Gui.waitFor(() -> message[0] != null && Gui.button(frame, "Open ...").isEnabled());
        assertTrue(message[0], message[0].contains("Bad pitch letter: Q"));
        // A failed open leaves no matrix loaded.
        assertNull(frame.matrix);
        // Cleared, so the next wait cannot be satisfied by the previous message.
        message[0] = null;
        Gui.answer(0, message);
        Gui.chooseFile(piece("nometre.txt", "No metre\n1 E4 C3\n"));
        Gui.click(Gui.button(frame, "Open ..."));
        Gui.waitFor(() -> message[0] != null && Gui.button(frame, "Open ...").isEnabled());
        assertTrue(message[0], message[0].contains("Expected metre: line"));
        Gui.answer(0, message);
        Gui.chooseFile(new File(dir, "missing.txt"));
        Gui.click(Gui.button(frame, "Open ..."));
        // message[0] still holds the earlier text, so the wait checks for the new file name
        // instead.
        Gui.waitFor(() -> message[0].contains("missing.txt"));
        // With no piece loaded, the placeholder text area is shown.
        assertEquals("Nothing to display ...", ((javax.swing.JTextArea) Gui.field(frame, "emptyTextArea")).getText());
    }

    @Test
    public void limitsFromParametersTab() throws Exception {
        openFile(new File("examples/cadence.txt"));
        JSpinner segSize = Gui.field(frame, "maxSegSizeSpinner");
        // Spinner changes are made on the event thread, as Swing requires.
        Gui.edt(() -> segSize.setValue(2));
        reduce();
        // The reduction takes its notes limit from the spinner.
        assertEquals(2, frame.matrix.notesLimit);
        for (MatrixCell[] column : frame.matrix.matrix)
            for (MatrixCell cell : column)
                for (Segment s : cell.segments)
                    assertTrue(s.sNotes.size() <= 2);
        // A limit of one note fails in the reduction; the button then starts a new one.
        Gui.edt(() -> segSize.setValue(1));
        AbstractButton go = Gui.button(frame, "Make Reduction");
        Gui.click(go);
        // The failure arrives as a collected SEVERE record or uncaught exception.
        Gui.waitFor(() -> !errors.isEmpty() && "Make Reduction".equals(go.getText()));
        // Cleared because the error is expected; close() would otherwise fail the test.
        errors.clear();
        Gui.edt(() -> segSize.setValue(3));
        reduce();
        assertEquals(3, frame.matrix.notesLimit);
    }

    @Test
    public void waitStepsThroughAndCancelStops() throws Exception {
        openFile(new File("examples/cadence.txt"));
        // Checking "show" and "wait at begin" on the Cell row makes the reducer stop before each
        // cell.
        ReductionInspector2.ControlPanelItem cellItem = Gui.find(frame, ReductionInspector2.ControlPanelItem.class,
                item -> item.label.getText().equals("Cell"));
        Gui.click(cellItem.showCheckBox);
        Gui.click(cellItem.waitBeginCheckBox);
        AbstractButton go = Gui.button(frame, "Make Reduction");
        Gui.click(go);
        Gui.waitFor(() -> frame.reducer.getWaitingItem() != null);
        Reducer.CellItem first = (Reducer.CellItem) frame.reducer.getWaitingItem();
        // The cell being reduced is outlined.
        Gui.waitFor(() -> java.awt.Color.RED.equals(frame.display.getCellDisplay(first.cell).getOutline()));
        Gui.click(Gui.button(frame, "Continue"));
        // A different waiting item shows that Continue let the reducer go past the first cell.
        Gui.waitFor(() -> frame.reducer.getWaitingItem() != null && frame.reducer.getWaitingItem() != first);
        Gui.click(Gui.button(frame, "Cancel"));
        Gui.waitFor(() -> !frame.matrix.reducing && frame.reducer.isDone());
        assertEquals("Make Reduction", go.getText());
        // A cancelled reduction is not marked reduced.
        assertFalse(frame.matrix.reduced);
    }

    @Test
    public void pauseHoldsReductionUntilContinue() throws Exception {
        String twice = new String(Files.readAllBytes(new File("examples/cadence.txt").toPath()));
        // Appends the cadence's chord lines, starting at the first "1 E4", to the piece again,
        // making it longer.
        twice += twice.substring(twice.indexOf("\n1 E4"));
        openFile(piece("twice.txt", twice));
        Gui.click(Gui.button(frame, "Make Reduction"));
        Gui.click(Gui.button(frame, "Pause"));
        Gui.waitFor(() -> frame.reducer.getWaitingItem() != null);
        AbstractButton cont = Gui.button(frame, "Continue");
        Reducer.ReportItem held = frame.reducer.getWaitingItem();
        // The pause must still hold the same item after 300 ms.
        Thread.sleep(300);
        assertTrue(held == frame.reducer.getWaitingItem() && frame.matrix.reducing);
        Gui.click(cont);
        Gui.waitFor(() -> held != frame.reducer.getWaitingItem());
        // Pause and Continue are one button whose label toggles.
        assertEquals("Pause", cont.getText());
        Gui.click(Gui.button(frame, "Cancel"));
        // Waits for the reducer to stop, so close() disposes an idle frame.
        Gui.waitFor(() -> frame.reducer.isDone());
    }

    @Test
    public void ursatzBestNextBestAndRevert() throws Exception {
        openFile(piece("three.txt", THREE));
        reduce();
        ReductionMatrix full = frame.matrix;
        // Show Best replaces the displayed matrix with a new one built from the analysis.
        Gui.click(Gui.button(frame, "Show Best"));
        displayed();
        assertNotNull(frame.analysis);
        ReductionMatrix best = frame.matrix;
        assertTrue(best != full);
        // Saving the shown analysis leaves the search going.
        File saved = new File(dir, "best.rdm");
        Gui.chooseFile(saved);
        Gui.click(Gui.button(frame, "Save As ..."));
        Gui.waitFor(() -> saved.length() > 0 && Gui.button(frame, "Open ...").isEnabled());
        assertTrue(Gui.button(frame, "Show Next Best").isEnabled());
        assertTrue(Gui.button(frame, "Revert").isEnabled());
        Gui.click(Gui.button(frame, "Show Next Best"));
        // Next Best shows yet another matrix.
        Gui.waitFor(() -> frame.matrix != best);
        displayed();
        Gui.click(Gui.button(frame, "Revert"));
        displayed();
        // Revert brings back the very same full-reduction object, not a copy.
        assertTrue(frame.matrix == full);
        int before = full.matrix[0][2].segments.size();
        Gui.click(Gui.button(frame, "Ursatz"));
        displayed();
        // Ursatz removes segments from the full matrix itself.
        assertTrue(full.matrix[0][2].segments.size() < before);
        Gui.click(Gui.button(frame, "Show Best"));
        displayed();
        assertNotNull(frame.analysis);
    }

    static final String FIVE = "Five chords\ntonic: C\nmetre: 2 / 1\n1 G4 C3\n1 F4 D3\n1 E4 C3\n1 D4 G2\n";

    @Test
    public void reductionOrOpenStartsAfresh() throws Exception {
        // The final line adds a closing chord to the four chords of FIVE.
        openFile(piece("five.txt", FIVE + "2 C4 C3\n"));
        reduce();
        String fresh = counts(frame.matrix);
        Gui.click(Gui.button(frame, "Show Best"));
        displayed();
        reduce();
        // Reducing again after Show Best gives the same counts as the first reduction, and there
        // is nothing to revert to.
        assertEquals(fresh, counts(frame.matrix));
        assertFalse(Gui.button(frame, "Revert").isEnabled());
        Gui.click(Gui.button(frame, "Show Best"));
        displayed();
        // The next Open asks about the unsaved analysis, and this answers Discard.
        Gui.answer("Discard", new String[1]);
        openFile(piece("three.txt", THREE));
        reduce();
        Gui.click(Gui.button(frame, "Show Best"));
        displayed();
        // The three-chord piece gives three columns.
        assertEquals(3, frame.matrix.matrix.length);
    }

    @Test
    public void noUrsatzShowsNoAnalysis() throws Exception {
        // Ending on G3 G2 instead of a final tonic chord leaves Show Best with no analysis.
        openFile(piece("five.txt", FIVE + "2 G3 G2\n"));
        reduce();
        Gui.click(Gui.button(frame, "Ursatz"));
        displayed();
        Gui.click(Gui.button(frame, "Show Best"));
        javax.swing.JTextArea text = Gui.field(frame, "emptyTextArea");
        Gui.waitFor(() -> text.isShowing() && text.getText().equals("No analysis found"));
    }

    @Test
    public void failedSaveKeepsChanges() throws Exception {
        openFile(piece("three.txt", THREE));
        reduce();
        String[] message = new String[1];
        // The missing subdirectory makes the write fail.
        Gui.chooseFile(new File(dir, "missing/three.rdm"));
        Gui.answer(0, message);
        Gui.click(Gui.button(frame, "Save As ..."));
        assertTrue(message[0], message[0].contains("missing"));
        // A failed save leaves the changes marked as unsaved.
        assertTrue(Gui.field(frame, "dataChanged"));
    }

    @Test
    public void viewSettings() throws Exception {
        openFile(new File("examples/cadence.txt"));
        reduce();
        JComboBox<?> viewType = Gui.field(frame, "viewTypeCombo");
        Class<?>[] kinds = {TextMatrixDisplay.class, PianoRollMatrixDisplay.class, StaveMatrixDisplay.class};
        for (int i = 2; i >= 0; i--) {
            final int k = i;
            // Each index selects the display class at the same position in kinds.
            Gui.edt(() -> viewType.setSelectedIndex(k));
            Gui.waitFor(() -> kinds[k].isInstance(frame.display) && frame.display.isShowing());
            // updateRowHeight tells whether the row's height changed.
            Gui.edt(() -> {
                MatrixDisplay.Row row = frame.display.rows[0];
                // Zeroing the height makes the first update report a change; the second finds the
                // height already current and returns false.
                row.height = 0;
                assertTrue(frame.display.updateRowHeight(row));
                assertFalse(frame.display.updateRowHeight(row));
            });
        }
        for (String name : new String[] {"layoutCombo", "emptyCombo", "cellWidthCombo"}) {
            JComboBox<?> combo = Gui.field(frame, name);
            // Every item is selected in turn, waiting for the display to be rebuilt each time.
            for (int i = combo.getItemCount() - 1; i >= 0; i--) {
                final int k = i;
                Gui.edt(() -> combo.setSelectedIndex(k));
                displayed();
            }
        }
        for (String name : new String[] {"fontSizeSpinner", "minWidthSpinner", "cellHeightSpinner", "highPitchSpinner", "lowPitchSpinner"}) {
            JSpinner spinner = Gui.field(frame, name);
            // Moves the spinner one step up, or one step down when it is at its maximum, where
            // getNextValue returns null.
            Gui.edt(() -> spinner.setValue(spinner.getNextValue() != null ? spinner.getNextValue() : spinner.getPreviousValue()));
            displayed();
        }
        assertEquals(((JSpinner) Gui.field(frame, "fontSizeSpinner")).getValue(), frame.display.getFontSize());
        for (String name : new String[] {"staveLinesCheckBox", "cellInfoCheckBox", "segmentsInfoCheckBox"})
            Gui.click(Gui.field(frame, name));
        displayed();
        // These toggles choose flat or sharp spelling, which changes how PitchClass 3 prints.
        Gui.click(Gui.field(frame, "Ef"));
        assertEquals("Eb", new PitchClass(3).toString());
        Gui.click(Gui.field(frame, "Ds"));
        assertEquals("D#", new PitchClass(3).toString());
    }

    @Test
    public void rowPlayButtonPlaysRowNotes() throws Exception {
        openFile(piece("three.txt", THREE));
        // The recorder replaces the sound output and keeps the MIDI number of each note started.
        RecordingInterface recorder = new RecordingInterface();
        SoundSetup sound = Gui.field(frame, "sound");
        sound.setCurrentInterface(recorder);
        // The row's play button is found by its icon.
        AbstractButton play = Gui.find(frame.display, AbstractButton.class, b -> b.getIcon() == Icons.playIcon);
        Gui.click(play);
        Gui.waitFor(() -> recorder.started.size() >= 6);
        List<Integer> started = new ArrayList<>(recorder.started);
        // Each chord's notes start together, chord after chord.
        assertEquals(Arrays.asList(48, 64), sorted(started.subList(0, 2)));
        assertEquals(Arrays.asList(43, 62), sorted(started.subList(2, 4)));
        assertEquals(Arrays.asList(48, 60), sorted(started.subList(4, 6)));
    }

    @Test
    public void segmentDialogBrowsesSelectsDeletesAndOpensChildren() throws Exception {
        openFile(new File("examples/cadence.txt"));
        reduce();
        MatrixCell top = frame.matrix.matrix[0][frame.matrix.matrix.length - 1];
        CellDisplay cd = frame.display.getCellDisplay(top);
        // Opens the segment dialog for the top cell.
        Gui.click(cd.segmentInfoButton);
        SegmentDisplayDialog sdd = frame.getSegmentDisplay(top);
        assertTrue(sdd.isShowing());
        int n = top.segments.size();
        // ">" steps to the next segment and "<" steps back.
        Gui.click(Gui.button(sdd, ">"));
        assertTrue(sdd.segment == top.segments.get(1));
        Gui.click(Gui.button(sdd, "<"));
        assertTrue(sdd.segment == top.segments.get(0));
        // The delete button removes the segment shown in the dialog.
        Gui.click(Gui.find(sdd, AbstractButton.class, b -> b.getIcon() == Icons.deleteIcon));
        assertEquals(n - 1, top.segments.size());
        Gui.click(Gui.find(sdd, AbstractButton.class, b -> b.getIcon() == Icons.rightInfoIcon));
        JTable records = Gui.find(sdd, SegmentDisplayDialog.ReductionRecordsTable.class, t -> true);
        // Column 1 of the records table holds a segment id, which getSegment resolves.
        Segment child = frame.matrix.getSegment((Integer) records.getValueAt(0, 1));
        Gui.edt(() -> {
            java.awt.Rectangle r = records.getCellRect(0, 1, true);
            // A synthesized click one pixel inside cell (0, 1) opens a dialog for the child's
            // cell.
            records.dispatchEvent(new java.awt.event.MouseEvent(records, java.awt.event.MouseEvent.MOUSE_CLICKED,
                    0, 0, r.x + 1, r.y + 1, 1, false));
        });
        SegmentDisplayDialog childDialog = frame.getSegmentDisplay(child.cell);
        assertTrue(childDialog.segment == child && childDialog.isShowing());
        // The select button keeps only the segment shown, leaving one.
        Gui.click(Gui.find(sdd, AbstractButton.class, b -> b.getIcon() == Icons.selectIcon));
        assertEquals(1, top.segments.size());
    }

    @Test
    public void openAsksBeforeDiscardingChanges() throws Exception {
        openFile(new File("examples/cadence.txt"));
        reduce();
        ReductionMatrix reduced = frame.matrix;
        String[] message = new String[1];
        // Cancelling the unsaved-data question keeps the reduced matrix loaded.
        Gui.answer("Cancel", message);
        Gui.click(Gui.button(frame, "Open ..."));
        assertTrue(message[0], message[0].contains("not been saved"));
        assertTrue(frame.matrix == reduced);
        // A missing file after Discard leaves nothing unsaved, so the next Open asks nothing.
        Gui.answer("Discard", new String[1]);
        // When the chooser appears, this picks a missing file, approves it, and queues the answer
        // for the error dialog that follows.
        Gui.whenShowing(javax.swing.JFileChooser.class, chooser -> {
            chooser.setSelectedFile(new File(dir, "missing.txt"));
            chooser.approveSelection();
            Gui.answer(0, message);
        });
        Gui.click(Gui.button(frame, "Open ..."));
        assertTrue(message[0], message[0].contains("missing.txt"));
        assertFalse(Gui.field(frame, "dataChanged"));
        openFile(piece("three.txt", THREE));
        // A newly opened piece starts unreduced.
        assertFalse(frame.matrix.reduced);
    }
}
