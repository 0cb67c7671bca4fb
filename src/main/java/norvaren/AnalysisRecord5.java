/*
 * Represents an analysis node whose segment splits into two child analyses, one per segment of the
 * segment pair of the first reduction record, each paired with one harmony of a harmony pair.
 * Child leaves are looked up in, or created and stored into, each child segment's annotation, so
 * equal (segment, harmony, ursatz possibility) triples share one AnalysisRecord3. extend1 produces
 * the next alternative by extending the incomplete child, the second one first, and lowers the
 * score by the child's score drop and by any rise in a validity penalty. That penalty comes from
 * the inner Validity class, a cheapest-path table across the facing edges of the two children.
 * fillMatrix rebuilds the tree bottom-up into a fresh matrix.
 */
package norvaren;

import java.text.DecimalFormat;
import java.util.List;
import java.util.SortedSet;

public class AnalysisRecord5 extends AnalysisRecord {

	ARInfo arInfo;
	ReductionRecordSet reductionRecords;
	HarmonyPair harmonyPair;
	AnalysisRecord firstChild;
	AnalysisRecord secondChild;
	/**
	 * Cheapest Validity path between the two current children; stays 0.0 from the public
	 * constructor, and extend1 deducts only the amount a new value exceeds it.
	 */
	double validityPenalty;

	/**
	 * The segment pair comes from reductionRecords.first(), so rrs must be non-empty; up1 and up2
	 * become the ursatz possibilities of the first and second child.
	 */
	AnalysisRecord5(ARInfo ari, ReductionRecordSet rrs, HarmonyPair hp, double sc, 
			UrsatzPossibility up1, UrsatzPossibility up2) {
		arInfo = ari;
		reductionRecords = rrs;
		harmonyPair = hp;
		bestScore = sc;
		Segment childSeg;
		Harmony childH;
		AnalysisRecord childAR;
		SegmentPair sp = reductionRecords.first().segmentPair; // first() returns RR with best score
		SegmentAnalysisAnnotation sa;
		childSeg = sp.firstSegment;
		childH = hp.firstHarmony;
		sa = (SegmentAnalysisAnnotation) childSeg.annotation;
		// Reuse the leaf already cached for this harmony and ursatz possibility, otherwise create
		// one and store it so later records share it.
		childAR = sa.get(childH, up1);
		if (childAR == null) {
			childAR = new AnalysisRecord3(childSeg, childH, up1);
			sa.put(childH, up1, childAR);
		}
		firstChild = childAR;
		childSeg = sp.secondSegment;
		childH = hp.secondHarmony;
		sa = (SegmentAnalysisAnnotation) childSeg.annotation;
		childAR = sa.get(childH, up2);
		if (childAR == null) {
			childAR = new AnalysisRecord3(childSeg, childH, up2);
			sa.put(childH, up2, childAR);
		}
		secondChild = childAR;
	}

	/**
	 * Used by extend1 to copy this node with one child replaced and a recomputed score and
	 * penalty.
	 */
	private AnalysisRecord5(ARInfo ari, ReductionRecordSet rrs, HarmonyPair hp, AnalysisRecord c1, AnalysisRecord c2,
			double sc, double vp) {
		arInfo = ari;
		reductionRecords = rrs;
		harmonyPair = hp;
		firstChild = c1;
		secondChild = c2;
		bestScore = sc;
		validityPenalty = vp;
	}

	Segment getSegment() {
		return arInfo.segment;
	}
	
	Harmony getHarmony() {
		return arInfo.harmony;
	}
	
	UrsatzPossibility getUrsatzPossibility() {
		return arInfo.ursatzPossibility;
	}
	
	ReductionRecordSet getReductionRecords() {
		return reductionRecords;
	}
	
	/**
	 * Fails if the reduction record set is empty, as first() has nothing to return.
	 */
	SegmentPair getSegmentPair() {
		return reductionRecords.first().segmentPair;
	}
	
	HarmonyPair getHarmonyPair() {
		return harmonyPair;
	}
	
	UrsatzPossibility getFirstChildUP() {
		return firstChild.getUrsatzPossibility();
	}
	
	UrsatzPossibility getSecondChildUP() {
		return secondChild.getUrsatzPossibility();
	}
	
	AnalysisRecord getFirstChild() {
		return firstChild;
	}
	
	AnalysisRecord getSecondChild() {
		return secondChild;
	}
	
	boolean isComplete() {
		return firstChild.isComplete() && secondChild.isComplete();
	}
	
