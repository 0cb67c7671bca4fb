package music;

public class OctaveFifthPitch extends OctaveBasedPitch<OctaveFifthPitch> {
	/** A constant representing the logarithm of the fifth (3/2).
	 * It is represented as a log to base 2 - 1 (because an octave can also be transposed in this system).
	 */
	protected static final double LOGFIFTH = Math.log(3)/Math.log(2) - 1;
	
	/** The number of fifths
	 */
	public int fifths;


	/**
	 * Shared by every instance; replacing it changes the tuning of all OctaveFifthPitch values at
	 * once.
	 */
	public static TuningScheme<OctaveFifthPitch> tuningScheme;

	static {restoreDefaultTuningScheme();}

	/**
	 * Default is 12-tone equal temperament over the octave/fifth lattice.
	 */
	public static void restoreDefaultTuningScheme() {
		tuningScheme = new LinearOctaveFifthTuningScheme(new EqualTemperament<GeneralLinearPitch>(12));
	}

	@Override
	public TuningScheme getTuningScheme(){
		return tuningScheme;
	}
	/**
	 * Constructor from components.
	 * @param oct
	 * @param fifth
	 */
	public OctaveFifthPitch(int oct, int fifth) {
		octaves = oct;
		fifths = fifth;
	}
	
	/**
	 * Values are rounded, so (1.6, -0.4) becomes (2, 0).
	 */
	public OctaveFifthPitch(float[] args) {
		this(Math.round(args[0]),Math.round(args[1]));
	}
	@Override
	public float[] getValues() {
		float[] result = new float[2];
		result[0] = octaves;
		result[1] = fifths;
		return result;
	}
	
	/** Pitch addition */
	public OctaveFifthPitch add(OctaveFifthPitch interval){
		return new OctaveFifthPitch(octaves + interval.octaves, fifths + interval.fifths);
	}
	/** Pitch subtraction */
	public OctaveFifthPitch subtract(OctaveFifthPitch pitch){
		return new OctaveFifthPitch(octaves - pitch.octaves, fifths - pitch.fifths);
	}

	/** Pitch scalar multiplication, rounding to the nearest integer values. */
	public OctaveFifthPitch multiply(float factor){
		return new OctaveFifthPitch(Math.round(octaves * factor), Math.round(fifths * factor));
	}

	/** Pitch scalar division, rounding to the nearest integer values. */
	public OctaveFifthPitch divide(float divisor){
		return new OctaveFifthPitch(Math.round(octaves / divisor), Math.round(fifths / divisor));
	}
	
	/** Convert to a general linear pitch representation, with a specified register size (number of linear values in an octave). */
	public GeneralLinearPitch toLinear(int registerSize) {
		// Each fifth is rounded to whole steps first: with registerSize 12, round(0.585*12) = 7,
		// so (1, 2) gives 12 + 14 = 26.
		return new GeneralLinearPitch(octaves * registerSize + fifths * (int) Math.round(LOGFIFTH * registerSize), registerSize);
	}
	
	/**
	 * Orders by octaves first, then fifths, which is not the order by sounding height.
	 */
	public int compareTo(OctaveFifthPitch p) {
		if (octaves > p.octaves) return 1;
		if (octaves < p.octaves) return -1;
		return fifths > p.fifths ? 1 : fifths == p.fifths ? 0 : -1;
	}
	
	/**
	 * Overloads rather than overrides Object.equals, so collections keyed on these pitches use
	 * identity.
	 */
	public boolean equals(OctaveFifthPitch p) {
		return p != null && octaves == p.octaves && fifths == p.fifths;  
	}
    public int hashCode() {
    	// Swapping octaves and fifths gives the same hash, e.g. (1, 2) and (2, 1) collide.
    	return (fifths + octaves) << 5;
    }
    
    public String toString() {
    	return "(" + Integer.toString(octaves) + ", " + Integer.toString(fifths) + ")";
    }

    public String toStringNoOctave() {
    	return Integer.toString(fifths);
    }
    
		public boolean equalsPitch(OctaveFifthPitch p) {
				return p.octaves == octaves && p.fifths == fifths;
		}
	
}
