/*
 * Holds a frequency in Hz as a float and does its arithmetic directly on that number, each
 * operation returning a new HzPitch. add and subtract work in Hz rather than semitones, so adding
 * 10 Hz is the same frequency step from any starting pitch. Every pitch reports register 0, and
 * incRegister returns the same object.
 */
package music;

/**
 * A pitch given directly as a frequency in Hz.
 * 
 * Here we define an HzPitch with a trivial structure: every HzPitch lies in register 0,
 * and changing its register leaves it unchanged.
 */
public class HzPitch extends PhysicalPitch<HzPitch> {
    
    public float value;

    public HzPitch(float v)
    {
        value = v;
    }
    
    public HzPitch(float[] args)
    {
        this(args[0]);
    }
    
    @Override
    public float[] getValues() {
        float[] result = new float[1];
        result[0] = value;
        return result;
    }

    @Override
    public float toHz() {
        return value;
    }

    @Override
    public float toSemis() {
        return hzToSemis(value);
    }

    @Override
    public HzPitch add(HzPitch interval) {
        return new HzPitch(value + interval.value);
    }

    @Override
    public HzPitch subtract(HzPitch pitch) {
        return new HzPitch(value - pitch.value);
    }

    @Override
    public HzPitch multiply(float factor) {
        return new HzPitch(value * factor);
    }

    @Override
    public HzPitch divide(float divisor) {
        return new HzPitch(value / divisor);
    }

    @Override
    public int compareTo(HzPitch p) {
        // Float.compare gives a total order, placing NaN above all other values.
        return Float.compare(value, p.value);
    }

    /**
     * Overload taking an HzPitch; equals(Object) in the base class goes through equalsPitch
     * instead.
     */
    public boolean equals(HzPitch p) {
        return p != null && value == p.value;
    }
    
    @Override
    public int hashCode()
    {
        return Float.floatToIntBits(value);
    }
    
    @Override
    public int getRegister() {
        return 0;
    }

    @Override
    public HzPitch incRegister(int i) {
        return this;
    }
    
    @Override
    public String toString()
    {
        return Float.toString(value) + "Hz";
    }

    @Override
    public boolean equalsPitch(HzPitch p) {
        return p.value == value;
    }

}
