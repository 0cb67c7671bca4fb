package norvaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.ParseException;

/** A pitch class in the range 0 (C) through 11 (B).
 * Pitch class names and scale degrees may be reset, e.g. if the program
 * is used in a different temperament.
 */
public class PitchClass implements Comparable<PitchClass>, Writeable {
	private static String[] pcNames = {
		"C","Db","D","Eb","E","F","F#","G","Ab","A","Bb","B"
		};
	// Scale degree (0 through 6) of each pitch class, starting at C:
	private static int[] scaleDegrees = {0,1,1,2,2,3,3,4,5,5,6,6};
	private int value;

	public static String[] getPCNames() {
		return pcNames;
	}
	/** Set all Pitch Class names at once.
	 * @param pcn An array of exactly 12 Strings mapped to pitch classes beginning with 0 (C)
	 * @return {@code true} if operation succeeds, {@code false} if operation fails (source array unusable)
	 */
	public static boolean setPCNames(String[] pcn) {
		if (pcn.length != 12)
			return false;
		// The array is copied, so later changes to the caller's array have no effect. The getters,
		// however, return the live arrays.
		pcNames = pcn.clone();
		return true;
	}

	public static int[] getScaleDegrees() {
		return scaleDegrees;
	}
	public static boolean setScaleDegrees(int[] sds) {
		if (sds.length != 12)
			return false;
		scaleDegrees = sds.clone();
		return true;
	}
	/** Returns the scale degree for the pitch-class numbered {@code pc}
	 * according to the current scale degree configuration
	 */
	public static int scaleDegree(int pc) {
		return scaleDegrees[pc];
	}
	/** Returns the current name for the pitch-class numbered {@code pc}
	 */
	public static String pitchClassString(int pc) {
		return pcNames[pc];
	}

	/**
	 * Any integer is reduced to 0..11 through Pitch.pcNum, which also applies to the value read
	 * back from a stream.
	 */
	public PitchClass(int pitch) {value = Pitch.pcNum(pitch);}
	public PitchClass(String s) throws ParseException {
		int i, a;
		value = "C D EF G A Bc d ef g a b".indexOf(s.charAt(0));
		if (value < 0)
			throw new ParseException("Bad pitch letter: " + s.charAt(0), 0);
		else if (value > 11)
			value -= 12;
		// The accidental rules match Pitch(String), but here no octave number is allowed after
		// them.
		for (i = 1; i < s.length() && (a = "dbn#xdfnsx".indexOf(s.charAt(i))) != -1; i++) {
			if (a > 4)
				a -= 5;
			value += a - 2;
		}
		if (i < s.length()) {
			throw new ParseException("\"" + s.substring(i) + "\" not understood in PitchClass", i);
		}
		// now adjust for pitch classes > B or < C:
		while (value > 11)
			value -= 12;
		while (value < 0)
			value += 12;
	}

	public int toInt() {return value;}
	public int toScaleDegree() {return scaleDegrees[value];}
	public int accidental() {return value - (scaleDegrees[value]*12 + 5) / 7;}
	
	public String toString() {
		return pcNames[value];
	}
	public boolean equals(Object obj) {
		if (obj instanceof PitchClass)
			return value == ((PitchClass)obj).value;
		return false;
	}
	public int hashCode() {return value;}
	public int compareTo(PitchClass pc) {
		return (value < pc.value) ? -1 : ((value > pc.value) ? 1 : 0);
	}
	
	/* Writeable Interface */
	public void write(DataOutputStream output) throws IOException {
		output.writeInt(value);
	}
	public static PitchClass read(DataInputStream input) throws IOException {
		return new PitchClass(input.readInt());
	}
}
