/*
 * Scores a non-surface segment by the smallest delayCount among the index pair lists of its first
 * child pair, after filtering against the segment; surface segments give no value.
 */
package norvaren;

public class DelayMeasure extends ReductionMeasure {

    @Override
    void measure1(Segment seg) {
        if (seg.isSurface())
            numValues = 0;
        else {
            numValues = 1;
            // Stays Integer.MAX_VALUE if filtering leaves no index pair lists.
            int result = Integer.MAX_VALUE;
            SegmentPair sp = seg.childSegmentPairs().first(); // a non-surface segment has at least one
            SegmentPairReduction spr = new SegmentPairReduction(sp);
            spr.filter(seg);
            for (IndexPairList pairs: spr.indexPairs())
                if (pairs.delayCount < result)
                    result = pairs.delayCount;
            minValue = result;
            maxValue = result;
            aveValue = result;
        }
    }

    /**
     * The best score is 0 whatever maxNotes is; the worst score grows linearly with maxNotes.
     */
    static double bestPossibleScore(int maxNotes) {
        return 0.0;
    }

    static double worstPossibleScore(int maxNotes) {
        return maxNotes * -1.9483345;
    }

}
