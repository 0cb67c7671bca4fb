package timer;

public class NewTimer
{

    boolean timerGoing;

    /* configuration */

    /** number of timeslots at each level */
    int arrayLength;

    /** number of levels */
    int levels;

    Cycler[] cycler;

    NewTimer(long timeResolution, int arrayLength, int levels)
    {
        // One shared start time, so every level's window is measured from the same instant.
        final long timeNow = System.nanoTime();
        
        this.arrayLength   = arrayLength;
        this.levels        = levels;

        // With no levels the cycler array stays null, and schedule() does nothing since its loop
        // never runs.
        if(levels < 1)
        {
            return;
        }
        
        cycler = new Cycler[levels];
        
        cycler[0] = new ImmediateCycler(timeNow, timeResolution);
        
        for(int i=1; i<levels; i++)
        {
            // Each level's slot is arrayLength times the previous one; for 1 ms and 64 slots,
            // level 1 slots are 64 ms.
            timeResolution *= arrayLength;
            // Slower levels start two full windows later than they would otherwise, the span the
            // faster level already covers.
            cycler[i] = new SlowCycler(timeNow + timeResolution*2, timeResolution, cycler[i-1]);
        }
    }

    void schedule(Event e)
    {
        for(int i=0; i<levels; i++)
        {
            // Pushed to the first level whose window reaches the time only.
            if(e.time < cycler[i].endTime)
            {
                cycler[i].toBeScheduled.push(e);
                break;
            }
        }
    }
    
    /* structures */

    /**
     * An event is a piece of information about the event that is to be executed at a certain time,
     * and a reference to the next event in the current slot.
     * Each event knows how to execute itself.
     */
    class Event
    {
        double time;
        
        Event next;
        
        void execute()
        {
            
        }
    }
    
    abstract class Cycler
    {
        /**
         * Times are in System.nanoTime() units.
         */
        long startTime, cycleTime;
        volatile long endTime;
        long timeResolution;

        Event[] todoSchedule1, todoSchedule2;

        /**
         * Volatile because the slower cycler polls it from its own loop to take over the emptied
         * array.
         */
        volatile Event[] spareSchedule;

        int todoScheduleIndex = 0;

        final SchedulingList toBeScheduled = new SchedulingList();

        Cycler(long start, long resolution)
        {
            startTime      = start;
            cycleTime      = start;
            timeResolution = resolution;
            
            endTime        = start + timeResolution * arrayLength * 2;
            
            todoSchedule1  = new Event[arrayLength];
            todoSchedule2  = new Event[arrayLength];

            spareSchedule  = null;  // empty for later use
        }

