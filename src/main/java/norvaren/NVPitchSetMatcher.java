/*
 * Same contract as the pitch-class matcher, but pitches must be equal. match divides the size of
 * the intersection by the size of the first set, so one shared pitch out of four gives 0.25.
 */
package norvaren;

public class NVPitchSetMatcher extends PitchSetMatcher {

    @Override
    double match (PitchSet ps1, PitchSet ps2) {
        // An empty first set scores 1 only against another empty set and 0 otherwise.
        if (ps1.isEmpty()) {
            return ps2.isEmpty()? 1: 0;
        }

        PitchSet ps = ps1.intersection(ps2);
        return (double) ps.size() / ps1.size();
    }

    @Override
    double match (SNoteSet sns1, SNoteSet sns2) {
        if (sns1.isEmpty()) {
            return sns2.isEmpty()? 1: 0;
        }

        // Only sns1.noTiePitches is counted, against all of sns2 through asPitchSet.
        PitchSet ps1 = sns1.noTiePitches;
        PitchSet ps = ps1.intersection(sns2.asPitchSet());
        return (double) ps.size() / ps1.size();
    }

    @Override
    boolean matches(Pitch p1, PitchSet ps1, PitchSet ps2) {
        return ps2.contains(p1);
    }

    @Override
    boolean matches(SNote sn1, SNoteSet sns1, SNoteSet sns2) {
        // A note tied from before is never a match.
        return !((Note) sn1).tieBefore()
            && sns2.asPitchSet().contains(sn1.getPitch());
    }

    @Override
    boolean isMatched(PitchSet ps1, PitchSet ps2, Pitch p2) {
        return ps1.contains(p2);
    }

    @Override
    boolean isMatched(SNoteSet sns1, SNoteSet sns2, SNote sn2) {
        return sns1.noTiePitches.contains(sn2.getPitch());
    }
}
