/*
 * Records, for one column of a triangular matrix of cells, the pitch sets that the segments in
 * that column make available as contexts, plus the union of all their pitches.
 * findAvailableContexts fills the set and contextAvailable queries it. Changes are gathered in a
 * lazily created UpdateRecord, which is registered with the ReductionMatrix by column. doUpdate
 * recomputes the sets, works out which subsets were lost, passes them to earlier cells on the
 * diagonal, and then drops the record.
 */
package norvaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

public class AvailablePostcontexts extends MaximalPitchSetSet implements Writeable {
    PitchSet pitches;
    /**
     * Transient, so write skips it; it is non-null only between the first getUpdateRecord call and
     * the end of doUpdate.
     */
    transient UpdateRecord updateRecord;
    static AvailablePostcontexts emptyContext() {
        AvailablePostcontexts result = new AvailablePostcontexts();
        result.pitches = PitchSet.emptySet();
        return result;
    }

    void findAvailableContexts(MatrixCell[][] matrix, int column) {
        clear();
        int matrixSize = matrix[0].length;
        PitchSet ps;
        pitches = PitchSet.emptySet();
        if (column >= matrixSize)
            return;
        // Column c holds matrix[0].length - c rows, so with size 6 and column 2 rows 0 to 3 are
        // scanned.
        int maxRow = matrixSize - column;
        // for each row that is not null...
        row: for (int r = 0; r < maxRow; r++) {
            MatrixCell cell = matrix[column][r];
            // Rows after the first null cell are not read, even if later rows hold cells.
            if (cell == null)
                break row;
            for (Segment s : cell.segments) {
                ps = s.sNotes.noTiePitches;
                pitches.addAll(ps);
                // Each segment's tie-free pitch set becomes a stored context and is also merged
                // into pitches.
                add(ps);
            }
        }
    }
    boolean contextAvailable(PitchSet ps) {
        return containsEqualOrSuper(ps);
    }

    UpdateRecord getUpdateRecord(ReductionMatrix rm, int column) {
        // The column is passed to rm.addUpdate only when a new record is made, so repeated calls
        // before doUpdate register it once.
        if (updateRecord == null) {
            updateRecord = new UpdateRecord();
            rm.addUpdate(column);
        }
        return updateRecord;
    }
    class UpdateRecord {
        Set<PitchSet> lostPitchSets = new TreeSet<PitchSet>();

        void addLostContext(PitchSet ps) {
            lostPitchSets.add(ps);
        }

        void doUpdate(MatrixCell[][] matrix, int column) {
            findAvailableContexts(matrix, column);
            Set<PitchSet> lostContexts = new TreeSet<PitchSet>();
            // Every subset of each lost set is a candidate; candidates still covered by a
            // recomputed context are removed below, leaving only those really lost.
            for (PitchSet ps : lostPitchSets) {
                lostContexts.addAll(ps.powerSet());
            }
            for (Iterator<PitchSet> i = lostContexts.iterator(); i.hasNext();) {
                PitchSet sub = i.next();
                if (contextAvailable(sub)) i.remove();
            }
            // The walk goes up one row and left one column per step, keeping c + r at column - 1:
            // for column 5 it checks [3][1], then [2][2], [1][3], [0][4], stopping at the first
            // cell with segments.
            int c = column - 2;
            if (c >= 0) {   // If matrix[c][r] is an empty cell, trace back to a non-empty cell or off the matrix
                int r;
                for (r = 1; (c >= 0) && (matrix[c][r].segments.isEmpty()); r++, c--);
                if (c >= 0) {
                    Set<PitchSet> lostPostcontexts = matrix[c][r].getUpdateRecord().lostPostcontexts;
                    // In both branches every later non-empty cell on the diagonal is given the
                    // same Set object, so a later addAll through any of them is seen by all.
                    if (lostPostcontexts == null) {
                        // set initial value for lostPostcontexts in each subsequent non-empty cell
                        while (c >= 0) {
                            MatrixCell cell = matrix[c--][r++];   // c + r is constant at this point
                            if (!cell.segments.isEmpty())
                                cell.getUpdateRecord().lostPostcontexts = lostContexts;
                        }
                    } else {
                        // update lostPostcontexts in each subsequent cell
                        lostPostcontexts.addAll(lostContexts);
                        while (c >= 0) {
                            MatrixCell cell = matrix[c--][r++];   // c + r is constant at this point
                            if (!cell.segments.isEmpty())
                                cell.getUpdateRecord().lostPostcontexts = lostPostcontexts;
                        }
                    }
                }
            }
            // Clearing the record makes the next getUpdateRecord call register the column again.
            updateRecord = null;
        }
    }
    @Override public void write(DataOutputStream output) throws IOException {
        // Layout: count, each stored pitch set, then the pitch union; Read consumes them in this
        // order.
        output.writeInt(pitchSets.length);
        for (PitchSet ps : pitchSets)
            ps.write(output);
        pitches.write(output);
    }

    public static AvailablePostcontexts Read(DataInputStream input) throws IOException {
        AvailablePostcontexts result = new AvailablePostcontexts();
        int n = input.readInt();
        result.pitchSets = new PitchSet[n];
        for (int i = 0 ; i < n ; i++)
            result.pitchSets[i] = PitchSet.read(input);
        result.pitches = PitchSet.read(input);
        return result;
    }
    @Override public AvailablePostcontexts clone() {
        AvailablePostcontexts result = (AvailablePostcontexts) super.clone();
        result.pitches = pitches.clone();
        return result;
    }
}
