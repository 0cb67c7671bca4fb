/*
 * Computes the resultant harmony for a reduction whose inheritance is IV. It returns the left
 * segment's pitch classes when the left side reads as a tonic that is not in second inversion and
 * the right side as an acceptable dominant; otherwise it returns PitchClassSet.universalSet().
 */
package norvaren;

public abstract class IVReductionRecord extends ReductionRecord {

	@Override
	Inheritance inheritance() {
		return Inheritance.IV;
	}

	@Override
	PitchClassSet resultantHarmony(HarmonyPair hp) {
		SNoteSet sns1 = segmentPair.firstSegment.sNotes;
		SNoteSet sns2 = segmentPair.secondSegment.sNotes;
		// Is either SNoteSet empty?
		if (sns1.isEmpty() || sns2.isEmpty())
			return PitchClassSet.universalSet();
		Pitch bass1 = sns1.lowest().getPitch();
		Pitch bass2 = sns2.lowest().getPitch();
		// Signed semitone distance between the two basses, e.g. bass1 MIDI 60 and bass2 MIDI 62
		// give 2, a step up.
		int bassInterval = bass2.toMidi() - bass1.toMidi();
		PitchSet postC = postcontext();
		PitchClassSet hPCs = harmonyPCs().union(hp.firstHarmony);
		for (SNote sn : sns1) {
			hPCs.add(sn.pitch.toPitchClass());
		}
		if (!Tonality.isTonic(hPCs) || Tonality.isSecondInversion(hPCs, bass1))
			return PitchClassSet.universalSet();
		PitchClassSet rightPCs = hp.secondHarmony.clone();
		for (SNote sn : sns2) {
			rightPCs.add(sn.pitch.toPitchClass());
		}
		// A second-inversion dominant still passes if its bass moved one or two semitones and the
		// postcontext holds a pitch one or two semitones further the same way, e.g. 60 to 62 with
		// 63 or 64 present.
		if (Tonality.isDominant(rightPCs)
				&& (!Tonality.isSecondInversion(rightPCs, bass2) ||
				((bassInterval == 1 || bassInterval == 2) &&
						(postC.contains(new Pitch(bass2.toMidi() + 1)) ||
								postC.contains(new Pitch(bass2.toMidi() + 2)))) ||
				((bassInterval == -1 || bassInterval == -2) &&
						(postC.contains(new Pitch(bass2.toMidi() - 1)) ||
								postC.contains(new Pitch(bass2.toMidi() - 2)))))) {
			return(hPCs);
		} else
			return(PitchClassSet.universalSet());
	}

}
