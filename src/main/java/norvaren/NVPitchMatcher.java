/*
 * Matches exact pitches: matchPitch is true when any note in li has a pitch equal to p, and order
 * is not used.
 */
package norvaren;

import java.util.Iterator;
import java.util.List;

public class NVPitchMatcher extends PitchMatcher {

    @Override
    boolean matchPitch(Pitch p, List<SNote> li, int order) {
        Iterator<SNote> liI = li.iterator();
        while (liI.hasNext()) {
            SNote sn2 = liI.next();
            if (p.equals(sn2.getPitch())) {
                return true; // a match

            }
        }
        return false;
    }
}
