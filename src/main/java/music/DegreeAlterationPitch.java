/*
 * Models a pitch as a scale degree plus an integer value, where the alteration is the gap between
 * the value and the one the subclass says the degree would have, via valueFromDegree. Arithmetic
 * works on clones and changes degree and value together; multiply and divide truncate both toward
 * zero. Registers are counted in degrees through getRegisterDegreeSize, and incRegister shifts
 * degree and value by one register's size in each.
 */
package music;

public abstract class DegreeAlterationPitch<T extends DegreeAlterationPitch<T>> extends LinearPitch<T> {
    
    public abstract int getRegisterDegreeSize();
    
    protected int degree;
    
    public DegreeAlterationPitch(int val, int deg)
    {
        super(val);
        degree = deg;
    }
    
    public DegreeAlterationPitch(float[] args)
    {
        this(Math.round(args[0]), Math.round(args[1]));
    }
    
    protected abstract int valueFromDegree();
    
    @Override
    public float[] getValues() {
        float[] result = new float[2];
        result[0] = value;
        result[1] = degree;
        return result;
    }

    public int getDegree() {
        return degree;
    }

    /**
     * Example: if valueFromDegree gives 4 for the current degree and value is 5, the alteration is
     * 1; a value of 3 gives -1.
     */
    public int getAlteration() {
        return value - valueFromDegree();
    }
    
    

    @Override
    public T add(T interval) {
        T result = this.clone();
        result.degree += interval.degree;
        result.value += interval.value;
        return result;
    }

    @Override
    public int compareTo(T p) {
        // Orders by degree first, so a lower degree sorts below whatever its value; value only
        // breaks ties.
        if(degree > p.degree) return 1;
        if(degree < p.degree) return -1;
        return (value > p.value) ? 1 : (value == p.value) ? 0 : -1;
    }

    @Override
    public T divide(float divisor) {
        T result = this.clone();
        result.degree =   (int)(result.degree / divisor);
        result.value = (int)(result.value / divisor);
        return result;
    }

    @Override
    public boolean equals(T p) {
        return p != null && degree == p.degree && value == p.value;
    }

    @Override
    public int getRegister() {
        int r = getRegisterDegreeSize();
        // A register size of 0 puts every pitch in register 0; otherwise floorDiv rounds down, so
        // degree -1 with size 7 is register -1.
        if(r == 0) return 0;
        else return Math.floorDiv(degree, r);
    }

    public int getValueRegister()
    {
        int r = getRegisterValueSize();
        if(r == 0) return 0;
        else return value / r;
    }


    @Override
    public T incRegister(int i) {
        int r = getRegisterDegreeSize();
        int rv = getRegisterValueSize();
        T result = this.clone();
        result.degree += r * i;
        result.value += rv * i;
        return result;
    }

    @Override
    public T multiply(float factor) {
        T result = this.clone();
        result.degree = (int)(result.degree * factor);
        result.value = (int)(result.value * factor);
        return result;
    }

    @Override
    public T subtract(T pitch) {
        T result = this.clone();
        result.degree -= pitch.degree;
        result.value -= pitch.value;
        return result;
    }
}
