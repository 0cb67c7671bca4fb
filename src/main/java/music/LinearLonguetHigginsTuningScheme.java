/*
 * Tunes octave-fifth-third pitches by mapping them to a linear pitch with the base scheme's size,
 * then asking that base scheme for the semitone value.
 */
package music;

public class LinearLonguetHigginsTuningScheme extends TuningScheme<LonguetHigginsPitch> {
    private int size;
    private LinearTuningScheme<? super GeneralLinearPitch> base;

    public LinearLonguetHigginsTuningScheme(LinearTuningScheme<? super GeneralLinearPitch> baseScheme)
    {
        size = baseScheme.getSize();
        base = baseScheme;
    }

    @Override
    public float toSemis(LonguetHigginsPitch pitch) {
        return base.toSemis(pitch.toLinear(size));
    }

}
