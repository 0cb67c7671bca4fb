package norvaren;

/** Class for computing syncopation within a labeled segment
 * 
 */
public class SyncopationMeasure extends Measure {
	@Override
	void measure1(Segment seg) {
		MatrixCell cell = seg.cell;
		// The segment is summarised by a single value, so the max, min and average are all equal
		// and the count is 1.
		int syncopation = cell.reductionMatrix.metre.syncopation(cell.getTime(), cell.duration);
		this.maxValue = syncopation;
		this.minValue = syncopation;
		this.aveValue = syncopation;
		this.numValues = 1;
	}
	
	/** The score for no syncopation */
	static double bestPossibleScore(int syncLimit) { return 0.0; }

	/** The worst possible score for the given sync limit */
	static double worstPossibleScore(int syncLimit) {
		// The score is linear in syncLimit and is zero or negative for a non-negative limit.
		return syncLimit * -54.218649135;
	}
}
