/*
 * Tunes octave-fifth pitches by mapping them through toLinear with the base scheme's size, then
 * asking that base scheme for semitones.
 */
package music;

public class LinearOctaveFifthTuningScheme extends TuningScheme<OctaveFifthPitch>{

    private int size;
    private LinearTuningScheme<? super GeneralLinearPitch> base;

    public LinearOctaveFifthTuningScheme(LinearTuningScheme<? super GeneralLinearPitch> baseScheme)
    {
        size = baseScheme.getSize();
        base = baseScheme;
    }

    @Override
    public float toSemis(OctaveFifthPitch pitch) {
        return base.toSemis(pitch.toLinear(size));
    }



}
