/*
 * Keeps one cell of a triangular reduction matrix: the cell at matrix[column][row] spans columns
 * column..column+row, and row 0 holds a single surface segment built from the notes. A higher cell
 * collects SegmentPairs from every split into a first child matrix[column][lr] and a second child
 * matrix[column+lr+1][row-lr-1]; the inner Reduce class turns those pairs into new segments
 * through per-note reduction tables. A cell's parents are the cells higher in the same column,
 * where it is the first child, and the cells on the diagonal up and to the left, where it is the
 * second. Deleted segments, harmonies, UrsatzPossibilities and lowered scores are not applied to
 * parents at once: they are queued in each parent's CellUpdateRecord and applied later by its
 * doUpdates and doPruning, so most mutators come as a NoUpdate form and a form that then calls
 * reductionMatrix.doUpdates. Cells also serialize to data streams and compute metrical scores.
 */
package norvaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.NavigableSet;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Cells compare and are equal by (row, column) alone, so sorted collections of cells order them by
 * row first and then by column; every other field is working state of the reduction.
 */
public class MatrixCell
	implements Comparable<MatrixCell>, Writeable {
	ReductionMatrix reductionMatrix;
	/**
	 * Span minus one: the cell covers columns column..column+row. Row 0 marks a surface cell,
	 * whose segments the clear, delete and select methods leave alone.
	 */
	short row;
	short column;
	/**
	 * Segments that can be derived for this span; emptying it triggers the crossing-cell checks in
	 * segmentDeleted.
	 */
	SegmentSet segments;
	/**
	 * Sum of the surface durations covered; the second constructor derives it from the surface
	 * cell at this column plus the cell covering the remaining columns.
	 */
	short duration;
	/**
	 * Valid child pairs, null when there are none. Binary searches here assume SegmentPair's
	 * natural order; makeSegmentPairs fills it split by split with lr ascending, and Reduce walks
	 * it from the end on that basis.
	 */
	SegmentPair[] segmentPairs;
	/**
	 * Null means the pair list is complete (makeSegmentPairs, or reset on a surface cell); a
	 * non-null array caches pairs that makePair2 found invalid while pairs are being built one at
	 * a time.
	 */
	SegmentPair[] invalidSegmentPairs;
	/**
	 * Wrapped in a synchronized set, so single add, remove and contains calls are synchronized;
	 * iteration, as in write, is not covered by that.
	 */
	Set<Status> status = Collections.synchronizedSet(EnumSet.<Status> noneOf(Status.class));
	double syncopationScore;
	/**
	 * Indexed by the row of the first child in each split, so it has row entries;
	 * computeCellScores fills it and write and readDetails need it sized already.
	 */
	double[] cellPairScores;
	/**
	 * Pending changes pushed here by other cells; created lazily by getUpdateRecord, dropped by
	 * doPruning once every queue is empty, and never serialized.
	 */
	transient CellUpdateRecord updateRecord = null;
	transient CellAnnotation annotation = null;

	/**
	 * WITHIN_LIMITS chooses between reducing and skipping; REQUIRED caches the result of
	 * isRequired; REDUCED and REDUCING decide whether a cell receives queued updates from its
	 * children; PRUNED and URSATZPRUNED decide whether UrsatzPossibility and harmony removals go
	 * further.
	 */
	enum Status {
		WITHIN_LIMITS, REQUIRED, REDUCED, REDUCING,
		PRUNED, URSATZPRUNED
	}

	/**
	 * Builds a surface cell (row 0) holding the single surface segment made from the notes.
	 */
	public MatrixCell(Collection<? extends SNote> notes, short d, ReductionMatrix rm, short column) {
		this.column = column;
		row = 0;
		duration = d;
		reductionMatrix = rm;
		// reset clears segments, so a placeholder set must exist first; it is replaced by the
		// surface segment once reset has marked the cell REQUIRED and REDUCED.
		segments = new SegmentSet();
		reset();
		segments = new SegmentSet(Segment.surfaceSegment(notes, this));
	}

	/**
	 * Builds an empty higher cell. For row > 0 the duration adds the surface cell at this column
	 * to the cell covering the next row columns, so both must already exist; e.g. surface
	 * durations 2, 1, 3 give cell (0,2) the value 2 + matrix[1][1].duration = 2 + 4 = 6.
	 */
	public MatrixCell(ReductionMatrix rm, short column, short row) {
		this.column = column;
		this.row = row;
		if (row > 0) {
			duration = (short) (rm.matrix[column][0].duration + rm.matrix[column + 1][row - 1].duration);
		} else {
			duration = 1;
		}
		reductionMatrix = rm;
		segments = new SegmentSet();
		reset();
	}

	/**
	 * Takes the duration as given instead of deriving it from neighbours; read uses this one
	 * because neighbouring cells may not be built yet.
	 */
	MatrixCell(short d, ReductionMatrix rm, short column, short row) {
		duration = d;
		this.column = column;
		this.row = row;
		reductionMatrix = rm;
		segments = new SegmentSet();
		reset();
	}

	/**
	 * Returns the cell to its unreduced state. Surface cells come back REQUIRED and REDUCED with a
	 * complete (null) invalid list; higher cells get an empty invalid cache, meaning pairs are not
	 * yet complete.
	 */
	void reset() {
		segments.clear();
		segmentPairs = null;
		status.clear();
		annotation = null;
		updateRecord = null;
		if (row == 0) {
			status.add(Status.REQUIRED);
			status.add(Status.REDUCED);
			invalidSegmentPairs = null;
		} else
			invalidSegmentPairs = new SegmentPair[0];
	}

	short getDuration() {
		return duration;
	}

	/**
	 * Start time of the cell, as the summed durations of all earlier columns.
	 */
	short getTime() {
		MatrixCell[][] matrix = reductionMatrix.matrix;
		if (column == 0)
			return 0;
		// The cell at column 0 with row column-1 spans every earlier column, so its duration is
		// the start time; e.g. surface durations 2, 1, 3 and column 2 give matrix[0][1].duration =
		// 3.
		MatrixCell cellBefore = matrix[0][column - 1];
		short d = cellBefore == null ? 0 : cellBefore.getDuration();
		// If that spanning cell is missing or has zero duration, the surface durations of the
		// earlier columns are summed one by one.
		if (d == 0) {
			for (int c = 0; c < column; c++)
				d += matrix[c][0].duration;
			return d;
		} else
			return d;
	}

	/**
	 * True when the cell ends at the last column; e.g. with matrix.length 5 the cell at column 2,
	 * row 2 spans 2..4 and 2 + 2 + 1 = 5.
	 */
	boolean isFinal() {
		return column + row + 1 == reductionMatrix.matrix.length;
	}

	/**
	 * Null invalid list means makeSegmentPairs (or reset, for a surface cell) has produced the
	 * full pair list.
	 */
	boolean segmentPairsComplete() {
		return invalidSegmentPairs == null;
	}

	/**
	 * Validity check without caching: a valid pair is returned, an invalid one is dropped as null
	 * and nothing in the cell changes.
	 */
	SegmentPair makePair1(Segment s1, Segment s2) {
		SegmentPair sp = new SegmentPair(s1, s2);
		sp.computeValidity();
		if (sp.isValid())
			return sp;
		else
			return null;
	}

	/**
	 * Validity check that records the outcome in this cell's sorted caches.
	 */
	SegmentPair makePair2(Segment s1, Segment s2) {
		SegmentPair sp = new SegmentPair(s1, s2);
		return makePair2(sp);
	}

	/**
	 * Returns the cached instance if an equal pair is already stored, so callers may get an object
	 * other than sp. A valid pair goes into segmentPairs and an invalid one into
	 * invalidSegmentPairs.
	 */
	SegmentPair makePair2(SegmentPair sp) {
		sp.computeValidity();
		if (sp.isValid()) {
			if (segmentPairs == null) {
				segmentPairs = new SegmentPair[] { sp };
				return sp;
			} else {
				// A miss returns -(insertion point) - 1; e.g. with four pairs a result of -3 gives
				// i = 2, so the new five-slot array holds old 0..1, then sp, then old 2..3 shifted
				// right by one.
				int i = Arrays.binarySearch(segmentPairs, sp);
				if (i < 0) {
					SegmentPair[] newSPs = new SegmentPair[segmentPairs.length + 1];
					i = -(i + 1);
					System.arraycopy(segmentPairs, 0, newSPs, 0, i);
					newSPs[i] = sp;
					System.arraycopy(segmentPairs, i, newSPs, i+1, segmentPairs.length-i);
					segmentPairs = newSPs;
					return sp;
				} else
					return segmentPairs[i];
			}
		} else {
			// This branch searches invalidSegmentPairs, so it expects that array to be non-null,
			// i.e. the pair list not yet completed.
			int i = Arrays.binarySearch(invalidSegmentPairs, sp);
			if (i < 0) {
				SegmentPair[] newSPs = new SegmentPair[invalidSegmentPairs.length + 1];
				i = -(i + 1);
				System.arraycopy(invalidSegmentPairs, 0, newSPs, 0, i);
				newSPs[i] = sp;
				System.arraycopy(invalidSegmentPairs, i, newSPs, i+1, invalidSegmentPairs.length-i);
				invalidSegmentPairs = newSPs;
				return sp;
			} else
				return invalidSegmentPairs[i];
		}
	}

	SegmentPair getPair(Segment s1, Segment s2) {
		return getPair(new SegmentPair(s1, s2));
	}

	/**
	 * Binary search for an equal pair; null when the list is null or holds no match.
	 */
	SegmentPair getPair(SegmentPair sp) {
		if (segmentPairs == null)
			return null;
		int i = Arrays.binarySearch(segmentPairs, sp);
		if (i < 0)
			return null;
		else
			return segmentPairs[i];
	}

	boolean getInvalidPair(Segment s1, Segment s2) {
		return getInvalidPair(new SegmentPair(s1, s2));
	}

	/**
	 * When the invalid list is null (complete list, or surface cell) no invalid pairs are cached,
	 * so false here does not by itself show the pair is valid.
	 */
	boolean getInvalidPair(SegmentPair sp) {
		if (invalidSegmentPairs == null)
			return false;
		return Arrays.binarySearch(invalidSegmentPairs, sp) >= 0;
	}

	/**
	 * Builds the full list of valid pairs across every split of this cell and marks the list
	 * complete; earlier contents of both arrays are replaced.
	 */
	void makeSegmentPairs() {
		MatrixCell[][] matrix = reductionMatrix.matrix;
		int n = 0;
		// Upper bound on pair count, used only as list capacity; e.g. splits with 3x2 and 1x4
		// segments give 10.
		for (int lr = 0; lr < row; lr++) {
			n += matrix[column][lr].segments.size() * matrix[column + lr + 1][row - lr - 1].segments.size();
		}
		List<SegmentPair> segPairs = new ArrayList<SegmentPair>(n);
		// Splits run with lr ascending, so pairs whose first segment sits in a higher row come
		// later; Reduce relies on this when it reads the array from the end.
		for (int lr = 0; lr < row; lr++) {
			for (Segment sl : matrix[column][lr].segments) {
				for (Segment sr : matrix[column + lr + 1][row - lr - 1].segments) {
					SegmentPair sp = makePair1(sl, sr);
					if (sp != null)
						segPairs.add(sp);
				}
			}
		}
		segmentPairs = segPairs.toArray(new SegmentPair[segPairs.size()]);

		// Marks the pair list complete, which also makes later invalid pairs go uncached.
		invalidSegmentPairs = null;
	}

	/**
	 * Reduces the cell only if it is marked WITHIN_LIMITS; otherwise it is just marked REDUCED and
	 * reported as skipped.
	 */
	void reduceIfInLimits(Reducer reducer) {
		if (status.contains(Status.WITHIN_LIMITS))
			reduce(reducer);
		else
			nonReduce(reducer);
	}

	/**
	 * REDUCING is set while segments are being built so that deletions in child cells during
	 * pruning are already queued for this cell.
	 */
	void reduce() {
		status.add(Status.REDUCING);
		new Reduce().reduce();
		status.remove(Status.REDUCING);
		status.add(Status.REDUCED);
		// Context checks run after the cell is marked REDUCED and before the matrix applies queued
		// updates, so records they queue are handled in the same pass.
		checkRequiredContext();
		reductionMatrix.doUpdates();
	}

	/**
	 * Same steps as reduce() with progress reports to the Reducer; reportCellFinishedAndLimited
	 * comes only after queued updates, including pruning caused by them, have been applied.
	 */
	void reduce(Reducer reducer) {
		status.add(Status.REDUCING);
		reducer.reportCellStarted(this);
		new Reduce().reduce(reducer);
		status.remove(Status.REDUCING);
		status.add(Status.REDUCED);
		reducer.reportCellFinished(this);
		checkRequiredContext();
		reductionMatrix.doUpdates();
		reducer.reportCellFinishedAndLimited(this);
	}

	/**
	 * Like reduceIfInLimits, but reduced cells skip the pruning of child cells that Reduce.reduce
	 * performs.
	 */
	void reduceNoPruneIfInLimits(Reducer reducer) {
		if (status.contains(Status.WITHIN_LIMITS))
			reduceNoPrune(reducer);
		else
			nonReduce(reducer);
	}

	/**
	 * Same as reduce() except that no child cells are pruned while or after pairs are processed.
	 */
	void reduceNoPrune() {
		status.add(Status.REDUCING);
		new Reduce().reduceNoPrune();
		status.remove(Status.REDUCING);
		status.add(Status.REDUCED);
		checkRequiredContext();
		reductionMatrix.doUpdates();
	}

	/**
	 * Reporting form of reduceNoPrune; unlike reduce(Reducer) it sends no
	 * reportCellFinishedAndLimited.
	 */
	void reduceNoPrune(Reducer reducer) {
		status.add(Status.REDUCING);
		reducer.reportCellStarted(this);
		new Reduce().reduceNoPrune(reducer);
		status.remove(Status.REDUCING);
		status.add(Status.REDUCED);
		reducer.reportCellFinished(this);
		checkRequiredContext();
		reductionMatrix.doUpdates();
	}

	/**
	 * Marks the cell done without building segments, so crossing-cell checks in isRequired no
	 * longer wait on it.
	 */
	void nonReduce() {
		status.add(Status.REDUCED);
	}

	void nonReduce(Reducer reducer) {
		status.add(Status.REDUCED);
		reducer.reportCellSkipped(this);
	}

	/**
	 * Prunes each segment's harmonies, then removes segments left with no child pairs, routing
	 * each removal through segmentDeleted so parents get queued updates; the queue is not
	 * processed here.
	 */
	void prune() {
		Iterator<Segment> i = segments.iterator();
		while (i.hasNext()) {
			Segment s = i.next();
			s.pruneHarmonies();
			// A segment with an empty child map can no longer be derived; removing it through the
			// iterator keeps the set consistent while it is being walked.
			if (s.childPairMap.isEmpty()) {
				i.remove();
				segmentDeleted(s);
			}
		}
		status.add(Status.PRUNED);
	}

	/**
	 * Reporting form of prune; Segment.pruneHarmonies also receives the Reducer.
	 */
	void prune(Reducer reducer) {
		reducer.reportCellPruningStarted(this);
		Iterator<Segment> i = segments.iterator();
		while (i.hasNext()) {
			Segment s = i.next();
			s.pruneHarmonies(reducer);
			if (s.childPairMap.isEmpty()) {
				i.remove();
				segmentDeleted(s);
			}
		}
		status.add(Status.PRUNED);
		reducer.reportCellPruningFinished(this);
	}

	/**
	 * Compacts segmentPairs to the pairs that are still valid, keeping their order; if none remain
	 * the array becomes null. Surface cells are left alone.
	 */
	void pruneSegmentPairs() {
		if (row > 0 && segmentPairs != null) {
			SegmentPair newSPs[] = new SegmentPair[segmentPairs.length];
			int i = 0;
			int j = 0;
			while (i < segmentPairs.length) {
				SegmentPair sp = segmentPairs[i++];
				if (sp.isValid())
					newSPs[j++] = sp;
			}
			if (j > 0)
				segmentPairs = Arrays.copyOf(newSPs, j);
			else
				segmentPairs = null;
		}
	}

	/**
	 * As pruneSegmentPairs, but each pair first prunes its harmony pairs, so a pair that loses all
	 * of them is then dropped.
	 */
	void pruneSegmentPairsAndHarmonyPairs() {
		if (row > 0 && segmentPairs != null) {
			SegmentPair newSPs[] = new SegmentPair[segmentPairs.length];
			int i = 0;
			int j = 0;
			while (i < segmentPairs.length) {
				SegmentPair sp = segmentPairs[i++];
				sp.pruneHarmonyPairs();
				if (sp.isValid())
					newSPs[j++] = sp;
			}
			if (j > 0)
				segmentPairs = Arrays.copyOf(newSPs, j);
			else
				segmentPairs = null;
		}
	}

	/**
	 * Removes every segment of a higher cell, calling segmentDeleted for each so parents are
	 * queued; surface cells are untouched.
	 */
	void clearNoUpdate() {
		if (row != 0) {
			MatrixCell[][] matrix = reductionMatrix.matrix;
			Iterator<Segment> segI = segments.iterator();
			Segment s2;
			while (segI.hasNext()) {
				s2 = segI.next();
				segI.remove();
				segmentDeleted(s2);
			}
		}
	}

	/**
	 * clearNoUpdate followed at once by applying the queued updates across the matrix.
	 */
	void clear() {
		clearNoUpdate();
		reductionMatrix.doUpdates();
	}

	/**
	 * Clears every cell that partly overlaps this one, i.e. starts before it and ends inside it,
	 * or starts inside it and ends after it. Nested and containing cells are kept.
	 */
	void selectNoUpdate() {
		if (row > 0) {
			MatrixCell[][] matrix = reductionMatrix.matrix;
			int size = matrix.length;
			int columnTo = column + row;
			// Cells that start before this cell and end inside it. E.g. for cell (2,2) spanning
			// 2..4, r = 1 gives c = 1 only: cell (1,1) spans 1..2.
			for (int r = 1; r < columnTo; r++) {
				for (int c = Math.max(0, column - r); c < Math.min(column, columnTo - r); c++)
					matrix[c][r].clearNoUpdate();
			}
			// Cells that start inside this cell after its first column and end past its last
			// column. E.g. cell (2,2) in a size-6 matrix: r = 2 gives c = 3, i.e. cell (3,2)
			// spanning 3..5.
			for (int r = 1; r < size - column - 1; r++) {
				for (int c = Math.min(columnTo, size - r - 1); c > Math.max(column, columnTo - r); c--)
					matrix[c][r].clearNoUpdate();
			}
		}
	}

	void select() {
		selectNoUpdate();
		reductionMatrix.doUpdates();
	}

	/**
	 * Removes s only if this higher cell holds it; a missing segment causes no notification.
	 */
	void deleteSegmentNoUpdate(Segment s) {
		if (row != 0) {
			if (segments.remove(s))
				segmentDeleted(s);
		}
	}

	void deleteSegment(Segment s) {
		deleteSegmentNoUpdate(s);
		reductionMatrix.doUpdates();
	}

	/**
	 * Keeps only s and deletes every other segment, compared by identity; nothing happens if s is
	 * not in this cell or the cell is a surface cell.
	 */
	void selectSegmentNoUpdate(Segment s) {
		if (row != 0) {
			if (segments.contains(s)) {
				Iterator<Segment> segI = segments.iterator();
				Segment s2;
				while (segI.hasNext()) {
					s2 = segI.next();
					if (s2 != s) {
						segI.remove();
						segmentDeleted(s2);
					}
				}
			}
		}
	}

	void selectSegment(Segment s) {
		selectSegmentNoUpdate(s);
		reductionMatrix.doUpdates();
	}

	/**
	 * Removes one pair found by binary search; removing the last pair sets the array to null
	 * rather than leaving it empty.
	 */
	void removeSegmentPair(SegmentPair sp) {
		if (segmentPairs != null) {
			int i = Arrays.binarySearch(segmentPairs, sp);
			if (i >= 0) {
				if (segmentPairs.length > 1) {
					SegmentPair[] newSPs = new SegmentPair[segmentPairs.length - 1];
					System.arraycopy(segmentPairs, 0, newSPs, 0, i);
					System.arraycopy(segmentPairs, i+1, newSPs, i, newSPs.length-i);
					segmentPairs = newSPs;				
				} else
					segmentPairs = null;
			}
		}
	}

	/**
	 * Drops every pair that uses s from the parent cells: as second segment in the diagonal cells
	 * up and to the left, as first segment in the higher cells of this column.
	 */
	void removeSegmentPairs(Segment s) {
		MatrixCell[][] matrix = reductionMatrix.matrix;
		int col = column - 1;
		int r = row + 1;
		while (col >= 0) {
			matrix[col][r].removeSegmentPairsGiven2(s);
			col--;
			r++;
		}
		for (int r1 = row + 1; r1 < matrix.length - column; r1++)
			matrix[column][r1].removeSegmentPairsGiven1(s);
	}

	/**
	 * Keeps the pairs whose second segment is not s (compared by identity); null if none are left.
	 */
	void removeSegmentPairsGiven2(Segment s) {
		if (segmentPairs != null) {
			SegmentPair newSPs[] = new SegmentPair[segmentPairs.length];
			int i = 0;
			int j = 0;
			while (i < segmentPairs.length) {
				SegmentPair sp = segmentPairs[i++];
				if (sp.secondSegment != s)
					newSPs[j++] = sp;
			}
			if (j > 0)
				segmentPairs = Arrays.copyOf(newSPs, j);
			else
				segmentPairs = null;
		}
	}

	/**
	 * Keeps the pairs whose first segment is not s (compared by identity); null if none are left.
	 */
	void removeSegmentPairsGiven1(Segment s) {
		if (segmentPairs != null) {
			SegmentPair newSPs[] = new SegmentPair[segmentPairs.length];
			int i = 0;
			int j = 0;
			while (i < segmentPairs.length) {
				SegmentPair sp = segmentPairs[i++];
				if (sp.firstSegment != s)
					newSPs[j++] = sp;
			}
			if (j > 0)
				segmentPairs = Arrays.copyOf(newSPs, j);
			else
				segmentPairs = null;
		}
	}

	void segmentDeleted(Segment s) {
		// Called each time a segment is deleted from this cell, so
		// long as the deletion is completed by the time of the update
		// pass.
		MatrixCell[][] matrix = reductionMatrix.matrix;
		int matrixSize = matrix.length;
		// Only a segment that still has derivations can feed parents, so only then are its
		// harmonies queued as deleted in every parent that is REDUCED or REDUCING.
		if (!s.childPairMap.isEmpty()) {
			s.childPairMap.parentDeleted();
			Set<Harmony> hs = s.childPairMap.harmonies();
			// Diagonal parents, where this cell is the second child: (column-1, row+1), (column-2,
			// row+2), and so on to column 0.
			int c = column - 1;
			int r = row + 1;
			while (c >= 0) {
				MatrixCell cell = matrix[c][r];
				if (cell.status.contains(Status.REDUCED) ||
					cell.status.contains(Status.REDUCING)) {
					CellUpdateRecord updateR = cell.getUpdateRecord();
					for (Harmony h : hs) {
						updateR.addHarmonyDeleted2(s, h);
					}
				}
				c--;
				r++;
			}
			// Parents in the same column, where this cell is the first child; r1 stops at
			// matrix.length - column so each parent still fits inside the matrix.
			for (int r1 = row + 1; r1 < matrixSize - column; r1++) {
				MatrixCell cell = matrix[column][r1];
				if (cell.status.contains(Status.REDUCED) ||
					cell.status.contains(Status.REDUCING)) {
					CellUpdateRecord updateR = cell.getUpdateRecord();
					for (Harmony h : hs) {
						updateR.addHarmonyDeleted1(s, h);
					}
				}
			}
			// Harmonies were collected beforehand because clearing the child map makes them
			// unreachable.
			s.childPairMap.clear();
		}
		// If the segment's pitches were listed as an available postcontext at this column, that
		// loss is queued for the column.
		checkLostContext(s);
		// An empty cell no longer blocks the cells that partly overlap it, so those may now be
		// required and have their context checked.
		if (segments.isEmpty()) {
			int columnTo = column + row;
			for (int r = 1; r < columnTo; r++) {
				for (int c = Math.max(0, column - r); c < Math.min(column, columnTo - r); c++)
					matrix[c][r].checkRequiredContext();
			}
			for (int r = 1; r < matrixSize - column - 1; r++) {
				for (int c = Math.min(columnTo, matrixSize - r - 1); c > Math.max(column, columnTo - r); c--)
					matrix[c][r].checkRequiredContext();
			}
		}
		// Both branches set the flag; the first one also creates the record and registers the cell
		// with the matrix.
		if (updateRecord == null)
			getUpdateRecord().checkContext = true;
		else
			updateRecord.checkContext = true;
	}

	/**
	 * Queues the deletion of harmony h of segment s in every REDUCED or REDUCING parent, split
	 * into second-child (diagonal) and first-child (same column) queues.
	 */
	void harmonyDeleted(Segment s, Harmony h) {
		MatrixCell[][] matrix = reductionMatrix.matrix;
		int c = column - 1;
		int r = row + 1;
		while (c >= 0) {
			MatrixCell cell = matrix[c][r];
			if (cell.status.contains(Status.REDUCED) ||
				cell.status.contains(Status.REDUCING))
				cell.getUpdateRecord().addHarmonyDeleted2(s, h);
			c--;
			r++;
		}
		for (int r1 = row + 1; r1 < matrix.length - column; r1++) {
			MatrixCell cell = matrix[column][r1];
			if (cell.status.contains(Status.REDUCED) ||
				cell.status.contains(Status.REDUCING))
				cell.getUpdateRecord().addHarmonyDeleted1(s, h);
		}
	}

	/**
	 * Queues h in each REDUCED or REDUCING parent as having a lower score, so parents can revise
	 * the best scores that depended on it.
	 */
	void harmonyScoreDecreased(Harmony h) {
		MatrixCell[][] matrix = reductionMatrix.matrix;
		int c = column - 1;
		int r = row + 1;
		while (c >= 0) {
			MatrixCell cell = matrix[c][r];
			if (cell.status.contains(Status.REDUCED) ||
				cell.status.contains(Status.REDUCING))
				cell.getUpdateRecord().harmony2ScoreDecreased(h);
			c--;
			r++;
		}
		for (int r1 = row + 1; r1 < matrix.length - column; r1++) {
			MatrixCell cell = matrix[column][r1];
			if (cell.status.contains(Status.REDUCED) ||
				cell.status.contains(Status.REDUCING))
				cell.getUpdateRecord().harmony1ScoreDecreased(h);
		}
	}

	/**
	 * Queues a deleted UrsatzPossibility of h in every REDUCED or REDUCING parent, under the side
	 * on which this cell is a child.
	 */
	void upDeleted(Segment s, Harmony h, UrsatzPossibility up) {
		MatrixCell[][] matrix = reductionMatrix.matrix;
		UrsatzPossibility up1;
		// An UrsatzPossibility2 is rebuilt as an UrsatzPossibility1 before queuing, so parents
		// always receive one type.
		if (up instanceof UrsatzPossibility2) {
			up1 = new UrsatzPossibility1((UrsatzPossibility2) up);
		} else {
			up1 = up;
		}
		int c = column - 1;
		int r = row + 1;
		while (c >= 0) {
			MatrixCell cell = matrix[c][r];
			if (cell.status.contains(Status.REDUCED) ||
				cell.status.contains(Status.REDUCING))
				cell.getUpdateRecord().addOldUP2(s, h, up1);
			c--;
			r++;
		}
		for (int r1 = row + 1; r1 < matrix.length - column; r1++) {
			MatrixCell cell = matrix[column][r1];
			if (cell.status.contains(Status.REDUCED) ||
				cell.status.contains(Status.REDUCING))
				cell.getUpdateRecord().addOldUP1(s, h, up1);
		}
	}

	/**
	 * Queues h in every REDUCED or REDUCING parent as having had its UrsatzPossibility status
	 * changed.
	 */
	void upsStatusChanged(Segment s, Harmony h) {
		MatrixCell[][] matrix = reductionMatrix.matrix;
		int c = column - 1;
		int r = row + 1;
		while (c >= 0) {
			MatrixCell cell = matrix[c][r];
			if (cell.status.contains(Status.REDUCED) ||
				cell.status.contains(Status.REDUCING))
				cell.getUpdateRecord().addUpChanged2(s, h);
			c--;
			r++;
		}
		for (int r1 = row + 1; r1 < matrix.length - column; r1++) {
			MatrixCell cell = matrix[column][r1];
			if (cell.status.contains(Status.REDUCED) ||
				cell.status.contains(Status.REDUCING))
				cell.getUpdateRecord().addUpChanged1(s, h);
		}
	}

	/**
	 * Removes h's harmony pairs from each pair in this cell whose first segment is s; the iterator
	 * is passed along so the pair itself can be removed during the walk.
	 */
	void removeHarmonyPairsGiven1(Segment s, Harmony h) {
		if (segmentPairs != null) {
			SegmentPairIterator spI = new SegmentPairIteratorGiven1(this, s);
			while (spI.hasNext()) {
				spI.next().removeHarmonyPairsGiven1(h, spI);
			}
		}
	}

	/**
	 * Mirror of removeHarmonyPairsGiven1 for pairs whose second segment is s.
	 */
	void removeHarmonyPairsGiven2(Segment s, Harmony h) {
		if (segmentPairs != null) {
			SegmentPairIterator spI = new SegmentPairIteratorGiven2(this, s);
			while (spI.hasNext()) {
				spI.next().removeHarmonyPairsGiven2(h, spI);
			}
		}
	}

	/**
	 * Segments starting at this column supply postcontexts for cells ending just before it; if s's
	 * pitch set was listed as available there, its loss is recorded in that column's update
	 * record.
	 */
	void checkLostContext(Segment s) {
		AvailablePostcontexts apc = reductionMatrix.availablePostcontexts[column];
		PitchSet ps = s.sNotes.noTiePitches;
		if (apc != null && apc.contains(ps)) {
			apc.getUpdateRecord(reductionMatrix, column).addLostContext(ps);
		}
	}

	/**
	 * When a required higher cell's segments need a postcontext, registers that need at the column
	 * where the cell ends and queues it to the cells starting right after, unless the next surface
	 * notes already provide it.
	 */
	void checkRequiredContext() {
		if (row > 0 && !segments.isEmpty()) {
			if (isRequired()) {
				MinimalPitchSetSet requiredContext = getRequiredContext();
				// A derivation that needs no postcontext makes the whole requirement void, so
				// nothing is registered.
				if (requiredContext.containsEmptySet())
					;
				else {
					MatrixCell[][] matrix = reductionMatrix.matrix;
					int matrixSize = matrix.length;
					// A final cell has no following column and needs no postcontext check.
					if (column + row < matrixSize - 1) {
						// Unless final, contains at least one segment
						// because at least this segment is required.
						SNoteSet sns = matrix[column + row + 1][0].segments.first().sNotes;
						boolean surfaceSuppliesContext = false;
						Iterator<PitchSet> psI = requiredContext.iterator();
						// Stops at the first required pitch set the next surface notes provide.
						while (!surfaceSuppliesContext && psI.hasNext()) {
							if (sns.providesPostcontext(psI.next()))
								surfaceSuppliesContext = true;
						}
						if (!surfaceSuppliesContext) {
							// Requirements are stored by the column where the cell ends and
							// created there on first use.
							RequiredContextSet columnRequiredContext = reductionMatrix.requiredPostcontexts[column + row];
							if (columnRequiredContext == null) {
								columnRequiredContext = new RequiredContextSet();
								reductionMatrix.requiredPostcontexts[column + row] = columnRequiredContext;
							}
							// Only a requirement that changes the column's set is pushed on, so
							// repeated checks do not requeue the same work.
							if (columnRequiredContext.add(requiredContext)) {
								int c = column + row + 1;
								// The final column holds only its surface cell, which gets no
								// record.
								if (c < matrixSize - 1) {
									// Not final column.
									MinimalRequiredContextRecordSet rcrs =
										MinimalRequiredContextRecordSet.PostcontextRecordSet(columnRequiredContext);
									for (int r = 1; r < matrixSize - c; r++) {
										MatrixCell cell = matrix[c][r];
										// Empty cells are skipped except the row-1 cell, which
										// always receives the record.
										if (!cell.segments.isEmpty() || r == 1)
											cell.getUpdateRecord().addRequiredPostcontexts(rcrs);
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Passes the requirement of the column just before this one to every cell in this column,
	 * unless this cell already holds a pending or to-prune requirement record.
	 */
	void checkContextSupplied() {
		if (column > 0 && reductionMatrix.requiredPostcontexts[column - 1] != null && (updateRecord == null || !updateRecord.hasRequiredPostcontextRecord())) {
			MatrixCell[][] matrix = reductionMatrix.matrix;
			int matrixSize = matrix.length;
			MinimalRequiredContextRecordSet rcrs = MinimalRequiredContextRecordSet.PostcontextRecordSet(reductionMatrix.requiredPostcontexts[column - 1]);
			for (int r = 1; r < matrixSize - column; r++) {
				MatrixCell cell = matrix[column][r];
				if (!cell.segments.isEmpty() || r == 1)
					cell.getUpdateRecord().addRequiredPostcontexts(rcrs);
			}
		}
	}

	void checkContext() {
		// Flags this cell for a context check in the next update pass.
		if (updateRecord == null)
			getUpdateRecord().checkContext = true;
		else
			updateRecord.checkContext = true;
	}

	/**
	 * Each call also registers the cell through reductionMatrix.addUpdate, even when the record
	 * already existed.
	 */
	CellUpdateRecord getUpdateRecord() {
		// Return CellUpdateRecord, starting a new one if necessary.
		if (updateRecord == null)
			updateRecord = new CellUpdateRecord();
		reductionMatrix.addUpdate(this);
		return updateRecord;
	}

	/**
	 * Gathers the postcontext of every reduction record of every segment and harmony in this cell.
	 */
	MinimalPitchSetSet getRequiredContext() {
		MinimalPitchSetSet requiredPostcontexts = new MinimalPitchSetSet();
		Iterator<Segment> segI = segments.iterator();
		// Each loop stops once the empty set is present, because checkRequiredContext treats that
		// outcome as no requirement at all.
		while (!requiredPostcontexts.containsEmptySet() && segI.hasNext()) {
			Iterator<Map.Entry<Harmony, ReductionRecordSet>> hI = segI.next().childPairMap.childMappings().iterator();
			while (!requiredPostcontexts.containsEmptySet() && hI.hasNext()) {
				Iterator<ReductionRecord> rrI = hI.next().getValue().iterator();
				while (!requiredPostcontexts.containsEmptySet() && rrI.hasNext()) {
					ReductionRecord rr = rrI.next();
					requiredPostcontexts.add(rr.postcontext());
				}
			}
		}
		return requiredPostcontexts;
	}

	/**
	 * A non-empty cell is required once every partly overlapping cell is empty and none is still
	 * awaiting reduction; a positive result is cached as REQUIRED, and an empty cell loses that
	 * status.
	 */
	boolean isRequired() {
		if (segments.isEmpty()) {
			status.remove(Status.REQUIRED);
			return false;
		} else if (status.contains(Status.REQUIRED))
			return true;
		MatrixCell[][] matrix = reductionMatrix.matrix;
		int matrixSize = matrix.length;
		int columnTo = column + row;
		for (int r = 1; r < columnTo; r++) {
			for (int c = Math.max(0, column - r); c < Math.min(column, columnTo - r); c++) {
				MatrixCell cell = matrix[c][r];
				// A crossing cell blocks the result if it still has segments or is WITHIN_LIMITS
				// but not yet REDUCED, since it might still produce segments.
				if (!cell.segments.isEmpty() || cell.status.contains(Status.WITHIN_LIMITS) && !cell.status.contains(Status.REDUCED))
					return false;
			}
		}
		for (int r = 1; r < matrixSize - column - 1; r++) {
			for (int c = Math.min(columnTo, matrixSize - r - 1); c > Math.max(column, columnTo - r); c--) {
				MatrixCell cell = matrix[c][r];
				if (!cell.segments.isEmpty() || cell.status.contains(Status.WITHIN_LIMITS) && !cell.status.contains(Status.REDUCED))
					return false;
			}
		}
		status.add(Status.REQUIRED);
		return true;
	}

	/**
	 * True only while this cell's CellUpdateRecord.doUpdates is running.
	 */
	boolean updating() {
		if (updateRecord == null)
			return false;
		else
			return updateRecord.updating;
	}

	/**
	 * Row first, then column; e.g. (column 5, row 1) sorts before (column 0, row 2).
	 */
	public int compareTo(MatrixCell c) {
		if (c.row < row)
			return 1;
		if (c.row > row)
			return -1;
		if (c.column < column)
			return 1;
		if (c.column > column)
			return -1;
		return 0;
	}

	public boolean equals(Object o) {
		if (o instanceof MatrixCell)
			return ((MatrixCell) o).row == row && ((MatrixCell) o).column == column;
		else
			return false;
	}

	public int hashCode() {
		return (row << 16) & column;
	}

	/**
	 * Prints each non-null segment; a null segments set prints nothing.
	 */
	public void print() {
		if (segments != null) {
			for (Segment s : segments) {
				if (s != null)
					s.print();
			}
		}
	}

	/**
	 * Working state for reducing this cell once: for each split it builds note-by-note reduction
	 * tables, then combines them per segment pair into new segments for the cell.
	 */
	class Reduce {

		MatrixCell[][] matrix;
		/**
		 * Pitches sounding in the surface cell before this cell, ties included; stays empty at
		 * column 0.
		 */
		PitchSet predecessors = PitchSet.emptySet();
		AvailablePostcontexts availablePostcontexts;
		/**
		 * Context records of segments already made in this cell; later reductions are filtered
		 * against them.
		 */
		MinimalContextSet simpleHarmonyContexts;
		Rest rest;
		int segsFound = 0;
		int cell1Row;
		int cell2Col;
		int cell2Row;
		MatrixCell cell1;
		MatrixCell cell2;
		SNoteSet notes1;
		SNoteSet notes2;
		PitchClassSet harmonyPCs1;
		PitchClassSet harmonyPCs2;
		PitchClassSet progPCs1;
		PitchClassSet progPCs2;
		Segment seg1;
		Segment seg2;
		SegmentPair segmentPair;
		SingleReductionSet[][] bothReductions;
		SingleReductionSet[][] firstReductions;
		SingleReductionSet[][] secondReductions;
		SingleReductionSet[][] spReductions;
		int[] trans1; // Indices of seg1's notes within notes1;
		              // element 0 is the rest.
		int[] trans2; // Ditto for seg2 within notes2.
		/**
		 * New segments for the current segment pair, keyed by note set, and handed to
		 * segments.addFromMap when the pair is finished.
		 */
		SortedMap<SNoteSet, ReductionRecordSet> segmentsCollectedHere;

		/**
		 * Fixes the context that holds for every split: predecessors from the preceding surface
		 * cell, postcontexts available at the column after the cell's end.
		 */
		Reduce() {
			matrix = reductionMatrix.matrix;
			simpleHarmonyContexts = new MinimalContextSet();
			rest = new Rest();
			if (column > 0) {
				SNoteSet sns = matrix[column - 1][0].segments.first().sNotes;
				predecessors = sns.beforeTiePitches.union(sns.noTiePitches);
			}
			if (column + row + 1 < matrix.length) {
				availablePostcontexts = reductionMatrix.availablePostcontexts[column + row + 1];
			} else {
				// A final cell has no following column, so an empty postcontext is used.
				availablePostcontexts = AvailablePostcontexts.emptyContext();
			}
		}

		/**
		 * Walks the pair list from its end, handling one split at a time as the first child's row
		 * falls, and prunes child cells as soon as this reduction is done with them.
		 */
		void reduce() {
			makeSegmentPairs();
			cell1Row = row;
			// The prune lists are read from their end and each loop stops at the first entry not
			// yet passed, so entries finished earliest must sit at the end.
			int cells1ToPruneIndex = reductionMatrix.cells1ToPrune[column][row].length - 1;
			int cells2ToPruneIndex = reductionMatrix.cells2ToPrune[column][row].length - 1;
			boolean durationRatioOK = false;
			for (int i = segmentPairs.length - 1; i >= 0; i--) {
				segmentPair = segmentPairs[i];
				// The first pair with a lower first-child row starts a new split; cell1Row begins
				// at row so the first pair always triggers one.
				if (segmentPair.firstSegment.cell.row < cell1Row) {
					cell1Row = segmentPair.firstSegment.cell.row;
					cell2Row = row - cell1Row - 1;
					// Ensure that if this recursion has already pruned
					// the matrix cell(s) on which either range
					// (cells1ToPrune, cells2ToPrune) depends, pruning
					// has been completed before reduction proceeds.
					while (cells2ToPruneIndex >= 0 && cell2Row > reductionMatrix.cells2ToPrune[column][row][cells2ToPruneIndex]) {
						// Second-child candidates end where this cell ends, so the cell with row
						// c2r lies at column column+row-c2r.
						int c2r = reductionMatrix.cells2ToPrune[column][row][cells2ToPruneIndex--];
						matrix[column + row - c2r][c2r].prune();
					}
					while (cells1ToPruneIndex >= 0 && cell1Row < reductionMatrix.cells1ToPrune[column][row][cells1ToPruneIndex]) {
						matrix[column][reductionMatrix.cells1ToPrune[column][row][cells1ToPruneIndex--]].prune();
					}
					// Splits whose child durations are out of ratio are skipped; the flag applies
					// to every pair of that split.
					if (reductionMatrix.durationRatioOK(matrix[column][cell1Row], matrix[column + cell1Row + 1][row - cell1Row - 1])) {
						durationRatioOK = true;
						setCellPairVars();
						makeTables();
					} else
						durationRatioOK = false;
				}
				if (durationRatioOK) {
					setSegmentPairVars();
					// Pruning during this reduction may have removed either segment, in which case
					// the pair is skipped.
					if (cell1.segments.contains(seg1) &&
						cell2.segments.contains(seg2))
						reduceSegmentPair();
				}
			}
			// Pruning left over after the last split, including cells whose splits had no pairs.
			while (cells2ToPruneIndex >= 0) {
				int c2r = reductionMatrix.cells2ToPrune[column][row][cells2ToPruneIndex--];
				matrix[column + row - c2r][c2r].prune();
			}
			while (cells1ToPruneIndex >= 0) {
				matrix[column][reductionMatrix.cells1ToPrune[column][row][cells1ToPruneIndex--]].prune();
			}
		}

		/**
		 * Unlike reduce(), visits every split even if it has no pairs, so skipped splits are
		 * reported and pruning advances split by split.
		 */
		void reduce(Reducer reducer) {
			makeSegmentPairs();
			int cells1ToPruneIndex = reductionMatrix.cells1ToPrune[column][row].length - 1;
			int cells2ToPruneIndex = reductionMatrix.cells2ToPrune[column][row].length - 1;
			int i = segmentPairs.length - 1;
			for (cell1Row = row - 1; cell1Row >= 0; cell1Row--) {
				cell2Row = row - cell1Row - 1;
				// Ensure that if this recursion has already pruned
				// the matrix cell(s) on which either range
				// (cells1ToPrune, cells2ToPrune) depends, pruning
				// has been completed before reduction proceeds.
				while (cells2ToPruneIndex >= 0 && cell2Row > reductionMatrix.cells2ToPrune[column][row][cells2ToPruneIndex]) {
					int c2r = reductionMatrix.cells2ToPrune[column][row][cells2ToPruneIndex--];
					matrix[column + row - c2r][c2r].prune(reducer);
				}
				while (cells1ToPruneIndex >= 0 && cell1Row < reductionMatrix.cells1ToPrune[column][row][cells1ToPruneIndex]) {
					matrix[column][reductionMatrix.cells1ToPrune[column][row][cells1ToPruneIndex--]].prune(reducer);
				}
				if (reductionMatrix.durationRatioOK(matrix[column][cell1Row], matrix[column + cell1Row + 1][row - cell1Row - 1])) {
					setCellPairVars();
					makeTables();
					reducer.reportCellPairStarted(cell1, cell2);
					// Takes the pairs for this split from the end of the array; relies on pairs
					// being grouped by first-child row in ascending order.
					while (i >= 0 && segmentPairs[i].firstSegment.cell.row == cell1Row) {
						segmentPair = segmentPairs[i--];
						setSegmentPairVars();
						if (cell1.segments.contains(seg1) &&
							cell2.segments.contains(seg2))
							reduceSegmentPair(reducer);
					}
					reducer.reportCellPairFinished(cell1, cell2);
				} else {
					// Child cells are looked up only to report the skipped split; no tables are
					// built.
					cell2Col = column + cell1Row + 1;
					cell1 = matrix[column][cell1Row];
					cell2 = matrix[cell2Col][cell2Row];
					reducer.reportCellPairSkipped(cell1, cell2);
				}
			}
			while (cells2ToPruneIndex >= 0) {
				int c2r = reductionMatrix.cells2ToPrune[column][row][cells2ToPruneIndex--];
				matrix[column + row - c2r][c2r].prune(reducer);
			}
			while (cells1ToPruneIndex >= 0) {
				matrix[column][reductionMatrix.cells1ToPrune[column][row][cells1ToPruneIndex--]].prune(reducer);
			}
		}

		/**
		 * reduce() without pruning child cells.
		 */
		void reduceNoPrune() {
			makeSegmentPairs();
			cell1Row = row;
			boolean durationRatioOK = false;
			for (int i = segmentPairs.length - 1; i >= 0; i--) {
				segmentPair = segmentPairs[i];
				if (segmentPair.firstSegment.cell.row < cell1Row) {
					cell1Row = segmentPair.firstSegment.cell.row;
					cell2Row = row - cell1Row - 1;
					if (reductionMatrix.durationRatioOK(matrix[column][cell1Row], matrix[column + cell1Row + 1][row - cell1Row - 1])) {
						durationRatioOK = true;
						setCellPairVars();
						makeTables();
					} else
						durationRatioOK = false;
				}
				if (durationRatioOK) {
					setSegmentPairVars();
					if (cell1.segments.contains(seg1) &&
						cell2.segments.contains(seg2))
						reduceSegmentPair();
				}
			}
		}

		/**
		 * reduce(Reducer) without pruning child cells.
		 */
		void reduceNoPrune(Reducer reducer) {
			makeSegmentPairs();
			int i = segmentPairs.length - 1;
			for (cell1Row = row - 1; cell1Row >= 0; cell1Row--) {
				cell2Row = row - cell1Row - 1;
				if (reductionMatrix.durationRatioOK(matrix[column][cell1Row], matrix[column + cell1Row + 1][row - cell1Row - 1])) {
					setCellPairVars();
					makeTables();
					reducer.reportCellPairStarted(cell1, cell2);
					while (i >= 0 && segmentPairs[i].firstSegment.cell.row == cell1Row) {
						segmentPair = segmentPairs[i--];
						setSegmentPairVars();
						if (cell1.segments.contains(seg1) &&
							cell2.segments.contains(seg2))
							reduceSegmentPair(reducer);
					}
					reducer.reportCellPairFinished(cell1, cell2);
				} else {
					cell2Col = column + cell1Row + 1;
					cell1 = matrix[column][cell1Row];
					cell2 = matrix[cell2Col][cell2Row];
					reducer.reportCellPairSkipped(cell1, cell2);
				}
			}
		}

		/**
		 * Sets the child cells of the split and gathers what every segment of them shares: all
		 * notes, and the pitch classes required by every harmony.
		 */
		void setCellPairVars() {
			// Common to both reductions.
			cell2Col = column + cell1Row + 1;
			cell1 = matrix[column][cell1Row];
			cell2 = matrix[cell2Col][cell2Row];
			notes1 = new SNoteSet();
			for (Segment s : cell1.segments) {
				notes1.addAll(s.sNotes);
			}
			notes2 = new SNoteSet();
			for (Segment s : cell2.segments) {
				notes2.addAll(s.sNotes);
			}
			// Pitch classes required by every harmony of each cell,
			// alone and together with the segment's own pitch classes.
			harmonyPCs1 = PitchClassSet.universalSet();
			progPCs1 = PitchClassSet.universalSet();
			// Intersection over harmonies, starting from the universal set; e.g. required sets
			// {C,E,G} and {C,E,A} leave {C,E}. A cell with no harmonies leaves the universal set.
			for (Segment s : cell1.segments) {
				PitchClassSet segPCs = new PitchClassSet();
				for (SNote sn : s.sNotes)
					segPCs.add(sn.pitch.toPitchClass());
				for (Harmony h : s.childPairMap.harmonies()) {
					harmonyPCs1.retainAll(h.getRequiredHarmonyPCs());
					progPCs1.retainAll(h.getRequiredHarmonyPCs().union(segPCs));
				}
			}
			harmonyPCs2 = PitchClassSet.universalSet();
			progPCs2 = PitchClassSet.universalSet();
			for (Segment s : cell2.segments) {
				PitchClassSet segPCs = new PitchClassSet();
				for (SNote sn : s.sNotes)
					segPCs.add(sn.pitch.toPitchClass());
				for (Harmony h : s.childPairMap.harmonies()) {
					harmonyPCs2.retainAll(h.getRequiredHarmonyPCs());
					progPCs2.retainAll(h.getRequiredHarmonyPCs().union(segPCs));
				}
			}
		}

		void makeTables() {
			// Must be run for each cell pair, after setCellPairVars.
			int numNotes1 = notes1.size() + 1;
			int numNotes2 = notes2.size() + 1;
			bothReductions = new SingleReductionSet[numNotes1][numNotes2];
			firstReductions = new SingleReductionSet[numNotes1][numNotes2];
			secondReductions = new SingleReductionSet[numNotes1][numNotes2];
			// Both-reductions are limited by harmony pitch classes; first- and second-reductions
			// by the wider sets that also contain each segment's own pitch classes.
			bothReductions[0][0] =
				SingleReduction.reduceBoth( rest, rest, predecessors,
							   availablePostcontexts.pitches,
							   harmonyPCs1, harmonyPCs2);
			firstReductions[0][0] =
				SingleReduction.reduceFirst(rest, rest, predecessors,
							   availablePostcontexts.pitches,
							   progPCs1, progPCs2);
			secondReductions[0][0] =
				SingleReduction.reduceSecond(rest, rest, predecessors,
								availablePostcontexts.pitches,
								progPCs1, progPCs2);
			// Row 0: rest on the left against each right-hand note.
			Iterator<SNote> iRight = notes2.iterator();
			int r = 1;
			while (r < numNotes2) {
				SNote n = iRight.next();
				bothReductions[0][r] =
					SingleReduction.reduceBoth( rest, n, predecessors,
								availablePostcontexts.pitches,
								harmonyPCs1, harmonyPCs2);
				firstReductions[0][r] =
					SingleReduction.reduceFirst(rest, n, predecessors,
								availablePostcontexts.pitches,
								progPCs1, progPCs2);
				secondReductions[0][r++] =
					SingleReduction.reduceSecond(rest, n, predecessors,
								   availablePostcontexts.pitches,
								   progPCs1, progPCs2);
			}
			// Each left-hand note against the rest and then each right-hand note; the right
			// iterator is restarted for every left note.
			Iterator<SNote> iLeft = notes1.iterator();
			int l = 1;
			while (l < numNotes1) {
				SNote left = iLeft.next();
				bothReductions[l][0] =
					SingleReduction.reduceBoth(left, rest, predecessors,
								availablePostcontexts.pitches,
								harmonyPCs1, harmonyPCs2);
				firstReductions[l][0] =
					SingleReduction.reduceFirst(left, rest, predecessors,
								availablePostcontexts.pitches,
								progPCs1, progPCs2);
				secondReductions[l][0] =
					SingleReduction.reduceSecond(left, rest, predecessors,
								  availablePostcontexts.pitches,
								  progPCs1, progPCs2);
				iRight = notes2.iterator();
				r = 1;
				while (r < numNotes2) {
					SNote right = iRight.next();
					bothReductions[l][r] =
						SingleReduction.reduceBoth(left, right, predecessors,
									availablePostcontexts.pitches,
									harmonyPCs1, harmonyPCs2);
					firstReductions[l][r] =
						SingleReduction.reduceFirst(left, right, predecessors,
									availablePostcontexts.pitches,
									progPCs1, progPCs2);
					secondReductions[l][r++] =
						SingleReduction.reduceSecond(left, right, predecessors,
									  availablePostcontexts.pitches,
									  progPCs1, progPCs2);
				}
				l++;
			}
		}

		void setSegmentPairVars() {
			seg1 = segmentPair.firstSegment;
			seg2 = segmentPair.secondSegment;
		}

		/**
		 * Runs three passes (both, first, second reductions) over this segment pair; each pass
		 * filters the precomputed table entries for seg1's and seg2's notes, then collects new
		 * segments from every completion pattern.
		 */
		void reduceSegmentPair() {
			IndexPairList[] completePairs = TableCompletionPattern.getPattern(seg1.sNotes, seg2.sNotes);
			segmentsCollectedHere = new TreeMap<SNoteSet, ReductionRecordSet>();
			trans1 = transVector(notes1, seg1.sNotes);
			trans2 = transVector(notes2, seg2.sNotes);
			PitchClassSet rh;
			spReductions = new SingleReductionSet[seg1.sNotes.size() + 1][seg2.sNotes.size() + 1];
			// Once an unrestricted context is recorded, complex resultant harmonies add nothing
			// and are skipped.
			boolean simpleContextFree = simpleHarmonyContexts.contains(Context.freeContext());
			boolean containsEmptyHP = false;
			boolean containsIVHP = false;
			// Notes whether any valid harmony pair is empty on both sides or tonic followed by
			// dominant; these gate BOTH0 and IV reductions.
			Iterator<HarmonyPair> iHP = segmentPair.validHarmonyPairIterator2();
			while (iHP.hasNext()) {
				HarmonyPair hp = iHP.next();
				if (hp.firstHarmony.isEmpty() && hp.secondHarmony.isEmpty())
					containsEmptyHP = true;
				if (Tonality.isTonic(hp.firstHarmony) && Tonality.isDominant(hp.secondHarmony))
					containsIVHP = true;
			}
			// A pass runs only if its minimal resultant harmony is simple, or complex while no
			// unrestricted context is recorded.
			rh = BothReductionRecord.minimalResultantHarmony(segmentPair);
			if (Tonality.simpleHarmony(rh) ||
				Tonality.complexHarmony(rh) && !simpleContextFree) {
				for (int i = 0; i < trans1.length; i++) {
					for (int j = 0; j < trans2.length; j++) {
						// trans1 and trans2 map segment note positions to table positions, so the
						// cell-wide table serves every pair.
						SingleReductionSet srs = bothReductions[trans1[i]][trans2[j]];
						if (srs == null)
							spReductions[i][j] = null;
						else {
							SingleReductionSet srs2 = new SingleReductionSet();
							for (SingleReduction sr : srs) {
								PitchClassSet rh2 = rh.union(sr.harmony);
								// inheritance: if BOTH0 then include only iff segmentPair
								// contains empty-harmony HarmonyPair.
								if (!(Tonality.simpleHarmony(rh2) ||
									Tonality.complexHarmony(rh2) &&
									!simpleHarmonyContexts.containsLooserOrEqual(new Context(sr.precontext, sr.postcontext))) ||
									sr.inheritance == Inheritance.BOTH0 && !containsEmptyHP)
									continue;
								srs2.add(sr);
							}
							// Empty sets are stored as null, which makes collectSegmentsSP abandon
							// every pattern that needs that entry.
							if (srs2.isEmpty())
								spReductions[i][j] = null;
							else
								spReductions[i][j] = srs2;
						}
					}
				}
			}
			// Collection follows each pass at once because the next pass overwrites spReductions.
			for (int i = 0; i < completePairs.length; i++)
				collectSegmentsSP(completePairs[i]);
			// First reductions also take the pitches available as postcontext.
			rh = FirstReductionRecord.minimalResultantHarmonyP(segmentPair, availablePostcontexts.pitches);
			if (Tonality.simpleHarmony(rh) ||
				Tonality.complexHarmony(rh) && !simpleContextFree) {
				for (int i = 0; i < trans1.length; i++) {
					for (int j = 0; j < trans2.length; j++) {
						SingleReductionSet srs = firstReductions[trans1[i]][trans2[j]];
						if (srs == null)
							spReductions[i][j] = null;
						else {
							SingleReductionSet srs2 = new SingleReductionSet();
							for (SingleReduction sr : srs) {
								PitchClassSet rh2 = rh.union(sr.harmony);
								// inheritance: if IV then include only iff segPair
								// contains IV HarmonyPair.
								if (!(Tonality.simpleHarmony(rh2) ||
									Tonality.complexHarmony(rh2) &&
									!simpleHarmonyContexts.containsLooserOrEqual(new Context(sr.precontext, sr.postcontext))) ||
									sr.inheritance == Inheritance.IV && !containsIVHP)
									continue;
								srs2.add(sr);
							}
							if (srs2.isEmpty())
								spReductions[i][j] = null;
							else
								spReductions[i][j] = srs2;
						}
					}
				}
			}
			for (int i = 0; i < completePairs.length; i++)
				collectSegmentsSP(completePairs[i]);

			// Second reductions use no inheritance filter.
			rh = SecondReductionRecord.minimalResultantHarmonyP(segmentPair);
			if (Tonality.simpleHarmony(rh) ||
				Tonality.complexHarmony(rh) && !simpleContextFree) {
				for (int i = 0; i < trans1.length; i++) {
					for (int j = 0; j < trans2.length; j++) {
						SingleReductionSet srs = secondReductions[trans1[i]][trans2[j]];
						if (srs == null)
							spReductions[i][j] = null;
						else {
							SingleReductionSet srs2 = new SingleReductionSet();
							for (SingleReduction sr : srs) {
								PitchClassSet rh2 = rh.union(sr.harmony);
								if (!(Tonality.simpleHarmony(rh2) ||
									Tonality.complexHarmony(rh2) &&
									!simpleHarmonyContexts.containsLooserOrEqual(new Context(sr.precontext, sr.postcontext))))
									continue;
								srs2.add(sr);
							}
							if (srs2.isEmpty())
								spReductions[i][j] = null;
							else
								spReductions[i][j] = srs2;
						}
					}
				}
			}
			for (int i = 0; i < completePairs.length; i++)
				collectSegmentsSP(completePairs[i]);

			// New segments are merged into the cell only after all three passes.
			segments.addFromMap(segmentsCollectedHere, MatrixCell.this, simpleHarmonyContexts);
		}

		/**
		 * Same three passes as reduceSegmentPair(), with progress reports and the Reducer passed
		 * to addFromMap.
		 */
		void reduceSegmentPair(Reducer reducer) {
			IndexPairList[] completePairs = TableCompletionPattern.getPattern(seg1.sNotes, seg2.sNotes);
			segmentsCollectedHere = new TreeMap<SNoteSet, ReductionRecordSet>();
			trans1 = transVector(notes1, seg1.sNotes);
			trans2 = transVector(notes2, seg2.sNotes);
			PitchClassSet rh;
			spReductions = new SingleReductionSet[seg1.sNotes.size() + 1][seg2.sNotes.size() + 1];
			boolean simpleContextFree = simpleHarmonyContexts.contains(Context.freeContext());
			boolean containsEmptyHP = false;
			boolean containsIVHP = false;
			Iterator<HarmonyPair> iHP = segmentPair.validHarmonyPairIterator2();
			reducer.reportSegmentPairStarted(MatrixCell.this, segmentPair);
			while (iHP.hasNext()) {
				HarmonyPair hp = iHP.next();
				if (hp.firstHarmony.isEmpty() && hp.secondHarmony.isEmpty())
					containsEmptyHP = true;
				if (Tonality.isTonic(hp.firstHarmony) && Tonality.isDominant(hp.secondHarmony))
					containsIVHP = true;
			}
			rh = BothReductionRecord.minimalResultantHarmony(segmentPair);
			if (Tonality.simpleHarmony(rh) ||
				Tonality.complexHarmony(rh) && !simpleContextFree) {
				for (int i = 0; i < trans1.length; i++) {
					for (int j = 0; j < trans2.length; j++) {
						SingleReductionSet srs = bothReductions[trans1[i]][trans2[j]];
						if (srs == null)
							spReductions[i][j] = null;
						else {
							SingleReductionSet srs2 = new SingleReductionSet();
							for (SingleReduction sr : srs) {
								PitchClassSet rh2 = rh.union(sr.harmony);
								// inheritance: if BOTH0 then include only iff segmentPair
								// contains empty-harmony HarmonyPair.
								if (!(Tonality.simpleHarmony(rh2) ||
									Tonality.complexHarmony(rh2) &&
									!simpleHarmonyContexts.containsLooserOrEqual(new Context(sr.precontext, sr.postcontext))) ||
									sr.inheritance == Inheritance.BOTH0 && !containsEmptyHP)
									continue;
								srs2.add(sr);
							}
							if (srs2.isEmpty())
								spReductions[i][j] = null;
							else
								spReductions[i][j] = srs2;
						}
					}
				}
			}
			for (int i = 0; i < completePairs.length; i++)
				collectSegmentsSP(completePairs[i]);
			rh = FirstReductionRecord.minimalResultantHarmonyP(segmentPair, availablePostcontexts.pitches);
			if (Tonality.simpleHarmony(rh) ||
				Tonality.complexHarmony(rh) && !simpleContextFree) {
				for (int i = 0; i < trans1.length; i++) {
					for (int j = 0; j < trans2.length; j++) {
						SingleReductionSet srs = firstReductions[trans1[i]][trans2[j]];
						if (srs == null)
							spReductions[i][j] = null;
						else {
							SingleReductionSet srs2 = new SingleReductionSet();
							for (SingleReduction sr : srs) {
								PitchClassSet rh2 = rh.union(sr.harmony);
								// inheritance: if IV then include only iff segPair
								// contains IV HarmonyPair.
								if (!(Tonality.simpleHarmony(rh2) ||
									Tonality.complexHarmony(rh2) &&
									!simpleHarmonyContexts.containsLooserOrEqual(new Context(sr.precontext, sr.postcontext))) ||
									sr.inheritance == Inheritance.IV && !containsIVHP)
									continue;
								srs2.add(sr);
							}
							if (srs2.isEmpty())
								spReductions[i][j] = null;
							else
								spReductions[i][j] = srs2;
						}
					}
				}
			}
			for (int i = 0; i < completePairs.length; i++)
				collectSegmentsSP(completePairs[i]);

			rh = SecondReductionRecord.minimalResultantHarmonyP(segmentPair);
			if (Tonality.simpleHarmony(rh) ||
				Tonality.complexHarmony(rh) && !simpleContextFree) {
				for (int i = 0; i < trans1.length; i++) {
					for (int j = 0; j < trans2.length; j++) {
						SingleReductionSet srs = secondReductions[trans1[i]][trans2[j]];
						if (srs == null)
							spReductions[i][j] = null;
						else {
							SingleReductionSet srs2 = new SingleReductionSet();
							for (SingleReduction sr : srs) {
								PitchClassSet rh2 = rh.union(sr.harmony);
								if (!(Tonality.simpleHarmony(rh2) ||
									Tonality.complexHarmony(rh2) &&
									!simpleHarmonyContexts.containsLooserOrEqual(new Context(sr.precontext, sr.postcontext))))
									continue;
								srs2.add(sr);
							}
							if (srs2.isEmpty())
								spReductions[i][j] = null;
							else
								spReductions[i][j] = srs2;
						}
					}
				}
			}
			for (int i = 0; i < completePairs.length; i++)
				collectSegmentsSP(completePairs[i]);

			segments.addFromMap(segmentsCollectedHere, MatrixCell.this, simpleHarmonyContexts, reducer);
			reducer.reportSegmentPairFinished(MatrixCell.this, segmentPair);
		}

		/**
		 * E.g. allNotes [a,b,c,d] and theseNotes [b,d]: b is found at position 2 and d at 4,
		 * giving [0,2,4]. theseNotes must be a subset in the same iteration order, or next() runs
		 * past the end.
		 */
		int[] transVector(SNoteSet allNotes, SNoteSet theseNotes) {
			// Maps each position in theseNotes (0 being the rest) to
			// the corresponding position in allNotes.
			int size = theseNotes.size() + 1;
			int[] trans = new int[size];
			int i = 1;
			int j = 1;
			Iterator<SNote> i1 = allNotes.iterator();
			Iterator<SNote> i2 = theseNotes.iterator();
			trans[0] = 0;
			while (i2.hasNext()) {
				SNote sn2 = i2.next();
				SNote sn1 = i1.next();
				while (!sn1.equals(sn2)) {
					j++;
					sn1 = i1.next();
				}
				trans[i++] = j++;
			}
			return trans;
		}

		/**
		 * A pattern is built only if every index pair has reductions; the first empty entry ends
		 * it silently.
		 */
		void collectSegmentsSP(IndexPairList pairs) {
			SingleReductionSet[] srss = new SingleReductionSet[pairs.size()];
			for (int i = 0; i < pairs.size(); i++) {
				IndexPair ip = pairs.get(i);
				SingleReductionSet srs = spReductions[ip.row][ip.column];
				if (srs == null)
					return;
				else
					srss[i] = srs;
			}
			// The structure set resolves its combinations under the cell's note limit and
			// postcontext, then adds resulting segments to the map for this pair.
			ReductionStructureSet rss = new ReductionStructureSet(srss, simpleHarmonyContexts, reductionMatrix.notesLimit, availablePostcontexts);
			rss.resolve();
			rss.addNewSegs(segmentPair, pairs, segmentsCollectedHere);
		}

		/**
		 * A required precontext exists if it is empty, or if every pitch sounds just before this
		 * cell and some segment in the previous column provides it.
		 */
		boolean preContextExists(PitchSet rc) {
			if (rc.isEmpty())
				return true;
			if (predecessors.containsAll(rc)) {
				int contextCol = column - 1;
				if (contextCol >= 0) {
					boolean notFound = true;
					int maxRow = matrix[0].length - contextCol;
					SegmentSet ss;
					for (int r = 0; r < maxRow && notFound; r++) {
						ss = matrix[contextCol][r].segments;
						// A null segment set ends the search by pushing r to the limit.
						if (ss == null) {
							r = maxRow;
						} else {
							Iterator<Segment> i = ss.iterator();
							while (i.hasNext() && notFound) {
								if (i.next().sNotes.providesPrecontext(rc))
									notFound = false;
							}
						}
					}
					return !notFound;
				}
			}
			return false;
		}

		/**
		 * A required postcontext exists if it is empty or some segment starting right after this
		 * cell provides it.
		 */
		boolean postContextExists(PitchSet rc) {
			if (rc.isEmpty())
				return true;
			int contextCol = column + row + 1;
			for (int r = 0; r < matrix.length - contextCol; r++) {
				for (Segment s : matrix[contextCol][r].segments) {
					if (s.sNotes.providesPostcontext(rc))
						return true;
				}
			}
			return false;
		}
	}

	/**
	 * Pending work for this cell, queued by children and processed in order by doUpdates, then
	 * doPruning.
	 */
	class CellUpdateRecord {
		/**
		 * Deleted harmonies of segments that are first children of this cell's pairs; the ...2
		 * maps hold second children.
		 */
		NavigableMap<Segment, NavigableSet<Harmony>> oldHarmonies1 = new TreeMap<Segment, NavigableSet<Harmony>>();
		NavigableMap<Segment, NavigableSet<Harmony>> oldHarmonies2 = new TreeMap<Segment, NavigableSet<Harmony>>();
		/**
		 * Harmony pairs to recheck for validity, grouped by segment pair.
		 */
		NavigableMap<SegmentPair, NavigableSet<HarmonyPair>> validityChecks = new TreeMap<SegmentPair, NavigableSet<HarmonyPair>>();
		/**
		 * Keyed by identity, so equal but distinct harmonies stay separate.
		 */
		IdentityHashMap<Harmony, Boolean> harmonies1WithDecreasedScore = new IdentityHashMap<Harmony, Boolean>();
		IdentityHashMap<Harmony, Boolean> harmonies2WithDecreasedScore = new IdentityHashMap<Harmony, Boolean>();
		/**
		 * Deleted UrsatzPossibilities per child segment and harmony; a later one for the same
		 * harmony replaces the earlier.
		 */
		NavigableMap<Segment, NavigableMap<Harmony, UrsatzPossibility>> oldUPs1 = new TreeMap<Segment, NavigableMap<Harmony, UrsatzPossibility>>();
		NavigableMap<Segment, NavigableMap<Harmony, UrsatzPossibility>> oldUPs2 = new TreeMap<Segment, NavigableMap<Harmony, UrsatzPossibility>>();
		/**
		 * Harmonies of child segments whose UrsatzPossibility status has changed.
		 */
		NavigableMap<Segment, NavigableSet<Harmony>> upsChanged1 = new TreeMap<Segment, NavigableSet<Harmony>>();
		NavigableMap<Segment, NavigableSet<Harmony>> upsChanged2 = new TreeMap<Segment, NavigableSet<Harmony>>();
		Set<PitchSet> lostPostcontexts = null;
		/**
		 * Requirement queued by checkRequiredContext or checkContextSupplied; doUpdates moves it
		 * to requiredPostcontextsToPrune, which doPruning applies.
		 */
		MinimalRequiredContextRecordSet requiredPostcontexts = null;
		MinimalRequiredContextRecordSet requiredPostcontextsToPrune = null;
		/**
		 * Iterator over this cell's pairs during the current loop, kept in a field.
		 */
		SegmentPairIterator spI = null;
		boolean checkContext = false;
		boolean updating = false;
		
		/**
		 * Applies queues in a fixed order: status changes, deleted UrsatzPossibilities, deleted
		 * harmonies, validity checks, lower scores, required postcontexts, context check. Most
		 * queues are swapped for empty maps first, so entries added during processing wait for the
		 * next pass.
		 */
		void doUpdates() {
			updating = true;
			if (!upsChanged1.isEmpty()) {
				// Handling a change may queue new work on this same record; the fresh map collects
				// it instead of the map being walked.
				NavigableMap<Segment, NavigableSet<Harmony>> upsc1 = upsChanged1;
				upsChanged1 = new TreeMap<Segment, NavigableSet<Harmony>>();
				for (Map.Entry<Segment, NavigableSet<Harmony>> me : upsc1.entrySet()) {
					Segment s1 = me.getKey();
					NavigableSet<Harmony> hs = me.getValue();
					spI = new SegmentPairIteratorGiven1(MatrixCell.this, s1);
					while (spI.hasNext()) {
						SegmentPair sp = spI.next();
						Iterator<Harmony> hi = hs.iterator();
						while (hi.hasNext()) {
							Harmony h = hi.next();
							Iterator<HarmonyPair> hpI = sp.validHarmonyPairIteratorGiven1(h);
							while (hpI.hasNext()) {
								HarmonyPair hp = hpI.next();
								UrsatzPossibilitySet ups = hp.ups();
								if (ups != null && ups.allI()) {
									hp.changeUPStatus();
									checkUPParents(sp, hp, ups);
								}
							}
						}
					}
					spI = null;
				}
			}
			if (!upsChanged2.isEmpty()) {
				NavigableMap<Segment, NavigableSet<Harmony>> upsc2 = upsChanged2;
				upsChanged2 = new TreeMap<Segment, NavigableSet<Harmony>>();
				for (Map.Entry<Segment, NavigableSet<Harmony>> me : upsc2.entrySet()) {
					Segment s2 = me.getKey();
					NavigableSet<Harmony> hs = me.getValue();
					spI = new SegmentPairIteratorGiven2(MatrixCell.this, s2);
					while (spI.hasNext()) {
						SegmentPair sp = spI.next();
						Iterator<Harmony> hi = hs.iterator();
						while (hi.hasNext()) {
							Harmony h = hi.next();
							Iterator<HarmonyPair> hpI = sp.validHarmonyPairIteratorGiven2(h);
							while (hpI.hasNext()) {
								HarmonyPair hp = hpI.next();
								UrsatzPossibilitySet ups = hp.ups();
								if (ups != null && ups.allI()) {
									hp.changeUPStatus();
									checkUPParents(sp, hp, ups);
								}
							}
						}
					}
					spI = null;
				}
			}
			// For each deleted possibility of a first child, possibilities in parent pairs with
			// the same first() but lower last() may depend on it.
			if (!oldUPs1.isEmpty()) {
				NavigableMap<Segment, NavigableMap<Harmony, UrsatzPossibility>> oUPs1 = oldUPs1;
				oldUPs1 = new TreeMap<Segment, NavigableMap<Harmony, UrsatzPossibility>>();
				for (Map.Entry<Segment, NavigableMap<Harmony, UrsatzPossibility>> me : oUPs1.entrySet()) {
					Segment s1 = me.getKey();
					NavigableMap<Harmony, UrsatzPossibility> upMap = me.getValue();
					spI = new SegmentPairIteratorGiven1(MatrixCell.this, s1);
					while (spI.hasNext()) {
						SegmentPair sp = spI.next();
						Segment s2 = sp.secondSegment;
						MatrixCell cell2 = s2.cell;
						for (Map.Entry<Harmony, UrsatzPossibility> me2 : upMap.entrySet()) {
							Harmony h1 = me2.getKey();
							UrsatzPossibility oldUP = me2.getValue();
							// A plain copy of the deleted possibility, with the same first, last
							// and parent count, is used for comparisons.
							UrsatzPossibility oldUPx = new UrsatzPossibility1(oldUP.first(), oldUP.last(), oldUP.nParents());
							Iterator<HarmonyPair> hpI = sp.validHarmonyPairIteratorGiven1(h1);
							while (hpI.hasNext()) {
								HarmonyPair hp = hpI.next();
								Harmony h2 = hp.secondHarmony;
								UrsatzPossibilitySet ups = hp.ups();
								if (ups == null)
									;
								else {
									Iterator<UrsatzPossibility> upI = ups.iterator();
									UrsatzPossibilitySet deletedUPs = UrsatzPossibilitySet.emptySet(ups.nSUIParents());
									while (upI.hasNext()) {
										UrsatzPossibility up0 = upI.next();
										// Candidate: same start, ending before the deleted one.
										if (oldUPx.first() == up0.first() &&
											oldUPx.last() > up0.last()) {
											// Find out whether matched by
											// h2.ups.
											if (up0.nParents() > 0 &&
												 h2.ups != null) {
												boolean upFound = false;
												Iterator<UrsatzPossibility> upI2 = h2.ups.iterator();
												while (!upFound && upI2.hasNext()) {
													UrsatzPossibility up2 = upI2.next();
													if (up0.areChildren(oldUPx, up2)) {
														upFound = true;
														// If decParents reports true and the second child
														// cell is PRUNED, the matching possibility is
														// removed at once and its harmony checked for
														// emptiness.
														if (up2.decParents()) {
															if (cell2.status.contains(Status.PRUNED)) {
																up2.propagateDecParent(s2, h2);
																h2.ups.remove(up2);
																checkUPsEmpty(s2, h2);
															}
														}
													}
												}
											}
											// Failing that, find out
											// whether or not matched by
											// up(s) in h1.ups having same
											// first(), but higher last()
											// and child(ren) in h2.ups.
											boolean upFound = false;
											// The candidate survives only if another possibility
											// of h1 with the same first() and a higher last() also
											// has a child in h2.
											if (h1.ups != null) {
												Iterator<UrsatzPossibility> upI1 = h1.ups.iterator();
												while (!upFound &&
													   upI1.hasNext()) {
													UrsatzPossibility up1 = upI1.next();
													if (up1.first() == up0.first() &&
														up1.last() > up0.last() &&
														h2.ups != null) {
														Iterator<UrsatzPossibility> upI2 = h2.ups.iterator();
														while (!upFound &&
															   upI2.hasNext()) {
															UrsatzPossibility up2 = upI2.next();
															upFound = up0.areChildren(up1, up2);
														}
													}
												}
											}
											// Unsupported candidates are removed and gathered so
											// their parents are checked together.
											if (!upFound) {
												deletedUPs.add(up0);
												upI.remove();
											}
										}
									}
									if (deletedUPs.isEmpty())
										;
									else {
										checkUPParents(sp, hp, deletedUPs);
										// A set emptied entirely is detached from the harmony
										// pair.
										if (ups.isCompletelyEmpty())
											hp.removeUPs();
									}
								}
							}
						}
					}
				}
			}
			// Mirror for second children: same last(), higher first(); matches are sought in h1.
			if (!oldUPs2.isEmpty()) {
				NavigableMap<Segment, NavigableMap<Harmony, UrsatzPossibility>> oUPs2 = oldUPs2;
				oldUPs2 = new TreeMap<Segment, NavigableMap<Harmony, UrsatzPossibility>>();
				for (Map.Entry<Segment, NavigableMap<Harmony, UrsatzPossibility>> me : oUPs2.entrySet()) {
					Segment s2 = me.getKey();
					NavigableMap<Harmony, UrsatzPossibility> upMap = me.getValue();
					spI = new SegmentPairIteratorGiven2(MatrixCell.this, s2);
					while (spI.hasNext()) {
						SegmentPair sp = spI.next();
						Segment s1 = sp.firstSegment;
						MatrixCell cell1 = s1.cell;
						for (Map.Entry<Harmony, UrsatzPossibility> me2 : upMap.entrySet()) {
							Harmony h2 = me2.getKey();
							UrsatzPossibility oldUP = me2.getValue();
							UrsatzPossibility oldUPx =
								new UrsatzPossibility1(oldUP.first(), oldUP.last(), oldUP.nParents());
							Iterator<HarmonyPair> hpI = sp.validHarmonyPairIteratorGiven2(h2);
							while (hpI.hasNext()) {
								HarmonyPair hp = hpI.next();
								Harmony h1 = hp.firstHarmony;
								UrsatzPossibilitySet ups = hp.ups();
								if (ups == null)
									;
								else {
									Iterator<UrsatzPossibility> upI = ups.iterator();
									UrsatzPossibilitySet deletedUPs = UrsatzPossibilitySet.emptySet(ups.nSUIParents());
									while (upI.hasNext()) {
										UrsatzPossibility up0 = upI.next();
										if (oldUPx.last() == up0.last() &&
											oldUPx.first() < up0.first()) {
											// Find out whether matched by
											// h1.ups.
											if (up0.nParents() > 0 &&
												h1.ups != null) {
												boolean upFound = false;
												Iterator<UrsatzPossibility> upI1 = h1.ups.iterator();
												while (!upFound && upI1.hasNext()) {
													UrsatzPossibility up1 = upI1.next();
													if (up0.areChildren(up1, oldUPx)) {
														upFound = true;
														if (up1.decParents()) {
															if (cell1.status.contains(Status.PRUNED)) {
																up1.propagateDecParent(s1, h1);
																h1.ups.remove(up1);
																checkUPsEmpty(s1, h1);
															}
														}
													}
												}
											}
											// Failing that, find out whether
											// or not matched by up(s) in h2.ups
											// having same last(), but lower
											// first() and child(ren) in h1.ups.
											boolean upFound = false;
											if (h2.ups != null) {
												Iterator<UrsatzPossibility> upI2 = h2.ups.iterator();
												while (!upFound && upI2.hasNext()) {
													UrsatzPossibility up2 = upI2.next();
													if (up2.last() == up0.last() &&
														up2.first() < up0.first() &&
														h1.ups != null) {
														Iterator<UrsatzPossibility> upI1 = h1.ups.iterator();
														while (!upFound && upI1.hasNext()) {
															UrsatzPossibility up1 = upI1.next();
															upFound = up0.areChildren(up1, up2);
														}
													}
												}
											}
											if (!upFound) {
												deletedUPs.add(up0);
												upI.remove();
											}
										}
									}
									if (deletedUPs.isEmpty())
										;
									else {
										checkUPParents(sp, hp, deletedUPs);
										if (ups.isCompletelyEmpty())
											hp.removeUPs();
									}
								}
							}
						}
					}
				}
			}
			// Harmony deletions.
			if (!oldHarmonies1.isEmpty()) {
				// Removes every harmony pair built on a deleted harmony of a first child.
				Map<Segment, NavigableSet<Harmony>> oldHs1 = oldHarmonies1;
				oldHarmonies1 = new TreeMap<Segment, NavigableSet<Harmony>>();
				for (Map.Entry<Segment, NavigableSet<Harmony>> segMe : oldHs1.entrySet()) {
					Segment s1 = segMe.getKey();
					NavigableSet<Harmony> oldHs = segMe.getValue();
					spI = new SegmentPairIteratorGiven1(MatrixCell.this, s1);
					// A segment with no derivations left makes all its pairs useless, so they are
					// removed whatever their validity.
					boolean deleteSPs = s1.childPairMap.isEmpty();
					while (spI.hasNext()) {
						SegmentPair sp = spI.next();
						Iterator<Harmony> hi = oldHs.iterator();
						while (hi.hasNext()) {
							Harmony h = hi.next();
							// Iterate, not using harmonies() method.
							Iterator<HarmonyPair> hpI = sp.validHarmonyPairIteratorGiven1(h);
							while (hpI.hasNext()) {
								HarmonyPair hp = hpI.next();
								// A harmony pair with parents needs them rechecked and the second
								// harmony told it lost a parent; one without parents is simply
								// removed.
								if (hp.nParents() > 0) {
									hpI.remove();
									checkParents(sp, hp);
									hp.secondHarmony.parentRemoved1(sp, spI, h, hp);
								} else {
									hpI.remove();
								}
							}
						}
						// A pair is removed if its segment is gone or it has no valid harmony pair
						// left.
						if (deleteSPs || !sp.isValid())
							spI.remove();
						else
							;
					}
					spI = null;
				}
			}
			if (!oldHarmonies2.isEmpty()) {
				Map<Segment, NavigableSet<Harmony>> oldHs2 = oldHarmonies2;
				oldHarmonies2 = new TreeMap<Segment, NavigableSet<Harmony>>();
				for (Map.Entry<Segment, NavigableSet<Harmony>> segMe : oldHs2.entrySet()) {
					Segment s2 = segMe.getKey();
					NavigableSet<Harmony> oldHs = segMe.getValue();
					spI = new SegmentPairIteratorGiven2(MatrixCell.this, s2);
					boolean deleteSPs = s2.childPairMap.isEmpty();
					while (spI.hasNext()) {
						SegmentPair sp = spI.next();
						Iterator<Harmony> hi = oldHs.iterator();
						while (hi.hasNext()) {
							Harmony h = hi.next();
							// Iterate, not using harmonies() method.
							Iterator<HarmonyPair> hpI = sp.validHarmonyPairIteratorGiven2(h);
							while (hpI.hasNext()) {
								HarmonyPair hp = hpI.next();
								if (hp.nParents() > 0) {
									hpI.remove();
									checkParents(sp, hp);
									hp.firstHarmony.parentRemoved2(sp, spI, h, hp);
								} else {
									hpI.remove();
								}
							}
						}
						if (deleteSPs || !sp.isValid())
							spI.remove();
						else
							;
					}
					spI = null;
				}
			}
			// Deleted segment pairs and harmony pairs.
			if (!validityChecks.isEmpty()) {
				// Rechecks queued harmony pairs; pairs no longer in this cell are skipped.
				Map<SegmentPair, NavigableSet<HarmonyPair>> vcs = validityChecks;
				validityChecks = new TreeMap<SegmentPair, NavigableSet<HarmonyPair>>();
				boolean segmentPairsToRemove = false;
				for (Map.Entry<SegmentPair, NavigableSet<HarmonyPair>> me : vcs.entrySet()) {
					SegmentPair sp = me.getKey();
					if (getPair(sp) != null) {
						boolean harmonyPairsToRemove = false;
						for (HarmonyPair hp : me.getValue()) {
							// Only harmony pairs whose validity is tracked and which are now
							// invalid are handled.
							if (sp.inValidity(hp) && !sp.isValid(hp)) {
								// A harmony pair with parents is marked invalid, its parents are
								// checked and their harmonies queued for rechecks upward.
								if (hp.nParents() > 0) {
									hp.markInvalid();
									checkParents(sp, hp);
									ParentRecordIterator parentI = new ParentRecordIterator(MatrixCell.this, sp, hp);
									while (parentI.hasNextH()) {
										ParentRecord parentR =
											parentI.nextH();
										checkValidity(parentR.segment, parentR.harmony);
									}
									Harmony h1 = hp.firstHarmony;
									Harmony h2 = hp.secondHarmony;
									Segment s1 = sp.firstSegment;
									Segment s2 = sp.secondSegment;
									// Each child harmony loses this harmony pair as a parent.
									h1.parentRemoved(s1);
									h2.parentRemoved(s2);
									UrsatzPossibilitySet ups = hp.ups();
									if (ups != null) {
										// Possibilities that still had parents pass on the loss of
										// this parent.
										for (UrsatzPossibility up : ups) {
											if (up.nParents() > 0)
												up.propagateDecParent(sp, hp);
										}
										// In an URSATZPRUNED cell the SU and SUI parent counts of
										// both child harmonies drop too.
										if (status.contains(Status.URSATZPRUNED)) {
											// Decrement SU and SUI parents.
											if (ups.nSUParents > 0) {
												h1.ups.decSUParents(s1, h1);
												h2.ups.decSUParents(s2, h2);
											}
											if (ups.nSUIParents() > 0) {
												h1.ups.decSUIParents(s1, h1);
												h2.ups.decSUIParents(s2, h2);
											}
										}
									}
								} else {
									hp.markInvalid();
								}
								harmonyPairsToRemove = true;
								// Pairs sharing these segments in other cells may be invalid for
								// the same reason.
								checkSideValidity(sp, hp);
							}
						}
						if (harmonyPairsToRemove) {
							// Removal is done after the loop so the harmony pair set is not
							// changed while it is being walked.
							sp.removeInvalidHarmonyPairs();
							if (!sp.isValid())
								segmentPairsToRemove = true;
							else
								;
						}
					}
				}
				// Pairs left with no valid harmony pair are dropped in one compaction.
				if (segmentPairsToRemove)
					pruneSegmentPairs();
			}
			// Rescoring is needed only for harmonies whose best-scoring pair uses a harmony whose
			// score dropped.
			if (harmonies1WithDecreasedScore.isEmpty() &&
				harmonies2WithDecreasedScore.isEmpty())
				;
			else {
				for (Segment s : segments) {
					for (Map.Entry<Harmony, ReductionRecordSet> me : s.childPairMap.childMappings()) {
						Harmony h = me.getKey();
						HarmonyPair bestHP = h.bestScoringHP;
						if (harmonies1WithDecreasedScore.containsKey(bestHP.firstHarmony) ||
							harmonies2WithDecreasedScore.containsKey(bestHP.secondHarmony)) {
							ReductionRecordSet rrs = me.getValue();
							double oldSc = h.bestOverallScore;
							// A further drop is passed on to this cell's own parents.
							if (h.updateBestOverallScore(rrs))
								MatrixCell.this.harmonyScoreDecreased(h);
						}
					}
				}
				harmonies1WithDecreasedScore.clear();
				harmonies2WithDecreasedScore.clear();
			}
			// Every segment is checked against the requirement; removing failures is left to
			// doPruning.
			if (requiredPostcontexts != null) {
				for (Segment s : segments)
					requiredPostcontexts.checkContext(s);
				requiredPostcontextsToPrune = requiredPostcontexts;
				requiredPostcontexts = null;
			}
			// Context checks run after all other queues, once the cell's segments are current.
			if (checkContext) {
				checkRequiredContext();
				checkContextSupplied();
				checkContext = false;
			}
			updating = false;
		}

		/**
		 * Removes what doUpdates found unsupported: segments lacking a required postcontext, and
		 * reduction records whose postcontext was lost; finally drops the record if nothing is
		 * pending.
		 */
		void doPruning() {
			if (requiredPostcontextsToPrune != null) {
				Iterator<Segment> segI = segments.iterator();
				while (segI.hasNext()) {
					Segment s = segI.next();
					// Segments are removed through the iterator, and segmentDeleted queues the
					// effects in parents.
					if (requiredPostcontextsToPrune.failsToSupplyContext(s)) {
						segI.remove();
						MatrixCell.this.segmentDeleted(s);
					}
				}
			}
			if (lostPostcontexts != null && !lostPostcontexts.isEmpty()) {
				Set<PitchSet> lostPost = lostPostcontexts;
				lostPostcontexts = null;
				Iterator<Segment> segI = segments.iterator();
				while (segI.hasNext()) {
					Segment s = segI.next();
					Iterator<Map.Entry<Harmony, ReductionRecordSet>> hI =
						s.childPairMap.childMappings().iterator();
					while (hI.hasNext()) {
						Map.Entry<Harmony, ReductionRecordSet> me = hI.next();
						Harmony h = me.getKey();
						ReductionRecordSet rrs = me.getValue();
						Iterator<ReductionRecord> rrI = rrs.iterator();
						boolean revScore = false;
						while (rrI.hasNext()) {
							ReductionRecord rr = rrI.next();
							PitchSet pcs = rr.postcontext();
							// Records with an empty postcontext need none and are never dropped
							// for a lost one.
							if (lostPost != null && !pcs.isEmpty() &&
								lostPost.contains(pcs)) {
								rrI.remove();
								if (rr.noLongerValid(h))
									revScore = true;
								else
									;
								reductionRecordDeleted();
							}
						}
						// A harmony left without records is deleted, and then its segment if that
						// was the segment's last harmony.
						if (rrs.isEmpty()) {
							hI.remove();
							MatrixCell.this.harmonyDeleted(s, h);
							if (s.childPairMap.isEmpty()) {
								segI.remove();
								MatrixCell.this.segmentDeleted(s);
							}
						} else if (revScore) {
							if (h.updateBestOverallScore(rrs))
								MatrixCell.this.harmonyScoreDecreased(h);
						}
					}
				}
			}
			MinimalRequiredContextRecordSet requiredPost = requiredPostcontextsToPrune;
			requiredPostcontextsToPrune = null;
			// Only row-1 cells ask the requirement to clear redundant cells.
			if (row == 1 && requiredPost != null)
				requiredPost.clearRedundantCells(MatrixCell.this);
			if (checkContext) {
				checkRequiredContext();
				checkContextSupplied();
				checkContext = false;
			}
			// When every queue is empty the cell leaves the matrix's update list and its record is
			// dropped; the next getUpdateRecord starts a fresh one.
			if (oldHarmonies1.isEmpty() &&
				oldHarmonies2.isEmpty() &&
				harmonies1WithDecreasedScore.isEmpty() &&
				harmonies2WithDecreasedScore.isEmpty() &&
				oldUPs1.isEmpty() &&
				oldUPs2.isEmpty() &&
				validityChecks.isEmpty() &&
				lostPostcontexts == null &&
				requiredPostcontexts == null &&
				requiredPostcontextsToPrune == null) {
				reductionMatrix.cellsToUpdate.remove(MatrixCell.this);
				updateRecord = null;
			}
		}

		void checkParents(SegmentPair sp, HarmonyPair hp) {
			// Check every reduction record with sp as its children, to
			// see whether the reduction is now invalid. If none is
			// invalid, check existing UrsatzPossibilities for
			// supporting children. If all descent from rh.ups is
			// thereby deleted, delete rh (and possibly rs) from the
			// matrix. If the best score depended on hp, revise it.
			ParentRecordIterator parentI =
				new ParentRecordIterator(MatrixCell.this, sp, hp);
			ReductionRecord rr;
			Segment rs;
			Harmony rh;
			Object removed;
			while (parentI.hasNextH()) {
				removed = null;
				ParentRecord parentR = parentI.nextH();
				rs = parentR.segment;
				rh = parentR.harmony;
				boolean more = true;
				// Walks every reduction record of the parent harmony that is built on sp.
				while (more) {
					rr = parentR.reductionRecord;
					boolean rrEffective = false;
					Iterator<HarmonyPair> hpI = sp.validHarmonyPairIterator2();
					HarmonyPair hp2;
					while (!rrEffective && hpI.hasNext()) {
						hp2 = hpI.next();
						// A record still applies if some valid harmony pair of sp yields rh
						// through it; such a record only needs rh's validity rechecked, others are
						// removed.
						rrEffective = rh.equals(rr.resultantHarmony(hp2));
					}
					if (rrEffective) {
						checkValidity(rs, rh);
					} else {
						removed = parentI.removeP();
					}
					if (parentI.hasNextRRForH())
						parentR = parentI.next();
					else
						more = false;
				}
				// If removing records took away the whole segment, nothing further is checked for
				// it.
				if (removed != null && removed instanceof Segment)
					; // do nothing
				else if (removed == null || removed instanceof ReductionRecord) {
					// Otherwise possibilities are rechecked; in an URSATZPRUNED cell a harmony
					// left without possibilities is removed, else a best score that came from hp
					// is revised.
					checkUPs(rs, rh, hp.ups());
					if ((rh.ups == null ||
						rh.ups.isCompletelyEmpty()) &&
						status.contains(Status.URSATZPRUNED)) {
						removed = parentI.removeH();
					} else if (rh.bestScoringHP == hp &&
							   rh.updateBestOverallScore(rs.childPairMap.getReductionRecords(rh)))
						MatrixCell.this.harmonyScoreDecreased(rh);
				}
				// Removals are reported by kind: segment, harmony, or just a reduction record,
				// which flags a context check.
				if (removed != null) {
					if (removed instanceof Segment) {
						MatrixCell.this.harmonyDeleted(rs, rh);
						MatrixCell.this.segmentDeleted(rs);
					} else if (removed instanceof Harmony) {
						MatrixCell.this.harmonyDeleted(rs, rh);
					} else
						reductionRecordDeleted();
				} else
					;
			}
		}

		/**
		 * For each parent harmony of hp, removes possibilities no longer supported and, in an
		 * URSATZPRUNED cell, deletes a harmony left without any.
		 */
		void checkUPParents(SegmentPair sp, HarmonyPair hp, UrsatzPossibilitySet ups) {
			ParentRecordIterator parentI =
				new ParentRecordIterator(MatrixCell.this, sp, hp);
			Object removed;
			ParentRecord parentR;
			Segment rs;
			Harmony rh;
			while (parentI.hasNextH()) {
				parentR = parentI.nextH();
				rs = parentR.segment;
				rh = parentR.harmony;
				checkUPs(rs, rh, ups);
				if ((rh.ups == null ||
					rh.ups.isCompletelyEmpty()) &&
					status.contains(Status.URSATZPRUNED)) {
					removed = parentI.removeH();
					if (removed instanceof Segment) {
						MatrixCell.this.harmonyDeleted(rs, rh);
						MatrixCell.this.segmentDeleted(rs);
					} else {
						MatrixCell.this.harmonyDeleted(rs, rh);
					}
				}
			}
		}

		void checkUPs(Segment s, Harmony h, UrsatzPossibilitySet ups) {
			// Remove UPs of h no longer supported by any child
			// HarmonyPair, and drop h's all-I status if no child
			// HarmonyPair still has it.
			if (ups == null || h.ups == null)
				; // do nothing
			else {
				boolean allI = false;
				ReductionRecordSet rrs = s.childPairMap.getReductionRecords(h);
				ReductionRecord rr;
				Iterator<ReductionRecord> rrI;
				Iterator<UrsatzPossibility> upI = h.ups.iterator();
				UrsatzPossibility up;
				while (upI.hasNext()) {
					up = upI.next();
					// Single possibilities are rechecked only in a final cell whose changed set
					// has SUI parents; they survive if some child harmony pair is all I.
					if (up.isSingle()) {
						if (column + row == reductionMatrix.matrix.length - 1 &&
							ups.nSUIParents() > 0) {
							boolean upFound = false;
							rrI = rrs.iterator();
							while (!upFound && rrI.hasNext()) {
								rr = rrI.next();
								Iterator<HarmonyPair> hpI =
									rr.childHarmonyPairIterator(h);
								while (!upFound && hpI.hasNext()) {
									HarmonyPair hp = hpI.next();
									UrsatzPossibilitySet ups1 = hp.ups();
									if (ups1 != null && ups1.allI()) {
										upFound = true;
										allI = true;
									}
								}
							}
							if (!upFound) {
								upI.remove();
								MatrixCell.this.upDeleted(s, h, up);
							}							
						}
					} else if (ups.contains(up)) {
						// Other possibilities are rechecked only if the changed set contained
						// them, and survive if some child harmony pair still has them.
						boolean upFound = false;
						rrI = rrs.iterator();
						while (!upFound && rrI.hasNext()) {
							rr = rrI.next();
							Iterator<HarmonyPair> hpI =
								rr.childHarmonyPairIterator(h);
							while (!upFound && hpI.hasNext()) {
								HarmonyPair hp = hpI.next();
								UrsatzPossibilitySet ups1 = hp.ups();
								upFound = ups1 != null && ups1.contains(up);
								if (ups1 != null && ups1.allI())
									allI = true;
							}
						}
						if (!upFound) {
							upI.remove();
							MatrixCell.this.upDeleted(s, h, up);
						}
					}
				}
				if (h.ups.allI() && !allI) {
					// Switch status to I.
					rrI = rrs.iterator();
					while (!allI && rrI.hasNext()) {
						rr = rrI.next();
						Iterator<HarmonyPair> hpI =
							rr.childHarmonyPairIterator(h);
						UrsatzPossibilitySet ups1;
						while (!allI && hpI.hasNext()) {
							HarmonyPair hp = hpI.next();
							ups1 = hp.ups();
							allI = ups1 != null && ups1.allI();
						}
					}
					if (!allI) {
						// The set is rebuilt with the same possibilities and counts and -1 as last
						// argument, and parents are told the status changed.
						h.ups = UrsatzPossibilitySet.makeUrsatzPossibilitySet(h.ups.possibilities(),
																			  h.ups.nParents(),
																			  h.ups.nSUParents,
																			  (short) -1);
						MatrixCell.this.upsStatusChanged(s, h);
					}
				}
			}
		}

		void checkUPsEmpty(Segment s, Harmony h) {
			// Called when an UP has been removed from h.ups during
			// the processing of old UPs.
			if (s.cell.status.contains(Status.URSATZPRUNED) &&
				h.ups.isCompletelyEmpty()) {
				ChildPairMap cpm = s.childPairMap;
				cpm.removeHarmony(s, h);
				// A segment with no harmonies left is deleted; otherwise the cell's required
				// context is rechecked.
				if (cpm.isEmpty()) {
					s.deleteNoUpdate();
				} else {
					s.cell.checkRequiredContext();				
				}
			}
		}

		/**
		 * Queues validity checks in every parent cell for the harmony pairs built on s with
		 * harmony h, on the side s occupies.
		 */
		void checkValidity(Segment s, Harmony h) {
			// Method should not be called when it is known that all
			// segment pairs containing s are necessarily invalid.
			MatrixCell[][] matrix = reductionMatrix.matrix;
			int col = column - 1;
			int r = row + 1;
			while (col >= 0) {
				MatrixCell cell = matrix[col][r];
				CellUpdateRecord updateR = null;
				SegmentPair sp;
				SegmentPairIterator spI2 = new SegmentPairIteratorGiven2(cell, s);
				while (spI2.hasNext()) {
					sp = spI2.next();
					Iterator<HarmonyPair> hpI =
						sp.validHarmonyPairIteratorGiven2(h);
					while (hpI.hasNext()) {
						HarmonyPair hp = hpI.next();
						// A record is fetched only when there is something to queue, so cells with
						// no matches are not registered for updates.
						if (updateR == null)
							updateR = cell.getUpdateRecord();
						updateR.addValidityCheck(sp, hp);
					}
				}
				col--;
				r++;
			}
			for (int r1 = row + 1; r1 < matrix.length - column; r1++) {
				MatrixCell cell = matrix[column][r1];
				CellUpdateRecord updateR = null;
				SegmentPair sp;
				SegmentPairIterator spI2 = new SegmentPairIteratorGiven1(cell, s);
				while (spI2.hasNext()) {
					sp = spI2.next();
					Iterator<HarmonyPair> hpI =
						sp.validHarmonyPairIteratorGiven1(h);
					while (hpI.hasNext()) {
						HarmonyPair hp = hpI.next();
						if (updateR == null)
							updateR = cell.getUpdateRecord();
						updateR.addValidityCheck(sp, hp);
					}
				}
			}
		}

		void checkSideValidity(SegmentPair sp, HarmonyPair hp) {
			// If sp is no longer valid in the context of hp,
			// one or more SegmentPairs with the same segments
			// in other matrix cells may be similarly invalidated.
			// Method should not be called when it is known that
			// ALL such segment pairs are necessarily invalid.
			MatrixCell[][] matrix = reductionMatrix.matrix;
			Segment s1 = sp.firstSegment;
			Segment s2 = sp.secondSegment;
			int s1Row = s1.cell.row;
			int s2Row = s2.cell.row;
			int s2Col = s2.cell.column;
			Harmony h1 = hp.firstHarmony;
			Harmony h2 = hp.secondHarmony;
			int col = column - 1;
			int r = s1Row + 1;
			while (col >= 0) {
				// Cells in earlier columns whose pairs have s2 as second child; their first
				// segment ends where s1 ends, so it may derive from s1.
				MatrixCell cell = matrix[col][r + s2Row + 1];
				CellUpdateRecord updateR = null;
				Segment s;
				SegmentPair sp3;
				HarmonyPair hp3;
				SegmentPairIterator spI2 = new SegmentPairIteratorGiven2(cell, s2);
				while (spI2.hasNext()) {
					sp3 = spI2.next();
					s = sp3.firstSegment;
					for (Map.Entry<Harmony, ReductionRecordSet> chpMe : s.childPairMap.childMappings()) {
						Harmony h = chpMe.getKey();
						if ((hp3 = sp3.getValidPair(h, h2)) != null) {
							Iterator<ReductionRecord> rrI =
								chpMe.getValue().iterator();
							boolean notFound = true;
							ReductionRecord rr;
							SegmentPair sp2;
							while (notFound && rrI.hasNext()) {
								rr = rrI.next();
								sp2 = rr.segmentPair;
								// Only records whose pair has s1 as second child and whose child
								// pair uses h1 depend on the invalidated combination.
								if (sp2.secondSegment == s1) {
									Iterator<HarmonyPair> cpI =
										sp2.validHarmonyPairIteratorGiven2(h1);
									while (notFound && cpI.hasNext())
										if (h.isChildRRHP(rr, cpI.next())) {
											if (updateR == null)
												updateR = cell.getUpdateRecord();
											updateR.addValidityCheck(sp3, hp3);
											notFound = false;
										}
								}
							}
						}
					}
				}
				col--;
				r++;
			}
			for (int r1 = s2Row + 1; r1 < matrix.length - s2Col; r1++) {
				// Cells in this column whose pairs have s1 as first child and a second segment
				// starting at s2's column, which may derive from s2.
				MatrixCell cell = matrix[column][s1Row + r1 + 1];
				CellUpdateRecord updateR = null;
				Segment s;
				SegmentPair sp3;
				HarmonyPair hp3;
				SegmentPairIterator spI2 = new SegmentPairIteratorGiven1(cell, s1);
				while (spI2.hasNext()) {
					sp3 = spI2.next();
					s = sp3.secondSegment;
					for (Map.Entry<Harmony, ReductionRecordSet> chpMe : s.childPairMap.childMappings()) {
						Harmony h = chpMe.getKey();
						if ((hp3 = sp3.getValidPair(h1, h)) != null) {
							Iterator<ReductionRecord> rrI =
								chpMe.getValue().iterator();
							boolean notFound = true;
							ReductionRecord rr;
							SegmentPair sp2;
							while (notFound && rrI.hasNext()) {
								rr = rrI.next();
								sp2 = rr.segmentPair;
								if (sp2.firstSegment == s2) {
									Iterator<HarmonyPair> cpI =
										sp2.validHarmonyPairIteratorGiven1(h2);
									while (notFound && cpI.hasNext())
										if (h.isChildRRHP(rr, cpI.next())) {
											if (updateR == null)
												updateR = cell.getUpdateRecord();
											updateR.addValidityCheck(sp3, hp3);
											notFound = false;
										}
								}
							}
						}
					}
				}
			}
		}

		/**
		 * Creates the harmony set for s on first use; TreeSet drops duplicates.
		 */
		void addHarmonyDeleted1(Segment s, Harmony oldH) {
			NavigableSet<Harmony> hs = oldHarmonies1.get(s);
			if (hs == null) {
				hs = new TreeSet<Harmony>();
				hs.add(oldH);
				oldHarmonies1.put(s, hs);
			} else {
				hs.add(oldH); // no problem with duplicates
			}
		}

		void addHarmonyDeleted2(Segment s, Harmony oldH) {
			NavigableSet<Harmony> hs = oldHarmonies2.get(s);
			if (hs == null) {
				hs = new TreeSet<Harmony>();
				hs.add(oldH);
				oldHarmonies2.put(s, hs);
			} else {
				hs.add(oldH); // no problem with duplicates
			}
		}

		/**
		 * Only membership is stored; the value is unused.
		 */
		void harmony1ScoreDecreased(Harmony h) {
			harmonies1WithDecreasedScore.put(h, true);
		}

		void harmony2ScoreDecreased(Harmony h) {
			harmonies2WithDecreasedScore.put(h, true);
		}

		/**
		 * One possibility per harmony; a later call for the same harmony replaces the earlier one.
		 */
		void addOldUP1(Segment s, Harmony h, UrsatzPossibility up) {
			NavigableMap<Harmony, UrsatzPossibility> upMap = oldUPs1.get(s);
			if (upMap == null) {
				upMap = new TreeMap<Harmony, UrsatzPossibility>();
				upMap.put(h, up);
				oldUPs1.put(s, upMap);
			} else {
				upMap.put(h, up);
			}
		}

		void addOldUP2(Segment s, Harmony h, UrsatzPossibility up) {
			NavigableMap<Harmony, UrsatzPossibility> upMap = oldUPs2.get(s);
			if (upMap == null) {
				upMap = new TreeMap<Harmony, UrsatzPossibility>();
				upMap.put(h, up);
				oldUPs2.put(s, upMap);
			} else {
				upMap.put(h, up);
			}
		}

		void addUpChanged1(Segment s, Harmony h) {
			NavigableSet<Harmony> hs = upsChanged1.get(s);
			if (hs == null) {
				hs = new TreeSet<Harmony>();
				hs.add(h);
				upsChanged1.put(s, hs);
			} else {
				hs.add(h); // no problem with duplicates
			}
		}

		void addUpChanged2(Segment s, Harmony h) {
			NavigableSet<Harmony> hs = upsChanged2.get(s);
			if (hs == null) {
				hs = new TreeSet<Harmony>();
				hs.add(h);
				upsChanged2.put(s, hs);
			} else {
				hs.add(h); // no problem with duplicates
			}
		}

		/**
		 * When sp has no entry, the caller's set is stored as is, so later additions for sp go
		 * into that same set.
		 */
		void addValidityChecks(SegmentPair sp, NavigableSet<HarmonyPair> hps) {
			NavigableSet<HarmonyPair> hps2 = validityChecks.get(sp);
			if (hps2 == null) {
				validityChecks.put(sp, hps);
			} else {
				hps2.addAll(hps);
			}
		}

		void addValidityCheck(SegmentPair sp, HarmonyPair hp) {
			NavigableSet<HarmonyPair> hps = validityChecks.get(sp);
			if (hps == null) {
				hps = new TreeSet<HarmonyPair>();
				hps.add(hp);
				validityChecks.put(sp, hps);
			} else {
				hps.add(hp);
			}
		}

		/**
		 * A new requirement replaces any pending one and discards the one awaiting pruning.
		 */
		void addRequiredPostcontexts(MinimalRequiredContextRecordSet rcrs) {
			requiredPostcontexts = rcrs;
			requiredPostcontextsToPrune = null; 
		}

		boolean hasRequiredPostcontextRecord() {
			return requiredPostcontexts != null ||
				   requiredPostcontextsToPrune != null;
		}

		/**
		 * A removed reduction record may change the cell's required context, so one is scheduled.
		 */
		void reductionRecordDeleted() {
			checkContext = true;
		}
	}

	/**
	 * Order: duration, syncopation score, row pair scores, status names, pair list, flag for the
	 * invalid list, segments; read and readDetails expect exactly this order.
	 */
	public void write(DataOutputStream output)
		throws IOException {
		output.writeShort(duration);
		output.writeDouble(syncopationScore);
		for (int r = 0; r < row; r++)
			output.writeDouble(cellPairScores[r]);
		output.writeInt(status.size());
		for (Status s : status)
			output.writeUTF(s.toString());
		// A leading boolean tells null from a present array.
		if (segmentPairs == null)
			output.writeBoolean(false);
		else {
			output.writeBoolean(true);
			output.writeInt(segmentPairs.length);
			for (SegmentPair sp : segmentPairs)
				sp.write(output);
		}
		// Invalid segment pairs are not written; only whether the
		// list is present.
		if (invalidSegmentPairs == null)
			output.writeBoolean(false);
		else {
			output.writeBoolean(true);
		}
		output.writeInt(segments.size());
		for (Segment s : segments)
			s.write(output);
	}

	/**
	 * Rebuilds a cell with the explicit-duration constructor, so no neighbouring cells are needed;
	 * statuses read are added to those reset gives a surface cell.
	 */
	public static MatrixCell read(DataInputStream input, ReductionMatrix rm, int column, int row)
		throws IOException {
		MatrixCell result = new MatrixCell(input.readShort(), rm, (short) column, (short) row);
		result.syncopationScore = input.readDouble();
		result.cellPairScores = new double[row];
		for (int r = 0; r < row; r++)
			result.cellPairScores[r] = input.readDouble();
		int n = input.readInt();
		while (n-- > 0) {
			result.status.add(Status.valueOf(input.readUTF()));
		}
		if (input.readBoolean()) {
			n = input.readInt();
			result.segmentPairs = new SegmentPair[n];
			for (int i = 0; i < n; i++) {
				result.segmentPairs[i] = SegmentPair.read(input, result);
			}
		}
		// Only the flag was written, so an incomplete list comes back as an empty cache.
		if (input.readBoolean())
			result.invalidSegmentPairs = new SegmentPair[0];
		else
			result.invalidSegmentPairs = null;
		n = input.readInt();
		Map<ReductionRecord, ReductionRecord> rrMap;
		// One map is shared by all segments read for this cell; surface cells and empty cells get
		// null.
		if (row == 0 || n == 0)
			rrMap = null;
		else
			rrMap = new HashMap<ReductionRecord, ReductionRecord>();
		Segment[] segmentsRead = new Segment[n];
		for (int i = 0; i < n; i++)
			segmentsRead[i] = Segment.read(input, result, rrMap);
		// The array is placed straight into the set's backing field.
		result.segments.segments = segmentsRead;
		return result;
	}

	/**
	 * Reloads into an existing cell; cellPairScores must already hold at least row entries.
	 */
	public void readDetails(DataInputStream input)
		throws IOException {
		duration = input.readShort();
		syncopationScore = input.readDouble();
		// Writes into the existing score array rather than making a new one.
		for (int r = 0; r < row; r++)
			cellPairScores[r] = input.readDouble();
		int n = input.readInt();
		status.clear();
		while (n-- > 0) {
			status.add(Status.valueOf(input.readUTF()));
		}
		if (input.readBoolean()) {
			n = input.readInt();
			segmentPairs = new SegmentPair[n];
			for (int i = 0; i < n; i++) {
				segmentPairs[i] = SegmentPair.read(input, this);
			}
		}
		if (input.readBoolean())
			invalidSegmentPairs = new SegmentPair[0];
		else
			invalidSegmentPairs = null;
		n = input.readInt();
		Map<ReductionRecord, ReductionRecord> rrMap;
		if (row == 0 || n == 0)
			rrMap = null;
		else
			rrMap = new HashMap<ReductionRecord, ReductionRecord>();
		Segment[] segmentsRead = new Segment[n];
		for (int i = 0; i < n; i++)
			segmentsRead[i] = Segment.read(input, this, rrMap);
		segments.segments = segmentsRead;
	}

	/**
	 * Computes the syncopation score from the metre at the cell's start time and duration, then
	 * one score per split from its two child cells.
	 */
	void computeCellScores() {
		MatrixCell[][] matrix = reductionMatrix.matrix;
		syncopationScore =
			reductionMatrix.metre.syncopation(getTime(), duration) *
			-54.218649135;
		// One score per split, indexed by the first child's row.
		cellPairScores = new double[row];
		for (int r = 0; r < row; r++)
			cellPairScores[r] = reductionMatrix.cellPairScore(matrix[column][r], matrix[column + r + 1][row - r - 1], syncopationScore);
	}

	/**
	 * Scores the cell's reductions; a surface cell's single harmony gets zero for both scores.
	 */
	void computeScores() {
		computeCellScores();
		if (row == 0) {
			// Surface cells hold one segment, whose first harmony is the one scored.
			Harmony h = (Harmony) segments.first().childPairMap.harmonies().first();
			h.harmonyScore = 0D;
			h.bestOverallScore = 0D;
		} else {
			// All records are scored in a full pass before any harmony, so every record set passed
			// to computeBestOverallScore is already scored.
			for (Segment s : segments)
				for (ReductionRecord rr : s.childPairMap.reductionRecords())
					rr.computeScore(s);
			for (Segment s : segments)
				for (Map.Entry<Harmony, ReductionRecordSet> me : s.childPairMap.childMappings()) {
					Harmony h = me.getKey();
					h.computeHarmonyScore(this, s);
					h.computeBestOverallScore(me.getValue());
				}
		}
	}

	NotesInfo getNotesInfo() {
		return new NotesInfo(segments);
	}

}
