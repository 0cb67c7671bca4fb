/*
 * Measures a non-surface segment by the duration ratio of its first child pair's two segments;
 * surface segments give no value.
 */
package norvaren;

public class DurationRatioMeasure extends Measure {

    @Override
    void measure1(Segment seg) {
        if (seg.isSurface()) {
            numValues = 0;
        } else {
            SegmentPair sp = seg.childSegmentPairs().first(); // a non-surface segment has at least one
            maxValue = (double)sp.firstSegment.cell.duration / (double) sp.secondSegment.cell.duration;
            minValue = maxValue;
            // The average is the ratio folded to at least 1: durations 2 and 4 give a min and max
            // of 0.5 but an average of 2.0.
            aveValue = (maxValue < 1.0 ? 1.0 / maxValue : maxValue);
            numValues = 1;
        }
    }

    static double bestPossibleScore(float ratioLimit) {
        return -7.049809714;
    }

    static double worstPossibleScore(float ratioLimit) {
        return ratioLimit * -7.049809714;
    }
}
