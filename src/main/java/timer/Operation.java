package timer;

/**
 * Operation is the superclass of any operation executed by timers.
 * Operation size and speed characteristics should be kept low in order
 * to do as little harm as possible to the timer, which, of course, is the
 * overall time critical process here.
 *
 * @see Event
 * @see Timer
 */
public class Operation
    implements 
        Runnable, 
        Comparable<Operation>
{

    protected Runnable runnable;
    
    public Operation(Runnable runnable)
    {
        this.runnable = runnable;
    }
    
    protected Operation()
    {
        
    }
    
    @Override
    public void run()
    {
        // The protected constructor leaves runnable null, so subclasses using it must override
        // run() and toString().
        runnable.run();
    }
    
    @Override
    public int compareTo(Operation op)
    {
        // Every operation compares equal, so events with the same time are ordered as equal.
        return 0;
    }
        
    /**
     * Obtain a text description of this operation,
     * taken from the wrapped runnable.
     * 
     * @return a human readable name for this operation
    */
    @Override
    public String toString()
    {
        return runnable.toString();
    }

    
}
