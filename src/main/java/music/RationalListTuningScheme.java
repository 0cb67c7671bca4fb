/*
 * Tuning scheme that maps a linear pitch's step index and register to a ratio from a list, scaled
 * by whole powers of a register factor (2/1 unless one is given). It also maps ratios, Hz,
 * semitones and MIDI back to the nearest step. Every forward conversion goes through toRational
 * and every reverse one through fromRational, using Pitch's static reference frequencies.
 */
package music;

import java.util.ArrayList;
import java.util.List;

public class RationalListTuningScheme<T extends LinearPitch<T>> extends ListTuningScheme<T,Rational>{

	/**
	 * Ratio between one register and the next; fromRational multiplies or divides by it to fold a
	 * ratio into the first register.
	 */
	Rational registerFactor;
	
	public RationalListTuningScheme(List<Rational> pattern){
		this(pattern, new Rational(2,1));
	}

	public RationalListTuningScheme(List<Rational> pattern, Rational register){
		super(pattern);
		new ArrayList<Rational>(pattern.size());
		registerFactor = register;
	}

	public RationalListTuningScheme(List<Rational> pattern, Rational register, Rational factor){
		super(pattern);
		List<Rational> pattern2 = new ArrayList<Rational>(pattern.size());
		for (Rational r : pattern) {
			// Scales every entry by factor: 3/2 turns 1/1 and 5/4 into 3/2 and 15/8.
			pattern2.add(r.multiply(factor));
		}
		this.pattern = pattern2;
		registerFactor = register;
	}

	@Override
	public float toSemis(T pitch) {
		return Pitch.rationalToSemis(toRational(pitch));
	}
	
	@Override
	public float toHz(T pitch) {
		return Pitch.rationalToHz(toRational(pitch));
	}
	
	@Override
	public Rational toRational(T pitch) {
		int v = pitch.value;
		if (v >= 0) {
			// The register interval is raised to the power of the register: register 2 with 2/1
			// gives a factor of 4/1.
			return	pattern.get(v % size).multiply(registerPower(pitch.getRegister()));
		} else {
			// Negative indices wrap from the end: with 7 entries, -1 selects entry 6 and -7
			// selects entry 6 + (-6) = 0.
			return pattern.get(size - 1 +((v + 1) % size)).multiply(registerPower(pitch.getRegister()));
		}
	}

	/**
	 * Applies one multiplication or division per register, so register -2 with 2/1 gives 1/4 and
	 * register 0 gives 1/1.
	 */
	private Rational registerPower(int register) {
		Rational result = new Rational(1,1);
		for (int i = 0; i < register; i++) {
			result = result.multiply(registerFactor);
		}
		for (int i = 0; i > register; i--) {
			result = result.divide(registerFactor);
		}
		return result;
	}

	@Override
	public int toMidi(T pitch) {
		return Pitch.rationalToMidi(toRational(pitch));
	}

	@Override
	public int fromHz(float hzValue) {
		return fromRational(Pitch.hzToRational(hzValue));
	}

	@Override
	public int fromSemis(float semiValue) {
		return fromRational(Pitch.semisToRational(semiValue));
	}

	@Override
	public int fromRational(Rational ratValue) {
		// Folds the ratio into the range from the first entry to the first entry times
		// registerFactor, counting each fold in octaves.
		int octaves = 0;
		Rational top = pattern.get(0).multiply(registerFactor);
		while (ratValue.compareTo(pattern.get(0)) == -1) {
			ratValue = ratValue.multiply(registerFactor);
			octaves--;
		}
		while (ratValue.compareTo(top) == 1) {
			ratValue = ratValue.divide(registerFactor);
			octaves++;
		}
		for (int i = 1; i < size; i++) {
			if (ratValue.compareTo(pattern.get(i)) == -1) {
				// Nearness is judged by ratio, not by difference, and ties go to the lower step:
				// with entries 1/1 and 5/4, the ratio 9/8 weighs 9/8 against 10/9 and so maps to
				// step 1.
				return	(ratValue.divide(pattern.get(i-1)).compareTo(pattern.get(i).divide(ratValue)) <= 0) ?
						(i - 1 + (size * octaves)) :
						(i + (size * octaves));
			}
		}
		// Above the last entry, the upper neighbour is the next register's first step, so with
		// entries 1/1 and 5/4 and factor 2/1, the ratio 2/1 maps to index 2.
		return	(ratValue.divide(pattern.get(size - 1)).compareTo(top.divide(ratValue)) <= 0) ?
				(size * (octaves + 1) - 1) :
				(size * (octaves + 1));
	}

	@Override
	public int fromMidi(int midiValue) {
		return fromRational(Pitch.midiToRational(midiValue));
	}


	@Override
	public float getRegisterSemitoneSpan() {
		// Goes through Pitch.rationalToSemis, so the span depends on Pitch's references: with the
		// default, equal 1/1 and zero-semitone frequencies, 2/1 gives 12.
		return Pitch.rationalToSemis(registerFactor);
	}

	@Override
	public float getRegisterHzSpan() {
		return registerFactor.floatValue();
	}

	@Override
	public Rational getRegisterRationalSpan() {
		return registerFactor;
	}
	
	@Override
	public int getRegisterMidiSpan() {
		return Pitch.rationalToMidi(registerFactor);
	}

}
