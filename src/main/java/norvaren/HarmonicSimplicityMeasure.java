/*
 * Scores a non-surface segment 1 when any harmony mapped for its children is tonic or dominant in
 * the key set from the matrix tonic, and 0 otherwise; surface segments give no value.
 */
package norvaren;

public class HarmonicSimplicityMeasure extends Measure {

    @Override
    void init(ReductionMatrix rm) {
        Tonality.setKey(rm.tonic);
    }

    @Override
    void measure1(Segment seg) {
        if (seg.isSurface()) {
            numValues = 0;
        } else {
            numValues = 1;
            for (Harmony h : seg.childPairMap.harmonies()) {
                if (Tonality.isTonic(h) || Tonality.isDominant(h)) {
                    maxValue = 1;
                    minValue = 1;
                    aveValue = 1;
                    return;
                }
            }
            maxValue = 0;
            minValue = 0;
            aveValue = 0;
        }
    }

    static double bestPossibleScore() {
        return 10.093663869;
    }

    static double worstPossibleScore() {
        return 0.0;
    }
}
