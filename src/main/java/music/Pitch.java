package music;

/** Abstract base class for pitch representations.
 */
public abstract class Pitch<T extends Pitch<T>> extends AbstractPitch<T> implements Comparable<T> {
	
    /** Reference frequency for a zero value of a pitch in semi-tones, initially A4 (440Hz) minus 5 and 3/4 semitones. */
    protected static float zeroSemisInHz = (float) (440 * Math.pow(2, -5.75));
    /**
     * Reference frequency for the pure or perfect 1/1 unison interval -
     * initially the same as {@link Pitch#zeroSemisInHz}.
     */
    protected static float oneRationalInHz = zeroSemisInHz;
    /** Zero MIDI value in semi-tones, initially 0. */
    protected static float zeroMidiInSemis = 0;

    /** Rational precision. */
    protected static int rationalPrecision = Integer.MAX_VALUE;

    /** Sets the reference frequency for a zero value of semitones. */
    public static void setSemisZeroHz(float hzValue)
    {
    	// Zero or negative would make the logarithm in hzToSemis undefined.
    	if (hzValue <= 0) throw new IllegalArgumentException("zero semitone equivalent must be greater than 0Hz");
    	zeroSemisInHz = hzValue;
    }
    /** Sets the reference Hz for 1/1 or unison (0 semitones). */
    public static void setRationalOneHz(float hzValue)
    {
    	// Only zero is rejected here, so a negative value is accepted.
    	if (hzValue == 0) throw new IllegalArgumentException("1/1 equivalent must be greater than 0Hz");
    	oneRationalInHz = hzValue;
    }
	/** Sets the reference semitones for the MIDI zero note. 
	 * Note that this is not a frequency, but a conceptual measurement of pitch. 
	 **/
    public static void setMidiZeroSemis(float semiValue)
    {
    	zeroMidiInSemis = semiValue;
    }
    /** Returns the largest integer by which a rational is approximated. */
	public static int getRationalPrecision()
	{
		return rationalPrecision;
	}
	/** Sets the largest integer by which a rational is approximated.
	 * @param precision The largest integer by which a rational is approximated.
	 * A higher value means more accurate representation of the rationals, and more expensive calculations.
	 * Note that there can be some major errors since the rationals are stored as double values.
	 * Therefore, more exact rational representation may be needed if the results require large numbers of iterations.
	 * This is mostly an academic problem.
	 */
	public static void setRationalPrecision(int precision)
	{
		// A precision of 1 would allow only whole-number ratios.
		if (precision <= 1) throw new IllegalArgumentException("Rational precision must be greater than 1");
		rationalPrecision = precision;
	}

    // static Pitch conversion methods.
    /** Converts Hz to semitones using the reference pitch for a 0 semitone measurement. */
    public static float hzToSemis(float hzValue)
    {
    	// Sign of the input is discarded, so -440 and 440 Hz give the same semitones.
    	return (float)(Math.log(Math.abs(hzValue)/zeroSemisInHz) * (12 / Math.log(2.0)));
    }

	/** Converts Hz to semitones using a specified reference frequency for a 0 semitone measurement. */
    public static float hzToSemis(float hzValue, float zeroValue)
    {
    	return (float)(Math.log(Math.abs(hzValue)/zeroValue) * (12 / Math.log(2.0)));
    }

    /** Converts Hz to rational using the reference pitch for a 1/1 measurement, and the default precision. */
    public static Rational hzToRational(float hzValue)
    {
    	// 880 Hz with a 440 Hz reference gives 2/1.
    	return new Rational(hzValue/oneRationalInHz, rationalPrecision);
    }
	/** Converts Hz to rational using a specified reference frequency for a 1/1 measurement,
	 * and a specified level of precision. */
    public static Rational hzToRational(float hzValue, float oneValue, int precision)
    {
    	return new Rational(hzValue/oneValue, precision);
    }

    /** Converts Hz to MIDI using the reference pitch for a 0 semitone (hence MIDI) measurement. */
    public static int hzToMidi(float hzValue)
    {
    	return semisToMidi(hzToSemis(hzValue));
    }

    /** Converts Hz to MIDI using a specified reference frequency for a 0 semitone (hence MIDI) measurement. */
    public static int hzToMidi(float hzValue, float zeroValue)
    {
    	// Same as hzToSemis with the MIDI zero fixed at 0 semitones, but computed in double.
    	double d = Math.log(Math.abs(hzValue)/zeroValue) * (12 / Math.log(2.0));
    	if (Double.isNaN(d)) throw new IllegalArgumentException("Cannot convert NaN to a MIDI value");
    	// Zero Hz gives negative infinity, and Math.round returns Long.MIN_VALUE, which the int
    	// cast turns into 0.
    	return (int)Math.round(d);
    }

    /** Converts semitones to Hz using the reference pitch for a 0 semitone measurement. */
    public static float semisToHz(float semiValue)
    {
    	return (float)(zeroSemisInHz * Math.pow(2.0, semiValue/12));
    }

