package timer;

/** 
 * Events represent operations set on dates.
 * They are created to later pass them to a timer.
 * 
 * @see Operation
 */
public class Event implements Comparable<Event>
{

    protected long time;
    protected Operation operation;
    
    /**
     * Reschedule, cancel and delete all go through this timer, so it must not be null for them.
     */
    protected Timer timer;
    
    /**
     * Creates an event for a date and an Operation.
     * The date is arbitrary, necessarily not relative to the real world.
     * 
     * @param operation operation to set
     * @param time      date to set the operation to
     * @param timer     timer to set this event to
     */
    public Event(Operation operation, long time, Timer timer)
    {
        this.operation = operation;
        this.time = time;
        
        this.timer = timer;
    }

    /**
     * Gets the date of this event.
     * 
     * @return the date of this event
     */
    public long getTime()
    {
        return time;
    }
    
    /**
     * Gets the operation of this event.
     * 
     * @return the operation of this event
     */
    public Runnable getOperation()
    {
        return operation;
    }

    /**
     * Gets the timer maintaining this event.
     * @return the timer this event is set to
     */
    public Timer getTimer()
    {
        return timer;
    }

    /**
     * Reschedule this event. Convenience method equivalent to timer.reschedule(this, newTime)
     * @see    Timer#reschedule(timer.Event, long) 
     * 
     * @param newTime time to reschedule this event at
     * @return        the event returned by the timer
     */
    public Event reschedule(long newTime)
    {
        return timer.reschedule(this, newTime);
    }
    
    /**
     * Cancel execution of this event.
     */
    public void cancel()
    {
        timer.cancel(this);
    }
    
    /**
     * Delete this event.
     * 
     * @return success of operation
     */
    public boolean delete()
    {
        return timer.delete(this);
    }
    
    /**
     * States whether this event precedes event event.
     * 
     * @param event another event
     * @return      true iff this event precedes event event
     */
    public boolean precedes(Event event)
    {
        return
            (time == event.time) ? 
                operation.compareTo(event.operation) == -1
                : time < event.time;
    }
    
    @Override
    public int compareTo(Event e)
    {
        // Orders by time first, then by operation, so events are consistent with precedes() only
        // when compareTo returns -1 or 1.
        return
            (time < e.time) ? 
                -1
            : (time == e.time) ?
                operation.compareTo(e.operation)
            : 1
            ;
    }
    
    @Override
    public String toString()
    {
        return operation.toString() + " at: " + time;
    }
    
}
