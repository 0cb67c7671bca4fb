package music;

import java.util.ArrayList;
import java.util.List;

/**
 * A scale given as one register of frequencies in Hz; other registers are reached by multiplying
 * by registerFactor.
 */
public class HzListTuningScheme<T extends LinearPitch<T>> extends ListTuningScheme<T, Float> {

    float registerFactor;

    public HzListTuningScheme(List<Float> pattern)
    {
        // Default register factor 2, i.e. the pattern repeats every octave.
        this(pattern, 2);
    }

    public HzListTuningScheme(List<Float> pattern, float register)
    {
        super(pattern);
        registerFactor = register;
    }
    
    public HzListTuningScheme(List<Float> pattern, float register, float transpose)
    {
        super(pattern);
        // Scales every entry by transpose into a new list, leaving the caller's list untouched.
        List<Float> pattern2 = new ArrayList<>(pattern.size());
        for(float f : pattern)
        {
            pattern2.add(f * transpose);
        }
        this.pattern = pattern2;
        registerFactor = register;
    }

    @Override
    public float toSemis(T pitch) {
        return Pitch.hzToSemis(toHz(pitch));
    }
    
    @Override
    public float toHz(T pitch)
    {
        int v = pitch.value;
        // The pattern index must wrap into 0..size-1 for negative values too.
        if(v >= 0)
         return
                (float)(pattern.get(v % size)
               * Math.pow(registerFactor, pitch.getRegister()));
        else
         return
                (float)(pattern.get(size - 1 + (v + 1) % size)
               * Math.pow(registerFactor, pitch.getRegister()));
    }

    @Override
    public Rational toRational(T pitch) {
        return Pitch.hzToRational(toHz(pitch));
    }

    @Override
    public int toMidi(T pitch) {
        return Pitch.hzToMidi(toHz(pitch));
    }

    @Override
    public int fromSemis(float semiValue) {
        return fromHz(Pitch.semisToHz(semiValue));
    }

    /**
     * Finds the closest entry to the frequency argument in the pattern list, by
     * qualifying that the closest value P is also within the register between hzValue
     * and half of hzValue by multiplication (the register Factor):
     *
     *       hzValue     P
     *
     *       which equates to:
     *
     *       1           P / hzValue
     *
     *       Also, if P / hzValue is greater than 1, then
     *       registerFactor / (P / hzValue)
     *       must be less than P / hzValue, otherwise we should apply the next
     *       higher register (by registerFactor), bringing the closer neighbour
     *       into "contention".
     * 
     * NB. There does not have to be the same number of base scale values between
     * all register-doublings of frequency: there can be arbitrary subsets. The pattern list
     * must be ordered from lowest to highest.
     *
     * @param hzValue The frequency to find the closest scale tone of (if does not have
     * to exist within the pattern list itself, but does have to exist specifically between
     * the first and last elements of the pattern list)
     * @return The integer value representing the note in the scale nearest
     * the given frequency.
     */
    @Override
    public int fromHz(float hzValue) {
        // Counts how many registers hzValue was shifted to bring it into [bottom, top).
        int octaves = 0;
        float bottom = pattern.get(0);
        float top = bottom * registerFactor;
        // A value of zero or below never reaches bottom, so this loop does not end for such input.
        while(hzValue < bottom)
        {
            hzValue *= registerFactor;
            octaves--;
        }
        while(hzValue >= top)
        {
            hzValue /= registerFactor;
            octaves++;
        }
        for(int i = 1; i < size; i++)
        {
            if(hzValue < pattern.get(i))
            {
                // Compares ratios rather than differences, so closeness is measured on a log
                // scale; ties go to the lower note.
                if(hzValue / pattern.get(i - 1) <= pattern.get(i) / hzValue)
                {
                    return (i - 1) + (size * octaves);
                }
                else
                {
                    return i + (size * octaves);
                }
            }
        }
        // Above the last pattern entry the candidates are that entry and the next register's first
        // note, at top.
        if(hzValue / pattern.get(size - 1) <= top / hzValue)
        {
            // Last note of the current register.
            return (size * (octaves + 1)) - 1;
        }
        // First note of the next register.
        return size * (octaves + 1);
    }

    

    @Override
    public float getRegisterSemitoneSpan() {
        return Pitch.hzToSemis(registerFactor, 1f);
    }

    @Override
    public float getRegisterHzSpan() {
        return registerFactor;
    }
    
    @Override
    public Rational getRegisterRationalSpan() {
        // Approximates the factor as a fraction with denominator at most 53.
        return getRegisterRationalSpan(53);
    }
    
    public Rational getRegisterRationalSpan(long maxDenominator) {
        return new Rational(registerFactor, maxDenominator);
    }


}
