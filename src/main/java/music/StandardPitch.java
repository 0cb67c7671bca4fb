package music;

/**
 * Pitch class for the seven diatonic pitches C, D, E, F, G, A, and B with flat and sharp accidentals,
 * and a concept of pitch register that increases by 1 every octave, with middle C written as C4.
 * This is the system of notes employed in most Western music.
 * Unlike {@link PitchClass}, this class internally represents only absolute pitch, not pitch class.
 *
 */
public class StandardPitch extends DegreeAlterationPitch<StandardPitch>
	{
	public static LinearTuningScheme<StandardPitch> tuningScheme;

	static {
		restoreDefaultTuningScheme();
		}
	public static void restoreDefaultTuningScheme() { tuningScheme = new EqualTemperament<StandardPitch>(12); }
				
	public LinearTuningScheme getTuningScheme() { return tuningScheme; }
	
		
	/**
	 * Construct a instance with letter 0 for C, 1 for D, 2 for E, 3 for F, 4 for G, 5 for A, 6 for B,
	 * an accidental in semitones, and an octave number where 0 represents the octave from C-1 to B-1.
	 * The actual pitch will be determined by the current tuning scheme.
	 */
	public StandardPitch(int letter, int accidental, int octave)
		{
		// degree = octave*7 + letter, and value becomes accidental plus the semitone of that
		// degree. For example, letter 0, accidental 1, octave 5 gives degree 35, value 61, printed
		// "C#4".
		super(accidental, octave*7 + letter);
		value += valueFromDegree();
		}
	/**
	 * Construct a instance with a degree number (0 for C-1, 1 for D-1, and so on, 7 per octave)
	 * and an accidental in semitones.
	 * The actual pitch will be determined by the current tuning scheme.
	 */
	public StandardPitch(int degree, int accidental)
		{
		super(accidental, degree);
		value += valueFromDegree();
		}
	/**
	 * Construct a instance with a letter for C, D, E, F, G, A, or B,
	 * an accidental sign 'd' for double flat, 'b' or 'f' for flat, 'n' for natural,
	 * '#' or 's' for sharp, or 'x' for double sharp, and an octave number as written in {@link #toString()}.
	 * The actual pitch will be determined by the current
	 * tuning scheme.
	 */
	public StandardPitch(char letter, char accidental, int octave)
		{
		// The written octave is one below the internal octave, hence +1. For example, 'c', 'n', 4
		// gives degree 35.
		super(0, (octave+1)*7);
		int i = "cdefgabCDEFGAB".indexOf(letter);
		if (i == -1)
			throw new IllegalArgumentException("Bad letter: " + letter);
		else if (i <= 6)
			degree += i;
		else
			degree += i-7;
		// Both halves of the table span -2..+2. Index 0..4 maps by i-2, and index 5..9 ('d', 'f',
		// 'n', 's', 'x') by i-7, so 'f' (6) gives -1.
		i = "dbn#xdfnsx".indexOf(accidental);
		if (i == -1)
			throw new IllegalArgumentException("Bad accidental: " + accidental);
		else if (i <= 4)
			i = i-2;
		else
			i = i-2-5;                           
		value = valueFromDegree() + i;
		}
	
	/**
	 * Construct a instance with a string of the format "letter [accidentals] octave number", where
	 * letter is C, D, E, F, G, A, or B,
	 * accidentals are 'd' for double flat, 'b' or 'f' for flat, 'n' for natural,
	 * '#' or 's' for sharp, or 'x' for double sharp, may be combined or omitted,
	 * and the octave number is as written in {@link #toString()}.
	 * The actual pitch will be determined by the current
	 * tuning scheme.
	 */
	public StandardPitch(String pitchString) throws PitchFormatException
		{
		super(0,0);
		pitchString = pitchString.trim();
		if (pitchString.length() < 2)
                        throw new PitchFormatException("Pitch string too short: " + pitchString);
		char ch = pitchString.charAt(0);
		degree = "cdefgabCDEFGAB".indexOf(ch);
		if (degree == -1)
                        throw new PitchFormatException("Illegal letter " + ch + " in pitch string: " + pitchString);
                else if (degree <= 6)
			/* do nothing */ ;
		else
			degree -= 7;

		int i = 1;
		int irr = 0;
		ch = pitchString.charAt(i);
		int ir;
		// Accidentals add up, so "Cbb4" gives -2. A string that ends right after its accidentals,
		// with no octave, is rejected.
		while ((ir = "dbn#xdfnsx".indexOf(ch)) != -1)
			{
			if (ir > 4)
				ir -= 5;
			irr += ir-2;
			i++;
			if (i == pitchString.length())
				throw new PitchFormatException("Illegal accidental or octave " + ir + " in pitch string: " + pitchString);
			ch = pitchString.charAt(i);
			}
		// A negative octave parses, since '-' is not an accidental. For example, "C-1" gives
		// degree 0.
		try	{ degree += (Integer.parseInt(pitchString.substring(i)) + 1)*7; } 
		catch (NumberFormatException e) { throw new PitchFormatException("Illegal octave in pitch string: " + pitchString, e); }
		value = valueFromDegree() + irr;
		}
		
	public StandardPitch(float[] args)	{ super(args); }
	
	/**
	 * This solves degree = 7*octaves + 4*fifths and value = 12*octaves + 7*fifths. The determinant
	 * is 1, so the inverse is whole. For example, G (degree 4, value 7) gives 0 octaves and 1
	 * fifth.
	 */
	public OctaveFifthPitch toOctaveFifth() { return new OctaveFifthPitch(degree*7 - value*4, value*7 - degree*12);	}

	public static StandardPitch fromOctaveFifth(OctaveFifthPitch ofp) { return new StandardPitch(new float[] {ofp.octaves*12 + ofp.fifths*7, ofp.octaves*7 + ofp.fifths*4}); }

	public TwelveNotePitch toTwelveNote() { return new TwelveNotePitch(value); }
	
	public int getRegisterDegreeSize()		{ return 7; }
	public int getRegisterValueSize()		{ return 12; }
	private static int []valFromDeg = new int[] { 0, 2, 4, 5, 7, 9, 11 };
	/**
	 * Floor division keeps negative degrees in the right register. For example, degree -1 is B
	 * with register -1, giving 11 - 12 = -1.
	 */
	protected int valueFromDegree() { return (valFromDeg[(degree >= 0) ? degree%7 : 6+((degree+1)%7)] + ((degree >= 0) ? degree/7 : (degree-6)/7)*12); }
	public StandardPitch add(OctaveFifthPitch ofp)			{ return new StandardPitch(new float[] {value + ofp.octaves*12 + ofp.fifths*7, degree + ofp.octaves*7 + ofp.fifths*4}); }
	public StandardPitch subtract(OctaveFifthPitch ofp)		{ return new StandardPitch(new float[] {value - ofp.octaves*12 - ofp.fifths*7, degree - ofp.octaves*7 - ofp.fifths*4}); }

	public String toString()	
		{ 
		StringBuffer sb = new StringBuffer(5);
		sb.append("CDEFGAB".charAt((degree >= 0) ? degree%7 : 6+((degree+1)%7)));
		int i = getAlteration();
		if (i > 0)
			{
			for (; i > 0; i--)
				sb.append('#');
			}
		else if (i < 0)
			{
			for (; i < 0; i++)
				sb.append('b');
			}
		// The printed octave is the degree register minus one, so degree 35 prints 4.
		sb.append(((degree >= 0) ? degree/7 : (degree-6)/7) - 1);
		return sb.toString();
		}

	public String toStringNoOctave()			
		{ 
		StringBuffer sb = new StringBuffer(5);
		sb.append("CDEFGAB".charAt((degree >= 0) ? degree%7 : 6+((degree+1)%7)));
		int i = getAlteration();
		if (i > 0)
			{
			for (; i > 0; i--)
				sb.append('#');
			}
		else if (i < 0)
			{
			for (; i < 0; i++)
				sb.append('b');
			}
		return sb.toString();
		}
	}
