/*
 * Tuning scheme that reads a linear pitch's step index as a position in a list of conceptual
 * pitches, shifted by the pitch's register. It also maps semitone values back to the nearest step.
 * Semitone spans come from registerInterval, the difference between the first entry and that entry
 * one register up.
 */
package music;

import java.util.ArrayList;
import java.util.List;

public class PitchListTuningScheme<T extends LinearPitch<T>, S extends ConceptualPitch<S>> extends ListTuningScheme<T,S>
{
	/**
	 * Interval of one register of the pattern's pitches, e.g. 12 semitones for twelve-note pitches.
	 */
	S registerInterval;

	public PitchListTuningScheme(List<S> pattern){
		super(pattern);
		registerInterval = pattern.get(0).incRegister(1).subtract(pattern.get(0));
	}

	public PitchListTuningScheme(List<S> pattern, S transpose){
		super(pattern);
		registerInterval = pattern.get(0).incRegister(1).subtract(pattern.get(0));
		List<S> pattern2 = new ArrayList<S>(pattern.size());
		for (S p : pattern) {
			pattern2.add(p.add(transpose));
		}
		this.pattern = pattern2;
	}

	@Override
	public float toSemis(T pitch) {
		return toBasePitch(pitch).toSemis();
	}

	public S toBasePitch(T pitch) {
		int v = pitch.value;
		if (v >= 0) {
			return	pattern.get(v % size).incRegister(pitch.getRegister());
		} else {
			// Negative indices count back from the last entry: with 12 entries, -1 gives 11 + 0 =
			// 11 and -12 gives 11 + (-11) = 0.
			return pattern.get(size - 1 + ((v + 1) % size)).incRegister(pitch.getRegister());
		}
	}

	@Override
	/** Returns the nearest note to a specified semitone value. */
	public int fromSemis(float semiValue) {
		int octaves = 0;
		S top = pattern.get(0).add(registerInterval);
		float bottomSemis = pattern.get(0).toSemis();
		float topSemis = top.toSemis();
		float registerSemis = getRegisterSemitoneSpan();
		// bring into range
		while (semiValue < bottomSemis) {
			semiValue += registerSemis;
			octaves--;
		}
		while (semiValue > topSemis) {
			semiValue -= registerSemis;
			octaves++;
		}
		// semiValue now lies between the first entry and the one a register above. Each step is
		// compared with the step before it, and a value exactly halfway goes to the lower step.
		float s0 = bottomSemis;
		for (int i = 1; i < size; i++) {
			float s1 = pattern.get(i).toSemis();
			if (semiValue < s1) {
				return	(semiValue - s0 <= s1 - semiValue) ?
						(i - 1 + (size * octaves)) :
						(i + (size * octaves));
			}
			s0 = s1;
		}
		// Past the last entry, the upper neighbour is the next register's first step, so with 12
		// entries and octaves 0 the result is 11 or 12.
		return	(semiValue - s0 <= topSemis - semiValue) ?
				(size * (octaves + 1) - 1) :
				(size * (octaves + 1));
	}
	
	@Override
	public float getRegisterSemitoneSpan() {
		return registerInterval.toSemis();
	}

}
