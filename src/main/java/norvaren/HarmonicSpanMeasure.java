/*
 * Walks a segment tree, but does not score the children of a segment that can prolong a single
 * harmony. Those children go through nonMeasure, which records no value for the segment itself but
 * still measures deeper subtrees where the prolongation test fails. Each child works on its own
 * clone, and combineMeasures merges the clones' results into this measure.
 */
package norvaren;

import java.util.Map;

public abstract class HarmonicSpanMeasure extends Measure {

    @Override
    void measure(Segment seg) {
        if (seg.isSurface()) {
            measure1(seg);
        } else {
            // Separate clones keep each child's accumulated values apart until combineMeasures
            // merges them.
            HarmonicSpanMeasure m1 = clone();
            HarmonicSpanMeasure m2 = clone();
            if (canProlongSingleHarmony(seg)) {
                // Only the first segment of each child set is visited.
                m1.nonMeasure((Segment) seg.childSegments1().first());
                m2.nonMeasure((Segment) seg.childSegments2().first());
            } else {
                m1.measure((Segment) seg.childSegments1().first());
                m2.measure((Segment) seg.childSegments2().first());
            }
            measure1(seg);
            combineMeasures(m1, m2);
        }
    }

    void nonMeasure(Segment seg) {
        if (seg.isSurface()) {
            numValues = 0;
        } else {
            HarmonicSpanMeasure m1 = clone();
            HarmonicSpanMeasure m2 = clone();
            if (canProlongSingleHarmony(seg)) {
                m1.nonMeasure((Segment) seg.childSegments1().first());
                m2.nonMeasure((Segment) seg.childSegments2().first());
            } else {
                m1.measure((Segment) seg.childSegments1().first());
                m2.measure((Segment) seg.childSegments2().first());
            }
            // No value of its own is recorded, so only the children's results come through
            // combineMeasures.
            numValues = 0;
            combineMeasures(m1, m2);
        }
    }

    @Override
    public HarmonicSpanMeasure clone() {
        return (HarmonicSpanMeasure) super.clone();
    }

    /**
     * Returns true if the segment seg, standing alone, can prolong a single
     * Harmony H.
     */
    static boolean canProlongSingleHarmony(Segment seg) {
        // True as soon as one record, under some harmony H, has both segments offering at least
        // one child harmony wholly contained in H. A segment with no child harmonies leaves its
        // flag false.
        for (Map.Entry<Harmony, ReductionRecordSet> me : seg.childPairMap.childMappings()) {
            Harmony h = me.getKey();
            for (ReductionRecord rr : me.getValue()) {
                SegmentPair sp = rr.segmentPair;
                boolean harmonyConsistent1 = false;
                for (Harmony h0 : sp.firstSegment.childPairMap.harmonies()) {
                    if( h.containsAll(h0)) harmonyConsistent1 = true;
                }
                boolean harmonyConsistent2 = false;
                for (Harmony h0 : sp.secondSegment.childPairMap.harmonies()) {
                    if( h.containsAll(h0)) harmonyConsistent2 = true;
                }
                if( harmonyConsistent1 && harmonyConsistent2) return true;   // found a prolongation
            }
        }
        return false;   // no such prolongation found
    }
}
