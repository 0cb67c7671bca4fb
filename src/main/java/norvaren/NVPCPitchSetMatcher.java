/*
 * Scores how well two sets agree by pitch class, not exact pitch. Both match overloads return the
 * share of the first set whose pitch class occurs in the second. The matches overloads ask whether
 * one element's class occurs in the second set, and the isMatched overloads ask whether it occurs
 * in the first.
 */
package norvaren;

public class NVPCPitchSetMatcher extends PitchSetMatcher {

    @Override
    double match (PitchSet ps1, PitchSet ps2) {
        // An empty first set scores 1 only against another empty set and 0 otherwise, which avoids
        // dividing by zero.
        if (ps1.isEmpty()) {
            return ps2.isEmpty()? 1: 0;
        }

        int nMatched = 0;
        PitchClassSet pcs2 = PitchClassSet.emptySet();
        for (Pitch p: ps2) {
            pcs2.add(p.toPitchClass());
        }

        for (Pitch p: ps1) {
            if (pcs2.contains(p.toPitchClass())) {
                nMatched++;
            }
        }
        // If two of ps1's three pitches share a class with some pitch of ps2, the result is 2 / 3,
        // about 0.67.
        return (double) nMatched / ps1.size();
    }

    @Override
    double match (SNoteSet sns1, SNoteSet sns2) {
        if (sns1.isEmpty()) {
            return sns2.isEmpty()? 1: 0;
        }

        int nMatched = 0;
        // Counts only sns1.noTiePitches against every pitch of sns2.
        PitchSet ps1 = sns1.noTiePitches;
        PitchClassSet pcs2 = PitchClassSet.emptySet();
        for (Pitch p: sns2.asPitchSet()) {
            pcs2.add(p.toPitchClass());
        }

        for (Pitch p: ps1) {
            if (pcs2.contains(p.toPitchClass())) {
                nMatched++;
            }
        }
        return (double) nMatched / ps1.size();
    }

    @Override
    boolean matches(Pitch p1, PitchSet ps1, PitchSet ps2) {
        int p1pcnum = p1.toPCNum();

        for (Pitch p2: ps2) {
            if (p1pcnum == p2.toPCNum()) {
                return true;
            }
        }
        return false;
    }

    @Override
    boolean matches(SNote sn1, SNoteSet sns1, SNoteSet sns2) {
        // A note tied from before never matches. The cast needs sn1 to be a Note.
        if (((Note) sn1).tieBefore()) {
            return false;
        }
        int p1pcnum = sn1.getPitch().toPCNum();

        for (SNote sn: sns2) {
            if (p1pcnum == sn.getPitch().toPCNum()) {
                return true;
            }
        }
        return false;
    }

    @Override
    boolean isMatched(PitchSet ps1, PitchSet ps2, Pitch p2) {
        int p2pcnum = p2.toPCNum();
        
        for (Pitch p1: ps1) {
            if (p2pcnum == p1.toPCNum()) {
                return true;
            }
        }
        return false;
    }

    @Override
    boolean isMatched(SNoteSet sns1, SNoteSet sns2, SNote sn2) {
        int p2pcnum = sn2.getPitch().toPCNum();
        
        for (Pitch p1: sns1.noTiePitches) {
            if (p2pcnum == p1.toPCNum()) {
                return true;
            }
        }
        return false;
    }
}
