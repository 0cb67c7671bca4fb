/*
 * Ranks the ursatz possibilities of one harmony in one segment by score and walks them in order as
 * a level of the analysis search. On surface segments each possibility takes the harmony's best
 * overall score. Elsewhere each takes the best score from any reduction record and child harmony
 * pair that supports it. extend1 resolves the current possibility to an AnalysisRecord3 cached in
 * the segment's annotation and returns a record for the next possibility. An empty result is
 * marked by index -1 and a best score of negative infinity, which AnalysisRecord2.extend1 uses to
 * skip the harmony.
 */
package norvaren;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

public class AnalysisRecord2a extends AnalysisRecord {
	Segment segment;
	Harmony harmony;
	/**
	 * Reduction records for this harmony from the child pair map; null on surface segments.
	 */
	ReductionRecordSet reductionRecords;
	/**
	 * Scored ursatz possibilities, best first.
	 */
	UrsatzPossibilityRecord[] ursatzPossibilities;
	/**
	 * Current position in ursatzPossibilities, or -1 when there are none.
	 */
	int index;

	/**
	 * Orders by descending score and then by the possibility's own order, so a TreeSet keeps
	 * distinct possibilities that tie on score.
	 */
	class UrsatzPossibilityRecord implements Comparable<UrsatzPossibilityRecord> {
		UrsatzPossibility up;
		double score;

		UrsatzPossibilityRecord(UrsatzPossibility up, double score) {
			this.up = up;
			this.score = score;
		}

		public int compareTo(UrsatzPossibilityRecord other) {
			// Compares other to this so that higher scores sort first.
			int cmp = Double.compare(other.score, score);
			if (cmp != 0) return cmp;
			return up.compareTo(other.up);
		}

		public boolean equals(Object o) {
			if (o instanceof UrsatzPossibilityRecord) {
				UrsatzPossibilityRecord upr = (UrsatzPossibilityRecord) o;
				return score == upr.score && up.equals(upr.up);
			} else return false;
		}

		/**
		 * Combines the possibility hash with the score's bits folded from 64 to 32, using both
		 * fields that equals compares.
		 */
		public int hashCode() {
			int hash = 3;
			hash = 23 * hash + (this.up != null ? this.up.hashCode() : 0);
			hash = 23 * hash + (int) (Double.doubleToLongBits(this.score) ^ (Double.doubleToLongBits(this.score) >>> 32));
			return hash;
		}
	}

	AnalysisRecord2a(Segment seg, Harmony h) {
		segment = seg;
		harmony = h;
		// A harmony without ursatz possibilities gives an empty record: index -1 and bestScore
		// negative infinity.
		if (h.ups == null) {
			index = -1;
			bestScore = Double.NEGATIVE_INFINITY;
			ursatzPossibilities = new AnalysisRecord2a.UrsatzPossibilityRecord[0];
		} else {
			// On a surface segment all possibilities share the harmony's best overall score, so
			// their order comes only from UrsatzPossibility.compareTo.
			if (seg.isSurface()) {
				reductionRecords = null;
				SortedSet<AnalysisRecord2a.UrsatzPossibilityRecord> records = new TreeSet<AnalysisRecord2a.UrsatzPossibilityRecord>();
				for (UrsatzPossibility up : h.ups)
					records.add(new AnalysisRecord2a.UrsatzPossibilityRecord(up, h.bestOverallScore));
				ursatzPossibilities = records.toArray(
					new AnalysisRecord2a.UrsatzPossibilityRecord[records.size()]
				);
			} else {
				// Each possibility gets the maximum harmony.overallScore over every reduction
				// record and child harmony pair whose ups contain it.
				SortedMap<UrsatzPossibility, Double> upScores = new TreeMap<UrsatzPossibility, Double>();
				reductionRecords = segment.childPairMap.getReductionRecords(harmony);
				for (ReductionRecord rr : reductionRecords) {
					Iterator<HarmonyPair> hpIt = rr.childHarmonyPairIterator(harmony);
					while (hpIt.hasNext()) {
						HarmonyPair hp = hpIt.next();
						for (UrsatzPossibility up : h.ups) {
							UrsatzPossibilitySet hpUps = hp.ups();
							// Pairs with no possibility set, or without this possibility,
							// contribute nothing.
							if (hpUps == null) continue;
							if (!hpUps.contains(up)) continue;
							double score = harmony.overallScore(rr, hp);
							Double existing = upScores.get(up);
							// Keeps the maximum: a possibility scoring 2.0 under one pair and 5.0
							// under another is recorded with 5.0.
							if (existing == null || score > existing)
								upScores.put(up, score);
						}
					}
				}
				SortedSet<AnalysisRecord2a.UrsatzPossibilityRecord> records = new TreeSet<AnalysisRecord2a.UrsatzPossibilityRecord>();
				for (Map.Entry<UrsatzPossibility, Double> me : upScores.entrySet())
					records.add(new AnalysisRecord2a.UrsatzPossibilityRecord(me.getKey(), me.getValue()));
				ursatzPossibilities = records.toArray(
					new AnalysisRecord2a.UrsatzPossibilityRecord[records.size()]
				);
				// Fewer scored possibilities than the harmony lists means some had no supporting
				// pair; this branch prints both lists, reruns the same scan and prints what it
				// finds.
				if (records.size() < h.ups.size()) {
					System.out.print("UPS size mismatch: Segment " + segment + " Harmony " + harmony + " UPS included ");
					for (UrsatzPossibilityRecord upr : ursatzPossibilities) System.out.print(upr.up + " " + upr.score + " ");
					System.out.print(". UPS expected ");
					for (UrsatzPossibility up : h.ups) System.out.print(up + " ");
					System.out.println(" Retrying");
					upScores = new TreeMap<UrsatzPossibility, Double>();
					reductionRecords = segment.childPairMap.getReductionRecords(harmony);
					for (ReductionRecord rr : reductionRecords) {
						Iterator<HarmonyPair> hpIt = rr.childHarmonyPairIterator(harmony);
						while (hpIt.hasNext()) {
							HarmonyPair hp = hpIt.next();
							for (UrsatzPossibility up : h.ups) {
								UrsatzPossibilitySet hpUps = hp.ups();
								if (hpUps == null) continue;
								if (!hpUps.contains(up)) continue;
								double score = harmony.overallScore(rr, hp);
								Double existing = upScores.get(up);
								if (existing == null || score > existing)
									upScores.put(up, score);
							}
						}
					}
					records = new TreeSet<AnalysisRecord2a.UrsatzPossibilityRecord>();
					System.out.print("    Found    ");
					for (Map.Entry<UrsatzPossibility, Double> me : upScores.entrySet()) {
						System.out.print(me.getKey() + " " + me.getValue() + " ");
						records.add(new AnalysisRecord2a.UrsatzPossibilityRecord(me.getKey(), me.getValue()));
					}
					System.out.println();
					System.out.print("    Recorded ");
					for (UrsatzPossibilityRecord upr : records) System.out.print(upr.up + " " + upr.score + " ");
					System.out.println(); System.out.println();
				}
			}
			// Possibilities that no pair supported are absent, so this can be empty even when
			// h.ups is not.
			if (ursatzPossibilities.length > 0) {
				index = 0;
				bestScore = ursatzPossibilities[0].score;
			} else {
				index = -1;
				bestScore = Double.NEGATIVE_INFINITY;
			}
		}
	}

