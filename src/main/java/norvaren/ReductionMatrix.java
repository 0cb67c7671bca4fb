/*
 * Holds a triangular chart of cells over a note sequence, where the cell at column c and row r
 * spans surface notes c through c+r, and drives reduction from the surface up to the single top
 * cell. Each reduce variant first marks which cells can be reached within the configured limits
 * and plans which child cells each parent may prune. It then visits cells column by column from
 * the right, reducing or skipping each, and rebuilds the available postcontexts once a column is
 * done. Cells report follow-up work through addUpdate, and doUpdates drains those queues until
 * they are empty. After a single tree has been selected, by IDs, by weighted random choice or
 * after Ursatz pruning, the recursive measures follow the first segment pair of each cell to score
 * it, and write and read serialize the whole chart in a fixed field order.
 */
package norvaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Random;
import java.util.Scanner;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Copying is done by MatrixCloner rather than Object.clone, and equality compares only the segment
 * sets of corresponding cells, not the name, metre, tonic or limits.
 */
public class ReductionMatrix implements Cloneable, Writeable {
    /**
     * Jagged array indexed [column][row]: matrix[c] has size-c entries, so matrix[c][r] exists
     * exactly when c+r < size. Row 0 holds the surface notes and matrix[0][size-1] is the top cell
     * spanning every note. For split r1, a cell's children are matrix[c][r1] and
     * matrix[c+r1+1][r-r1-1]; with size 4, cell [0][3] splits as [0][0]+[1][2], [0][1]+[2][1] or
     * [0][2]+[3][0].
     */
    MatrixCell[][] matrix;
    /**
     * Set true at the end of each completed reduce run, reset by clearReduction and restored from
     * the stream by read.
     */
    boolean reduced = false;
    RequiredContextSet[] requiredPostcontexts;
    /**
     * Indexed by the column just after a cell's last note: cell [c][r] is checked against entry
     * c+r+1. Entries 0 and 1 are never filled, since no cell of row 1 or more ends before column
     * 1; write and read handle entries 2 to size-1.
     */
    AvailablePostcontexts[] availablePostcontexts;
    /**
     * Volatile, so a false written from another thread is seen by the cell loops, which read it
     * after each cell.
     */
    transient volatile boolean reducing = false;
                                // Flag can be set false to stop processing
    transient NavigableSet<Integer> columnsToUpdate = new TreeSet<>();
    /**
     * Work queues drained by doUpdates: the column set above holds columns whose postcontext
     * update records must be replayed, cellsToUpdate holds cells to update, taken lowest first,
     * and cellsToPrune holds cells to prune, taken highest first.
     */
    transient NavigableSet<MatrixCell> cellsToUpdate = new TreeSet<>();
    transient NavigableSet<MatrixCell> cellsToPrune = new TreeSet<>();
    /**
     * Pruning plan built by computePruning, in the same [column][row] shape as matrix. For a
     * parent [c][r], cells1ToPrune[c][r] lists the rows of left children matrix[c][row] and
     * cells2ToPrune[c][r] the rows of right children that the parent prunes once it is finished. A
     * zero-length array in cells1ToPrune marks a child that some parent has already claimed.
     */
    transient short[][][] cells1ToPrune = null;
    transient short[][][] cells2ToPrune = null;
    /**
     * Next segment ID handed out by getNextSegID; clearReduction restarts it just above the
     * highest surface segment ID.
     */
    transient int nextSegID = 1;
    String name;
    Metre metre;
    PitchClass tonic;
    int notesLimit;             // Limit on number of notes composing a segment
    int voiceJunctionLimit;     // Limit on number of points where the voice lines jump between notes
    int divisionLimit;          // Limit on the sum of two child durations once common prime factors are divided out
    int syncopationLimit;       // Limit of syncopation for segments before reduction
    float ratioLowerLimit;      // Limit of ratios of segment durations
    float ratioUpperLimit;      // Limit of ratios of segment durations
    int maxSegs;                // Maximum number of segments per reduction cell
    /**
     * Filled by countSegments and compared against the current counts by check.
     */
    int[][] segmentCounts;
                                // Counts of segments in each cell, used to track
                                // whether segments eliminated or added



    public static ReductionMatrix fromSurface(Surface surface) {
        // Row 0 is filled from the surface, one cell per note, with each duration narrowed to
        // short and the note index passed as the cell's column.
        ReductionMatrix rm = new ReductionMatrix(surface.notes.size(),
                                    surface.metre, surface.tonic, surface.name);
        for (int i=0; i<surface.notes.size(); i++) {
            rm.matrix[i][0] = new MatrixCell(
                                    surface.notes.get(i),
                                    surface.durations.get(i).shortValue(),
                                    rm, (short) i);                             
        }
        // The constructor created the upper cells and scored them before the surface cells
        // existed, so fill recreates every cell from row 1 up and recomputes the cell scores with
        // the surface in place.
        rm.fill();
        return rm;
    }
    
    /**
     * Parses a Surface with Surface.fromVText and builds the chart from it; parse errors propagate
     * to the caller unchanged.
     */
    public static ReductionMatrix fromVText(Scanner sc) throws MusicDataFormatException, ParseException {
        return ReductionMatrix.fromSurface(Surface.fromVText(sc));
    }
    
    /**
     * Same as fromVText but parses the surface with Surface.fromHText.
     */
    public static ReductionMatrix fromHText(Scanner sc) throws MusicDataFormatException, ParseException {
        return ReductionMatrix.fromSurface(Surface.fromHText(sc));
    }
                                
    /**
     * Sets the key first; Tonality.setKey is a static call, so building or reading any matrix
     * changes the key used everywhere. Then allocates column c with size-c entries for matrix and
     * for both pruning plans, creates a blank cell at every position, surface row included, and
     * scores them. fromSurface later overwrites row 0.
     */
    public ReductionMatrix(int size, Metre metre, PitchClass tonic, String name) {
        Tonality.setKey(tonic);
        matrix = new MatrixCell[size][];
        cells1ToPrune = new short[size][][];
        cells2ToPrune = new short[size][][];
        this.metre = metre;
        this.tonic = tonic;
        this.name = name;
        requiredPostcontexts = new RequiredContextSet[size];
        availablePostcontexts = new AvailablePostcontexts[size];
        for (int i = 0; i < size; i++) {
            matrix[i] = new MatrixCell[size-i];
            cells1ToPrune[i] = new short[size-i][];
            cells2ToPrune[i] = new short[size-i][];
        }
        // Loops by row, then column; every index pair with c+r < size gets a cell.
        for (int r = 0; r < size; r++) {
            for (int c = 0; c < size-r; c++) matrix[c][r] = new MatrixCell(this, (short) c, (short) r);
        }
        computeCellScores();
    }

    protected void fill() {
        for (int r=1; r<matrix.length; r++) {
            for (int c=0; c<matrix.length-r; c++) {
                matrix[c][r] = new MatrixCell(this, (short) c, (short) r);
            }
        }
        computeCellScores();
    }

    /**
     * Stores the limits and re-marks which cells lie within them, without reducing anything.
     * Unlike the reduce methods, it leaves the pruning plan and the postcontexts untouched.
     */
    void setLimits(int segmentSizeLimit, int voiceJunctionLimit,
            int divisionLimit, float ratioLowerLimit, float ratioUpperLimit,
            int syncopationLimit, int keepMaximum) {
        this.notesLimit = segmentSizeLimit;
        this.voiceJunctionLimit = voiceJunctionLimit;
        this.divisionLimit = divisionLimit;
        this.ratioLowerLimit = ratioLowerLimit;
        this.ratioUpperLimit = ratioUpperLimit;
        this.syncopationLimit = syncopationLimit;
        this.maxSegs = keepMaximum;
        markWithinLimits();
    }

    /**
     * Two passes. Bottom-up, a cell gets the temporary REDUCED mark if its span passes the
     * syncopation limit and at least one split has both children REDUCED and an acceptable
     * duration ratio. Top-down from the top cell, markWithinLimits2 then adds WITHIN_LIMITS to the
     * cells reachable through such splits. A cell that can be built from below but lies on no path
     * from the top therefore stays unmarked.
     */
    void markWithinLimits() {
        // Clear the limit and reachability marks
        for (int r=1; r<matrix.length-1; r++) {
            for (int c=0; c<matrix.length-r; c++) {
                matrix[c][r].status.remove(MatrixCell.Status.WITHIN_LIMITS);
                matrix[c][r].status.remove(MatrixCell.Status.REDUCED);
            }
        }
        // Mark cells reachable from the surface through child pairs within limits
        for (int c=matrix.length-2; c>=0; c--) {
            for (int r=1; r<matrix.length-c; r++) {
                MatrixCell cell = matrix[c][r];
                // A cell whose own time and duration exceed the syncopation limit never gets
                // REDUCED, so nothing above can be built through it.
                if (metre.syncopation(cell.getTime(), cell.getDuration()) <= syncopationLimit) {
                    boolean childPairOK = false;
                    // The loop stops at the first acceptable split, because one is enough to mark
                    // the cell.
                    for (int r1 = 0; r1 < r && !childPairOK; r1++) {
                        MatrixCell cell1 = matrix[c][r1];
                        MatrixCell cell2 = matrix[c+r1+1][r-r1-1];
                        if (cell1.status.contains(MatrixCell.Status.REDUCED) &&
                                cell2.status.contains(MatrixCell.Status.REDUCED) &&
                                durationRatioOK(cell1, cell2)) {
                            cell.status.add(MatrixCell.Status.REDUCED);
                            childPairOK = true;
                        }
                    }
                }
            }
        }
        // Starts from the top cell; if the top cell did not get REDUCED, no cell gets
        // WITHIN_LIMITS.
        markWithinLimits2(matrix[0][matrix.length-1]);
        // Clear the temporary reachability marks
        for (int r=1; r<matrix.length; r++) {
            for (int c=0; c<matrix.length-r; c++) {
                matrix[c][r].status.remove(MatrixCell.Status.REDUCED);
            }
        }
    }

    /**
     * Recursion stops at surface cells, at cells already marked, so a shared child is visited
     * once, and at cells without REDUCED. Every acceptable split of a marked cell is followed, not
     * only the first, so every cell usable in some in-limit tree gets marked. Each call goes down
     * at least one row, so the recursion is at most size deep.
     */
    private void markWithinLimits2(MatrixCell cell) {
        // Mark this cell and, recursively, its reachable children within limits
        if (cell.row > 0 && !cell.status.contains(MatrixCell.Status.WITHIN_LIMITS) &&
                cell.status.contains(MatrixCell.Status.REDUCED)) {
            cell.status.add(MatrixCell.Status.WITHIN_LIMITS);
            for (int r = 0; r < cell.row; r++) {
                MatrixCell cell1 = matrix[cell.column][r];
                MatrixCell cell2 = matrix[cell.column+r+1][cell.row-r-1];
                if (cell1.status.contains(MatrixCell.Status.REDUCED) &&
                        cell2.status.contains(MatrixCell.Status.REDUCED) &&
                        durationRatioOK(cell1, cell2)) {
                    markWithinLimits2(cell1);
                    markWithinLimits2(cell2);
                }
            }
        }
    }

