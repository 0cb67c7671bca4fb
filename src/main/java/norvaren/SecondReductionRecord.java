/*
 * Holds the shared rules for reduction records whose inheritance is SECOND. The left side, with
 * its notes, must form a harmony that is either not in second inversion over its bass or is left
 * by a bass move of at most two semitones. The right side must form a harmony that is not in
 * second inversion. minimalResultantHarmonyP applies these rules to all valid harmony pairs of a
 * segment pair at once; resultantHarmony applies them to a single pair.
 */
package norvaren;

import java.util.Iterator;

public abstract class SecondReductionRecord extends ReductionRecord {

    @Override
    Inheritance inheritance() {
        return Inheritance.SECOND;
    }

    /* Returns the right-hand harmony common to all valid harmony pairs of sp,
    together with the right segment's pitch classes, if both sides form
    acceptable harmonies; otherwise the universal set. */
    static PitchClassSet minimalResultantHarmonyP(SegmentPair sp) {
        SNoteSet sns1 = sp.firstSegment.sNotes;
        SNoteSet sns2 = sp.secondSegment.sNotes;
        Pitch bass1 = null;
        Pitch bass2 = null;
        // Stays Integer.MIN_VALUE when either segment has no notes. That value fails the
        // two-semitone test below, so a left harmony in second inversion is then rejected.
        int bassInterval = Integer.MIN_VALUE;
        PitchClassSet h1 = PitchClassSet.universalSet();
        PitchClassSet h2 = PitchClassSet.universalSet();
        Iterator<HarmonyPair> hpI = sp.validHarmonyPairIterator2();
        while (hpI.hasNext()) {
            HarmonyPair hp = hpI.next();
            // After the loop, h1 and h2 hold only the pitch classes shared by every valid pair.
            // With no valid pairs, both stay universal.
            h1.retainAll(hp.firstHarmony);
            h2.retainAll(hp.secondHarmony);
        }

        if (!sns1.isEmpty()) bass1 = sns1.lowest().getPitch();
        if (!sns2.isEmpty()) {
            bass2 = sns2.lowest().getPitch();
            if (bass1 != null)
                bassInterval = bass2.toMidi() - bass1.toMidi();
        }
        for (SNote sn: sns1) h1.add(sn.pitch.toPitchClass());

        // Rejects the left side when it is not a harmony, or when it is in second inversion and
        // the bass moves more than two semitones. Example: bass MIDI 60 then 62 gives an interval
        // of 2, which passes; 60 then 65 gives 5, which fails.
        if (!Tonality.harmony(h1) || !(!Tonality.isSecondInversion(h1, bass1) || bassInterval >= -2 && bassInterval <= 2)) return PitchClassSet.universalSet();

        for (SNote sn: sns2) h2.add(sn.pitch.toPitchClass());

        if (!Tonality.harmony(h2) || Tonality.isSecondInversion(h2, bass2)) return PitchClassSet.universalSet();
        return h2;
    }

    @Override
    PitchClassSet resultantHarmony(HarmonyPair hp) {
        SNoteSet sns1 = segmentPair.firstSegment.sNotes;
        SNoteSet sns2 = segmentPair.secondSegment.sNotes;
        PitchClassSet npInhPCs = hp.firstHarmony.union(hp.secondHarmony);
        Pitch bass1 = null;
        Pitch bass2 = null;
        int bassInterval = Integer.MIN_VALUE;

        if (!sns1.isEmpty()) bass1 = sns1.lowest().getPitch();
        if (!sns2.isEmpty()) {
            bass2 = sns2.lowest().getPitch();
            if (bass1 != null)
                bassInterval = bass2.toMidi() - bass1.toMidi();
        }

        // With no inherited pitch classes on either side, the tests are skipped and only this
        // record's own harmonyPCs() are returned.
        if (npInhPCs.isEmpty()) return harmonyPCs();

        PitchClassSet leftPCs = hp.firstHarmony.clone();
        for (SNote sn: segmentPair.firstSegment.sNotes) leftPCs.add(sn.pitch.toPitchClass());

        if (!Tonality.harmony(leftPCs) || !(!Tonality.isSecondInversion(leftPCs, bass1) || bassInterval >= -2 && bassInterval <= 2)) return npInhPCs.union(harmonyPCs());

        PitchClassSet rightPCs = hp.secondHarmony.clone();
        for (SNote sn: segmentPair.secondSegment.sNotes) rightPCs.add(sn.pitch.toPitchClass());

        if (!Tonality.harmony(rightPCs) || Tonality.isSecondInversion(rightPCs, bass2)) return npInhPCs.union(harmonyPCs());
        return rightPCs.union(harmonyPCs());
    }
}
