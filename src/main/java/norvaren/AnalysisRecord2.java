/*
 * Ranks the harmonies of one segment by best overall score and walks them in order as the second
 * level of the analysis search. Each record points at one position in a sorted harmony array, and
 * extend1 hands back the work for the current harmony plus a record at the next position. With
 * ursatzOnly set, that work is an AnalysisRecord2a over the harmony's ursatz possibilities, and
 * harmonies without any are skipped. Otherwise it is an AnalysisRecord3 cached in the segment's
 * annotation. addPrint lays the record out as a text column that also lists the segment's notes.
 */
package norvaren;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.SortedSet;

public class AnalysisRecord2 extends AnalysisRecord {
	Segment segment;
	/**
	 * Harmonies from the segment's child pair map, sorted by descending bestOverallScore.
	 */
	Harmony[] harmonies;
	/**
	 * Position of the current harmony in harmonies.
	 */
	int index;

	AnalysisRecord2(Segment seg) {
		segment = seg;
		// Harmonies with equal best scores are all kept, in the order they were visited.
		List<Harmony> hs = new ArrayList<Harmony>();
		Comparator<Harmony> byScore =
			new Comparator<Harmony>() {
				public int compare(Harmony h1, Harmony h2) {
					return Double.compare(h2.bestOverallScore, h1.bestOverallScore);
				}
			};
		for (Harmony h : segment.childPairMap.harmonies()) {
			hs.add(h);
		}
		Collections.sort(hs, byScore);
		harmonies = hs.toArray(new Harmony[hs.size()]);
		index = 0;
		// The child pair map must yield at least one harmony, since harmonies[0] is read
		// unconditionally.
		bestScore = harmonies[0].bestOverallScore;
	}

	/**
	 * Successor record that keeps the same segment and harmony array and moves to idx.
	 */
	private AnalysisRecord2(Segment seg, Harmony[] hs, int idx) {
		segment = seg;
		harmonies = hs;
		index = idx;
		bestScore = harmonies[index].bestOverallScore;
	}

	Segment getSegment() {
		return segment;
	}
	Harmony getHarmony() {
		return harmonies[index];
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

	AnalysisRecordPair extend1(boolean ursatzOnly) {
		if (ursatzOnly) {
			AnalysisRecord2a ar2a = new AnalysisRecord2a(segment, harmonies[index]);
			if (index < harmonies.length - 1) {
				// A harmony whose AnalysisRecord2a scored no possibilities is skipped, and the
				// next harmony takes the first slot with nothing after it.
				if (ar2a.bestScore != Double.NEGATIVE_INFINITY)
					return new AnalysisRecordPair(ar2a,
							  new AnalysisRecord2(segment, harmonies, index + 1));
				else
					return new AnalysisRecordPair(new AnalysisRecord2(segment, harmonies, index + 1), null);
			} else {
				// For the last harmony, an empty possibility list leaves nothing to continue with,
				// so the result is null.
				if (ar2a.bestScore != Double.NEGATIVE_INFINITY)
					return new AnalysisRecordPair(ar2a, null);
				else
					return null;
			}
		} else {
			// The annotation holds one AnalysisRecord3 per harmony and ursatz possibility, with
			// null meaning no possibility, so every extension of the same harmony reuses one
			// record.
			SegmentAnalysisAnnotation sa = (SegmentAnalysisAnnotation) segment.annotation;
			AnalysisRecord bestAR = sa.get(harmonies[index], null);
			if (bestAR == null) {
				bestAR = new AnalysisRecord3(segment, harmonies[index], null);
				sa.put(harmonies[index], null, bestAR);
			}
			if (index < harmonies.length - 1)
				return new AnalysisRecordPair(bestAR,
											  new AnalysisRecord2(segment, harmonies, index + 1));
			else
				return new AnalysisRecordPair(bestAR, null);
		}
	}

	void addPrint(List<StringBuilder> sbs) {
		if (sbs.size() < 1) sbs.add(new StringBuilder());
		MatrixCell cell = segment.cell;
		short col = cell.column;
		short row = cell.row;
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
		// Remaining harmonies, the current one included.
		s = (harmonies.length - index) + " Hs";
		sL = s.length();
		sb.append(s);
		while (sL++ < 24) sb.append(" ");
		for (int i = 1; i < row; ++i) sb.append("            ");

		SNote[] sns = segment.sNotes.toArray();
		for (int i = 0; i < sns.length; ++i) {
			if (i + 2 >= sbs.size()) {
				sb = new StringBuilder();
				for (int j = 0; j < col; ++j) sb.append("            ");
				sbs.add(sb);
			} else sb = sbs.get(i + 2);
			s = sns[sns.length - i - 1].toString();
			sL = s.length();
			sb.append(s);
			while (sL++ < 12) sb.append(" ");
			for (int j = 0; j < row; ++j) sb.append("            ");
		}

		// Lines beyond the notes get row+1 blank cells to keep the width.
		for (int i = sns.length + 2; i < sbs.size(); ++i) {
			sb = sbs.get(i);
			for (int j = -1; j < row; ++j) sb.append("            ");
		}
	}

	void makeSelectionString(StringBuilder sb) {
		throw new IllegalStateException("Cannot make selection string from AnalysisRecord2");
	}

	void printScores1() {
		MatrixCell cell = segment.cell;
		System.out.print(
			bestScore + " " +
			"[" + cell.column + "-" + (cell.column + cell.row) + " " +
			segment.id + " " + "h" + index + "] "
		);
	}

	void printDetailedScores() {
		MatrixCell cell = segment.cell;
		System.out.println(
			"AR2 [" + cell.column + "-" + (cell.column + cell.row) + " " +
			segment.id + " " +
			segment + " " +
			" h" + index + " " + harmonies[index] + "] " +
			bestScore + " "
		);
	}

	Segment fillMatrix(MatrixCell[][] matrix) {
		throw new RuntimeException("fillMatrix called on AnalysisRecord2");
	}
}
