package norvaren;

/**
 * This reduction measure measures how many times voices split or join
 * in the child segments of a segment.
 *
 * The measure value is the smallest voice split join count among the index
 * pair lists of the first child segment pair. Surface segments have no value.
 */
public class VoiceSplitJoinMeasure extends ReductionMeasure {

	@Override
	void measure1(Segment seg) {
		if (seg.isSurface()) {
			// Doesn't apply
			numValues = 0;
		} else {
			numValues = 1;
			int result = Integer.MAX_VALUE;
			// Only the first child segment pair is examined.
			SegmentPair sp = (SegmentPair) seg.childSegmentPairs().first();
			int[] noteCounts1 = new int[sp.firstSegment.sNotes.size()];
			int[] noteCounts2 = new int[sp.secondSegment.sNotes.size()];
			SegmentPairReduction spr = new SegmentPairReduction(sp);
			spr.filter(seg);
			// The lowest count among the surviving index pair lists after filtering becomes the
			// value, reported as max, min and average.
			for (IndexPairList pairs: spr.indexPairs()) {
				if (pairs.voiceSplitJoinCount < result)
					result = pairs.voiceSplitJoinCount;
			}
			maxValue = result;
			minValue = result;
			aveValue = result;
		}
	}

	static double bestPossibleScore(int maxNotes) {
		return 0.0;
	}
	static double worstPossibleScore(int maxNotes) {
		// Worst score grows linearly with the note count; e.g. 10 notes gives about -300.72.
		return maxNotes * -30.072125052;
	}	
}
