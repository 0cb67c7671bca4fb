/*
 * Wraps one segment of a reduction matrix as a solution on the agenda; its score is the segment's
 * best overall score and expanding it yields nothing. asReductionMatrix builds a new matrix
 * holding only one reduction tree below the segment: it copies the limits and surface durations,
 * lets fillMatrix copy the tree recursively, then finds postcontexts and computes scores. printTo
 * lays the same tree out as text, one level per block.
 */
package norvaren;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.swing.JTextArea;

public class SegmentSolutionItem extends SolutionItem {
	Segment segment;
	
	SegmentSolutionItem(Segment s) {
		segment = s;
	}
	
	double getScore() { return segment.getBestOverallScore(); }
	Collection<AgendaItem> expand() { return new ArrayList<AgendaItem>(); }
	ReductionMatrix getReductionMatrix() { return segment.cell.reductionMatrix; }
	
	/**
	 * Returns a new ReductionMatrix containing only the reduction that contributed to the SolutionItem
	 * that this method is called on.
	 */
		
	ReductionMatrix asReductionMatrix() {
		ReductionMatrix result = null;
		ReductionMatrix rm = segment.cell.reductionMatrix;
		MatrixCell[][] matrix = rm.matrix;
			
		result = new ReductionMatrix(matrix.length, rm.metre, rm.tonic, rm.name);
		result.notesLimit = rm.notesLimit;
		result.voiceJunctionLimit = rm.voiceJunctionLimit;
		result.divisionLimit = rm.divisionLimit;
		result.syncopationLimit = rm.syncopationLimit;
		result.ratioLowerLimit = rm.ratioLowerLimit;
		result.ratioUpperLimit = rm.ratioUpperLimit;
		
		// Only durations are copied into the new surface cells; the segments come later from
		// fillMatrix, placed at the old cells' columns and rows.
		for (int c = 0; c < matrix.length; c++) {
			result.matrix[c][0] = new MatrixCell(result, (short) c, (short) 0);
			result.matrix[c][0].duration = rm.matrix[c][0].duration;
		}
		result.fill();
		fillMatrix(result.matrix, segment);
		// Postcontexts are found from the last column down to column 2; columns 0 and 1 get none.
		for (int c = matrix.length - 1; c > 1; c--) {
			result.availablePostcontexts[c] = new AvailablePostcontexts();
			result.availablePostcontexts[c].findAvailableContexts(result.matrix, c);
		}
		result.computeScores();
		
		return result;
	}
	
	/**
	 * Returns a copy of segment placed in the same column and row of matrix. Only the harmony with
	 * the highest bestOverallScore is kept, the first one found on ties since the test is strict.
	 * Without reduction records the copy becomes a surface segment; otherwise both children of the
	 * first record's pair are copied first, recursively, so the new pair links the new children.
	 */
	Segment fillMatrix(MatrixCell[][] matrix, Segment segment) {
		Segment result = null;
		SNoteSet sns = segment.sNotes;
		MatrixCell oldCell = segment.cell;
		MatrixCell newCell = matrix[oldCell.column][oldCell.row];		

		/*
		 * Choose the harmony with the best overall score
		 */
		double hScore = Double.NEGATIVE_INFINITY;
		Harmony harmony = null;
		for (Harmony h : segment.childPairMap.harmonies()) {
			if (h.bestOverallScore > hScore) {
				hScore = h.bestOverallScore;
				harmony = h;
			}
		}
		ReductionRecordSet reductionRecords = segment.childPairMap.getReductionRecords(harmony);
		if (reductionRecords.isEmpty()) {
			// Parent counts on the clone are reset: nParents is capped at 1 and the set's parent
			// counters are zeroed, so counts from the full matrix do not carry into the
			// single-tree copy.
			Harmony newH = harmony.clone();
			if (harmony.nParents > 0) newH.nParents = 1;
			if (newH.ups != null) {
				newH.ups.nSUParents = 0;
				if (newH.ups instanceof UrsatzPossibilitySet2) {
					UrsatzPossibilitySet2 ups2 = (UrsatzPossibilitySet2) newH.ups;
					for (int i = 0; i < ups2.size(); i++) ups2.nParents[i] = 0;
					if (ups2 instanceof UrsatzPossibilitySet2I) ((UrsatzPossibilitySet2I) ups2).nSUIParents = 0;
				} else if (newH.ups instanceof UrsatzPossibilitySet2I) ((UrsatzPossibilitySet2I) newH.ups).nSUIParents = 0;
			}
			ChildPairMap cpm = new SurfaceChildPairMap(newH);
			result = new Segment(sns, cpm, newCell, segment.id);
		} else {
			SegmentPair oldSp = reductionRecords.first().segmentPair;
			Segment s1 = fillMatrix(matrix, oldSp.firstSegment);
			Segment s2 = fillMatrix(matrix, oldSp.secondSegment);
			SegmentPair sp = new SegmentPair(s1, s2);
			
			// Each copied child holds exactly one harmony, since both branches build its map from
			// a single cloned harmony, so first() picks that harmony.
			HarmonyPair2 hp = new HarmonyPair2((Harmony) s1.childPairMap.harmonies().first(), (Harmony) s2.childPairMap.harmonies().first());
			// The pair counts one parent per reduction record of the chosen harmony.
			hp.nParents = reductionRecords.size();
			if (harmony.ups != null && harmony.ups.containsSingle()) {
				if (hp.ups == null) hp.ups = new UrsatzPossibilitySet1NotI((short) 0); 
				if (newCell.column + newCell.row == ((MatrixCell[][])matrix).length - 1)
					hp.ups.incSUIParents(sp, hp);
				else hp.ups.incSUParents(sp, hp);
			}
			if (hp.ups != null) {
				// Possibilities of the pair missing from the chosen harmony's set are removed; the
				// rest count hp as a parent.
				Iterator<UrsatzPossibility> upI = hp.ups.iterator();
				while (upI.hasNext()) {
					UrsatzPossibility up = upI.next();
					if (harmony.ups != null && harmony.ups.contains(up)) up.incParents(hp);
					else upI.remove();
				}
			}
			sp.validHarmonyPairs = new HarmonyPair[] { hp };
			// The new cell gets exactly this one segment pair.
			newCell.segmentPairs = new SegmentPair[] { sp };
			
			Harmony newH = harmony.clone();
			if (harmony.nParents > 0) newH.nParents = 1;
			if (newH.ups != null) {
				newH.ups.nSUParents = 0;
				if (newH.ups instanceof UrsatzPossibilitySet2) {
					UrsatzPossibilitySet2 ups2 = (UrsatzPossibilitySet2) newH.ups;
					for (int i = 0; i < ups2.size(); i++) ups2.nParents[i] = 0;
					if (ups2 instanceof UrsatzPossibilitySet2I) ((UrsatzPossibilitySet2I) ups2).nSUIParents = 0;
				} else if (newH.ups instanceof UrsatzPossibilitySet2I) ((UrsatzPossibilitySet2I) newH.ups).nSUIParents = 0;
			}
			ReductionChildPairMap cpm = new ReductionChildPairMap();
			// Every record of the chosen harmony is copied onto the new pair, keeping its
			// inheritance, harmony pitch classes, contexts and score, all under the one cloned
			// harmony.
			for (ReductionRecord rr : reductionRecords) {
				ReductionRecord rr2 = ReductionRecord.makeReductionRecord(rr.inheritance(), new PitchClassSet(rr.harmonyPCs), sp,
						rr.precontext(), rr.postcontext(), rr.score);
				cpm.add(newH, rr2);
			}
			result = new Segment(sns, cpm, newCell, segment.id);
		}
		newCell.segments.add(result);
		// The new cell takes the old cell's status.
		newCell.status = oldCell.status;
		return result;
	}
	
