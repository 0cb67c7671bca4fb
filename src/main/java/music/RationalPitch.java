package music;

/**
 * Pitch class in which pitch is represented as a rational frequency ratio relative to some arbitrary reference.
 * Unlike {@link PitchClass}, this class internally represents only absolute pitch, not pitch class.
 *
 */
public class RationalPitch extends PhysicalPitch<RationalPitch>
{
	/**
	 * The rational frequency ratio between this pitch and the reference pitch.
 	 * Negative values are negated, and 0 is not allowed.
	 */
	public Rational value;

	/**  Construct from a numerator/denominator pair. */
	public RationalPitch(long num, long denom)
		{
		// The Rational constructor below already flips a negative sign and rejects zero, so the
		// checks after it repeat that rule for the num/denom form.
		this(new Rational(num,denom));
		int sign = value.signum();
		if(sign == -1)
			value = value.negate();
		else if(sign == 0)
			throw new IllegalArgumentException("Rational value cannot be 0");
		}

	/**  Construct from an off-the-shelf rational. */
	public RationalPitch(Rational rat)
		{
		value = rat;
		int sign = value.getNumerator().signum();
		if(sign == -1)
			value = value.negate();
		else if(sign == 0)
			throw new IllegalArgumentException("Rational value cannot be 0");
		}

	/**
	 * The array layout is { numerator, denominator }, the same order getValues writes. Each float
	 * is rounded to the nearest whole number first.
	 */
	public RationalPitch(float[] args)       { this(Math.round(args[0]), Math.round(args[1])); }
	public float[] getValues()        {
		float []result = new float[2];
                result[0] = value.getNumerator().floatValue();
                result[1] = value.getDenominator().floatValue();
                return result;
        }
                                           
	public Rational toRational()   { return value; }
                                           
	/** Set the Hz value corresponding to the rational 1. */
	public static void setOne(float hz)             { setRationalOneHz(hz);  }
	/** The precision used when converting to rationals. */
	public static int getPrecision()              { return rationalPrecision; }
	/** Set the precision used when converting to rationals. */
	public static void setPrecision(int prec)     { setRationalPrecision(prec); }

	public float toHz() { return rationalToHz(value); }
	public float toSemis() { return rationalToSemis(value); }

	/**
	 * Pitches are frequency ratios, so adding an interval multiplies them and subtracting divides
	 * them. For example, 4/3 add 3/2 gives 2/1.
	 */
	public RationalPitch add(RationalPitch interval)      { return new RationalPitch(this.value.multiply(interval.value)); }
	public RationalPitch subtract(RationalPitch pitch) { return new RationalPitch(this.value.divide(pitch.value)); }
	public RationalPitch multiply(int factor)      { return new RationalPitch(this.value.multiply(factor)); }
	/**
	 * A float factor raises the ratio to that power, approximated at getPrecision(). For example,
	 * 3/2 multiplied by 2.0 gives about 9/4.
	 */
	public RationalPitch multiply(float factor)      { return new RationalPitch(new Rational(Math.pow(this.value.doubleValue(), factor),getPrecision())); }
	public RationalPitch divide(int divisor)          { return new RationalPitch(this.value.divide(divisor)); }
	/**
	 * A float divisor takes the matching root. For example, 4/1 divided by 2.0 gives about 2/1.
	 */
	public RationalPitch divide(float divisor)          { return new RationalPitch(new Rational(Math.pow(this.value.doubleValue(), 1/(float) divisor),getPrecision())); }
                                                           
	public int compareTo(RationalPitch p)                { return value.compareTo(p.value); }
	public boolean equals(RationalPitch p)              { return (p != null && value.equals(p.value)); }
	public int hashCode()                                 { return value.hashCode(); }

	/**
	 * Return the register number of this pitch class, computed from the lowest set bits
	 * of the numerator and the denominator.
	 * @return the register number
	 */
	public int getRegister()          { return value.getNumerator().getLowestSetBit() - value.getDenominator().getLowestSetBit(); }
	/**
	 * Return a pitch one or more whole octaves higher or lower than this pitch class.
	 * @param i the number of octaves to add to raise, or subtract to lower, the pitch class
	 * @return the resulting pitch class
	 */
	public RationalPitch incRegister(int i)           { return (i>=0) ? new RationalPitch(value.multiply(new Rational(1<<i, 1))) : new RationalPitch(value.divide(new Rational(1<<-i, 1))); }

	/** Return a string representation of this rational. */
	public String toString()                                   { return value.toString(); }
                                                     
	/**
	 * Unlike equals, p must not be null here.
	 */
	public boolean equalsPitch(RationalPitch p)            { return p.value.equals(value); }
}
