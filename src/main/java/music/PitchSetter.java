package music;

/**
 * Sets a conceptual pitch from a measured value; conversions that cannot be made raise
 * MusicDataConversionException.
 */
public interface PitchSetter<T extends ConceptualPitch> {
	/** Sets the pitch, given a specified value in semitones. */
	public void setFromSemis(T pitch, float semis) throws MusicDataConversionException;
	/** Sets the pitch, given a specified value in Hz. */
	public void setFromHz(T pitch, float hz) throws MusicDataConversionException;
	/** Sets the pitch, given a specified value as a rational number (e.g. conventionally a just intonation pitch). */
	public void setFromRational(T pitch, Rational ratio) throws MusicDataConversionException;
	/** Sets the pitch, given a specified MIDI value. */
	public void setFromMidi(T pitch, int pitchNum) throws MusicDataConversionException;
	/** Sets the pitch, given a specified pitch, possibly of a different type. */
	public void setFromPitch(T pitch, Pitch p) throws MusicDataConversionException;

}
