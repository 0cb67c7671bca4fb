package norvaren;

public class IntervalMeasure extends ReductionMeasure {

    @Override
    void measure1(Segment seg) {
        // Surface segments yield no value; otherwise exactly one value is produced and copied into
        // min, ave and max.
        if (seg.isSurface()) numValues = 0;
        else {
            numValues = 1;
            double result = Double.MAX_VALUE;
            // uses 1st child SegmentPair only
            SegmentPair sp = seg.childSegmentPairs().first();
            SNoteSet sns = sp.firstSegment.sNotes;
            int[] pitches1 = new int[sns.size()];
            int i = 0;
            for (SNote sn : sns) { pitches1[i++] = sn.getMidi(); }
            sns = sp.secondSegment.sNotes;
            int[] pitches2 = new int[sns.size()];
            i = 0;
            for (SNote sn : sns) { pitches2[i++] = sn.getMidi(); }
            SegmentPairReduction spr = new SegmentPairReduction(sp);
            spr.filter(seg);
            // Takes the smallest mean absolute interval over all filtered pairings, for example
            // intervals 2 and 4 give 3.0; a pairing made only of ornaments scores 0.0.
            for (IndexPairList pairs : spr.indexPairs()) {
                int intervalSum = 0, numIntervals = 0;
                for (IndexPair ip : pairs) {
                    // Index 0 marks an ornament, so real notes are 1-based, which is why 1 is
                    // subtracted below.
                    if (ip.row > 0 && ip.column > 0) { // not an ornament
                        int n = pitches1[ip.row-1] - pitches2[ip.column-1];
                        intervalSum += (n < 0 ? -n : n);
                        numIntervals++;
                    }
                }
                double ave = (numIntervals > 0 ? (double)intervalSum/numIntervals : 0.0);
                if (ave < result) { result = ave; }
            }
            // If indexPairs() is empty the result stays at Double.MAX_VALUE.
            minValue = aveValue = (maxValue = result);
        }
    }	

    // Normally the measure and its statistics are to be maximised, but here we are minimising the
    // intervals separating left and right, so bestPossibleScore is strictly the lowest value
    // that the score can be.
    static double bestPossibleScore() {
        return(0.0);
    }	
    
    // However, for the sake of displaying the score in red to green, we use a fixed
    // "worst possible score" as the other end of the scale.
    static double worstPossibleScore() {
        // Fixed colour-scale endpoint used only for display; it is not derived from the data.
        return(-383.526677583);
    }	

}