	void printTo(JTextArea t) {
		List<Segment> segs = new ArrayList<Segment>(), newSegs = new ArrayList<Segment>();
		
		t.setText("");
		newSegs.add(segment);
		// Each pass prints one level and builds the next: a reduced segment contributes its two
		// children, a surface segment repeats itself. The loop stops once the next level is no
		// larger. Example: a root with two surface children prints the root, then both children,
		// then stops, since the third level also has 2 segments.
		while (newSegs.size() > segs.size()) {
			segs = newSegs;
			newSegs = new ArrayList<Segment>();
			List<StringBuilder> sbs = new ArrayList<StringBuilder>();
			for (Segment seg : segs) {
				addPrint(sbs, seg);
				ReductionRecordSet rrs = seg.childPairMap.reductionRecords();
				if (!rrs.isEmpty()) {
					SegmentPair sp = rrs.first().segmentPair;
					newSegs.add(sp.firstSegment);
					newSegs.add(sp.secondSegment);
				} else newSegs.add(seg);
			}
			for (StringBuilder sb : sbs) {
				t.append(sb.toString() + "\n");
			}
		}
	}
	
	void addPrint(List<StringBuilder> sbs, Segment seg) {
		StringBuilder sb;
		String s;
		int sL;
		
		if (sbs.size() < 1) sbs.add(new StringBuilder());
		MatrixCell cell = seg.cell;
		short col = cell.column, row = cell.row;
		s = Integer.toString(col) + (row > 0 ? "-" + Integer.toString(col + row) : "") + " " + cell.duration;
		sL = s.length();
		sb = sbs.get(0);
		sb.append(s);
		while (sL++ < 12) sb.append(" ");
		for (int i = 0; i < row; i++) sb.append("            ");
		if (sbs.size() < 2) sbs.add(new StringBuilder());
		sb = sbs.get(1);
		s = ((Harmony) seg.childPairMap.harmonies().first()).toString();
		sL = s.length();
		sb.append(s);
		while (sL++ < 12) sb.append(" ");
		for (int i = 0; i < row; i++) sb.append("            ");
		
		SNote[] sns = seg.sNotes.toArray();
		for (int i = 0; i < sns.length; i++) {
			if (i + 2 >= sbs.size()) {
				sb = new StringBuilder();
				// A line first needed here starts with one blank field per column before this
				// segment's column.
				for (int j = 0; j < col; j++) sb.append("            ");
				sbs.add(sb);
			} else sb = sbs.get(i + 2);
			s = sns[sns.length - i - 1].toString();
			sL = s.length();
			sb.append(s);
			while (sL++ < 12) sb.append(" ");
			for (int j = 0; j < row; j++)	sb.append("            ");
		}
		// Lines below this segment's notes get row + 1 blank fields to stay aligned with the
		// others.
		for (int i = sns.length + 2; i < sbs.size(); i++) {
			sb = sbs.get(i);
			for (int j = -1; j < row; j++)	sb.append("            ");
		}
	}
	
	public int compareTo(AgendaItem ai) {
		// Solutions sort by descending score; against any other agenda item this one sorts first.
		if (ai instanceof SolutionItem) return Double.compare(ai.getScore(), getScore());
		else return -1;
	}
}