	/**
	 * The second child is extended until it is complete and only then the first, so alternatives
	 * are listed from right to left; null means both children are complete or the child has
	 * nothing more to offer.
	 */
	AnalysisRecordPair extend1(boolean ursatzOnly) {
		if (secondChild.isComplete()) {
			if (firstChild.isComplete()) {
				return null;
			}
			AnalysisRecordPair arp = firstChild.extend(ursatzOnly);
			if (arp == null) {
				return null;
			}
			AnalysisRecord rest;
			if (arp.rest != null) {
				double sc = bestScore;
				// The score drops only by the amount the child lost; for example bestScore 10,
				// child 4, rest 3 gives a rest record scored 9.
				if (firstChild.bestScore > arp.rest.bestScore) {
					double diff = firstChild.bestScore - arp.rest.bestScore;
					sc -= diff;
				}
				rest = new AnalysisRecord5(arInfo, reductionRecords, harmonyPair, arp.rest, secondChild, sc, validityPenalty);
			}
			else rest = null;
			// The new first child must still join the unchanged second child; a penalty of
			// positive infinity means no path through the Validity table exists.
			double newValidityPenalty = new Validity(arp.best,secondChild).minPenalty;
			if (newValidityPenalty != Double.POSITIVE_INFINITY) {
				double sc = bestScore;
				if (firstChild.bestScore > arp.best.bestScore) {
					double diff = firstChild.bestScore - arp.best.bestScore;
					sc -= diff;
				}
				// Only a rise in penalty costs score; old 0.5 and new 1.25 subtract 0.75, while a
				// fall leaves the score as it is.
				if (newValidityPenalty > validityPenalty) {
					double diff = newValidityPenalty - validityPenalty;
					sc -= diff;
				}
				return new AnalysisRecordPair(new AnalysisRecord5(arInfo, reductionRecords, harmonyPair, arp.best, secondChild, 
						sc, newValidityPenalty), rest);
			}
			else {
				// With no valid join the best alternative is dropped and the rest record is
				// extended in its place, which can repeat until a valid one or null turns up.
				if (rest != null) {
					return rest.extend(ursatzOnly);
				}
				else return null;
			}
		}
		else {
			// Mirror of the branch above, with the second child replaced and the first held fixed.
			AnalysisRecordPair arp = secondChild.extend(ursatzOnly);
			if (arp == null) {
				return null;
			}
			AnalysisRecord rest;
			if (arp.rest != null) {
				double sc = bestScore;
				if (secondChild.bestScore > arp.rest.bestScore) {
					double diff = secondChild.bestScore - arp.rest.bestScore;
					sc -= diff;
				}
				rest = new AnalysisRecord5(arInfo, reductionRecords, harmonyPair, firstChild, arp.rest, sc, validityPenalty);
			}
			else rest = null;
			// Argument order stays (first, second), so the table still runs along the first
			// child's right edge and the second child's left edge.
			double newValidityPenalty = new Validity(firstChild,arp.best).minPenalty;
			if (newValidityPenalty != Double.POSITIVE_INFINITY) {
				double sc = bestScore;
				if (secondChild.bestScore > arp.best.bestScore) {
					double diff = secondChild.bestScore - arp.best.bestScore;
					sc -= diff;
				}
				if (newValidityPenalty > validityPenalty) {
					double diff = newValidityPenalty - validityPenalty;
					sc -= diff;
				}
				return new AnalysisRecordPair(new AnalysisRecord5(arInfo, reductionRecords, harmonyPair, firstChild, arp.best, 
						sc, newValidityPenalty), rest);
			}
			else {
				if (rest != null) {
					return rest.extend(ursatzOnly);
				}
				else return null;
			}
		}
	}
	
	/**
	 * Counts this node plus every AnalysisRecord5 below it; children of other types add nothing.
	 */
	int size() {
		int result = 1;
		if (firstChild instanceof AnalysisRecord5) result += ((AnalysisRecord5) firstChild).size();
		if (secondChild instanceof AnalysisRecord5) result += ((AnalysisRecord5) secondChild).size();
		return result;
	}
	
