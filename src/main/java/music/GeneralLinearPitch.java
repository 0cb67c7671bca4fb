/*
 * A linear pitch that carries its own register size next to its value, exposes both through
 * getValues and uses size as the register length; it reports no tuning scheme of its own.
 */
package music;

public class GeneralLinearPitch extends LinearPitch<GeneralLinearPitch> {
    
    int size;
    
    /**
     * args[0] is the value and args[1] the size, each rounded to the nearest int.
     */
    public GeneralLinearPitch(float[] args)
    {
        this(Math.round(args[0]), Math.round(args[1]));
    }
    
    @Override
    public float[] getValues() {
        float[] result = new float[2];
        result[0] = value;
        result[1] = size;
        return result;
    }
    
    public GeneralLinearPitch(int value, int size) {
        super(value);
        this.size = size;
    }

    
    @Override
    public int getRegisterValueSize() {
        return size;
    }

    @Override
    public LinearTuningScheme<GeneralLinearPitch> getTuningScheme() {
        return null;
    }
    
}
