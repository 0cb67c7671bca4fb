package music;

/**
 * A class of pitch value-to-Hz relations that is linear on the semitone (log-frequency) scale. Examples of such scales are: equal temperaments and pure-ratio tuning schemes - this contrasts to other pitch relations such as Longuet-Higgins' triads-and-pentads system of just or linear-temperament-based triads and pentads.
 */
public abstract class LinearTuningScheme<T extends LinearPitch<T>> extends TuningScheme<T> {

    /**
     * Number of steps in one register; subclasses set it in their constructors.
     */
    protected int size;

    public int getSize() {
        return size;
    }



    public abstract int fromSemis(float semiValue);

    /**
     * Finds the closest scale tone to the frequency argument.
     *
     * @param hzValue The frequency to find the closest scale tone of.
     * @return The integer value representing the note in the scale nearest the given hzValue.
     */
    public int fromHz(float hzValue) {
        // Finds the nearest step through semitones, so subclasses only need fromSemis.
        return fromSemis(Pitch.hzToSemis(hzValue));
    }

    public int fromRational(Rational ratValue) {
        return fromSemis(Pitch.rationalToSemis(ratValue));
    }

    public int fromMidi(int midiValue) {
        return fromSemis(Pitch.midiToSemis(midiValue));
    }


    /**
     * An octave by default; subclasses with other register spans override these.
     */
    public float getRegisterSemitoneSpan() {
        return 12;
    }

    public float getRegisterHzSpan() {
        // A frequency ratio, e.g. 12 semitones over 0 gives 2 if semisToHz is exponential.
        return Pitch.semisToHz(getRegisterSemitoneSpan()) / Pitch.semisToHz(0f);
    }

    public Rational getRegisterRationalSpan() {
        return Pitch.semisToRational(getRegisterSemitoneSpan());
    }

    /**
     * The MIDI equivalent of the register span.
     */
    public int getRegisterMidiSpan() {
        return Pitch.semisToMidi(getRegisterSemitoneSpan());
    }

}