	void addPrint(List<StringBuilder> sbs) {
		StringBuilder sb;
		String s;
		if (sbs.size() < 1) {
			sb = new StringBuilder();
			sbs.add(sb);
		}
		MatrixCell cell = arInfo.segment.cell;
		short col = cell.column, row = cell.row;
		// For column 3, row 2 this gives "3-5 " followed by the duration; with row 0 only the
		// column is shown.
		s = Integer.toString(col) + (row > 0 ? "-" + Integer.toString(col+row) : "") + " " + cell.duration;
		int sL = s.length();
		sb = sbs.get(0);
		sb.append(s);
		while (sL++ < 12) {
			sb.append(" ");
		}
		// Each extra row widens the node by one more 12-character column, so a node spans row + 1
		// columns.
		for (int i = 0; i < row; i++) {
			sb.append("            ");
		}
		if (sbs.size() < 2) {
			sb = new StringBuilder();
			sbs.add(sb);
		}
		sb = sbs.get(1);
		s = arInfo.harmony.toString();
		sL = s.length();
		sb.append(s);
		while (sL++ < 12) {
			sb.append(" ");
		}
		for (int i = 0; i < row; i++) {
			sb.append("            ");
		}
		SNote[] sns = arInfo.segment.sNotes.toArray();
		for (int i = 0; i < sns.length; i++) {
			// A note line created here is first padded by col columns so its text lines up under
			// the node's start.
			if (i + 2 >= sbs.size()) {
				sb = new StringBuilder();
				for (int j = 0; j < col; j++)
					sb.append("            ");
				sbs.add(sb);
			}
			else sb = sbs.get(i+2);
			s = sns[sns.length - i - 1].toString();
			sL = s.length();
			sb.append(s);
			while (sL++ < 12) {
				sb.append(" ");
			}
			for (int j = 0; j < row; j++)
				sb.append("            ");
		}
		// Lines below this node's notes get row + 1 blank columns (j starts at -1) to keep later
		// columns aligned.
		for (int i = sns.length + 2; i < sbs.size(); i++) {
			sb = sbs.get(i);
			for (int j = -1; j < row; j++)
				sb.append("            ");
		}
	}
	
	/**
	 * Writes "column row id ; " for this node, then both subtrees in pre-order.
	 */
	void makeSelectionString(StringBuilder sb) {
		MatrixCell cell = arInfo.segment.cell;
		sb.append(cell.column + " " + cell.row + " " + arInfo.segment.id + " ; ");
		firstChild.makeSelectionString(sb);
		secondChild.makeSelectionString(sb);
	}
	
	void printScores1() {
		MatrixCell cell = arInfo.segment.cell;
		System.out.print(bestScore + " [" + 
				cell.column + "-" + (cell.column + cell.row) + 
				" " + arInfo.segment.id + " " + arInfo.harmony + "] ");
		firstChild.printScores1();
		secondChild.printScores1();
	}
	
	void printDetailedScores() {
		MatrixCell cell = arInfo.segment.cell;
		ReductionRecord bestRR = reductionRecords.first();
		SegmentPair sp = bestRR.segmentPair;
		System.out.println("AR5 [" + 
			cell.column + "-" + (cell.column + cell.row) + 
			" " + arInfo.segment.id + " " + arInfo.segment + " " + arInfo.harmony + " " + arInfo.ursatzPossibility + "] " + 
			bestScore);
		firstChild.printDetailedScores();
		secondChild.printDetailedScores();
	}