    /**
     * Trims the chart to reductions compatible with an Ursatz: first the top cell, then every
     * lower non-surface cell, from the row below the top downward. Removed harmonies are reported
     * to their reduction records and to their cell, and segments left empty are deleted. doUpdates
     * runs after each cell, so the effects of a removal spread before the cells below are
     * examined.
     */
    public void pruneToUrsatz() {
        // First loop keeps top segments with the tonic lowest and the highest note in the tonic triad
        MatrixCell cell = matrix[0][matrix.length-1];
        Iterator<Segment> i = cell.segments.iterator();
        while (i.hasNext()) {
            Segment s = i.next();
            // A top segment survives only if it has notes, its lowest note is the tonic and its
            // highest pitch class is in the tonic triad.
            if (!s.sNotes.isEmpty() && Tonality.isTonic(s.sNotes.lowest().getPitch()) &&
                    Tonality.tonic.contains(s.sNotes.highest().getPitch().toPitchClass())) {
                // Each harmony of a surviving top segment must be the tonic and have a non-empty
                // Ursatz possibility set. Others are removed through the iterator, so the loop can
                // continue over the same map.
                Iterator<Map.Entry<Harmony, ReductionRecordSet>> i2 = s.childPairMap.childMappings().iterator();
                while (i2.hasNext()) {
                    Map.Entry<Harmony, ReductionRecordSet> me = i2.next();
                    Harmony h = me.getKey();
                    if (!Tonality.isTonic(h) || h.ups == null || h.ups.isEmpty()) {
                        ReductionRecordSet rrs = me.getValue();
                        i2.remove();
                        // Every reduction record that produced the harmony is told it is gone
                        // before the cell is notified of the deletion.
                        for (ReductionRecord rr : rrs) rr.noLongerValid(h);
                        s.cell.harmonyDeleted(s, h);
                    }
                }
                // A segment whose harmony map became empty is deleted from the cell as well.
                if (s.childPairMap.isEmpty()) {
                    i.remove();
                    cell.segmentDeleted(s);
                }
            } else {
                i.remove();
                cell.segmentDeleted(s);
            }
        }
        // The top cell is marked and all queued updates are drained before any lower cell is
        // scanned.
        cell.status.add(MatrixCell.Status.URSATZPRUNED);
        doUpdates();
        // Second loop removes harmonies with no Ursatz possibilities
        //   and counts single Ursatz parents
        for (int r = matrix.length-2; r > 0; r--) {
            for (int c = 0; c < matrix.length-r; c++) {
                cell = matrix[c][r];
                i = cell.segments.iterator();
                while (i.hasNext()) {
                    Segment s = i.next();
                    Iterator<Map.Entry<Harmony, ReductionRecordSet>> i2 = s.childPairMap.childMappings().iterator();
                    while (i2.hasNext()) {
                        Map.Entry<Harmony, ReductionRecordSet> me = i2.next();
                        Harmony h = me.getKey();
                        // Here the test is isCompletelyEmpty, not the isEmpty used at the top
                        // cell, and the harmony need not be the tonic.
                        if (h.ups == null || h.ups.isCompletelyEmpty()) {
                            ReductionRecordSet rrs = me.getValue();
                            i2.remove();
                            for (ReductionRecord rr : rrs) rr.noLongerValid(h);
                            cell.harmonyDeleted(s, h);
                        } else {
                            // For a harmony with a single possibility, every child harmony pair
                            // reached through its reduction records gets a parent count:
                            // incSUIParents when the cell ends on the last note (column+row ==
                            // size-1), incSUParents otherwise. In a chart of size 6, cell [2][3]
                            // ends at note 5 and uses incSUIParents; cell [1][3] ends at note 4
                            // and uses incSUParents.
                            if (h.ups != null && h.ups.containsSingle()) {
                                ReductionRecordSet rrs = me.getValue();
                                if (cell.column + cell.row == cell.reductionMatrix.matrix.length - 1) {
                                    for (ReductionRecord rr : rrs) {
                                        Iterator<HarmonyPair> hpI = rr.childHarmonyPairIterator(h);
                                        SegmentPair sp = rr.segmentPair;
                                        while (hpI.hasNext()) {
                                            HarmonyPair hp = hpI.next();
                                            hp.incSUIParents(sp);
                                        }
                                    }
                                } else {
                                    for (ReductionRecord rr : rrs) {
                                        Iterator<HarmonyPair> hpI = rr.childHarmonyPairIterator(h);
                                        SegmentPair sp = rr.segmentPair;
                                        while (hpI.hasNext()) {
                                            HarmonyPair hp = hpI.next();
                                            hp.incSUParents(sp);
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (s.childPairMap.isEmpty()) {
                        i.remove();
                        cell.segmentDeleted(s);
                    }
                    // The mark is added inside the segment loop, so a cell with no segments to
                    // iterate does not get URSATZPRUNED.
                    cell.status.add(MatrixCell.Status.URSATZPRUNED);
                }
                // Updates are drained after every cell, not once per row.
                doUpdates();
            }
        }


    }

    /**
     * Accepts a split when d1/d2 lies within [ratioLowerLimit, ratioUpperLimit], with 0.0001 of
     * slack on each side, and when common factors can be divided out until d1+d2 is at most
     * divisionLimit. A factor is retried after each division, and a factor larger than the smaller
     * original duration ends the test with false. Example: durations 6 and 12, limit 4, ratio
     * limits admitting 0.5, and a Primes sequence yielding 2 then 3: 2 gives 3 and 6 (sum 9), 2 no
     * longer divides 3, then 3 gives 1 and 2 (sum 3), so the pair passes.
     */
    boolean durationRatioOK(MatrixCell cell1, MatrixCell cell2) {
        int d1 = cell1.duration;
        int d2 = cell2.duration;
        float r = d1 / (float) d2;
        if (r + 0.0001 < ratioLowerLimit ||
            r - 0.0001 > ratioUpperLimit) return false;
        // Check primes
        int primeLimit = Math.min(d1, d2);
        Primes pi = new Primes(2);
        int p = pi.next();
        // A pair whose sum already fits skips the loop; durations 1 and 1 with limit 2 return true
        // at once.
        while (d1+d2 > divisionLimit) {
            if (p > primeLimit) return false;
            if (d1 % p == 0 && d2 % p == 0) {
                d1 /= p;
                d2 /= p;
            } else p = pi.next();
        }
        return true;
    }

    /**
     * Assigns each child cell to at most one in-limit parent, which will prune it. Cells are
     * scanned by column left to right and by row top down, the exact reverse of the order in which
     * reduce visits them. A child therefore goes to the first parent met here, which is the last
     * parent using it through an acceptable split to be reduced, so it is pruned only when no
     * other parent still needs it. Children of cells outside the limits are never claimed through
     * this plan.
     */
    void computePruning() {
        // Only cells1ToPrune is reset, because its entries double as claim marks and must start
        // out null; every cells2ToPrune entry from row 1 up is overwritten below.
        for (short[][] column : cells1ToPrune) Arrays.fill(column, null);
        for (int c=0; c<matrix.length; c++) {
            for (int r=matrix.length-c-1; r>=1; r--) {
                List<Short> cs1 = new ArrayList<>();
                List<Short> cs2 = new ArrayList<>();
                if (matrix[c][r].status.contains(MatrixCell.Status.WITHIN_LIMITS)) {
                    for (int r1 = 0; r1 < r; r1++) {
                        if (durationRatioOK(matrix[c][r1], matrix[c+r1+1][r-r1-1])) {
                            // A null entry means no parent has claimed the child yet, and the
                            // empty array records the claim. The child's own entry is replaced
                            // with its real list when the scan reaches the child, which is safe
                            // because all of its parents come before it in this order.
                            if (cells1ToPrune[c][r1] == null) {
                                cs1.add((short) r1);
                                cells1ToPrune[c][r1] = new short[0];
                            }
                            if (cells1ToPrune[c+r1+1][r-r1-1] == null) {
                                cs2.add((short) (r-r1-1));
                                cells1ToPrune[c+r1+1][r-r1-1] = new short[0];
                            }
                        }
                    }
                }
                // Every cell from row 1 up gets an array, empty when the cell is outside the
                // limits or claims nothing, so the reduce loops can read the lengths without null
                // checks.
                cells1ToPrune[c][r] = new short[cs1.size()];
                for (int i=0; i<cells1ToPrune[c][r].length; i++) cells1ToPrune[c][r][i] = cs1.get(i);
                cells2ToPrune[c][r] = new short[cs2.size()];
                for (int i=0; i<cells2ToPrune[c][r].length; i++) cells2ToPrune[c][r][i] = cs2.get(i);
            }
        }
    }

    /**
     * Full reduction with progress printed to output and no cap on segments per cell (maxSegs 0).
     * Unlike the capped variant, this loop makes no prune calls of its own and calls
     * MatrixCell.reduce instead of reduceNoPrune. Setup order matters: clearReduction empties the
     * chart, the limits and key are set, TableCompletionPattern is initialised, and
     * markWithinLimits and computePruning must run before any cell, because the loop reads
     * WITHIN_LIMITS and the pruning plan.
     */
    public void reduce(int segmentSizeLimit, int voiceJunctionLimit, int divisionLimit,
                    float ratioLowerLimit, float ratioUpperLimit, int syncopationLimit,
                    PrintWriter output) {
        reducing = true;
        clearReduction();
        notesLimit = segmentSizeLimit;
        this.voiceJunctionLimit = voiceJunctionLimit;
        this.divisionLimit = divisionLimit;
        this.ratioLowerLimit = ratioLowerLimit;
        this.ratioUpperLimit = ratioUpperLimit;
        this.syncopationLimit = syncopationLimit;
        this.maxSegs = 0;
        Tonality.setKey(tonic);
        int size = matrix.length;
        long time = System.currentTimeMillis();
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        // Reduce upward from the bottom until the matrix is full
        TableCompletionPattern.init(segmentSizeLimit, voiceJunctionLimit);
        markWithinLimits();
        computePruning();

        // Find available contexts at next cell up
        availablePostcontexts[size-1] = new AvailablePostcontexts();
        // Column size-1 holds only a surface note, so its postcontexts can be found before the
        // loop; cells ending at note size-2 are the first to need them.
        availablePostcontexts[size-1].findAvailableContexts(matrix, size-1);
        // Columns go right to left and rows upward, so both children of each cell are finished
        // before the cell is reduced, as in markWithinLimits.
        for (int c = size-2; c >= 0; c--) {
            for (int r = 1; r < size - c; r++) {
                output.print("Cell " + c + "-" + (c + r) + ": ");
                output.flush();
                if (matrix[c][r].status.contains(MatrixCell.Status.WITHIN_LIMITS)) {
                    // n is the number of child cells the pruning plan assigns to this cell.
                    int n = cells1ToPrune[c][r].length + cells2ToPrune[c][r].length;
                    if (n == 0) output.print("reducing ");
                    else output.print("reducing and pruning " + n + " cells");
                    output.flush();
                    matrix[c][r].reduce();
                } else {
                    output.print("skipping ");
                    output.flush();
                    matrix[c][r].nonReduce();
                }
                // Returning here after a stop request leaves reduced false and skips the final
                // doUpdates.
                if (!reducing) return;
                // The memory figures printed below are read after this collection request.
                runtime.gc();
                int nSegs = 0;
                for (int c1 = 0; c1 < size; c1++) {
                    for (int r1 = 1; r1 < size - c1; r1++) {
                        if (matrix[c1][r1].segments != null) nSegs += matrix[c1][r1].segments.size();
                    }
                }
                // Reports this cell's segment count, the total over all non-surface cells, whole
                // seconds elapsed, used heap (total minus free) and heap still obtainable (free
                // plus max minus total), both in MB of 1048576 bytes.
                output.println(String.format(
                        ". Done: %d segments, %d total. Time: %ds; memory: %.1fMB (%.1fMB free).",
                        matrix[c][r].segments == null ? 0 : matrix[c][r].segments.size(),
                        nSegs,
                        (System.currentTimeMillis()-time)/1000,
                        (runtime.totalMemory() - runtime.freeMemory())/1048576.0,
                        (runtime.freeMemory()+maxMemory-runtime.totalMemory())/1048576.0));
                output.flush();
            }
            // Once every cell starting at column c is done, the postcontexts at c are found; cells
            // ending at note c-1 all start further left, so they are reduced later and can use
            // them. Columns 0 and 1 are skipped because no non-surface cell ends before column 1.
            if (c > 1) {
                availablePostcontexts[c] = new AvailablePostcontexts();
                availablePostcontexts[c].findAvailableContexts(matrix, c);
            }
        }
        // Drains any updates the cells have left queued before the run is marked complete.
        doUpdates();
        reducing = false;
        reduced = true;
    }

    /**
     * Like the full reduction, but keeps at most keepMaximum segments per cell, ranked by best
     * overall score, and prunes the planned children from this loop. A keepMaximum of zero or less
     * falls back to the uncapped version.
     */
    public void reduce(int segmentSizeLimit, int voiceJunctionLimit, int divisionLimit,
                    float ratioLowerLimit, float ratioUpperLimit, int syncopationLimit,
                    PrintWriter output, int keepMaximum) {
        if (keepMaximum <= 0) {
            reduce(segmentSizeLimit, voiceJunctionLimit, divisionLimit,
                    ratioLowerLimit, ratioUpperLimit, syncopationLimit, output);
            return;
        }
        reducing = true;
        clearReduction();
        notesLimit = segmentSizeLimit;
        this.voiceJunctionLimit = voiceJunctionLimit;
        this.divisionLimit = divisionLimit;
        this.ratioLowerLimit = ratioLowerLimit;
        this.ratioUpperLimit = ratioUpperLimit;
        this.syncopationLimit = syncopationLimit;
        this.maxSegs = keepMaximum;
        Tonality.setKey(tonic);
        int size = matrix.length;
        long time = System.currentTimeMillis();
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        // Reduce upward from the bottom until the matrix is full
        TableCompletionPattern.init(segmentSizeLimit, voiceJunctionLimit);
        markWithinLimits();
        computePruning();

        // Find available contexts at next cell up
        availablePostcontexts[size-1] = new AvailablePostcontexts();
        availablePostcontexts[size-1].findAvailableContexts(matrix, size-1);
        for (int c = size-2; c >= 0; c--) {
            for (int r = 1; r < size - c; r++) {
                output.print("Cell " + c + "-" + (c + r) + ": ");
                output.flush();
                if (matrix[c][r].status.contains(MatrixCell.Status.WITHIN_LIMITS)) {
                    int n = cells1ToPrune[c][r].length + cells2ToPrune[c][r].length;
                    if (n == 0) output.print("reducing ");
                    else output.print("reducing and pruning " + n + " cells");
                    output.flush();
                    // reduceNoPrune leaves pruning to the explicit loops below, which run only
                    // after the cap has been applied to this cell.
                    matrix[c][r].reduceNoPrune();
                } else {
                    output.print("skipping ");
                    output.flush();
                    matrix[c][r].nonReduce();
                }
                if (!reducing) return;
                // Prune the segments here
                if (matrix[c][r].segments != null) {
                    // Segments are sorted by descending best score. Ties fall back to the
                    // segments' own ordering, because a TreeSet treats a comparison of 0 as a
                    // duplicate and would drop equal-score segments. Example with keepMaximum 2
                    // and scores 5, 3, 3, 1: positions 0 and 1 (the 5 and one of the 3s) are kept,
                    // and positions 2 and 3 are deleted.
                    NavigableSet<Segment> segs = new TreeSet<>(new Comparator<Segment>() {
                        @Override
                        public int compare(Segment s1, Segment s2) {
                            double score1 = s1.getBestOverallScore();
                            double score2 = s2.getBestOverallScore();
                            if (score1 > score2) return -1;
                            if (score1 < score2) return 1;
                            return s1.compareTo(s2);
                        }
                    });
                    segs.addAll(matrix[c][r].segments);
                    int i = 0;
                    for (Segment seg : segs) {
                        // i advances for every segment, so exactly the first keepMaximum in
                        // ranking order survive.
                        if (i++ >= keepMaximum) seg.deleteNoUpdate();
                    }
                }
                // Planned right children are pruned first, then left children, each list walked
                // from its end. The right child's column is c+r-r2: for parent [0][3] and r2 = 1
                // the child is [2][1], spanning notes 2 to 3.
                for (int i=cells2ToPrune[c][r].length-1; i>=0; i--) {
                    int r2 = cells2ToPrune[c][r][i];
                    matrix[c+r-r2][r2].prune();
                }
                for (int i=cells1ToPrune[c][r].length-1; i>=0; i--) {
                    matrix[c][cells1ToPrune[c][r][i]].prune();
                }
                runtime.gc();
                int nSegs = 0;
                for (int c1 = 0; c1 < size; c1++) {
                    for (int r1 = 1; r1 < size - c1; r1++) {
                        if (matrix[c1][r1].segments != null) nSegs += matrix[c1][r1].segments.size();
                    }
                }
                output.println(String.format(
                        ". Done: %d segments, %d total. Time: %ds; memory: %.1fMB (%.1fMB free).",
                        matrix[c][r].segments == null ? 0 : matrix[c][r].segments.size(),
                        nSegs,
                        (System.currentTimeMillis()-time)/1000,
                        (runtime.totalMemory() - runtime.freeMemory())/1048576.0,
                        (runtime.freeMemory()+maxMemory-runtime.totalMemory())/1048576.0));
                output.flush();
            }
            if (c > 1) {
                availablePostcontexts[c] = new AvailablePostcontexts();
                availablePostcontexts[c].findAvailableContexts(matrix, c);
            }
        }
        doUpdates();
        reducing = false;
        reduced = true;
    }

    /**
     * Runs the capped reduction while tracking, cell by cell, where the segment held by the
     * matching cell of compare ranks among this cell's segments. It prints that rank as a position
     * and a percentage, and returns false as soon as the reference segment falls outside the kept
     * keepMaximum or the run is stopped. True means every reference segment survived. compare must
     * have the same size, since its cells are read at the same indices.
     */
    public boolean reduceCompare(int segmentSizeLimit, int voiceJunctionLimit, int divisionLimit,
                    float ratioLowerLimit, float ratioUpperLimit, int syncopationLimit,
                    PrintWriter output, int keepMaximum, ReductionMatrix compare) {
        reducing = true;
        clearReduction();
        notesLimit = segmentSizeLimit;
        this.voiceJunctionLimit = voiceJunctionLimit;
        this.divisionLimit = divisionLimit;
        this.ratioLowerLimit = ratioLowerLimit;
        this.ratioUpperLimit = ratioUpperLimit;
        this.syncopationLimit = syncopationLimit;
        this.maxSegs = keepMaximum;
        Tonality.setKey(tonic);
        int size = matrix.length;
        long time = System.currentTimeMillis();
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        // Reduce upward from the bottom until the matrix is full
        TableCompletionPattern.init(segmentSizeLimit, voiceJunctionLimit);
        markWithinLimits();
        computePruning();

        // Find available contexts at next cell up
        availablePostcontexts[size-1] = new AvailablePostcontexts();
        availablePostcontexts[size-1].findAvailableContexts(matrix, size-1);
        for (int c = size-2; c >= 0; c--) {
            for (int r = 1; r < size - c; r++) {
                output.print("Cell " + c + "-" + (c + r) + ": ");
                output.flush();
                if (matrix[c][r].status.contains(MatrixCell.Status.WITHIN_LIMITS)) {
                    int n = cells1ToPrune[c][r].length + cells2ToPrune[c][r].length;
                    if (n == 0) output.print("reducing ");
                    else output.print("reducing and pruning " + n + " cells");
                    output.flush();
                    matrix[c][r].reduceNoPrune();
                } else {
                    output.print("skipping ");
                    output.flush();
                    matrix[c][r].nonReduce();
                }
                if (!reducing) return false;
                // Prune the segments here
                Segment compareSeg = null;
                SegmentSet compareSegs = compare.matrix[c][r].segments;
                // foundIndex -2: compare has no segment here, so nothing is reported. -1: a
                // reference segment exists but was not found among this cell's segments. 0 or
                // more: its position in the ranking.
                int foundIndex = -2;
                if (compareSegs != null && compareSegs.size() > 0) {
                    // find that segment and measure score
                    compareSeg = compareSegs.first(); // assuming should be only one
                                // selected segment; compare should contain just one segment
                    foundIndex = -1;
                }

                boolean kept = true;
                double foundProportion = 0;
                if (matrix[c][r].segments != null) {
                    NavigableSet<Segment> segs = new TreeSet<>(new Comparator<Segment>() {
                        @Override
                        public int compare(Segment s1, Segment s2) {
                            double score1 = s1.getBestOverallScore();
                            double score2 = s2.getBestOverallScore();
                            if (score1 > score2) return -1;
                            if (score1 < score2) return 1;
                            return s1.compareTo(s2);
                        }
                    });
                    segs.addAll(matrix[c][r].segments);
                    int i = 0;
                    for (Segment seg : segs) {
                        if (seg.equals(compareSeg)) {
                            foundIndex = i;
                            // Example: index 4 among 20 segments gives a proportion of 5/20,
                            // printed as no. 5 at 25%; with keepMaximum 4 that index is past the
                            // cap, so kept becomes false.
                            foundProportion = (double) (foundIndex + 1) / segs.size();
                            if (i >= keepMaximum) kept = false;
                        }
                        if (i++ >= keepMaximum) seg.deleteNoUpdate();
                    }
                }
                for (int i=cells2ToPrune[c][r].length-1; i>=0; i--) {
                    int r2 = cells2ToPrune[c][r][i];
                    matrix[c+r-r2][r2].prune();
                }
                for (int i=cells1ToPrune[c][r].length-1; i>=0; i--) {
                    matrix[c][cells1ToPrune[c][r][i]].prune();
                }
                runtime.gc();
                int nSegs = 0;
                for (int c1 = 0; c1 < size; c1++) {
                    for (int r1 = 1; r1 < size - c1; r1++) {
                        if (matrix[c1][r1].segments != null) nSegs += matrix[c1][r1].segments.size();
                    }
                }
                output.println(String.format(
                        ". Done: %d segments, %d total. Time: %ds; memory: %.1fMB (%.1fMB free).",
                        matrix[c][r].segments == null ? 0 : matrix[c][r].segments.size(),
                        nSegs,
                        (System.currentTimeMillis()-time)/1000,
                        (runtime.totalMemory() - runtime.freeMemory())/1048576.0,
                        (runtime.freeMemory()+maxMemory-runtime.totalMemory())/1048576.0));
                if (foundIndex == -1) output.println("!!!! Comparison segment not found");
                else if (foundIndex >= 0) {
                    output.println(
                            String.format("  Comparison segment no. %d, at %d%%",
                            foundIndex+1, (int) Math.round(foundProportion * 100)) +
                                    (kept ? "; kept" : "; not kept!!!!"));
                    // Returning here leaves the chart partly reduced, with reducing still true and
                    // reduced false.
                    if (!kept) return false;
                }
                output.flush();
            }
            if (c > 1) {
                availablePostcontexts[c] = new AvailablePostcontexts();
                availablePostcontexts[c].findAvailableContexts(matrix, c);
            }
        }
        doUpdates();
        reducing = false;
        reduced = true;
        return true;
    }

    /**
     * Capped reduction that reports through a Reducer instead of printing text. Each cell decides
     * through reduceNoPruneIfInLimits whether to reduce. After the cap is applied, in-limit cells
     * are reported, and the planned children are pruned with the reducer passed along. A
     * keepMaximum of zero or less falls back to the uncapped Reducer version.
     */
    public void reduce(int segmentSizeLimit, int voiceJunctionLimit, int divisionLimit,
                    float ratioLowerLimit, float ratioUpperLimit, int syncopationLimit,
                    int keepMaximum, Reducer reducer) {
        if (keepMaximum <= 0) {
            reduce(segmentSizeLimit, voiceJunctionLimit, divisionLimit,
                    ratioLowerLimit, ratioUpperLimit, syncopationLimit, reducer);
            return;
        }
        clearReduction();
        notesLimit = segmentSizeLimit;
        this.voiceJunctionLimit = voiceJunctionLimit;
        this.divisionLimit = divisionLimit;
        this.ratioLowerLimit = ratioLowerLimit;
        this.ratioUpperLimit = ratioUpperLimit;
        this.syncopationLimit = syncopationLimit;
        this.maxSegs = keepMaximum;
        Tonality.setKey(tonic);
        int size = matrix.length;
        Runtime runtime = Runtime.getRuntime();
        // Reduce upward from the bottom until the matrix is full
        TableCompletionPattern.init(segmentSizeLimit, voiceJunctionLimit);
        markWithinLimits();
        computePruning();

        // Find available contexts at next cell up
        availablePostcontexts[size-1] = new AvailablePostcontexts();
        availablePostcontexts[size-1].findAvailableContexts(matrix, size-1);
        reducer.reportMatrixStarted(this);
        for (int c = size-2; c >= 0; c--) {
            for (int r = 1; r < size - c; r++) {
                matrix[c][r].reduceNoPruneIfInLimits(reducer);
                // reducing is read here but not set by this method; if it is false when the run
                // starts, the loop ends after the first cell with reduced still false.
                if (!reducing) return;
                // Prune the segments here
                if (matrix[c][r].segments != null) {
                    NavigableSet<Segment> segs = new TreeSet<>(new Comparator<Segment>() {
                        @Override
                        public int compare(Segment s1, Segment s2) {
                            double score1 = s1.getBestOverallScore();
                            double score2 = s2.getBestOverallScore();
                            if (score1 > score2) return -1;
                            if (score1 < score2) return 1;
                            return s1.compareTo(s2);
                        }
                    });
                    segs.addAll(matrix[c][r].segments);
                    int i = 0;
                    for (Segment seg : segs) {
                        if (i++ >= keepMaximum) seg.deleteNoUpdate();
                    }
                }
                if (matrix[c][r].status.contains(MatrixCell.Status.WITHIN_LIMITS)) {
                    reducer.reportCellFinishedAndLimited(matrix[c][r]);
                }
                for (int i=cells2ToPrune[c][r].length-1; i>=0; i--) {
                    int r2 = cells2ToPrune[c][r][i];
                    matrix[c+r-r2][r2].prune(reducer);
                }
                for (int i=cells1ToPrune[c][r].length-1; i>=0; i--) {
                    matrix[c][cells1ToPrune[c][r][i]].prune(reducer);
                }
                runtime.gc();
            }
            if (c > 1) {
                availablePostcontexts[c] = new AvailablePostcontexts();
                availablePostcontexts[c].findAvailableContexts(matrix, c);
            }
        }
        doUpdates();
        reducer.reportMatrixFinished(this);
        reducing = false;
        reduced = true;
    }

    /**
     * Uncapped reduction with Reducer reporting. reduceIfInLimits lets each cell choose between
     * reducing and skipping, and no explicit pruning loop runs here. As in the capped Reducer
     * version, reducing is only read, never set to true.
     */
    public void reduce(int segmentSizeLimit, int voiceJunctionLimit, int divisionLimit,
                    float ratioLowerLimit, float ratioUpperLimit, int syncopationLimit,
                    Reducer reducer) {
        clearReduction();
        notesLimit = segmentSizeLimit;
        this.voiceJunctionLimit = voiceJunctionLimit;
        this.divisionLimit = divisionLimit;
        this.ratioLowerLimit = ratioLowerLimit;
        this.ratioUpperLimit = ratioUpperLimit;
        this.syncopationLimit = syncopationLimit;
        this.maxSegs = 0;
        Tonality.setKey(tonic);
        int size = matrix.length;
        Runtime runtime = Runtime.getRuntime();
        // Reduce upward from the bottom until the matrix is full
        TableCompletionPattern.init(segmentSizeLimit, voiceJunctionLimit);
        markWithinLimits();
        computePruning();

        // Find available contexts at next cell up
        availablePostcontexts[size-1] = new AvailablePostcontexts();
        availablePostcontexts[size-1].findAvailableContexts(matrix, size-1);
        reducer.reportMatrixStarted(this);
        for (int c = size-2; c >= 0; c--) {
            for (int r = 1; r < size - c; r++) {
                matrix[c][r].reduceIfInLimits(reducer);
                if (!reducing) return;
                runtime.gc();
            }
            if (c > 1) {
                availablePostcontexts[c] = new AvailablePostcontexts();
                availablePostcontexts[c].findAvailableContexts(matrix, c);
            }
        }
        doUpdates();
        reducer.reportMatrixFinished(this);
        reducing = false;
        reduced = true;
    }

    /**
     * Prepares the chart for a best-first search instead of reducing cell by cell. It sets the
     * limits and the within-limits marks but builds no pruning plan, then returns a new
     * BestFirstMatrixSearch over this matrix. On return, reducing is still true and reduced is
     * still false.
     */
    public BestFirstMatrixSearch reduceBFS(int segmentSizeLimit, int voiceJunctionLimit,
                    int divisionLimit, float ratioLowerLimit, float ratioUpperLimit,
                    int syncopationLimit, PrintWriter output) {
        reducing = true;
        clearReduction();
        notesLimit = segmentSizeLimit;
        this.voiceJunctionLimit = voiceJunctionLimit;
        this.divisionLimit = divisionLimit;
        this.ratioLowerLimit = ratioLowerLimit;
        this.ratioUpperLimit = ratioUpperLimit;
        this.syncopationLimit = syncopationLimit;
        this.maxSegs = 0;
        Tonality.setKey(tonic);
        int size = matrix.length;
        long time = System.currentTimeMillis();
        Runtime runtime = Runtime.getRuntime();
        long maxMemory = runtime.maxMemory();
        TableCompletionPattern.init(segmentSizeLimit, voiceJunctionLimit);
        markWithinLimits();

        // Find available contexts at next cell up
        availablePostcontexts[size-1] = new AvailablePostcontexts();
        availablePostcontexts[size-1].findAvailableContexts(matrix, size-1);
        // Postcontexts are built cumulatively from the right: entry c is a clone of entry c+1 plus
        // the pitches of the first segment in surface cell c. With size 6, entry 5 comes from
        // findAvailableContexts, entry 4 adds note 4's pitches to a clone of it, and so on down to
        // entry 2.
        for (int c = size-2; c > 1; c--) {
            availablePostcontexts[c] = availablePostcontexts[c+1].clone();
            availablePostcontexts[c].add(matrix[c][0].segments.first().sNotes.noTiePitches);
        }
        return new BestFirstMatrixSearch(this);

    }

    /**
     * Prints rows from the top down. matrix[row].length is size-row, which is also the number of
     * cells in row row, so the inner loop covers that row exactly.
     */
    public void print() {
        for (int row=matrix.length-1; row>=0; row--) {
            System.out.println("Level " + row + " ***********************");
            for (int col=0; col<matrix[row].length; col++) {
                System.out.println("  Column " + col + " ======================");
                matrix[col][row].print();
            }
        }
    }

    @Override
    public ReductionMatrix clone() {
        return (new MatrixCloner(this)).doClone();
    }

    /**
     * Queues a column whose postcontext update record doUpdates will replay; adding the same
     * column twice has no effect.
     */
    void addUpdate(int column) {
        columnsToUpdate.add(column);
    }

    /**
     * The cell is taken out of the prune queue first, so it is pruned only after its pending
     * update has run; doUpdates puts it back into that queue once it is updated.
     */
    void addUpdate(MatrixCell cell) {
        cellsToPrune.remove(cell);
        cellsToUpdate.add(cell);
    }

    /**
     * Wraps doUpdates with start and finish reports to the reducer.
     */
    void doUpdates(Reducer reducer) {
        reducer.reportMatrixUpdatingStarted(this);
        doUpdates();
        reducer.reportMatrixUpdatingFinished(this);
    }
    
    /**
     * Drains three queues with a fixed priority. Each pass takes the lowest pending column first.
     * Only when no columns remain does it take the lowest cell to update, which then moves to the
     * prune queue. Pruning, highest cell first, happens only when both other queues are empty.
     * Work created during a step is picked up on later passes, and the loop ends only when all
     * three queues are empty.
     */
    void doUpdates() {
        Integer col = null;
        MatrixCell cell = null;
        do {
            col = columnsToUpdate.pollFirst();
            if (col != null) {
                availablePostcontexts[col].updateRecord.doUpdate(matrix, col);
            } else {
                cell = cellsToUpdate.pollFirst();
                if (cell != null) {
                    cellsToPrune.add(cell);
                    cell.updateRecord.doUpdates();
                } else {
                    cell = cellsToPrune.pollLast();
                    if (cell != null) {
                        cell.updateRecord.doPruning();
                    }
                }
            }
        } while (col != null || cell != null);
    }
    
    /**
     * Resets every non-surface cell and drops all postcontexts. Segment numbering restarts just
     * above the highest ID found in the surface cells, so new segments do not reuse surface IDs.
     * Example: surface IDs 1 to 12 give nextSegID 13; with no surface segments it stays 1.
     */
    public void clearReduction() {
        for (int r=matrix.length-1; r>0; r--) {
            for (int c=0; c<matrix.length-r; c++) {
                matrix[c][r].reset();
            }
        }
        for (int c = 0; c < matrix.length; c++) {
            availablePostcontexts[c] = null;
            requiredPostcontexts[c] = null;
        }
        reduced = false;
        nextSegID = 1;
        for (int c = matrix.length-1; c >= 0; c--) {
            for (Segment s : matrix[c][0].segments) {
                if (s.id >= nextSegID) nextSegID = s.id + 1;
            }
        }
    }

    /**
     * Two charts are equal when they have the same size and each pair of corresponding cells holds
     * equal segment sets, with null matching only null.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof ReductionMatrix) {
            ReductionMatrix rm = (ReductionMatrix) o;
            int thisSize = matrix.length;
            int rmSize = rm.matrix.length;
            if (thisSize != rmSize) return false;
            for (int r=0; r<thisSize; r++) {
                for (int c=0; c<thisSize-r; c++) {
                    SegmentSet thisSegs = matrix[c][r].segments;
                    SegmentSet rmSegs = rm.matrix[c][r].segments;
                    if (thisSegs != null) {
                        if (rmSegs == null) return false;
                        if (!thisSegs.equals(rmSegs)) return false;
                    } else if (rmSegs != null) return false;
                }
            }
            return true;
        } else return false;
    }

    /**
     * True when, cell by cell, this chart's segments include all of rm's. Cells where rm holds
     * null impose no condition, and charts of different sizes never contain each other.
     */
    public boolean contains(ReductionMatrix rm) {
        int thisSize = matrix.length;
        int rmSize = rm.matrix.length;
        if (thisSize != rmSize) return false;
        for (int r=0; r<thisSize; r++) {
            for (int c=0; c<thisSize-r; c++) {
                SegmentSet thisSegs = matrix[c][r].segments;
                SegmentSet rmSegs = rm.matrix[c][r].segments;
                if (rmSegs != null) {
                    if (thisSegs == null) return false;
                    if (!thisSegs.containsAll(rmSegs)) return false;
                }
            }
        }
        return true;
    }

    /**
     * Reads groups of column, row and segment ID, each followed by a lone ; token, which is the
     * format selectionIDs writes, such as 0 3 17 ; 0 1 5 ;. For each group it selects the cell and
     * then the segment with that ID. A missing ID prints a message and returns false at once,
     * leaving earlier selections in place. Non-numeric tokens make Scanner.nextInt throw. Success
     * means the top cell is left with exactly one segment.
     */
    boolean selectFromIDs(String selection) {
        Scanner scanner = new Scanner(selection);
        while (scanner.hasNext()) {
            int col = scanner.nextInt();
            int row = scanner.nextInt();
            int segID = scanner.nextInt();
            if (!scanner.next().equals(";"))
                    throw new IllegalArgumentException("Bad selection string " + selection);
            matrix[col][row].select();
            Iterator<Segment> segI = matrix[col][row].segments.iterator();
            boolean notFound = true;
            while (notFound && segI.hasNext()) {
                Segment seg = segI.next();
                if (seg.id == segID) {
                    notFound = false;
                    seg.select();
                }
            }
            if (notFound) {
                System.out.println("Failed to find segment with ID " + segID + " in " + col + "/" + row);
                return false;
            }
        }
        return matrix[0][matrix.length-1].segments.size() == 1;
    }

    /**
     * Same as selectFromIDs, but before selecting each cell and each segment it prints whether one
     * fixed reduction record is present, using rrPresent with hard-coded arguments, so its output
     * shows at which step that record is removed.
     */
    boolean selectFromIDsDebug(String selection) {
        Scanner scanner = new Scanner(selection);
        while (scanner.hasNext()) {
            int col = scanner.nextInt();
            int row = scanner.nextInt();
            int segID = scanner.nextInt();
            if (!scanner.next().equals(";"))
                    throw new IllegalArgumentException("Bad selection string " + selection);
            System.out.println("Selecting " + col + "-" + (col+row) + " " +
                    (rrPresent(2898, "Bb", "D", "F",
                            Inheritance.BOTH, 1856, 606) ? " BOTH rr present" : " BOTH rr absent"));
            matrix[col][row].select();
            Iterator<Segment> segI = matrix[col][row].segments.iterator();
            boolean notFound = true;
            while (notFound && segI.hasNext()) {
                Segment seg = segI.next();
                if (seg.id == segID) {
                    notFound = false;
                    System.out.println("Selecting " + segID + (rrPresent(2898, "Bb", "D", "F",
                            Inheritance.BOTH, 1856, 606) ? " BOTH rr present" : " BOTH rr absent"));
                    seg.select();
                }
            }
            if (notFound) {
                System.out.println("Failed to find segment with ID " + segID + " in " + col + "/" + row);
                return false;
            }
        }
        return matrix[0][matrix.length-1].segments.size() == 1;
    }

    /**
     * Picks a top segment with probability proportional to the size in its SegmentSizeAnnotation,
     * records the choice in the top cell's CellSelectionAnnotation, selects it and lets it choose
     * its descendants at random. Both annotation kinds must already be attached, because they are
     * cast without checks. Returns 1 for an empty top cell, 0 when a selection fails or
     * selectionOK rejects the result, and otherwise the value from selectChildrenAtRandom.
     */
    double selectAtRandom(Random r) {
        MatrixCell topCell = matrix[0][matrix.length-1];
        if (topCell.segments.isEmpty()) return 1;
        double sumSizes = 0;
        for (Segment s : topCell.segments) sumSizes += ((SegmentSizeAnnotation) s.annotation).size;
        // Example: sizes 3 and 5 give sumSizes 8 and s from 0 to 7. For s = 4, the first segment
        // leaves 4-3 = 1 and the second leaves 1-5 = -4, so the second is chosen. The first wins
        // for s 0 to 2 and the second for s 3 to 7, which is 3 in 8 and 5 in 8.
        double s = Math.floor(r.nextDouble()*sumSizes);
        Iterator<Segment> segI = topCell.segments.iterator();
        Segment seg = null;
        while (s >= (double) 0) {
            seg = segI.next();
            s -= ((SegmentSizeAnnotation) seg.annotation).size;
        }
        ((CellSelectionAnnotation) topCell.annotation).recordSelection(seg);
        if (seg.select()) {
            double d=seg.selectChildrenAtRandom(r);
            if (selectionOK()) return d;
            else return 0;
        } else {
            return 0;
        }
    }

    /**
     * Weighted choice over pairs of top segment and Ursatz possibility rather than over segments
     * alone. The annotations are recomputed first, every upSizes entry adds to the total, and the
     * walk below stops at the possibility where s drops below zero. The chosen segment is
     * selected, committed to that possibility, and its children are chosen consistently with it.
     */
    double selectAtRandomUS(Random r) {
        new SegmentSizeAnnotationUS().annotate(this);
        MatrixCell topCell = matrix[0][matrix.length-1];
        if (topCell.segments.isEmpty()) return 1;
        double sumSizes = 0;
        for (Segment s : topCell.segments) {
            SegmentSizeAnnotationUS a = (SegmentSizeAnnotationUS) s.annotation;
            for (int i=0; i<a.upSizes.length; i++) sumSizes += a.upSizes[i];
        }
        double s = Math.floor(r.nextDouble()*sumSizes);
        Iterator<Segment> segI = topCell.segments.iterator();
        Segment seg = null;
        UrsatzPossibility up = null;
        while (s >= (double) 0) {
            seg = segI.next();
            SegmentSizeAnnotationUS a = (SegmentSizeAnnotationUS) seg.annotation;
            Iterator<UrsatzPossibility> upI = a.ups.iterator();
            // The i-th upSizes entry is paired with the i-th element of the ups iterator, so the
            // two must be in the same order. The inner loop stops within a segment once s goes
            // negative, leaving up on the chosen possibility.
            for (int i=0; s >= 0 && i<a.upSizes.length; i++) {
                up = upI.next();
                s -= a.upSizes[i];
            }
        }
        ((CellSelectionAnnotation) topCell.annotation).recordSelection(seg);
        if (seg.select() && seg.selectUP(up, false)) {
            double d=seg.selectChildrenAtRandomUS(r, up, true);
            if (selectionOK()) return d;
            else return 0;
        } else {
            return 0;
        }
    }

    /**
     * Checks the chart against the recorded selection. A non-surface cell with a selected ID must
     * hold exactly that one segment, and that segment must still have child segment pairs. A cell
     * with a negative ID must be empty. Every non-surface cell needs a CellSelectionAnnotation.
     */
    boolean selectionOK() {
        for (int r=1; r<matrix.length; r++) {
            for (int c=0; c<matrix.length-r; c++) {
                MatrixCell cell = matrix[c][r];
                int id = ((CellSelectionAnnotation) cell.annotation).selectedID;
                if (id >= 0) {
                    SegmentSet ss = cell.segments;
                    if (ss.size() != 1) return false;
                    Segment seg = ss.first();
                    if (seg.id != id) return false;
                    if (seg.childSegmentPairs().isEmpty()) return false;
                } else {
                    SegmentSet ss = cell.segments;
                    if (ss.size() > 0) return false;
                }
            }
        }
        return true;
    }

    /**
     * Clears the annotations of every segment in every cell, surface included; cell annotations
     * are left alone.
     */
    void removeAnnotations() {
        for (int c=0; c<matrix.length; c++) {
            for (int r=matrix.length-c-1; r>=0; r--) {
                for (Segment s : matrix[c][r].segments) s.annotation = null;
            }
        }    
    }

    /**
     * Writes column, row, ID and ; for every cell whose selected ID is not -1, columns left to
     * right and rows top down, joined by single spaces, such as 0 2 9 ; 0 1 4 ; 0 0 1 ;.
     * selectFromIDs reads this back. Surface cells are included, so they also need a
     * CellSelectionAnnotation.
     */
    String selectionIDs() {
        StringBuilder sb = new StringBuilder();
        String gap = "";
        for (int c=0; c<matrix.length; c++) {
            for (int r=matrix.length-c-1; r>=0; r--) {
                MatrixCell cell = matrix[c][r];
                int selection = ((CellSelectionAnnotation) cell.annotation).selectedID;
                if (selection != -1) {
                    sb.append(gap+c+" "+r+" "+selection+" ;");
                    gap = " ";
                }
            }
        }
        return sb.toString();
    }

    int numReductionSegments() {
        return numReductionSegments(matrix[0][matrix.length-1]);
    }

    /**
     * Counts the non-surface cells of the tree reached by following each cell's first segment pair
     * from the top, so the count describes one tree, as after a selection. Example: top [0][2]
     * over [0][1] and [2][0], with [0][1] over two surface cells, gives 2.
     */
    private int numReductionSegments(MatrixCell cell) {
        if (cell.row == 0) return 0;
        SegmentPair sp = cell.segmentPairs[0];
        int num1 = numReductionSegments(sp.firstSegment.cell);
        int num2 = numReductionSegments(sp.secondSegment.cell);
        return 1 + num1 + num2;
    }

    /**
     * Counts note onsets that are new at their level. For each cell's first segment, every Note
     * not tied from before is looked up in the nearest non-empty cell above in the same column. It
     * counts when there is no such cell or when that cell's first segment lacks the note. If the
     * parent has it, the neighbouring cell is checked for a Note of the same pitch built with true
     * as its second argument, and the note counts when that is absent.
     */
    int countNotes() {
        int count = 0;
        int matrixSize = matrix.length;
        for (int r=0; r<matrixSize; r++) {
            for (int c=0; c<matrixSize-r; c++) {
                SegmentSet ss = matrix[c][r].segments;
                if (!ss.isEmpty()) {
                    SNoteSet sns = ss.first().sNotes;
                    for (SNote sn : sns) {
                        if (sn instanceof Note) {
                            Note n = (Note) sn;
                            if (!n.tieBefore()) {
                                // Find the note's parent
                                boolean sameParent = false;
                                boolean parentNotFound = true;
                                // r2 scans upward from r+1 and stops at the first cell with
                                // segments; if none is found, sameParent stays false and the note
                                // counts.
                                int r2 = r+1;
                                while (parentNotFound && r2 < matrixSize-c) {
                                    SegmentSet ss2 = matrix[c][r2].segments;
                                    if (!ss2.isEmpty()) {
                                        parentNotFound = false;
                                        sameParent = (ss2.first().sNotes.contains(n));
                                    } else r2++;                                        
                                 }
                                if (!sameParent) count++;                                
                                else {
                                    // With the parent at row r2, the rest of its span starts at
                                    // column c+r+1 with row r2-r-1; c = 0, r = 1, r2 = 3 gives
                                    // [2][1].
                                    SegmentSet ss2 = matrix[c+r+1][r2-r-1].segments;
                                    if (ss2 != null && !ss2.isEmpty()) {
                                        if (!ss2.first().sNotes.contains(new Note(n.pitch, true))) count++;
                                    } else {
                                        // An empty or null neighbour subtracts 10000 before adding
                                        // one, so any such case drives the total far below zero.
                                        count -= 10000;
                                        count++;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return count;
    }

    int maxDepth() {
        return maxDepth(matrix[0][matrix.length-1]);
    }

    /**
     * Height of the same first-pair tree, with a surface cell counting 1: top [0][2] over [0][1]
     * (itself over two surface cells) and [2][0] gives 3.
     */
    private int maxDepth(MatrixCell cell) {
        if (cell.row == 0) return 1;
        SegmentPair sp = cell.segmentPairs[0];
        int length1 = maxDepth(sp.firstSegment.cell);
        int length2 = maxDepth(sp.secondSegment.cell);
        if (length1 > length2) return 1 + length1;
        else return 1 + length2;
    }

    /**
     * Mean, over the tree's non-surface cells, of the longer child duration divided by the
     * shorter. A chart of one note has no such cells and gives 0.0/0, which is NaN.
     */
    double aveDurationRatio() {
        return totalDurationRatio(matrix[0][matrix.length-1]) / (double) numReductionSegments();
    }

    /**
     * Each cell adds its child ratio folded to at least 1: durations 2 and 6 add 3 in either
     * order.
     */
    double totalDurationRatio(MatrixCell cell) {
        if (cell.row == 0) return 0;
        SegmentPair sp = cell.segmentPairs[0];
        double ratio = (double) sp.firstSegment.cell.duration / (double) sp.secondSegment.cell.duration;
        if (ratio < 1) ratio = (double) 1 / ratio;
        double ratio1 = totalDurationRatio(sp.firstSegment.cell);
        double ratio2 = totalDurationRatio(sp.secondSegment.cell);
        return ratio + ratio1 + ratio2;
    }

    int countShortLong() {
        return countShortLong(matrix[0][matrix.length-1]);
    }

    /**
     * Counts cells whose first child is strictly shorter than the second; equal durations do not
     * count.
     */
    int countShortLong(MatrixCell cell) {
        if (cell.row == 0) return 0;
        SegmentPair sp = cell.segmentPairs[0];
        int count1 = countShortLong(sp.firstSegment.cell);
        int count2 = countShortLong(sp.secondSegment.cell);
        if (sp.firstSegment.cell.duration < sp.secondSegment.cell.duration) return 1 + count1 + count2;
        else return count1 + count2;
    }

    int countSyncopation(int[] beats) {
        return countSyncopation(matrix[0][matrix.length-1], beats);
    }

    /**
     * Counts cells whose duration exceeds beats at their start column; beats needs an entry for
     * every column that starts a tree cell.
     */
    int countSyncopation(MatrixCell cell, int[] beats) {
        if (cell.row == 0) return 0;
        SegmentPair sp = cell.segmentPairs[0];
        int count1 = countSyncopation(sp.firstSegment.cell, beats);
        int count2 = countSyncopation(sp.secondSegment.cell, beats);
        if (cell.duration > beats[cell.column]) return 1 + count1 + count2;
        else return count1 + count2;
    }

    /**
     * Builds the major triad and the dominant seventh on the given tonic by transposing the C
     * forms by the tonic's integer value. The parameter shadows the field, so any pitch class can
     * be tested.
     */
    double harmonicSimplicity1(PitchClass tonic) {
        PitchClassSet tonicHarmony = Tonality.cMajTriad().transposed(tonic.toInt());
        PitchClassSet dominant7Harmony = Tonality.cDom7().transposed(tonic.toInt());
        return harmonicSimplicity1(matrix[0][matrix.length-1], tonicHarmony, dominant7Harmony);
    }
    
    /**
     * For each cell, count/n is the fraction of its first segment's harmonies contained in the
     * triad or the seventh chord; 2 of 3 adds 0.667. A segment with no harmonies makes this 0/0,
     * NaN in double arithmetic, which carries into the total.
     */
    double harmonicSimplicity1(MatrixCell cell,
                            PitchClassSet tonic, PitchClassSet dom7) {
        if (cell.row == 0) return 0;
        SegmentPair sp = cell.segmentPairs[0];
        double count1 = harmonicSimplicity1(sp.firstSegment.cell, tonic, dom7);
        double count2 = harmonicSimplicity1(sp.secondSegment.cell, tonic, dom7);
        int n = 0;
        double count = 0;
        for (Harmony h : cell.segments.first().childPairMap.harmonies()) {
            if (tonic.containsAll(h) || dom7.containsAll(h)) count += 1;
            ++n;
        }
        return count/(double) n + count1 + count2;
    }
    
    double harmonicSimplicity2(PitchClass tonic) {
        PitchClassSet tonicHarmony = Tonality.cMajTriad().transposed(tonic.toInt());
        PitchClassSet dominant7Harmony = Tonality.cDom7().transposed(tonic.toInt());
        // Each cell's fraction is weighted by its duration, and the sum is divided by
        // durationsTotal, the summed durations of the tree's non-surface cells, so the result is a
        // duration-weighted share between 0 and 1 unless a NaN arises.
        return harmonicSimplicity2(matrix[0][matrix.length-1], tonicHarmony, dominant7Harmony) / (double) durationsTotal();
    }
    
    double harmonicSimplicity2(MatrixCell cell,
                            PitchClassSet tonic, PitchClassSet dom7) {
        if (cell.row == 0) return 0;
        SegmentPair sp = cell.segmentPairs[0];
        double count1 = harmonicSimplicity2(sp.firstSegment.cell, tonic, dom7);
        double count2 = harmonicSimplicity2(sp.secondSegment.cell, tonic, dom7);
        int n = 0;
        double count = 0;
        for (Harmony h : cell.segments.first().childPairMap.harmonies()) {
            if (tonic.containsAll(h) || dom7.containsAll(h)) count += 1;
            ++n;
        }
        return count * (double) cell.duration/n + count1 + count2;
    }
    
    double harmonicSupport1() {
        // Normalised, like harmonicSimplicity2, by the summed durations of the tree's non-surface
        // cells.
        return harmonicSupport1(matrix[0][matrix.length-1]) / (double) durationsTotal();
    }
    
    /**
     * For each harmony pitch class, adds the durations of the surface cells in this cell's span
     * whose first segment has a note of that pitch class, then averages over all pitch classes of
     * all harmonies. Example: surface durations 2, 2 and 4 and harmony {C, E, G}, with C in notes
     * 1 and 3, E in note 2 and G absent, give (6+2+0)/3, about 2.67.
     */
    double harmonicSupport1(MatrixCell cell) {
        if (cell.row == 0) return 0;
        SegmentPair sp = cell.segmentPairs[0];
        double count1 = harmonicSupport1(sp.firstSegment.cell);
        double count2 = harmonicSupport1(sp.secondSegment.cell);
        int nPCs = 0;
        double count = 0;
        for (Harmony h : cell.segments.first().childPairMap.harmonies()) {
            for (PitchClass pc : h) {
                for (int c = cell.column; c <= cell.column + cell.row; ++c) {
                    MatrixCell cell2 = matrix[c][0];
                    boolean pcFound = false;
                    Iterator<SNote> i = cell2.segments.first().sNotes.iterator();
                    // A surface cell adds its duration at most once per pitch class, even when
                    // several of its notes share it.
                    while (!pcFound && i.hasNext()) {
                        if (i.next().getPitch().toPitchClass().equals(pc)) {
                            pcFound = true;
                            count += (double) cell2.duration;
                        }
                    }
                }
                ++nPCs;
            }
        }
        if (nPCs == 0) return (double) cell.duration + count1 + count2;
                // no harmony pitch classes: the whole duration counts as supported
        else return count / nPCs + count1 + count2;
    }

    double harmonicSupport2() {
        return harmonicSupport2(matrix[0][matrix.length-1]) / (double) durationsTotal();
    }
    
    /**
     * For each harmony, sums the durations of the surface cells in the span where the harmony and
     * its union with the surface pitch classes are both simple, or both complex, by Tonality's
     * tests. The sum is divided by the number of harmonies, so no harmonies gives 0/0, NaN.
     */
    double harmonicSupport2(MatrixCell cell) {
        if (cell.row == 0) return 0;
        SegmentPair sp = cell.segmentPairs[0];
        double count1 = harmonicSupport2(sp.firstSegment.cell);
        double count2 = harmonicSupport2(sp.secondSegment.cell);
        int nHs = 0;
        double count = 0;
        for (Harmony h : cell.segments.first().childPairMap.harmonies()) {
            for (int c = cell.column; c <= cell.column + cell.row; ++c) {
                MatrixCell cell2 = matrix[c][0];
                PitchClassSet surfacePCs = new PitchClassSet();
                for (SNote sn : cell2.segments.first().sNotes) {
                    surfacePCs.add(sn.getPitch().toPitchClass());
                }
                if ((Tonality.simpleHarmony(h) &&
                        Tonality.simpleHarmony(surfacePCs.union(h))) ||
                        (Tonality.complexHarmony(h) &&
                        Tonality.complexHarmony(surfacePCs.union(h)))) {
                    count += (double) cell2.duration;
                }
            }
            ++nHs;
        }
        return count / nHs + count1 + count2;
    }
   
    int voiceConsistency() {
        return voiceConsistency(matrix[0][matrix.length-1]);
    }
    
    /**
     * Counts cells whose first segment has fewer notes than the first or the second child segment
     * of its first pair; a parent at least as large as both children adds nothing.
     */
    int voiceConsistency(MatrixCell cell) {
        if (cell.row == 0) return 0;
        SegmentPair sp = cell.segmentPairs[0];
        int count1 = voiceConsistency(sp.firstSegment.cell);
        int count2 = voiceConsistency(sp.secondSegment.cell);
        int nNotes = cell.segments.first().sNotes.size();
        if (nNotes >= sp.firstSegment.sNotes.size() &&
                nNotes >= sp.secondSegment.sNotes.size()) return count1 + count2;
        else return 1 + count1 + count2;
    }
                            
    int durationsTotal() {
        return durationsTotal(matrix[0][matrix.length-1]);
    }
    
    /**
     * Sum of the durations of the tree's non-surface cells, used to normalise the harmonic
     * measures; surface cells add nothing.
     */
    int durationsTotal(MatrixCell cell) {
        if (cell.row == 0) return 0;
        SegmentPair sp = cell.segmentPairs[0];
        int dur1 = durationsTotal(sp.firstSegment.cell);
        int dur2 = durationsTotal(sp.secondSegment.cell);
        int nNotes = cell.segments.first().sNotes.size();
        return cell.duration + dur1 + dur2;
    }
    
    /**
     * Combines two averages over the surface: total duration per note, where each surface cell
     * contributes the mean number of untied pitches across its segments, and total duration per
     * surface cell. totalDuration/nSegments is integer division, so it is truncated before 250e6
     * is divided by it. Example: 4 cells of duration 3 with one pitch each give 12/4.0 = 3 and
     * 12/4 = 3, so about 20833333 + 83333333 = 104166667.
     */
    long getDurationUnit() {
        float nNotes = 0;
        int nSegments = matrix.length;
        int totalDuration = 0;
        for (int c=0; c<nSegments; ++c) {
            MatrixCell cell = matrix[c][0];
            int nSegs = cell.segments.size();
            int nns = 0;
            totalDuration += cell.getDuration();
            for (Segment s : cell.segments) {
                nns += s.sNotes.noTiePitches.size();
            }
            nNotes += (float) nns/nSegs;
        }
        return (int) Math.round((62.5e6/(totalDuration/nNotes)) +
                (250e6/(totalDuration/nSegments)));
    }
    
    /**
     * Prints, for each row from the top, a table of per-cell counts (segments, harmonies,
     * reduction records, segment pairs, valid harmony pairs, average parents, and parentless and
     * unused items), then the totals. Every figure passes through numStr, so counts print with two
     * decimals and a unit letter.
     */
    void printStatistics() {
        int totSs = 0;
        int totHs = 0;
        int totRRs = 0;
        int totSPs = 0;
        int totHPs = 0;
        int totHprnts = 0;
        int totHPprnts = 0;
        int totPrntlessSs = 0;
        int totPrntlessHs = 0;
        int totUselessSPs = 0;
        int totUselessHPs = 0;
        for (int row=matrix.length-1; row>=0; row--) {
            StringBuilder sb0 = new StringBuilder();
            StringBuilder sb1 = new StringBuilder();
            StringBuilder sb2 = new StringBuilder();
            StringBuilder sb3 = new StringBuilder();
            StringBuilder sb4 = new StringBuilder();
            StringBuilder sb5 = new StringBuilder();
            StringBuilder sb6 = new StringBuilder();
            StringBuilder sb7 = new StringBuilder();
            StringBuilder sb8 = new StringBuilder();
            StringBuilder sb9 = new StringBuilder();
            StringBuilder sb10 = new StringBuilder();
            StringBuilder sb11 = new StringBuilder();
            for (int column=0; column<matrix.length-row; column++) {
                int nSs = 0;
                int nHs = 0;
                int nRRs = 0;
                int nSPs = 0;
                int nHPs = 0;
                int nHprnts = 0;
                int nHPprnts = 0;
                int nUselessSPs = 0;
                int nUselessHPs = 0;
                int nPrntlessSs = 0;
                int nPrntlessHs = 0;
                MatrixCell cell = matrix[column][row];
                nSs = cell.segments.size();
                for (Segment s : cell.segments) {
                    nHs += s.childPairMap.harmonies().size();
                    for (Map.Entry<Harmony, ReductionRecordSet> me : s.childPairMap.childMappings()) {
                        nRRs += me.getValue().size();
                        nHprnts += me.getKey().nParents;
                        if (me.getKey().nParents == 0) nPrntlessHs++;
                    }
                    // nHprnts accumulates over the cell's segments, so a segment counts as
                    // parentless only while no earlier segment of the cell had any harmony parents
                    // either.
                    if (nHprnts == 0) nPrntlessSs++;
                }
                nSPs += cell.segmentPairs == null ? 0 : cell.segmentPairs.length;
                if (cell.segmentPairs != null) {
                    for (SegmentPair sp : cell.segmentPairs) {
                        nHPs += sp.validHarmonyPairs == null ? 0 : sp.validHarmonyPairs.length;
                        Iterator<HarmonyPair> iHP = sp.validHarmonyPairIterator2();
                        while (iHP.hasNext()) {
                            HarmonyPair hp = iHP.next();
                            nHPprnts += hp.nParents();
                            if (hp.firstHarmony.nParents == 0 || hp.secondHarmony.nParents == 0) nUselessHPs++;
                        }
                        // nHPs is the running count for the cell, so a segment pair counts as
                        // unused only while no pair so far had any valid harmony pairs.
                        if (nHPs == 0) nUselessSPs++;
                    }
                }
                totSs += nSs;
                totHs += nHs;
                totRRs += nRRs;
                totSPs += nSPs;
                totHPs += nHPs;
                totHprnts += nHprnts;
                totHPprnts += nHPprnts;
                totPrntlessSs += nPrntlessSs;
                totPrntlessHs += nPrntlessHs;
                totUselessSPs += nUselessSPs;
                totUselessHPs += nUselessHPs;
                
                append8(sb0, column + "-" + (column+row));
                append8(sb1, numStr(nSs));
                append8(sb2, numStr(nHs));
                append8(sb3, numStr(nRRs));
                append8(sb4, numStr(nSPs));
                append8(sb5, numStr(nHPs));
                // The averages print 0 instead of dividing by a zero count.
                append8(sb6, numStr(nHs > 0 ? (double) nHprnts/nHs : 0));
                append8(sb7, numStr(nHPs > 0 ? (double) nHPprnts/nHPs : 0));
                append8(sb8, numStr(nPrntlessSs));
                append8(sb9, numStr(nPrntlessHs));
                append8(sb10, numStr(nUselessSPs));
                append8(sb11, numStr(nUselessHPs));
            }
            System.out.println("                 " + sb0);
            System.out.println("Segments         " + sb1);
            System.out.println("Harmonies        " + sb2);
            System.out.println("Reduction Rs     " + sb3);
            System.out.println("Segment Pairs    " + sb4);
            System.out.println("Harmony Pairs    " + sb5);
            System.out.println("Ave. H Parents   " + sb6);
            System.out.println("Ave. HP Parents  " + sb7);
            System.out.println("N parentless Ss  " + sb8);
            System.out.println("N parentless Hs  " + sb9);
            System.out.println("N useless SPs    " + sb10);
            System.out.println("N useless HPs    " + sb11);
            System.out.println("");
        }
        System.out.println("Totals");
        System.out.println("Segments         " + numStr(totSs));
        System.out.println("Harmonies        " + numStr(totHs));
        System.out.println("Reduction Rs     " + numStr(totRRs));
        System.out.println("Segment Pairs    " + numStr(totSPs));
        System.out.println("Harmony Pairs    " + numStr(totHPs));
        System.out.println("Ave. H Parents   " + numStr(totHs > 0 ? (double) totHprnts/totHs : 0));
        System.out.println("Ave. HP Parents  " + numStr(totHPs > 0 ? (double) totHPprnts/totHPs : 0));
        System.out.println("N parentless Ss  " + numStr(totPrntlessSs));
        System.out.println("N parentless Hs  " + numStr(totPrntlessHs));
        System.out.println("N useless SPs    " + numStr(totUselessSPs));
        System.out.println("N useless HPs    " + numStr(totUselessHPs));
    }

    /**
     * Pads to a width of 9 characters; a string of 9 or more characters gets no padding, so later
     * columns shift.
     */
    private void append8(StringBuilder sb, String s) {
        sb.append(s);
        for (int i=0; i<9-s.length(); i++) sb.append(" ");
    }

    /**
     * Divides by 1024 while the value is above 1024 and appends the matching letter of the suffix
     * string, a space when unscaled. Example: 2048 gives 2.00K, while 1024 exactly stays 1024.00
     * followed by a space. Any int stays within G; a fifth division would run past the end of the
     * suffix string.
     */
    private String numStr(double n) {
        int i = 0;
        while (n > 1024.0) {
            n /= 1024.0;
            i++;
        }
        return new DecimalFormat("###0.00").format(n) + " KMGT".substring(i, i + 1);
    }
    
    /**
     * The field order here must match read exactly: name, size, metre, tonic, the reduced flag,
     * the limits, maxSegs and nextSegID, then every cell row by row, then postcontexts 2 to
     * size-1. Those postcontexts must be non-null, as they are after a completed reduce. writeUTF
     * throws if the encoded name exceeds 65535 bytes.
     */
    @Override
    public void write(DataOutputStream output) throws IOException {
        output.writeUTF(name);
        output.writeInt(matrix.length);
        metre.write(output);
        tonic.write(output);
        output.writeBoolean(reduced);
        output.writeInt(notesLimit);
        output.writeInt(voiceJunctionLimit);
        output.writeInt(divisionLimit);
        output.writeInt(syncopationLimit);
        output.writeFloat(ratioLowerLimit);
        output.writeFloat(ratioUpperLimit);
        output.writeInt(maxSegs);
        output.writeInt(nextSegID);
        for (int r=0; r<matrix.length; r++) {
            for (int c=0; c<matrix.length-r; c++) {
                matrix[c][r].write(output);
            }
        }
        for (int c=2; c<matrix.length; c++) {
            availablePostcontexts[c].write(output);
        }
    }

    /**
     * Mirror of write. The key is set before the constructor builds and scores blank cells, and
     * readDetails then fills each cell in the order written. TableCompletionPattern is initialised
     * statically, so it is re-initialised from the stored limits just as a reduce would do.
     */
    public static ReductionMatrix read(DataInputStream input) throws IOException {
        String name = input.readUTF();
        int size = input.readInt();
        Metre metre = Metre.read(input);
        PitchClass tonic = PitchClass.read(input);
        Tonality.setKey(tonic);
        ReductionMatrix result = new ReductionMatrix(size, metre, tonic, name);
        result.reduced = input.readBoolean();
        result.notesLimit = input.readInt();
        result.voiceJunctionLimit = input.readInt();
        result.divisionLimit = input.readInt();
        result.syncopationLimit = input.readInt();
        result.ratioLowerLimit = input.readFloat();
        result.ratioUpperLimit = input.readFloat();
        result.maxSegs = input.readInt();
        result.nextSegID = input.readInt();
        for (int r=0; r<size; r++) {
            for (int c=0; c<size-r; c++) {
                result.matrix[c][r].readDetails(input);
            }
        }
        for (int c=2; c<size; c++) {
            result.availablePostcontexts[c] = AvailablePostcontexts.Read(input);
        }
        TableCompletionPattern.init(result.notesLimit, result.voiceJunctionLimit);
        return result;
    }

    /**
     * Returns the current ID, then advances it.
     */
    int getNextSegID() {
        return nextSegID++;
    }
    
    /**
     * Linear search over all cells, skipping null segment sets; returns null when no segment has
     * the ID.
     */
    Segment getSegment(int id) {
        for (int r=0; r<matrix.length; r++) {
            for (int c=0; c<matrix.length-r; c++) {
                MatrixCell cell = matrix[c][r];
                if (cell.segments != null) {
                    for (Segment s : cell.segments) {
                        if (s.id == id) return s;
                    }
                }
            }
        }
        return null;
    }

    void computeScores() {
        for (int r=0; r<matrix.length; r++) {
            for (int c=0; c<matrix.length-r; c++) {
                matrix[c][r].computeScores();
            }
        }
    }
    
    void computeCellScores() {
        for (int r=0; r<matrix.length; r++) {
            for (int c=0; c<matrix.length-r; c++) {
                matrix[c][r].computeCellScores();
            }
        }
    }
    
    /**
     * Scores a split from a short-before-long penalty, the folded duration ratio times a negative
     * weight, and the syncopation score of the parent cell, found in cell1's column at row
     * cell1.row+cell2.row+1. Example: durations 2 and 4 give -24.941658687 + 2 × -7.049809714 =
     * -39.041278115, plus that syncopation score.
     */
    double cellPairScore(MatrixCell cell1, MatrixCell cell2) {
        double shortLong = cell1.duration < cell2.duration ? -24.941658687 : 0;
        double durationRatio = (double) cell1.duration / cell2.duration;
        if (durationRatio < 1) durationRatio = 1 / durationRatio;
        durationRatio *= -7.049809714;
        return shortLong + durationRatio +
                matrix[cell1.column][cell1.row+cell2.row+1].syncopationScore;
    }
    
    /**
     * Same score, with the syncopation term supplied by the caller instead of read from the parent
     * cell.
     */
    double cellPairScore(MatrixCell cell1, MatrixCell cell2, double syncopationScore) {
        double shortLong = cell1.duration < cell2.duration ? -24.941658687 : 0;
        double durationRatio = (double) cell1.duration / cell2.duration;
        if (durationRatio < 1) durationRatio = 1 / durationRatio;
        durationRatio *= -7.049809714;
        return shortLong + durationRatio + syncopationScore;
    }
    
    /**
     * Consistency check that prints each child segment, referenced from a segment's child pairs or
     * from a cell's segmentPairs, that is no longer in its own cell's segment set. The bound r <
     * size-c-1 leaves out the top cell.
     */
    void testSegmentPairs() {
        for (int c=0; c<matrix.length; c++) {
            for (int r=1; r<matrix.length-c-1; r++) {
                for (Segment s : matrix[c][r].segments) {
                    for (SegmentPair sp : s.childSegmentPairs()) {
                        Segment s0 = sp.firstSegment;
                        if (!s0.cell.segments.contains(s0)) {
                            System.out.println("Failed SP1 at " + s0.cell.column + "-" +
                                    (s0.cell.column+s0.cell.row) + " " + s0 +
                                    " from " + c + "-" + (c+r) + " " + s);
                        }
                        s0 = sp.secondSegment;
                        if (!s0.cell.segments.contains(s0)) {
                            System.out.println("Failed SP2 at " + s0.cell.column + "-" +
                                    (s0.cell.column+s0.cell.row) + " " + s0 +
                                    " from " + c + "-" + (c+r) + " " + s);
                        }
                    }
                }
                for (SegmentPair sp : matrix[c][r].segmentPairs) {
                    Segment s0 = sp.firstSegment;
                    if (!s0.cell.segments.contains(s0)) {
                        System.out.println("Failed SP3 at " + s0.cell.column + "-" +
                                (s0.cell.column+s0.cell.row) + " " + s0 +
                                " from " + c + "-" + (c+r));
                    }
                    s0 = sp.secondSegment;
                    if (!s0.cell.segments.contains(s0)) {
                        System.out.println("Failed SP4 at " + s0.cell.column + "-" +
                                (s0.cell.column+s0.cell.row) + " " + s0 +
                                " from " + c + "-" + (c+r));
                    }
                }
            }
        }
    }
    
    /**
     * Checks every reduction record's postcontext against the postcontexts at the column after its
     * cell and reports failures as A. It then recomputes all postcontexts from the current chart
     * and checks again, reporting failures as B. The recomputation overwrites the stored
     * postcontexts, so entries 2 onward must already exist.
     */
    void testPostcontexts() {
        for (int c=0; c<matrix.length; c++) {
            for (int r=1; r<matrix.length-c-1; r++) {
                AvailablePostcontexts apc = availablePostcontexts[c+r+1];
                for (Segment s : matrix[c][r].segments) {
                    for (ReductionRecord rr : s.childPairMap.reductionRecords()) {
                        if (!apc.contextAvailable(rr.postcontext())) {
                            System.out.println("Failed A at " + c + "-" + (c+r) + " " + s + " " +
                                    rr.segmentPair.firstSegment.cell.row + "/" + rr.segmentPair.secondSegment.cell.row + " " +
                                    rr.segmentPair.firstSegment + "/" + rr.segmentPair.secondSegment);
                        }
                    }
                }
            }
        }
        for (int c=2; c<matrix.length; c++) {
            availablePostcontexts[c].findAvailableContexts(matrix, c);
        }
        for (int c=0; c<matrix.length; c++) {
            for (int r=1; r<matrix.length-c-1; r++) {
                AvailablePostcontexts apc = availablePostcontexts[c+r+1];
                for (Segment s : matrix[c][r].segments) {
                    for (ReductionRecord rr : s.childPairMap.reductionRecords()) {
                        if (!apc.contextAvailable(rr.postcontext())) {
                            System.out.println("Failed B at " + c + "-" + (c+r) + " " + s + " " +
                                    rr.segmentPair.firstSegment.cell.row + "/" + rr.segmentPair.secondSegment.cell.row + " " +
                                    rr.segmentPair.firstSegment + "/" + rr.segmentPair.secondSegment);
                        }
                    }
                }
            }
        }
    }
    
    /**
     * For each reduction record of each harmony, every valid harmony pair that the harmony counts
     * as a child through isChildRRHP must have reduction records in both child segments. Each gap,
     * and any null mapping, is printed and makes the result false.
     */
    boolean testSegments() {
        boolean result = true;
        for (int r=matrix.length-1; r>0; r--) {
            for (int c=0; c<matrix.length-r; c++) {
                for (Segment parentS : matrix[c][r].segments) {
                    for (Map.Entry<Harmony, ReductionRecordSet> me : parentS.childPairMap.childMappings()) {
                        Harmony harmony = me.getKey();
                        if (me.getValue() == null) {
                            System.out.println("Null RR mapping at " + parentS.cell.column + "/" + parentS.cell.row +
                                           ": " + parentS.toString() + " from " + me.getKey().toString());
                            result = false;
                        } else {
                            for (ReductionRecord rr : me.getValue()) {
                                SegmentPair sp = rr.segmentPair;
                                Segment sl = sp.firstSegment;
                                Segment sr = sp.secondSegment;
                                Iterator<HarmonyPair> iHP = sp.validHarmonyPairIterator2();
                                while (iHP.hasNext()) {
                                    HarmonyPair hp = iHP.next();
                                    if (harmony.isChildRRHP(rr, hp)) {
                                        if (sl.childPairMap.getReductionRecords(hp.firstHarmony) == null) {
                                            System.out.println("Null RR child mapping from " +
                                                    parentS.cell.column + "/" + parentS.cell.row +
                                                    ": " + parentS.toString() + me.getKey().toString() +
                                                    " at left child " + sl.cell.column + "/" + sl.cell.row +
                                                    ": " + sl.toString() + " " + hp.firstHarmony.toString() +
                                                    " right child " + sr.toString());
                                            result = false;
                                        }
                                        if (sr.childPairMap.getReductionRecords(hp.secondHarmony) == null) {
                                            System.out.println("Null RR child mapping from " +
                                                    parentS.cell.column + "/" + parentS.cell.row +
                                                    ": " + parentS.toString() + me.getKey().toString() +
                                                    " at right child " + sr.cell.column + "/" + sr.cell.row +
                                                    ": " + sr.toString() + " " + hp.secondHarmony.toString() +
                                                    " left child " + sl.toString());
                                            result = false;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        if (result) System.out.println("Segment test passed");
        return result;
    }
    
    boolean done = false;
    /**
     * Snapshots every cell's segment count for check; done only stores the flag.
     */
    void countSegments(boolean flag) {
        segmentCounts = new int[matrix.length][];
        for (int i=0; i<matrix.length; i++) segmentCounts[i]=new int[matrix.length-i];
        for (int c=0; c<matrix.length; c++) {
            for (int r=0; r<matrix.length-c; r++) {
                segmentCounts[c][r] = matrix[c][r].segments.size();
            }
        }
        done = flag;
    }
    
    /**
     * Prints every cell whose count differs from the snapshot, but returns false only when a cell
     * that had segments now has none; countSegments must have run first.
     */
    boolean check() {
        boolean result = true;
        for (int c=0; c<matrix.length; c++) {
            for (int r=0; r<matrix.length-c; r++) {
                if (segmentCounts[c][r] != matrix[c][r].segments.size()) {
                    System.out.println("Different number at column " + c + " row " + r +
                                    "; was " + segmentCounts[c][r] + "; now " + matrix[c][r].segments.size());
                    if (segmentCounts[c][r] > 0 && matrix[c][r].segments.size() == 0) result = false;
                }
            }
        }
        return result;
    }
    
    boolean segPresent(int n) {
        return getSegment(n) != null;
    }
    
    /**
     * Looks up segment n, builds a harmony from three pitch-class names, and reports whether one
     * of the segment's reduction records for that harmony has the given inheritance and child
     * segment IDs s1 and s2. A name that fails to parse is logged and left out, so the harmony can
     * have fewer than three pitch classes.
     */
    boolean rrPresent(int n, String p1, String p2, String p3, Inheritance i, int s1, int s2) {
        Segment s = getSegment(n);
        Harmony h = new Harmony();
        try {
            h.add(new PitchClass(p1));
            h.add(new PitchClass(p2));
            h.add(new PitchClass(p3));
        }
        catch (ParseException ex) {
            Logger.getLogger(ReductionMatrix.class.getName()).log(Level.SEVERE, null, ex);
        }
        for (ReductionRecord rr : s.childPairMap.getReductionRecords(h)) {
            SegmentPair sp = rr.segmentPair;
            if (rr.inheritance().equals(i) &&
                sp.firstSegment.id == s1 &&
                sp.secondSegment.id == s2) return true;
        }
        return false;
    }

    /**
     * Dumps, for every cell from the top row down, each segment and each of its harmonies with its
     * Ursatz possibility set.
     */
    void printUPs() {
        for (int r=matrix.length-1; r>=0; r--) {
            for (int c=0; c<matrix.length-r; c++) {
                MatrixCell cell = matrix[c][r];
                System.out.println("+++++++++++++++++++++++++++++++++++++++++++++++");
                System.out.println("Cell " + c + "-" + (c+r));
                Iterator<Segment> i = cell.segments.iterator();
                while (i.hasNext()) {
                    Segment s = i.next();
                    System.out.println("-------------------------");
                    System.out.println("Segment " + s);
                    Iterator<Map.Entry<Harmony, ReductionRecordSet>> i2 = s.childPairMap.childMappings().iterator();
                    while (i2.hasNext()) {
                        Map.Entry<Harmony, ReductionRecordSet> me = i2.next();
                        Harmony h = me.getKey();
                        System.out.println("Harmony " + h);
                        System.out.println("  ups " + (h.ups == null ? "null" : h.ups));
                    }
                }
             }
        }
    }
    
    /**
     * Runs the harmony test for every harmony of s and keeps going after a failure, so every
     * failure is printed.
     */
    boolean testUPs(Segment s) {
        boolean result = true;
        for (Harmony h : s.childPairMap.harmonies()) {
            if (!testUPs(s, h)) result = false;
        }
        return result;
    }
    
    /**
     * Recounts, from the parents that use harmony h of s, the figures stored in h.ups and compares
     * them: the SU parent count, the SUI parent count and, for each possibility, the number of
     * parent possibilities with a matching child pair. A null ups passes. Setting report to true
     * prints a trace of every step.
     */
    boolean testUPs(Segment s, Harmony h) {
        // test for the given parent and this harmony
        MatrixCell cell = s.cell;
        UrsatzPossibilitySet ups = h.ups;
        boolean report = false;
        if (ups != null) {
            int col = cell.column;
            short nSUParentsFound = 0;
            short nSUIParentsFound = 0;
            short[] nParentsFound = new short[ups.size()];
            for (int i=0; i<nParentsFound.length; i++) nParentsFound[i] = 0;
            if (report) {
                System.out.println("Testing UPs for " + cell.column + "-" + (cell.column+cell.row) + " " + s + " " + h);
            }
            // First scan: parents in which s is the left child. They share its column at higher
            // rows, and the iterators are given s and h as the first member of each pair.
            for (int r=cell.row+1; r<matrix.length-col; r++) {
                MatrixCell cell2 = matrix[col][r];
                if (report) System.out.println("  Cell " + col + "-" + (col+r));
                SegmentPairIterator spi = new SegmentPairIteratorGiven1(cell2, s);
                while (spi.hasNext()) {
                    SegmentPair sp = spi.next();
                    if (report) System.out.println("    Segment pair " + sp.firstSegment.id + "-" + sp.secondSegment.id);
                    Iterator<HarmonyPair> hpi = sp.validHarmonyPairIteratorGiven1(h);
                    while (hpi.hasNext()) {
                        HarmonyPair hp = hpi.next();
                        if (report) System.out.println("      Harmony pair " + hp.firstHarmony + "-" + hp.secondHarmony);
                        UrsatzPossibilitySet ups2 = hp.ups();
                        if (ups2 != null) {
                            if (report) System.out.println("        Parent ups " + ups2);
                            if (ups2.nSUParents > 0) {
                                nSUParentsFound++;
                                if (report) System.out.println("Incremented nSUParentsFound to " + nSUParentsFound +
                                        " from " + col + "-" + (col+r) + " " + sp.firstSegment.id + "-" + sp.secondSegment.id +
                                        " " + ups2 + " hp.nParents() " + hp.nParents());
                            }
                            // SUI counts are taken only when every possibility of h satisfies
                            // allI.
                            if (ups.allI() && ups2.nSUIParents() > 0) {
                                nSUIParentsFound++;
                                if (report) System.out.println("Incremented nSUIParentsFound to " + nSUIParentsFound +
                                        " from " + col + "-" + (col+r) + " " + sp.firstSegment.id + "-" + sp.secondSegment.id +
                                        " " + ups2 + " hp.nParents() " + hp.nParents());
                            }
                            for (UrsatzPossibility up : ups2) {
                                if (report) System.out.println("        Testing parent up " + up);
                                if (up.nParents() > 0) {
                                    // A single parent possibility counts as SUI when the parent
                                    // ends on the last note and as SU otherwise, the same split
                                    // pruneToUrsatz uses when incrementing.
                                    if (up.isSingle()) {
                                        if (col+r == cell.reductionMatrix.matrix.length-1) {
                                            if (ups.allI()) {
                                                nSUIParentsFound++;
                                                if (report) System.out.println("Incremented nSUIParentsFound to " + nSUIParentsFound +
                                                        " from " + col + "-" + (col+r) + " " + sp.firstSegment.id + "-" + sp.secondSegment.id +
                                                        " " + ups2 + " up " + up);
                                            }
                                        } else {
                                        nSUParentsFound++;
                                        if (report) System.out.println("Incremented nSUParentsFound to " + nSUParentsFound +
                                                " from " + col + "-" + (col+r) + " " + sp.firstSegment.id + "-" + sp.secondSegment.id +
                                                " " + ups2 + " up " + up);
                                        }
                                    } else {
                                        // Otherwise the sibling's possibilities are tested against
                                        // each possibility of h. i walks h's possibilities in
                                        // iteration order, so nParentsFound lines up with
                                        // ups.nParents() and ups.possibilities().
                                        Harmony hx = hp.secondHarmony;
                                        UrsatzPossibilitySet ups3 = hx.ups;
                                        if (ups3 != null) {
                                            for (UrsatzPossibility up3 : ups3) {
                                                int i=0;
                                                for (UrsatzPossibility up1 : ups) {
                                                    if (report) System.out.println("          Testing " + up1 + " with " + up3);
                                                    if (up.areChildren(up1, up3)) {
                                                        nParentsFound[i++]++;
                                                        if (report) System.out.println("          children. Incremented nParentsFound[" + i + "] to " + nParentsFound[i-1]);
                                                    } else {
                                                        if (report) System.out.println("          not children");
                                                        i++;
                                                    }
                                                }
                                            }
                                        } else if (report) System.out.println("          2nd ups empty");
                                    }
                                } else if (report) System.out.println("          parent up has no parents");
                            }
                        } else if (report) System.out.println("        ups null");
                    }
                }
            }
            // Second scan: parents in which s is the right child. They end where s ends, so
            // starting at column col-1 and row cell.row+1, each step left adds one row. Example: s
            // at [3][1], notes 3 to 4, has such parents [2][2], [1][3] and [0][4].
            int r = cell.row+1;
            for (int c=col-1; c>=0; c--) {
                MatrixCell cell2 = matrix[c][r];
                if (report) System.out.println("  Cell " + c + "-" + (c+r));
                SegmentPairIterator spi = new SegmentPairIteratorGiven2(cell2, s);
                while (spi.hasNext()) {
                    SegmentPair sp = spi.next();
                    if (report) System.out.println("    Segment pair " + sp.firstSegment.id + "-" + sp.secondSegment.id);
                    Iterator<HarmonyPair> hpi = sp.validHarmonyPairIteratorGiven2(h);
                    while (hpi.hasNext()) {
                        HarmonyPair hp = hpi.next();
                        if (report) System.out.println("      Harmony pair " + hp.firstHarmony + "-" + hp.secondHarmony);
                        UrsatzPossibilitySet ups2 = hp.ups();
                        if (ups2 != null) {
                            if (report) System.out.println("        Parent ups " + ups2);
                            if (ups2.nSUParents > 0) {
                                nSUParentsFound++;
                                if (report) System.out.println("Incremented nSUParentsFound to " + nSUParentsFound +
                                        " from " + c + "-" + (c+r) + " " + sp.firstSegment.id + "-" + sp.secondSegment.id +
                                        " " + ups2 + " hp.nParents() " + hp.nParents());
                            }
                            if (ups.allI() && ups2.nSUIParents() > 0) {
                                nSUIParentsFound++;
                                if (report) System.out.println("Incremented nSUIParentsFound to " + nSUIParentsFound +
                                        " from " + c + "-" + (c+r) + " " + sp.firstSegment.id + "-" + sp.secondSegment.id +
                                        " " + ups2 + " hp.nParents() " + hp.nParents());
                            }
                            for (UrsatzPossibility up : ups2) {
                                if (report) System.out.println("        Testing parent up " + up);
                                if (up.nParents() > 0) {
                                    if (up.isSingle()) {
                                        if (c+r == cell.reductionMatrix.matrix.length-1) {
                                            if (ups.allI()) {
                                                nSUIParentsFound++;
                                                if (report) System.out.println("Incremented nSUIParentsFound to " + nSUIParentsFound +
                                                        " from " + c + "-" + (c+r) + " " + sp.firstSegment.id + "-" + sp.secondSegment.id +
                                                        " " + ups2 + " up " + up);
                                            }
                                        } else {
                                            nSUParentsFound++;
                                            if (report) System.out.println("Incremented nSUParentsFound to " + nSUParentsFound +
                                                    " from " + c + "-" + (c+r) + " " + sp.firstSegment.id + "-" + sp.secondSegment.id +
                                                    " " + ups2 + " up " + up);
                                        }
                                    } else {
                                        Harmony hx = hp.firstHarmony;
                                        UrsatzPossibilitySet ups3 = hx.ups;
                                        if (ups3 != null) {
                                            for (UrsatzPossibility up3 : ups3) {
                                                int i=0;
                                                for (UrsatzPossibility up1 : ups) {
                                                    if (report) System.out.println("          Testing " + up1 + " with " + up3);
                                                    // The argument order is swapped relative to the
                                                    // first scan because h is now the second child.
                                                    if (up.areChildren(up3, up1)) {
                                                        nParentsFound[i++]++;
                                                        if (report) System.out.println("          children. Incremented nParentsFound[" + i + "] to " + nParentsFound[i-1]);
                                                    } else {
                                                        if (report) System.out.println("          not children");
                                                        i++;
                                                    }
                                                }
                                            }
                                        } else if (report) System.out.println("          2nd ups empty");
                                    }
                                } else if (report) System.out.println("          parent up has no parents");
                            }
                        } else if (report) System.out.println("        ups null");
                    }
                }
                r++;
            }
            // A found SUI count of zero matches a stored value of -1 or 0; otherwise the counts
            // must be equal.
            boolean numbersOK = (nSUParentsFound == ups.nSUParents &&
                    (nSUIParentsFound == 0 ? ups.nSUIParents() == -1 || ups.nSUIParents() == 0
                        : nSUIParentsFound == ups.nSUIParents()));
            int i=0;
            while (numbersOK && i<nParentsFound.length) {
                numbersOK = nParentsFound[i] == ups.nParents()[i];
                ++i;
            }
            if (!numbersOK) {
                System.out.println("Failed UPs test at " + cell.column + "-" + (cell.column+cell.row) + " " +
                        s + " " + h);
                System.out.println("Original: " + ups);
                System.out.print("Found:    " + nSUParentsFound + " " + nSUIParentsFound);
                for (int i1=0; i1<nParentsFound.length; ++i1) {
                    short x = ups.possibilities()[i1];
                    // Each possibility is a short, printed as its high byte, a dash and its low
                    // byte.
                    System.out.print(" " + (x>>8) + "-" + (x&0xFF) + ":" + nParentsFound[i1]);
                }
                System.out.println();
            }
            return numbersOK;
        } else return true;
    }
}