        void cycle()
        {
            while(timerGoing)
            {
                synchronized(toBeScheduled)
                {
                    if(toBeScheduled.isEmpty())
                    {
                        /*
                        execute all slots whose time has come
                        */
                        double timeNow = System.nanoTime();
                        // Runs overdue slots in order until the current array ends, calling tick()
                        // once for each slot.
                        while((cycleTime < timeNow) && (todoScheduleIndex < arrayLength))
                        {
                            while(todoSchedule1[todoScheduleIndex] != null)
                            {
                                Event e = todoSchedule1[todoScheduleIndex];
                                todoSchedule1[todoScheduleIndex] = e.next;
                                doEvent(e);
                            }
                            cycleTime += timeResolution;
                            todoScheduleIndex += 1;

                            tick(); // do regular housekeeping
                        }
                        
                        /*
                            if present schedule has been finished,
                            cause the switch.
                        */
                        if(todoScheduleIndex >= arrayLength)
                        {
                            spareSchedule     = todoSchedule1; // move emptied schedule to spareSchedule
                            todoSchedule1     = todoSchedule2; // move filled schedule to normal todoSchedule
                            // Advances by one full array so that new slot indices count from the
                            // new array.
                            startTime += timeResolution*arrayLength;
                            todoScheduleIndex = 0;
                        }

                        try
                        {
                            // Waits at most one slot; a push notifies at once.
                            long m = timeResolution / 1000000; int n = (int) (timeResolution % 1000000);
                            toBeScheduled.wait(m,n);
                        } catch(InterruptedException ex) {
                        }
                    } else {
                        while(!toBeScheduled.isEmpty())
                        {
                            Event e = toBeScheduled.pop(); // pop an e from the list which must be scheduled
                            double t = e.time - startTime;
                            // Events before the current array are dropped silently.
                            if(t < 0)
                            {
                                continue;
                            }
                            int i = (int) (t / timeResolution); // position in array

                            /* put into the according timeslot based on absolute number of timeslots */
                            if(i < todoScheduleIndex) // if slot before slot currently awaiting cycling
                            {
                                // A late event is handed to missedEvent instead of its finished slot.
                                missedEvent(e);
                                continue;
                            }
                            if(i < arrayLength) // if in right cycle after switch
                            {
                                e.next = todoSchedule1[i];
                                todoSchedule1[i] = e;
                            }
                            else if(e.time < endTime) // if in following cycle add to following todoSchedule
                            {
                                 // Moves the index into the second array.
                                 i -= arrayLength; // compute second timeslot start
                                 e.next = todoSchedule2[i];
                                 todoSchedule2[i] = e;
                             }
                        }
                    }
                }
                /* handle all events in todoSchedule1 for the current slot */
                while(todoSchedule1[todoScheduleIndex] != null)
                {
                    Event e = todoSchedule1[todoScheduleIndex];
                    todoSchedule1[todoScheduleIndex] = e.next;
                    doEvent(e);
                }
            }
        }

        abstract void doEvent(Event e);
        
        abstract void missedEvent(Event e);
        
        abstract void tick();
        
    }

    class ImmediateCycler extends Cycler
    {
        ImmediateCycler(long start, long resolution)
        {
            super(start, resolution);
        }
        
        @Override
        void doEvent(Event e)
        {
            e.execute();
        }
        
        @Override
        void missedEvent(Event e)
        {
            doEvent(e);
        }
        
        @Override
        void tick()
        {
            
        }
    }
    
    class SlowCycler extends Cycler
    {
        Event[] fasterSchedule;
        
        int fasterScheduleIndex = 0;

        Cycler fasterCycler;
        long fasterEndTime;

        SlowCycler(long start, long resolution, Cycler faster)
        {
            super(start, resolution);
            fasterSchedule = new Event[arrayLength];
            fasterCycler   = faster;
            fasterEndTime = faster.endTime;
            // A slot goes to the faster level one slot ahead, as that level starts the window
            // before it.
            cycleTime     = start - resolution;
        }
        
        @Override
        void doEvent(Event e)
        {
            // Slot index in the faster cycler's next array, counted from the end of its current
            // window.
            double t = e.time - fasterEndTime;
            int i = (int) (t/fasterCycler.timeResolution);
            e.next = fasterSchedule[i];
            fasterSchedule[i] = e;
        }
        
        @Override
        void missedEvent(Event e)
        {
            fasterCycler.toBeScheduled.push(e);
        }
        
        @Override
        void tick()
        {
            /* hand my collected schedule to the faster Cycler and take over its spare schedule */
            while(fasterCycler.spareSchedule == null)
            {
                Thread.yield(); // wait for spare schedule
            }

            // The collected array becomes the faster cycler's next one, and its window grows by
            // one of this level's slots.
            fasterCycler.todoSchedule2 = fasterSchedule;
            fasterCycler.endTime += timeResolution;
            
            fasterSchedule = fasterCycler.spareSchedule;
            fasterCycler.spareSchedule = null;
            
            fasterEndTime += timeResolution;
        }
        
    }
    
    class SchedulingList
    {
        Event first = null;
        
        /**
         * Not synchronized, so callers must hold the list's lock; popping an empty list throws a
         * NullPointerException.
         */
        Event pop()
        {
            Event e = first;
            first = e.next;
            return e;
        }
        
        /**
         * New events go at the head, so pop returns them latest first.
         */
        synchronized void push(Event e)
        {
            e.next = first;
            first = e;
            notify();
        }
        
        boolean isEmpty()
        {
            return first == null;
        }
    }
}