	/**
	 * Children are filled first so their new segments exist before the parent's segment pair is
	 * built; each call returns the new segment placed in the matching cell of matrix.
	 */
	Segment fillMatrix(MatrixCell[][] matrix) {
		SNoteSet sns = arInfo.segment.sNotes;
		MatrixCell oldCell = arInfo.segment.cell;
		MatrixCell newCell = matrix[oldCell.column][oldCell.row];
		Segment s1 = firstChild.fillMatrix(matrix);
		Segment s2 = secondChild.fillMatrix(matrix);
		SegmentPair sp = new SegmentPair(s1,s2);
		// Takes the first harmony of each child's new child pair map, so those maps must be
		// non-empty.
		HarmonyPair2 hp = new HarmonyPair2((Harmony) s1.childPairMap.harmonies().first(),
				(Harmony) s2.childPairMap.harmonies().first());
		// The single harmony pair records how many reduction records this node had.
		hp.nParents = reductionRecords.size();
		sp.validHarmonyPairs = new HarmonyPair[] {hp};
		newCell.segmentPairs = new SegmentPair[] {sp};
		Harmony newH = arInfo.harmony.clone();
		// Any positive parent count collapses to 1 on the copy.
		if (arInfo.harmony.nParents > 0) {
			newH.nParents = 1;
		}
		// The copied harmony and the harmony pair get ursatz sets chosen by whether this node has
		// no ursatz possibility, an all-I one, or another one, and for the latter by isSingle and
		// isLastI.
		if (arInfo.ursatzPossibility == null) {
			newH.ups = UrsatzPossibilitySet.makeUrsatzPossibilitySet(null, null, (short)1, (short)-1);
			hp.ups = UrsatzPossibilitySet.makeUrsatzPossibilitySet(null, null, (short)1, (short)-1);
		}
		else if (arInfo.ursatzPossibility.isAllI()) {
			newH.ups = UrsatzPossibilitySet.makeUrsatzPossibilitySet(null, null, (short)0, (short)1);
			hp.ups = UrsatzPossibilitySet.makeUrsatzPossibilitySet(null, null, (short)0, (short)1);
		}
		else {
			newH.ups = UrsatzPossibilitySet.makeUrsatzPossibilitySet(
					new short[] {arInfo.ursatzPossibility.toShort()}, new short[] {1}, (short)0, 
					arInfo.isLastI() ? (short)0 : (short)-1);
			if (arInfo.ursatzPossibility.isSingle()) {
				if (arInfo.isLastI()) {
					hp.ups = UrsatzPossibilitySet.makeUrsatzPossibilitySet(null, null, (short)0, (short)1);
				}
				else {
					hp.ups = UrsatzPossibilitySet.makeUrsatzPossibilitySet(null, null, (short)1, (short)-1);
				}
			}
			else {
				hp.ups = UrsatzPossibilitySet.makeUrsatzPossibilitySet(
						new short[] {arInfo.ursatzPossibility.toShort()}, new short[] {1}, (short)0, (short)-1);
			}
		}
		ReductionChildPairMap cpm = new ReductionChildPairMap();
		// Each reduction record is copied with the same inheritance, pitch classes, contexts and
		// score but pointing at the new segment pair.
		for (ReductionRecord rr : reductionRecords) {
			ReductionRecord rr2 = ReductionRecord.makeReductionRecord(rr.inheritance(),
					new PitchClassSet(rr.harmonyPCs), sp, rr.precontext(), rr.postcontext(), rr.score);
			cpm.add(newH, rr2);
		}
		// The new segment joins the new cell's segments and takes the old cell's status.
		Segment result = new Segment(sns, cpm, newCell, arInfo.segment.id);
		newCell.segments.add(result);
		newCell.status = oldCell.status;
		return result;
	}
	
	/**
	 * Finds the cheapest way to join the right edge of one analysis to the left edge of another,
	 * where each step costs the score lost by choosing a reduction record whose context the
	 * neighbouring segment's notes supply.
	 */
	class Validity {

		/**
		 * Costs of leaving a cell rightward or downward; after the sweep each also includes the
		 * cheapest cost of reaching that cell.
		 */
		class ValidityPath {
			double moveRightPenalty;
			double moveDownPenalty;
			ValidityPath(double right, double down) {
				moveRightPenalty = right;
				moveDownPenalty = down;
			}
		}

		ValidityPath [][] matrix;
		int rows, cols;
		double minPenalty; // minimum sum of score differences