    /** Converts semitones to Hz using a specified reference frequency for a 0 semitone measurement. */
    public static float semisToHz(float semiValue, float zeroValue)
    {
    	return (float)(zeroValue * Math.pow(2.0, semiValue/12));
    }

    /** Converts semitones to rational using the reference pitch for a 1/1 measurement, and the default precision. */
    public static Rational semisToRational(float semiValue)
    {
    	return hzToRational(semisToHz(semiValue));
    }

    /** Converts semitones to rational using a specified reference semitone measurement for a 1/1 measurement,
	 * and a specified level of precision. */
    public static Rational semisToRational(float semiValue, float oneValue, int precision)
    {
    	// Here oneValue is in semitones, not Hz: 19 semitones above oneValue 7 gives 2^(12/12) =
    	// 2/1.
    	return new Rational(Math.pow(2.0, (semiValue-oneValue)/12), precision);
    }

    /** Converts semitones to a MIDI value using the reference pitch for a 0 semitone (hence MIDI) measurement. */
    public static int semisToMidi(float semiValue)
    {
    	if (Float.isNaN(semiValue)) throw new IllegalArgumentException("Cannot convert NaN to a MIDI value");
    	// Rounds to the nearest MIDI note, with halves going up.
    	return Math.round(semiValue - zeroMidiInSemis);
    }

    /** Converts semitones to a MIDI value using a specified semitone value for MIDI zero. */
    public static int semisToMidi(float semiValue, float zeroValue)
    {
    	if (Float.isNaN(semiValue)) throw new IllegalArgumentException("Cannot convert NaN to a MIDI value");
    	return Math.round(semiValue - zeroValue);
    }

    /** Converts rational to hz using the reference frequency for a 1/1 measurement. */
    public static float rationalToHz(Rational ratValue)
    {
    	return (float)(oneRationalInHz * ratValue.doubleValue());
    }

    /** Converts rational to hz using a specified reference frequency for a 1/1 measurement. */
    public static float rationalToHz(Rational ratValue, float oneValue)
    {
    	return (float)(oneValue * ratValue.doubleValue());
    }

    /** Converts rational to semitones using the reference frequency for a 1/1 measurement. */
    public static float rationalToSemis(Rational ratValue)
    {
    	return hzToSemis(rationalToHz(ratValue));
    }

    /** Converts rational to semitones using a specified semitone value for a 1/1 measurement. */
    public static float rationalToSemis(Rational ratValue, float oneValue)
    {
    	// oneValue is added in semitones, so the result is offset from the 1/1 pitch.
    	return (float)(Math.log(ratValue.doubleValue()) * (12 / Math.log(2.0)) + oneValue);
    }

    /** Converts rational to a midi value using the reference frequency for a 1/1 measurement. */
    public static int rationalToMidi(Rational ratValue)
    {
    	return semisToMidi(rationalToSemis(ratValue));
    }

    /** Converts a midi value to Hz. */
    public static float midiToHz(int midiValue)
    {
        return semisToHz(midiToSemis(midiValue));
    }

    /** Converts a midi value to semitones. */
    public static float midiToSemis(int midiValue)
    {
        // Inverse of semisToMidi, apart from its rounding.
        return midiValue + zeroMidiInSemis;
    }

    /** Converts a midi value to a Rational. */
    public static Rational midiToRational(int midiValue)
    {
        return semisToRational(midiToSemis(midiValue));
    }
    
    // Comparisons
    // Only comparing pitches of the same type.
    /** Compares pitches by measuring their values */
	public abstract int compareTo(T p);

    // Pitch conversion methods.
	/** Converts this pitch to Hz. */
	public abstract float toHz();
	
    /** Converts this pitch to semitones. */
	public abstract float toSemis();

	/** Converts this pitch to MIDI. */
	public abstract int toMidi();
	
	/** Converts this pitch to Rational. */
	public abstract Rational toRational();

	// Register methods
	/** Gets the register (e.g. octave) value of this pitch. Note that this does not have to reflect
	 * the music theory conventional register.
	 */
	public abstract int getRegister();

	/** Gets the ISO Register value of this pitch, by subtracting one from {@link Pitch#getRegister()}.
	 * Note that, since the register does not have to reflect the musical convention, this also does not have to be
	 * perfectly accurate as if it were based on frequencies.
	 */
	public int getISORegister() {
		// Register 4 gives ISO register 3.
		return getRegister() - 1;
	}

	/** Transposes this pitch by a specified number of registers. 
	 */
	public abstract T incRegister(int reg);

	/** Gets a string representation of this pitch without including register information.
	 * By default, this returns the same as {@link Pitch#toString()}. 
	 * @return A string without register information.
	 * @see Pitch#getRegister(). 
	 * */
	public String toStringNoOctave() {return toString();}
	@Override
	public Class<? extends Pitch> getClassOfPitch() {		
		// Always null here; subclasses that need it must override.
		return null;
	}
}
