/*
 * Holds a pitch as its MIDI number and derives pitch class, octave, scale degree and a name like
 * C4 from it; the string constructor parses that form back. Equality, hashing and ordering use the
 * number alone.
 */
package norvaren;

import java.io.Serializable;
import java.text.ParseException;

/**
 * Pitch class represents a 12-tone equal-tempered pitch.
 */

public class Pitch implements Comparable<Pitch>, Serializable {
	private static final long serialVersionUID = 7L;
	private int value;

	public static String pitchString(int pitch) {
		return PitchClass.pitchClassString(pcNum(pitch)) + octaveNum(pitch);
	}
	public static int pcNum(int pitch) {
		// Stays in 0..11 for negatives as well, so -1 gives 11.
		return (pitch >= 0) ? (pitch % 12) : (11 - ((-(pitch+1)) % 12));
	}
	public static int octaveNum(int pitch) {
		// Floor division less one: 60 gives octave 4, and -1 gives -12/12 - 1 = -2.
		return ((pitch >= 0) ? (pitch / 12) : ((pitch-11) / 12)) - 1;
	}
	/** Octaves start at zero. */
	public static int scaleDegree(int pitch) {
		return octaveNum(pitch) * 7 + PitchClass.scaleDegree(pcNum(pitch));
	}

	public Pitch(int midi) {value = midi;}
	public Pitch(String s) throws ParseException {
		int i, a;
		// Lowercase letters sit twelve places after uppercase and are folded back onto them.
		value = "C D EF G A Bc d ef g a b".indexOf(s.charAt(0));
		if (value < 0)
			throw new ParseException("Bad pitch letter: " + s.charAt(0), 0);
		else if (value > 11)
			value -= 12;
		for (i = 1; i < s.length() && (a = "dbn#xdfnsx".indexOf(s.charAt(i))) != -1; i++) {
			if (a > 4)
				a -= 5;
			// Each accidental shifts by its folded slot minus two: in "Db4", 'b' takes D's 2 down
			// to 1.
			value += a - 2;
		}
		if (i >= s.length())
			throw new ParseException("Missing octave number in " + s, i);
		else {
			try {
				// Octave n adds (n+1)*12, so "Db4" gives 61; a minus sign is not an accidental, so
				// "C-1" parses -1 and gives 0.
				value += (Integer.parseInt(s.substring(i))+1) * 12;
			} catch (NumberFormatException e) {
				throw new ParseException("Number expected: " + s.substring(i), i);
			}
		}
	}
	public PitchClass toPitchClass() {return new PitchClass(value);}
	public int toMidi() {
		return value;
	}
	public int toPCNum() {
		return pcNum(value);
	}
	/** Octaves start at zero. */
	public int toScaleDegree() {
		return octaveNum(value) * 7 + toPitchClass().toScaleDegree();
	}

	public Pitch add(int i) {
		return new Pitch(value+i);
	}
	public int subtract(Pitch p) {
		return value - p.value;
	}
	
	public String toString() {
		return pitchString(value);
	}
	public boolean equals(Object o) {
		if (o instanceof Pitch)
			return ((Pitch)o).value == value;
		return false;
	}
	public int hashCode() {
		return value;
	}

	/**
	 * Compares two Pitches by their MIDI values.
	 */
	public int compareTo(Pitch p) {
		return (value < p.value) ? -1 : ((value == p.value) ? 0 : 1) ; 
	}
	
}
