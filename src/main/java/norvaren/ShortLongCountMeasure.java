/*
 * Scores a reduced segment by whether its first child pair goes from short to long: 1.0 when the
 * first child's cell is shorter than the second's, else 0.0; surface segments give no value.
 */
package norvaren;

public class ShortLongCountMeasure extends Measure {
	void measure1(Segment seg) {
		if (seg.isSurface()) numValues = 0;
		else {
			SegmentPair sp = seg.childSegmentPairs().first();
			if (sp.firstSegment.cell.duration < sp.secondSegment.cell.duration)
				minValue = maxValue = aveValue = 1.0;
			else minValue = maxValue = aveValue = 0.0;
			numValues = 1;
		}
	}

	static double bestPossibleScore() { return 0.0; }
	static double worstPossibleScore() { return -24.941658687; }
}
