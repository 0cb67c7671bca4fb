package norvaren;

import java.util.Iterator;

/**
 * ReductionRecord of a reduction with BOTH0 inheritance.
 */
abstract public class Both0ReductionRecord extends ReductionRecord {
    /**
     * For a {@code SegmentPair}, compute the harmony of the resultant reduction.<br/>
     * It is empty if the intersections of smaller levels' harmonies are both empty,
     * otherwise the universal set.<br/>
     * @param sp the {@code SegmentPair}
     * @return harmony of the result
     */
    static PitchClassSet resultantHarmony(SegmentPair sp){
        // Both sets start universal, so each retainAll narrows them to the intersection over all
        // valid pairs. With no valid pairs they stay universal, and the universal set is returned.
        PitchClassSet h1=PitchClassSet.universalSet(),
                h2=PitchClassSet.universalSet();
        Iterator<HarmonyPair> hpI=(sp).validHarmonyPairIterator2();
        while(hpI.hasNext()){
            HarmonyPair hp=hpI.next();
            h1.retainAll(hp.firstHarmony);
            h2.retainAll(hp.secondHarmony);
        }
        // Both intersections are empty, so h1 is the empty set.
        if(h1.isEmpty() && h2.isEmpty()) // could contradict if not empty
            return h1; // h1.union(h2) is same
        else
            return PitchClassSet.universalSet();
    }
    @Override
    Inheritance inheritance(){
        return Inheritance.BOTH0;
    }
    @Override
    PitchClassSet resultantHarmony(HarmonyPair hp){
        // Only when both harmonies are empty does the record's own harmony become the result.
        if(hp.firstHarmony.isEmpty() && hp.secondHarmony.isEmpty())
            return harmonyPCs();
        else // no intersection possible if either is not empty
            return PitchClassSet.universalSet();
    }
}
