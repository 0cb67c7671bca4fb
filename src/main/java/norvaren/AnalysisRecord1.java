/*
 * Ranks the segments of one matrix cell by best overall score and walks them in that order as the
 * first level of an analysis search. Each record points at one position in a sorted segment array,
 * and extend1 hands back the current segment expanded into an AnalysisRecord2 over its harmonies,
 * together with a record at the next position. Repeated extension therefore visits segments from
 * best to worst. The print methods render the current position for debugging, while selection
 * strings and matrix filling throw at this level.
 */
package norvaren;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;

public class AnalysisRecord1 extends AnalysisRecord {
	/**
	 * Segments of the cell sorted by descending best overall score; every record produced through
	 * extend1 holds this same array.
	 */
	Segment[] segments;
	/**
	 * Position of the current segment in segments; bestScore mirrors that segment's score.
	 */
	int index;

	AnalysisRecord1(MatrixCell cell) {
		// Orders by descending score only; the sort is stable, so segments with equal best scores
		// are all kept, in the order they were added.
		List<Segment> segs = new ArrayList<Segment>();
		for (Segment s : cell.segments) segs.add(s);
		Collections.sort(segs,
			new Comparator<Segment>() {
				public int compare(Segment s1, Segment s2) {
					return Double.compare(s2.getBestOverallScore(), s1.getBestOverallScore());
				}
			}
		);
		segments = segs.toArray(new Segment[segs.size()]);
		index = 0;
		// The cell must have at least one segment, since segments[0] is read unconditionally.
		bestScore = segments[0].getBestOverallScore();
	}

	private AnalysisRecord1(Segment[] segs, int idx) {
		segments = segs;
		index = idx;
		bestScore = segments[index].getBestOverallScore();
	}

	Segment getSegment() {
		return segments[index];
	}
	/**
	 * A level-one record holds only a segment, so this and the following accessors return null and
	 * isComplete returns false.
	 */
	Harmony getHarmony() {
		return null;
	}
	UrsatzPossibility getUrsatzPossibility() {
		return null;
	}
	SortedSet<ReductionRecord> getReductionRecords() {
		return null;
	}
	SegmentPair getSegmentPair() {
		return null;
	}
	HarmonyPair getHarmonyPair() {
		return null;
	}
	UrsatzPossibility getFirstChildUP() {
		return null;
	}
	UrsatzPossibility getSecondChildUP() {
		return null;
	}
	AnalysisRecord getFirstChild() {
		return null;
	}
	AnalysisRecord getSecondChild() {
		return null;
	}
	boolean isComplete() {
		return false;
	}

	/**
	 * Pairs the current segment's ranked harmonies with a record for the next-ranked segment, or
	 * with null once the last segment is reached; ursatzOnly has no effect at this level.
	 */
	AnalysisRecordPair extend1(boolean ursatzOnly) {
		if (index < segments.length - 1)
			return new AnalysisRecordPair(new AnalysisRecord2(segments[index]),
									  new AnalysisRecord1(segments, index + 1));
		else
			return new AnalysisRecordPair(new AnalysisRecord2(segments[index]), null);
	}

	void addPrint(List<StringBuilder> sbs) {
		if (sbs.size() < 1) sbs.add(new StringBuilder());
		MatrixCell cell = segments[index].cell;
		short col = cell.column;
		short row = cell.row;
		// Column 3 with row 2 gives "3-5 " followed by the cell duration; a zero-row cell shows
		// only its column.
		String s = Integer.toString(col)
			 	 + (row > 0 ? "-" + Integer.toString(col + row) : "")
			 	 + " " + cell.duration
			 	;
		int sL = s.length();
		StringBuilder sb = sbs.get(0);
		sb.append(s);
		while (sL++ < 12) sb.append(" ");
		for (int i = 0; i < row; ++i) sb.append("            ");

		if (sbs.size() < 2) sbs.add(new StringBuilder());
		sb = sbs.get(1);
		// Counts the segments still to be tried, the current one included.
		s = (segments.length - index) + " Ss";
		sL = s.length();
		sb.append(s);
		while (sL++ < 12) sb.append(" ");
		for (int i = 0; i < row; ++i) sb.append("            ");

		// Lines below the two written here get row+1 blank cells of the same width.
		for (int i = 2; i < sbs.size(); ++i) {
			sb = sbs.get(i);
			for (int j = -1; j < row; ++j) sb.append("            ");
		}
	}

	void makeSelectionString(StringBuilder sb) {
		throw new IllegalStateException("Cannot make selection string from AnalysisRecord1");
	}

	void printScores1() {
		MatrixCell cell = segments[index].cell;
		System.out.print(
			bestScore + " " +
			"[" + cell.column + "-" + (cell.column + cell.row) + " " +
			"s" + index + "] "
		);
	}

	void printDetailedScores() {
		MatrixCell cell = segments[index].cell;
		System.out.println(
			"AR1 [" + cell.column + "-" + (cell.column + cell.row) + " " +
			segments[index] + " " +
			"s" + index + "] " +
			bestScore + " "
		);
	}

	Segment fillMatrix(MatrixCell[][] matrix) {
		throw new RuntimeException("fillMatrix called on AnalysisRecord1");
	}
}
