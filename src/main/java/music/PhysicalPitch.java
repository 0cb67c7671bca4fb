package music;

/**
 * Abstract base class for physical pitches.
 * @param <T> The type of the pitch.
 * @see LinearPitch
 * @see ConceptualPitch
 */
public abstract class PhysicalPitch<T extends PhysicalPitch<T>> extends Pitch<T>	{
	
	/** Converts the pitch to a MIDI value using the conversion {@link Pitch#semisToMidi(float)}.
	 * @return An integer MIDI value.
	 * @see Pitch#semisToMidi(float)
	 */
	public int toMidi() {
		// Goes through semitones, so the result follows the current MIDI zero reference.
		return semisToMidi(toSemis());
	}
	
	/** Converts the pitch to a rational how many times it is higher than {@link Pitch#oneRationalInHz}.
	 * @return A rational which represents the relative frequency of the pitch.
	 * @see Pitch#hzToRational(float)
	 */
	public Rational toRational(){
		// Goes through Hz, so the result depends on the 1/1 reference frequency and the rational
		// precision.
		return hzToRational(toHz());
	}
	
}
