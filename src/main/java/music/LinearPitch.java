/*
 * Represents a pitch as a single integer step count whose meaning comes from a linear tuning
 * scheme chosen by the subclass. Arithmetic clones this pitch and changes only value, so any other
 * subclass fields are carried over from this; multiply and divide round to the nearest step.
 * Registers are blocks of getRegisterValueSize steps; a size of 0 puts every pitch in register 0,
 * and incRegister moves by whole blocks.
 */
package music;

/**
 * A pitch value that can be converted to Hz via several tuning schemes: there is
 * a value, and in general there can be a
 * measure of the size of a register / octave (the number of values from one register to the next).
 */



public abstract class LinearPitch<T extends LinearPitch<T>> extends ConceptualPitch<T>
{

    protected int value;

    public LinearPitch(int val)
    {
        value = val;
    }
    
    public LinearPitch(float[] args)
    {
        this(Math.round(args[0]));
    }

    @Override
    public abstract LinearTuningScheme<T> getTuningScheme();

    public int getValue() {
        return value;
    }



    @Override
    public T add(T interval) {
        T result = this.clone();
        result.value += interval.value;
        return result;
    }

    @Override
    public T subtract(T pitch) {
        T result = this.clone();
        result.value -= pitch.value;
        return result;
    }


    @Override
    public T multiply(float factor) {
        T result = this.clone();
        // Math.round rounds halves up, so value 3 times 0.5 gives 2.
        result.value = Math.round(value * factor);
        return result;
    }


    @Override
    public T divide(float divisor) {
        T result = this.clone();
        result.value = Math.round(value / divisor);
        return result;
    }


    @Override
    public int getRegister() {
        int r = getRegisterValueSize();
        if(r == 0) return 0;
        
        if(value >= 0)
        {
          return value / r;
        }
        else
        {
          // Floors negative values: with r 12, value -1 gives (0/12)-1 = -1, value -12 gives
          // (-11/12)-1 = -1, and -13 gives -2.
          return ((value + 1) / r) - 1;
        }

    }
    
    public abstract int getRegisterValueSize();
    
    @Override
    public T incRegister(int i) {
        int r = getRegisterValueSize();
        T result = this.clone();
        result.value += r * i;
        return result;
    }
    
    @Override
    public int compareTo(T p) {
        return (value > p.value) ? 1 : (value == p.value) ? 0 : -1;
    }
    

    public boolean equals(T p) {
        return p != null && value == p.value;
    }
    
    @Override
    public int hashCode()
    {
        return value;
    }
    
    @Override
    public float[] getValues() {
        float[] result = new float[1];
        result[0] = value;
        return result;
    }
    
    @Override
    public String toString()
    {
        return Integer.toString(value);
    }

    @Override
    public boolean equalsPitch(T p) {
        return p.value == value;
    }
}
