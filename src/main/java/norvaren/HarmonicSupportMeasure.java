/*
 * Scores a non-surface segment by the largest fraction of its duration, over its children's
 * harmonies, whose surface cells agree with that harmony. A cell agrees when adding its note pitch
 * classes keeps a simple harmony simple or a complex harmony complex.
 */
package norvaren;

public class HarmonicSupportMeasure extends Measure {

    @Override
    void init(ReductionMatrix rm) {
        Tonality.setKey(rm.tonic);
    }

    @Override
    void measure1(Segment seg) {
        if (seg.isSurface()) {
            numValues = 0;
        } else {
            MatrixCell cell = seg.cell;
            MatrixCell[][] matrix = cell.reductionMatrix.matrix;
            int count = 0;
            for (Harmony h : seg.childPairMap.harmonies()) {
                int count1 = 0;
                // surface cells spanned by this cell
                for (int c = cell.column; c <= cell.column + cell.row; c++) {
                    MatrixCell cell2 = matrix[c][0];
                    PitchClassSet surfacePCs = new PitchClassSet();
                    // Only the first segment of each surface cell supplies notes.
                    for (SNote sn : cell2.segments.first().sNotes) {
                        surfacePCs.add(sn.getPitch().toPitchClass());
                    }
                    if ((Tonality.simpleHarmony(h) && Tonality.simpleHarmony(surfacePCs.union(h)))
                            || (Tonality.complexHarmony(h) && Tonality.complexHarmony(surfacePCs.union(h)))) {
                        count1 += cell2.duration;
                    }
                }
                if (count1 > count) {
                    count = count1;
                }
            }
            // Agreeing cells lasting 3 out of a duration of 4 give 0.75; the maximum, minimum and
            // average all take this single value.
            maxValue = ((double) count) / cell.duration;
            minValue = maxValue;
            aveValue = maxValue;
            numValues = 1;
        }

    }

    static double bestPossibleScore() {
        return 20.505346827;
    }

    static double worstPossibleScore() {
        return 0.0;
    }
}
