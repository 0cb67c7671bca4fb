/*
 * Maps a linear pitch value to semitones by spreading size equal steps over twelve semitones,
 * offset by zeroSemis; fromSemis is not supported.
 */
package music;

public class EqualTemperament<T extends LinearPitch<T>> extends LinearTuningScheme<T> {
    
    float zeroSemis = 0;
    
    public EqualTemperament(int size)
    {
        this.size = size;
    }

    public EqualTemperament(float zero, int size)
    {
        zeroSemis = zero;
        this.size = size;
    }
    
    public EqualTemperament(T refPitch, float refHz, int size)
    {
        // size must be known before toSemis can be used
        this.size = size;
        // The offset makes refPitch land exactly on the semitone value of refHz; e.g. with size 24
        // and offset 0, value 5 gives 2.5 semitones.
        this.zeroSemis = Pitch.hzToSemis(refHz) - toSemis(refPitch);
    }

    @Override
    public float toSemis(T pitch) {
        return ((float) pitch.value / size) * 12 + zeroSemis;
    }

    @Override
    public int fromSemis(float semis) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
