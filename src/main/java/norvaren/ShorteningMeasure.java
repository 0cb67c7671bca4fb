package norvaren;

public class ShorteningMeasure extends ReductionMeasure {
	/*
	 * Measures the smallest shortening count among the index pairs of the first child
	 * SegmentPair, filtered by the segment.
	 */

	void measure1(Segment seg) {
		if (seg.isSurface()) numValues = 0;
		else {
			numValues = 1;
			int result = Integer.MAX_VALUE;
			SegmentPair sp = seg.childSegmentPairs().first();
			SegmentPairReduction spr = new SegmentPairReduction(sp);
			// Filtering by the segment limits which index pairs are counted.
			spr.filter(seg);
			for (IndexPairList pairs : spr.indexPairs())
				if (pairs.shorteningCount < result) result = pairs.shorteningCount;
			// With no index pairs the value stays at Integer.MAX_VALUE.
			minValue = maxValue = aveValue = result;
		}
	}

	static double bestPossibleScore(int maxNotes) {
		return 0.0;
	}
	static double worstPossibleScore(int maxNotes) {
		// The worst possible score scales linearly with the number of notes.
		return maxNotes * -5.477063518;
	}
}
