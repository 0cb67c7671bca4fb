package norvaren;

import java.util.TreeMap;

/** a TreeMap that maps clones from HarmonyPairs in segmentPair to HarmonyPairs
 */
public class SegmentPairCloneMapping extends TreeMap<HarmonyPair, HarmonyPair> {
    /**
     * Keys and values are both HarmonyPairs, ordered by HarmonyPair's natural order.
     */
    SegmentPair segmentPair;
    
    SegmentPairCloneMapping(SegmentPair sp)
    {
        super();
        segmentPair = sp;
    }
    
}
