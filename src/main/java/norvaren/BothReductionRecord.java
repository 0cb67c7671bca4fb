package norvaren;

import java.util.Iterator;

/**
 * {@code ReductionRecord} of reduction with {@code BOTH} inheritability.
 */
abstract public class BothReductionRecord extends ReductionRecord{
    /**
     * For a {@code SegmentPair}, compute the harmony of the resultant reduction.<br/>
     * It is the union of the intersections of smaller levels' harmonies, which is the minimal harmony set required.<br/>
     * @param sp the {@code SegmentPair}
     * @return harmony of the result
     */
    static PitchClassSet minimalResultantHarmony(SegmentPair sp){
        // Both sets start universal and are narrowed by each valid pair. With no valid pairs the
        // union is the universal set. For example, intersections {C} and {G} give {C, G}.
        PitchClassSet h1=PitchClassSet.universalSet(),
                h2=PitchClassSet.universalSet();
        Iterator<HarmonyPair> hpI=sp.validHarmonyPairIterator2();
        while(hpI.hasNext()){
            HarmonyPair hp=hpI.next();
            h1.retainAll(hp.firstHarmony);
            h2.retainAll(hp.secondHarmony);
        }
        return h1.union(h2);
    }
    @Override
    Inheritance inheritance(){
        return Inheritance.BOTH;
    }
    @Override
    PitchClassSet resultantHarmony(HarmonyPair hp){
        // The result holds both sides' harmonies together with this record's own harmony.
        return hp.firstHarmony.union(hp.secondHarmony).union(harmonyPCs());
    }
}
