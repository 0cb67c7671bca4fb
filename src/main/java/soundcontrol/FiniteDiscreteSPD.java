package soundcontrol;

/**
   Abstract base class for a spatial pitch display with a
   finite number of discrete,
   individually addressable pitches.
   This base class stores a basic flat array
   of floats representing activation at a position.
 */
public abstract class FiniteDiscreteSPD
    extends SpatialPitchDisplay
{
    ////////////////////////////////////////////////////////////////
    //// FIELDS

    protected float[] activationArray;

    
    ////////////////////////////////////////////////////////////////
    //// CONSTRUCTORS (PROTECTED)

    /**
       Constructs an {@link FiniteDiscreteSPD} with the specified capacity.
       @param capacity The number of pitch positions
     */
    protected FiniteDiscreteSPD(int capacity)
    {
        // Every position starts with activation 0; the capacity fixes the number of positions for
        // the object's lifetime.
        this.activationArray = new float[capacity];
    }
}
