/*
 * Computes the harmony kept when a reduction inherits from the first of two segments. Both the
 * static helper and the instance override add each segment's sounding pitch classes to candidate
 * harmonies. The left result must be a harmony that is not a second inversion. The right result is
 * then tested the same way, except that a second inversion passes when the bass moves one or two
 * semitones and the post-context holds a pitch continuing that step in the same direction. When
 * both sides pass, the left set is the result; otherwise the helper returns the universal set and
 * the override falls back to both harmonies' union.
 */
package norvaren;

import java.util.Iterator;

public abstract class FirstReductionRecord extends ReductionRecord {


    static PitchClassSet minimalResultantHarmonyP(SegmentPair sp, PitchSet postPitches) {
        SNoteSet sns1 = sp.firstSegment.sNotes;
        SNoteSet sns2 = sp.secondSegment.sNotes;
        Pitch bass1 = null;
        Pitch bass2 = null;
        // MIN_VALUE marks "no interval" when either segment is empty, so none of the plus or minus
        // one or two step tests below can match.
        int bassInterval = Integer.MIN_VALUE;
        // Starting from the universal set turns the loop into an intersection over every valid
        // harmony pair; with no pairs, h1 and h2 stay universal.
        PitchClassSet h1 = PitchClassSet.universalSet();
        PitchClassSet h2 = PitchClassSet.universalSet();

        Iterator<HarmonyPair> hpI = sp.validHarmonyPairIterator2();
        while (hpI.hasNext()) {
            HarmonyPair hp = hpI.next();
            h1.retainAll(hp.firstHarmony);    // intersection
            h2.retainAll(hp.secondHarmony);   // intersection
        }

        if (!sns1.isEmpty()) {
            bass1 = sns1.lowest().getPitch();
        }
        if (!sns2.isEmpty()) {
            bass2 = sns2.lowest().getPitch();
            if (bass1 != null) {
                // Interval in MIDI semitones: bass1 60 and bass2 62 give 2, an upward step, so
                // postPitches is then checked for 63 or 64.
                bassInterval = bass2.toMidi() - bass1.toMidi();
            }
        }

        for (SNote sn : sns1) {
            h1.add(sn.pitch.toPitchClass());
        }

        if (Tonality.harmony(h1) && !Tonality.isSecondInversion(h1, bass1)) {
            for (SNote sn : sns2) {
                h2.add(sn.pitch.toPitchClass());
            }
            // A second inversion is accepted when the bass moves by step and continues in the same direction.
            if (Tonality.harmony(h2)
                    && (!Tonality.isSecondInversion(h2, bass2)
                    || (((bassInterval == 1) || (bassInterval == 2))
                    && (postPitches.contains(new Pitch(bass2.toMidi() + 1))
                    || postPitches.contains(new Pitch(bass2.toMidi() + 2))))
                    || (((bassInterval == -1) || (bassInterval == -2))
                    && (postPitches.contains(new Pitch(bass2.toMidi() - 1))
                    || postPitches.contains(new Pitch(bass2.toMidi() - 2)))))) {
                // Only h1 is returned; h2 serves only to decide whether the right side is
                // acceptable.
                return h1;
            }
            // A rejection on either side gives the universal set, the same value the intersections
            // start from.
            return PitchClassSet.universalSet();
        }
        return PitchClassSet.universalSet();
    }

    @Override
    Inheritance inheritance() {
        return Inheritance.FIRST;
    }

    /**
     * Works from one harmony pair rather than intersecting all valid pairs, uses this record's
     * postcontext for the bass-continuation test, and merges every result with harmonyPCs().
     */
    @Override
    PitchClassSet resultantHarmony(HarmonyPair hp) {
        SNoteSet sns1 = segmentPair.firstSegment.sNotes;
        SNoteSet sns2 = segmentPair.secondSegment.sNotes;
        PitchClassSet npInhPCs = hp.firstHarmony.union(hp.secondHarmony);
        Pitch bass1 = null;
        Pitch bass2 = null;
        int bassInterval = Integer.MIN_VALUE;
        if (!sns1.isEmpty()) {
            bass1 = sns1.lowest().getPitch();
        }
        if (!sns2.isEmpty()) {
            bass2 = sns2.lowest().getPitch();
            if (bass1 != null) {
                bassInterval = bass2.toMidi() - bass1.toMidi();
            }
        }
        PitchSet postC = postcontext();
        // When both harmonies of the pair are empty, the record's own pitch classes are returned
        // without any tonal test.
        if (npInhPCs.isEmpty()) {
            return harmonyPCs();
        }

        // Cloned so that adding the surface pitch classes does not change hp.firstHarmony.
        PitchClassSet leftPCs = hp.firstHarmony.clone();
        for (SNote sn : sns1) {
            leftPCs.add(sn.pitch.toPitchClass());
        }

        if (Tonality.harmony(leftPCs) && !Tonality.isSecondInversion(leftPCs, bass1)) {
            PitchClassSet rightPCs = hp.secondHarmony.clone();
            for (SNote sn : sns2) {
                rightPCs.add(sn.pitch.toPitchClass());
            }
            if (Tonality.harmony(rightPCs)
                    && (!Tonality.isSecondInversion(rightPCs, bass2)
                    || (((bassInterval == 1) || (bassInterval == 2))
                    && (postC.contains(new Pitch(bass2.toMidi() + 1))
                    || postC.contains(new Pitch(bass2.toMidi() + 2))))
                    || (((bassInterval == -1) || (bassInterval == -2))
                    && (postC.contains(new Pitch(bass2.toMidi() - 1))
                    || postC.contains(new Pitch(bass2.toMidi() - 2)))))) {
                // On acceptance only the left side, with its surface notes, joins harmonyPCs();
                // each rejection below uses the pair's union instead.
                return leftPCs.union(harmonyPCs());
            }
            return npInhPCs.union(harmonyPCs());
        } else {
            return npInhPCs.union(harmonyPCs());
        }
    }

}