	/**
	 * Successor record that keeps the same reduction records and possibility array; idx must be a
	 * valid position in ups.
	 */
	private AnalysisRecord2a(Segment seg, Harmony h, ReductionRecordSet rrs,
							 UrsatzPossibilityRecord[] ups, int idx) {
		segment = seg;
		harmony = h;
		reductionRecords = rrs;
		ursatzPossibilities = ups;
		index = idx;
		bestScore = ursatzPossibilities[index].score;
	}

	Segment getSegment() {
		return segment;
	}
	Harmony getHarmony() {
		return harmony;
	}
	/**
	 * Null when the record has no possibilities.
	 */
	UrsatzPossibility getUrsatzPossibility() {
		if (index >= 0)
			return ursatzPossibilities[index].up;
		else
			return null;
	}
	ReductionRecordSet getReductionRecords() {
		return reductionRecords;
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
	 * Looks up the AnalysisRecord3 cached for this harmony and possibility, creating and storing
	 * it on first use. It pairs that record with one for the next possibility, or with null after
	 * the last. index must be 0 or more.
	 */
	AnalysisRecordPair extend1(boolean ursatzOnly) {
		if (isComplete()) return null;
		SegmentAnalysisAnnotation sa = (SegmentAnalysisAnnotation) segment.annotation;
		UrsatzPossibility up = ursatzPossibilities[index].up;
		AnalysisRecord bestAR = sa.get(harmony, up);
		if (bestAR == null) {
			bestAR = new AnalysisRecord3(segment, harmony, up);
			sa.put(harmony, up, bestAR);
		}
		if (index < ursatzPossibilities.length - 1)
			return new AnalysisRecordPair(
				bestAR,
				new AnalysisRecord2a(segment, harmony, reductionRecords, ursatzPossibilities, index + 1)
			);
		else
			return new AnalysisRecordPair(bestAR, null);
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
		// A zero-row cell shows only the harmony in 12 characters; wider cells add the count of
		// remaining possibilities in a 24-character field, so with row-1 blank cells after it the
		// line is 12*(row+1) wide.
		if (cell.row == 0) {
			s = harmony.toString();
			sL = s.length();
			sb.append(s);
			while (sL++ < 12) sb.append(" ");
		} else {
			s = harmony.toString() + "; "
			  + (ursatzPossibilities.length - index) + " SPs"
			  ;
			sL = s.length();
			sb.append(s);
			while (sL++ < 24) sb.append(" ");
		}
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
		// isComplete returns false in this class, so callers reach the exception; the complete
		// branch appends column, row and segment id ending in " ; ".
		if (isComplete()) {
			MatrixCell cell = segment.cell;
			sb.append(
				cell.column + " " + cell.row + " " + segment.id + " ; "
			);
		} else {
			throw new IllegalStateException(
				"Cannot make selection string from incomplete AnalysisRecord3"
			);
		}
	}

	/**
	 * Prints the score, the column span, segment id, harmony and the current possibility index on
	 * one line without a newline.
	 */
	void printScores1() {
		MatrixCell cell = segment.cell;
		System.out.print(
			bestScore + " " +
			"[" + cell.column + "-" + (cell.column + cell.row) + " " +
			segment.id + " " + harmony + " " +
			"up" + index + "] "
		);
	}

	void printDetailedScores() {
		MatrixCell cell = segment.cell;
		System.out.print(
			"AR2a " +
			"[" + cell.column + "-" + (cell.column + cell.row) + " " +
			segment.id + " " +
			segment + " " +
			harmony + " " +
			"up" + index + " " + ursatzPossibilities[index].up + "] " +
			bestScore + " "
		);
		// Lists the current and every later possibility with its score.
		if (ursatzPossibilities != null) {
			for (int i = index; i < ursatzPossibilities.length; ++i)
				System.out.print(
					"up" + i + " " + ursatzPossibilities[i].up + " " +
					ursatzPossibilities[i].score + " "
				);
		}
		System.out.println();
	}

	Segment fillMatrix(MatrixCell[][] matrix) {
		throw new RuntimeException("fillMatrix called on AnalysisRecord2a");
	}
}
