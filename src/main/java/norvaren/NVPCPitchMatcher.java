/*
 * Matches by pitch class: matchPitch is true when any note in li has a non-null pitch whose
 * toPCNum equals p's, and order is not used.
 */
package norvaren;

import java.util.Iterator;
import java.util.List;

public class NVPCPitchMatcher extends PitchMatcher {

    @Override
    boolean matchPitch(Pitch p, List<SNote> li, int order) {
        int pc = p.toPCNum();
        Iterator<SNote> liI = li.iterator();
        while (liI.hasNext()) {
            Pitch p2 = liI.next().getPitch();
            if (p2 != null && pc == p2.toPCNum()) {
                return true; // a match

            }
        }
        return false;
    }
}
