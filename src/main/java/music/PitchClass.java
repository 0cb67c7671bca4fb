package music;

/**
 * A pitch collapsed to register 0 so that pitches an octave apart share one class.
 */
public class PitchClass<T extends Pitch<T>> extends AbstractPitch<PitchClass<T>> implements Comparable<PitchClass<T>>{
	/** The pitch value, transposed to register 0. */
	T value;
	
	// Constructors
	public PitchClass(T pitch) {
		// Register 3 is moved down by 3 so only the within-register part remains.
		this.value = pitch.incRegister(-pitch.getRegister());
	}
	
	public PitchClass(Class<T> classOfPitch, float[] args) {
		T pitch = null;
		try {
			// Requires a public constructor taking float[], such as OctaveFifthPitch(float[]).
			pitch = classOfPitch.getConstructor(float[].class).newInstance(new Object[] {args});
		} catch (Exception ex) {
			// The pitch type has no usable float[] constructor.
			throw new IllegalArgumentException("Failed to create pitch class.", ex);
		}
		this.value = pitch.incRegister(-pitch.getRegister());
	}
	
	/** Implementation of {@link AbstractPitch#getValues()}, using {@link Pitch#getValues()}.
	 * @see AbstractPitch#getValues()
	 * @see Pitch#getValues()
	 */
	@Override
	public float[] getValues() {
		return value.getValues();
	}

	/** Implementation of {@link AbstractPitch#getClassOfPitch()}, using the runtime class of the associated {@link Pitch}.
	 * @see AbstractPitch#getClassOfPitch()
	 * @see Pitch#getClassOfPitch()
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends Pitch> getClassOfPitch() {
		return (Class<? extends Pitch>) value.getClass();
	}
	/** Gets the first instance of the pitch class as a pitch. */
	public T asPitch() {
		return value;
	}
	
	/** Gets the pitch class at the specified register value, as a pitch. */
	public T asPitchInRegister(int register) {
		// Result is register 0 moved up by register, because value always sits in register 0.
		return value.incRegister(register);
	}	
	/** Pitch addition */
	public PitchClass<T> add(PitchClass<T> pc){
		// The sum may leave register 0, so it is collapsed again.
		return new PitchClass<T>(value.add(pc.value));
	}
	/** Pitch addition by pitch. The result is transposed to register 0. */
	public PitchClass<T> add(T p){
		return new PitchClass<T>(value.add(p));
	}
	/** Pitch subtraction */
	public PitchClass<T> subtract(PitchClass<T> pc){
		return new PitchClass<T>(value.subtract(pc.value));
	}
	/** Pitch subtraction by pitch. The result is transposed to register 0. */
	public PitchClass<T> subtract(T p){
		return new PitchClass<T>(value.subtract(p));
	}
	/** Pitch scalar multiplication. The result is transposed to register 0. */
	public PitchClass<T> multiply(float factor){
		return new PitchClass<T>(value.multiply(factor));
	}
	/** Pitch scalar division. The result is transposed to register 0. */
	public PitchClass<T> divide(float divisor){
		return new PitchClass<T>(value.divide(divisor));
	}
	/** Comparison among the first pitch classes. */
	public int compareTo(PitchClass<T> pc) {
		// Both sides are in register 0, so this compares only the within-register part.
		return value.compareTo(pc.value);
	}
	@Override
	public boolean equalsPitch(PitchClass<T> pc) {
		return value.equalsPitch(pc.value);
	}

	public int hashCode() {
		// Matches equalsPitch, since both delegate to the register-0 pitch.
		return value.hashCode();
	}
	
	public String toString()	{
		// Register is omitted because all instances share register 0.
		return value.toStringNoOctave();
	}	
}
