package music;

/**
 * The scheme or system of tuning of the notes, a method of assigning numerical values to the pitches of the notes.
 * @param <T>  The class of the pitches tuned by this scheme
 * @see LinearTuningScheme
 * @see PitchListTuningScheme
 * @see SemitoneListTuningScheme
 * @see EqualTemperament
 */
public abstract class TuningScheme<T extends ConceptualPitch<T>>
	{
	/**
	* Returns a semitone value for the given <tt>pitch</tt>. */
	public abstract float toSemis(T pitch);

	/**
	* Returns a Hz value for the given pitch, computed from its semitone value. */
	public float toHz(T pitch)			{ return Pitch.semisToHz(toSemis(pitch)); }
	
	/**
	* Returns a rational frequency ratio for the given pitch, computed from its semitone value.
        */
	public Rational toRational(T pitch)	{ return Pitch.semisToRational(toSemis(pitch)); }

	/**
         * Returns a MIDI value for the given pitch, computed from its semitone value.
         * Use {@link #toSemis} for more accuracy.
        */
	public int toMidi(T pitch)			{ return Pitch.semisToMidi(toSemis(pitch)); }
	}
