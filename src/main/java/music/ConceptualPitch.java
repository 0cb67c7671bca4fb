/*
 * Delegates each conversion it overrides (to Hz, semitones, MIDI number and ratio) to the tuning
 * scheme the subclass returns, so the same pitch values can sound differently under different
 * schemes. The raw cast lets it pass itself to a scheme typed on T.
 */
package music;

/**
 * An abstract pitch with linear or logarithmic structure
 */
public abstract class ConceptualPitch<T extends ConceptualPitch<T>> extends Pitch<T>
{
    public abstract TuningScheme<T> getTuningScheme();
    
    @Override
    public float toHz()
    {
        return ((TuningScheme) getTuningScheme()).toHz(this);
    }
    
    @Override
    public float toSemis()
    {
        return ((TuningScheme) getTuningScheme()).toSemis(this);
    }
    
    @Override
    public int toMidi()
    {
        return ((TuningScheme) getTuningScheme()).toMidi(this);
    }
    
    
    @Override
    public Rational toRational()
    {
        return ((TuningScheme) getTuningScheme()).toRational(this);
    }
}
