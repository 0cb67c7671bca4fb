package music;

/**
 * Pitch class in which pitch is represented as an absolute pitch value in semitones.
 * Unlike {@link PitchClass}, this class internally represents only absolute pitch, not pitch class.
 *
 */
public class SemitonePitch extends PhysicalPitch<SemitonePitch>
{
	/** The pitch value of this pitch object. */
	public float value;

	public SemitonePitch(float v)		{ value = v; }
	public SemitonePitch(float[] args)	{ this(args[0]); }
	public float[] getValues()        {
		float []result = new float[1];
                result[0] = value;
                return result;
         }

	/** Set the Hz value corresponding to semitone 0. */
	public static void setZero(float hz)             { setSemisZeroHz(hz); }
												
	/**
	 * This is relative to the Hz value set by setZero.
	 */
	public float toHz()		{ return semisToHz(value); }
	public float toSemis()	{ return value; }

	public SemitonePitch add(SemitonePitch interval)	{ return new SemitonePitch(this.value + interval.value); }
	public SemitonePitch subtract(SemitonePitch pitch)	{ return new SemitonePitch(this.value - pitch.value); }
	public SemitonePitch multiply(float factor)	{ return new SemitonePitch(this.value * factor); }
	public SemitonePitch divide(float divisor)		{ return new SemitonePitch(this.value / divisor); }
								
	/**
	 * Register uses floor division. For example, 13.5 gives 1, -0.5 gives -1, and -12 gives -1. A
	 * plain int cast would put -0.5 in register 0.
	 */
	public int getRegister()			{ return (value >= 0) ? ((int) value)/12 : (int)Math.floor(value/12f); }
	/**
	 * Registers are fixed at 12 semitones here, matching getRegister.
	 */
	public SemitonePitch incRegister(int i)			{ return new SemitonePitch(value + i*12); }
	public int compareTo(SemitonePitch p)		{ return Float.compare(value,p.value); }
	public boolean equals(SemitonePitch p)			{ return (p != null && value == p.value); }
	public int hashCode()			{ return Float.floatToIntBits(value); }
				
	public String toString()	{ return Float.toString(value); }
	public boolean equalsPitch(SemitonePitch p)			{ return (p.value == value); }
	}