		Validity(AnalysisRecord analysis1, AnalysisRecord analysis2) {
			AnalysisRecord ar1 = analysis1;
			AnalysisRecord ar2 = analysis2;
			// Row count is one more than the non-AnalysisRecord3 nodes on the second-child chain;
			// a leaf gives 1, a node with a leaf second child gives 2.
			rows = 1;
			while (ar1 != null && !(ar1 instanceof AnalysisRecord3)) {
				ar1 = ar1.getSecondChild();
				rows++;
			}
			cols = 1;
			while (ar2 != null && !(ar2 instanceof AnalysisRecord3)) {
				ar2 = ar2.getFirstChild();
				cols++;
			}
			matrix = new ValidityPath[rows][cols];
			matrix[0][0] = new ValidityPath(0.0,0.0);
			ar1 = analysis1;
			Segment sChild1 = ar1.getSegment();
			Segment s1, s2;
			SNoteSet sns1, sns2;
			SortedSet<ReductionRecord> rrs1, rrs2;
			SegmentPair sp;
			// Row r pairs the r-th segment on the first analysis's right spine with column c's
			// segment on the second analysis's left spine.
			for (int r = 0; r < rows; r++) {
				s1 = sChild1;
				sns1 = s1.sNotes;
				rrs1 = null;
				if (ar1 != null && !(ar1 instanceof AnalysisRecord3)) {
					rrs1 = ar1.getReductionRecords();
					sp = ar1.getSegmentPair(); 
					if (sp != null) {
						sChild1 = sp.secondSegment;
					}
					ar1 = ar1.getSecondChild();
				}
				ar2 = analysis2;
				Segment sChild2 = ar2.getSegment();
				for (int c = 0; c < cols; c++) {
					s2 = sChild2;
					sns2 = s2.sNotes;
					rrs2 = null;
					if (ar2 != null && !(ar2 instanceof AnalysisRecord3)) {
						rrs2 = ar2.getReductionRecords();
						sp = ar2.getSegmentPair(); 
						if (sp != null) {
							sChild2 = sp.firstSegment;
						}
						ar2 = ar2.getFirstChild();
					}
					// The last row and column hold AnalysisRecord3 leaves, so their records stay
					// null and leaving them that way costs positive infinity.
					matrix[r][c] = new ValidityPath(
							(rrs2 == null) ? Double.POSITIVE_INFINITY : rightPenalty(rrs2,sns1),
									(rrs1 == null) ? Double.POSITIVE_INFINITY : downPenalty(rrs1, sns2));
				}
			}
			// Sweeps the anti-diagonals r + c = i; for a 2x2 table only i = 1 runs, and the result
			// compares down[0][0] + right[1][0] with right[0][0] + down[0][1].
			for (int i = 1; i < rows + cols - 2; i++) {
				// do first column
				if (i < rows) {
					matrix[i][0].moveRightPenalty += matrix[i-1][0].moveDownPenalty;
					if (i < rows - 1) {
						// The bottom row cannot move down, so its down cost is never accumulated.
						matrix[i][0].moveDownPenalty += matrix[i-1][0].moveDownPenalty;
					}
				}
				// do middle cells on diagonal
				for (int c = Math.max(1, i - rows+1); c < Math.min(cols-1, i + 1); c++) {
					int r = i - c;
					double minToHere;
					if (r > 0) {
						minToHere = Math.min(matrix[r-1][c].moveDownPenalty, matrix[r][c-1].moveRightPenalty);
					}
					else {
						minToHere = matrix[r][c-1].moveRightPenalty;
					}
					matrix[r][c].moveRightPenalty += minToHere;
					if (r < rows - 1) {
						matrix[r][c].moveDownPenalty += minToHere;
					}
				}
				// do last column
				if (cols > 1 && cols - 1 < i + 1) {
					int r = i - cols + 1;
					double minToHere;
					if (r > 0) {
						if (cols > 1) {
							minToHere = Math.min(matrix[r-1][cols-1].moveDownPenalty, matrix[r][cols-2].moveRightPenalty);
						}
						else {
							minToHere = matrix[r-1][cols-1].moveDownPenalty;
						}
					}
					else {
						minToHere = matrix[r][cols-2].moveRightPenalty;
					}
					matrix[r][cols-1].moveDownPenalty += minToHere;
				}
			}
			// get minimum bottom right cell penalty
			if (cols > 1) {
				if (rows > 1) {
					minPenalty = Math.min(matrix[rows-1][cols-2].moveRightPenalty, matrix[rows-2][cols-1].moveDownPenalty);
				}
				else {
					minPenalty = matrix[rows-1][cols-2].moveRightPenalty;
				}
			}
			else {
				if (rows > 1) {
					minPenalty = matrix[rows-2][cols-1].moveDownPenalty;
				}
				else {
					minPenalty = 0.0;
				}
			}
		}

		/**
		 * Finds the highest score among records whose postcontext contextNotes can supply and
		 * returns how far it falls below the first record's score; scores 5.0 (first) and 3.5 (the
		 * highest that fits) give 1.5, and none fitting gives positive infinity.
		 */
		double downPenalty(SortedSet<ReductionRecord> rrs, SNoteSet contextNotes) {
			double d =  Double.NEGATIVE_INFINITY;
			for (ReductionRecord rr: rrs) {
				if (contextNotes.providesPostcontext(rr.postcontext())) {
					d = Math.max(rr.score, d);
				}
			}
			if (d == Double.NEGATIVE_INFINITY) return Double.POSITIVE_INFINITY;
			else return rrs.first().score - d;
		}
		
		/**
		 * Same as downPenalty but checks each record's precontext.
		 */
		double rightPenalty(SortedSet<ReductionRecord> rrs, SNoteSet contextNotes) {
			double d =  Double.NEGATIVE_INFINITY;
			for (ReductionRecord rr: rrs) {
				if (contextNotes.providesPrecontext(rr.precontext())) {
					d = Math.max(rr.score, d);
				}
			}
			if (d == Double.NEGATIVE_INFINITY) return Double.POSITIVE_INFINITY;
			else return rrs.first().score - d;
		}
		
