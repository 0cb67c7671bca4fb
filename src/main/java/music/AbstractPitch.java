package music;

/**
 * The abstract class from which all pitches derive.
 *
 * @see Pitch
 *
 * @param T The concrete class.
 */
public abstract class AbstractPitch<T extends AbstractPitch<T>> implements Cloneable {
    
    /**
     * Returns a shallow copy typed as the concrete class; arithmetic in subclasses clones and then
     * mutates the copy, so the receiver is left unchanged.
     */
    @Override
    protected T clone()
    {
        T result;

        try
        {
            result = (T) super.clone();
        }
        catch(CloneNotSupportedException ex)
        {
            // Only reachable if a subclass refuses cloning, since this class implements Cloneable;
            // callers then get null.
            result = null;
        }
        return result;
    }
    
    /**
     * Get the values of this pitch in an array.
     * @return The values as an array of floats
     */
    public abstract float[] getValues();
    
    /**
     * Get the class of pitches to which this pitch belongs.
     * @return Pitch.class, PhysicalPitch.class or ConceptualPitch.class
     */
    public abstract Class<? extends Pitch> getClassOfPitch();
    
    /**
     * Add an interval to this pitch
     * @param interval
     */
    public abstract T add(T interval);
    
    public abstract T subtract(T pitch);
    
    public abstract T multiply(float factor);
    
    public abstract T divide(float divisor);
    
    @Override
    public boolean equals(Object o)
    {
        if(o == this) {return true;}
        if(o == null) {return false;}
        
        // Exact runtime class match, so pitches of different concrete classes are never equal even
        // if their values agree.
        if(getClass().equals(o.getClass()))
        {
            // The class check above makes this cast hold for the concrete type.
            return equalsPitch((T) o);
        }
        else return false;
    }
    
    /**
     * Safe version of equals(Object o)
     * @param p The pitch to compare to
     * @return True if p.equals(this) (taking the implicit object class as argument)
     */
    public abstract boolean equalsPitch(T p);
    
    /**
     * As required by the Object class
     */
    @Override
    public abstract int hashCode();
    
    
}
