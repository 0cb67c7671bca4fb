package timer;

/**
 * Abstract superclass for time functions.
 */
public abstract class TimeFunction
{
    
}