		/**
		 * Prints the table: a header of column segments with each column's precontexts, then per
		 * row the segment and right costs, followed by the first postcontext and down costs, then
		 * the rest of that row's postcontexts.
		 */
		void print(AnalysisRecord ar1, AnalysisRecord ar2) {
			ReductionRecord[][] rrs;
			ReductionRecord[] rrs1;
			Segment seg = null;
			SortedSet<ReductionRecord> rrs0;
			SegmentPair sp;
			Segment nextSeg;
			String s;
			int sL;
			DecimalFormat fmt = new DecimalFormat("0.#####");
			rrs = new ReductionRecord[cols][];
			nextSeg = ar2.getSegment();
			int n, maxRR = 0;
			s = fmt.format(minPenalty);
			sL = s.length();
			System.out.print(s);
			while (sL++ < 12) {
				System.out.print(" ");
				}
			for (int c = 0; c < matrix[0].length; c++) {
				if (ar2 != null && !(ar2 instanceof AnalysisRecord3)) {
					seg = ar2.getSegment();
					rrs0 = ar2.getReductionRecords();
					if (rrs0 == null) {
						rrs[c] = new ReductionRecord[0];
					}
					else {
						rrs[c] = rrs0.toArray(new ReductionRecord[rrs0.size()]);
					}
					sp = ar2.getSegmentPair();
					if (sp == null) {
						nextSeg = null;
					}
					else {
						nextSeg = sp.firstSegment;
					}
					ar2 = ar2.getFirstChild();
				}
				else {
					// Past the spine, the column shows the child segment reached from the last
					// node's segment pair.
					seg = nextSeg;
					rrs[c] = new ReductionRecord[0];
				}
				n = rrs[c].length;
				if (n > maxRR)
					maxRR = n;
				s = seg.toString();
				sL = s.length();
				System.out.print(s);
				while (sL++ < 12) {
					System.out.print(" ");
				}
			}
			System.out.println();
			for (int i = 0; i < maxRR; i++) {
				System.out.print("            ");
				for (int c = 0; c < cols; c++) {
					if (rrs[c].length > i) {
						s = rrs[c][i].precontext().toString();
						sL = s.length();
						System.out.print(s);
						while (sL++ < 12) {
							System.out.print(" ");
						}
					}
					else {
						System.out.print("            ");
					}
				}
				System.out.println();
			}
			System.out.println();
			rrs1 = null;
			nextSeg = ar1.getSegment();
			for (int r = 0; r < rows; r++) {
				if (ar1 != null && !(ar1 instanceof AnalysisRecord3)) {
					seg = ar1.getSegment();
					rrs0 = ar1.getReductionRecords();
					if (rrs0 == null) {
						rrs1 = new ReductionRecord[0];
					}
					else {
						rrs1 = rrs0.toArray(new ReductionRecord[rrs0.size()]);
					}
					sp = ar1.getSegmentPair();
					if (sp == null) {
						nextSeg = null;
					}
					else {
						nextSeg = sp.secondSegment;
					}
					ar1 = ar1.getSecondChild();
				}
				else {
					seg = nextSeg;
					rrs1 = new ReductionRecord[0];
				}
				s = seg.toString();
				sL = s.length();
				System.out.print(s);
				while (sL++ < 12) {
					System.out.print(" ");
				}
				for (int c = 0; c < cols; c++) {
					s = fmt.format(matrix[r][c].moveRightPenalty);
					sL = s.length();
					System.out.print(s);
					while (sL++ < 12) {
						System.out.print(" ");
					}
				}
				System.out.println();
				if (rrs1.length > 0) {
					s = rrs1[0].postcontext().toString();
					sL = s.length();
					System.out.print(s);
					while (sL++ < 12) {
						System.out.print(" ");
					}
				}
				else {
					System.out.print("            ");
				}
				for (int c = 0; c < cols; c++) {
					s = fmt.format(matrix[r][c].moveDownPenalty);
					sL = s.length();
					System.out.print(s);
					while (sL++ < 12) {
						System.out.print(" ");
					}
				}
				System.out.println();
				if (rrs1.length > 1) {
					for (int i = 1; i < rrs1.length; i++) {
						s = rrs1[i].postcontext().toString();
						sL = s.length();
						System.out.print(s);
						while (sL++ < 12) {
							System.out.print(" ");
						}
						System.out.println();
					}
				}
				else System.out.println();
			}
			
		}
	}

}
