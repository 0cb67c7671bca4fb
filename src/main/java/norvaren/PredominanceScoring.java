package norvaren;

import java.util.TreeMap;

/**
 * A ScoringMethod that scores a segment by how often its SNotes occur among the segments of its cell,
 * mixing the summed frequency with the average frequency by sumProportion.
 * @see PredominanceScore
 */
public class PredominanceScoring extends ScoringMethod {

	float sumProportion;
	/**
	 * Filled by scoringContext for one cell; score() must run after it for the same cell or get()
	 * returns null for unseen notes.
	 */
	TreeMap<SNote, Float> noteFrequency;
	int nSegs;
	
	PredominanceScoring(float sumProp) {
		sumProportion = sumProp;
	}
	/* (non-Jsdoc)
	 * @see norvaren.ScoringMethod#score(norvaren.Segment)
	 */
	@Override
	protected void score(Segment s) {
		if (s.annotation instanceof PredominanceScore) {
			PredominanceScore score = (PredominanceScore) s.annotation;
			float sum = 0;
			int nn = s.sNotes.size();
			// A segment with no notes scores as if it had one note present in every segment of the
			// cell.
			if (nn == 0)
				score.score = -sumProportion - (1.0f-sumProportion)/nSegs;
			else {
				for (SNote sn : s.sNotes)
					sum -=  noteFrequency.get(sn);
				// Scores are non-positive, so rarer notes score higher. Example: sumProportion 0.5
				// and frequencies 0.5 and 1.0 give sum -1.5 and score -1.5*0.5 + -0.75*0.5 =
				// -1.125.
				score.score = sum*sumProportion + sum/s.sNotes.size()*(1.0f-sumProportion);
			}
			
			if (s.childPairMap == null || s.childPairMap.size() == 0)
				return;
			
		}
	}
	
	/* (non-Jsdoc)
	 * @see norvaren.ScoringMethod#scoringContext(norvaren.MatrixCell[][], int, int)
	 */
	@Override
	protected void scoringContext(MatrixCell[][] matrixView, int column, int row) {
		MatrixCell c = matrixView[column][row];
		// An empty cell makes 1/nSegs infinite, but then the loop adds nothing.
		nSegs = c.segments.size();
		noteFrequency = new TreeMap<SNote, Float>();
		for (Segment s : c.segments) {
			for (SNote sn : s.sNotes) {
				Float f = noteFrequency.get(sn);
				// Each occurrence adds 1/nSegs, so a note in every segment reaches 1.0; a note
				// repeated within one segment counts more than once.
				if (f == null)
					noteFrequency.put(sn, 1.0f/nSegs);
				else
					noteFrequency.put(sn, f + 1.0f/nSegs);
			}
		}
	}
	
}
