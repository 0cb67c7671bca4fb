/*
 * Runs scheduled operations at set nanosecond clock times on a dedicated Ticker thread, and fills
 * audio output buffers every 20 ms while any audio interface is active. Subclasses store the
 * events and supply firstEvent, schedule, delete and related methods. The ticker takes the
 * earliest event under the Timer lock. It sleeps until about 1 ms before the event, yields until
 * 0.5 ms before, spins until it is due, then runs the operation and deletes the event. Changes to
 * the earliest event or to the active audio list clear scheduleUnchanged and interrupt the ticker
 * so it re-reads the schedule. Measured sleep and yield overshoots feed two delay profiles.
 */
package timer;

import java.util.Date;

import soundcontrol.AudioOutputInterface;

public abstract class Timer {

    /**
     * Node of a singly linked registry pairing a thread group with its default timer; new records
     * are pushed on the head.
     */
    private static class DefaultTimerRecord {

        ThreadGroup     threadGroup;
        Timer           timer;
        DefaultTimerRecord  next;

        DefaultTimerRecord(ThreadGroup tg, Timer t, DefaultTimerRecord next) {

            threadGroup = tg;
            timer = t;
            this.next = next;
        }
    }

    /**
     * Head of the default-timer registry; only the synchronized static getDefaultTimer reads or
     * changes it.
     */
    private static DefaultTimerRecord defaultTimers = null;

    /**
     * The ticker thread is created here but not started, so currentTime reads 0 until start; its
     * sleep anticipation is 1,000,000 ns (1 ms).
     */
    public Timer(boolean stopWhenEmpty) {

        ticker = new Ticker(1000000, stopWhenEmpty);
        sleepDelayProfile = new DelayProfile();
        yieldDelayProfile = new DelayProfile();
    }

    //*****************************
    //* Default timer interface

    public static synchronized Timer getDefaultTimer() {

        // Looks up the timer for the calling thread's group and prunes records whose group has
        // been destroyed along the way.
        ThreadGroup tg = Thread.currentThread().getThreadGroup();
        Timer defaultTimer = null;
        DefaultTimerRecord dtr = defaultTimers;

        // Destroyed groups at the head are dropped first so dtr begins at a live record; destroyed
        // records further on are unlinked during the scan below.
        while (defaultTimers != null && defaultTimers.threadGroup.isDestroyed()) {
            dtr = defaultTimers = defaultTimers.next;
        }
        // The scan does not stop at a match, so the whole list is pruned on every call.
        while (dtr != null) {
            if (dtr.threadGroup.equals(tg)) {
                defaultTimer = dtr.timer;
            }
            while (dtr.next != null && dtr.next.threadGroup.isDestroyed()) {
                dtr.next = dtr.next.next;
            }
            dtr = dtr.next;
        }
        // With no match, a new TreeTimer is pushed on the head, so later calls from the same group
        // get this same instance.
        if (defaultTimer == null) {
            defaultTimer = new TreeTimer(true);
            defaultTimers = new DefaultTimerRecord(tg, defaultTimer, defaultTimers);
        }
        return defaultTimer;
    }

    //*****************************
    //* Control methods

    public Date start() {

        return start(0);
    }

    /**
     * startTime is the clock value in nanoseconds where counting begins. For example,
     * 2,000,000,000 makes currentTime read 2 s at once, so an event at 2,500,000,000 fires 0.5 s
     * later. Returns null with no effect when the timer is already running or paused.
     */
    public Date start(long startTime) {

        if (!isRunning() && !isPaused()) {
            // startDate is backdated by startTime, given in nanoseconds and converted to
            // milliseconds for the Date, while the Ticker is given the same value as nanoseconds.
            startDate = new Date(System.currentTimeMillis() - startTime / 1000000l);
            ticker.startTicker(startTime);
            return startDate;
        } else {
            return null;
        }
    }

    /**
     * Starts the clock so the earliest event fires beforeTime nanoseconds from now. For example, a
     * first event at 10,000,000,000 with beforeTime 1,000,000,000 starts the clock at 9 s. With no
     * events it starts at zero.
     */
    public Date startBeforeFirst(long beforeTime) {

        Event first = firstEvent();

        if (first == null) {
            return start(0);
        } else {
            return start(first.getTime() - beforeTime);
        }
    }

    /**
     * The current ticker thread is replaced by a fresh unstarted one, so a later start or resume
     * begins again with the clock at zero; scheduled events are not touched here.
     */
    public void stop() {

        ticker.stopTicker();
    }

    /**
     * Freezes currentTime at the moment of the call; does nothing when not running.
     */
    public void pause() {

        ticker.pauseTicker();
    }

    /**
     * A ticker that was never started, or was replaced by stop, is started from zero. Otherwise
     * resumeTicker returns the pause length, or -1 when nothing was paused. Without adjustTime the
     * clock jumps forward by the pause, so events that fell due during it run at once. With
     * adjustTime the clock continues from where it stopped.
     */
    public void resume(boolean adjustTime) {

        if (ticker.getState() == Thread.State.NEW) {
            start();
        } else {
            if (!ticker.isRunning) {
                // With time adjustment the start date moves later by the pause length, converted
                // to milliseconds, so it stays consistent with the timer clock.
                long pauseTime = ticker.resumeTicker(adjustTime);
                if (adjustTime && pauseTime > 0l) {
                    startDate = new Date(startDate.getTime() + pauseTime / 1000000l);
                }
            }
        }
    }

    public boolean isRunning() {

        return ticker.isRunning;
    }

    /**
     * stop resets pausedTime to -1, so a stopped timer is neither running nor paused; a value of 0
     * or more marks a pause.
     */
    public boolean isPaused() {

        return !ticker.isRunning && ticker.pausedTime >= 0l;
    }

    public boolean getStopWhenEmpty() {

        return ticker.stopWhenEmpty;
    }

    /**
     * Turning the flag on interrupts the ticker, so an idle one re-checks at once and can end when
     * nothing is scheduled and no audio interface is registered.
     */
    public void setStopWhenEmpty(boolean b) {

        ticker.stopWhenEmpty = b;
        if (b) {
            ticker.interrupt();
        }
    }

    //********************************
    //* Schedule control methods

    public abstract Event schedule(Operation op, long time);

    public Event schedule(Runnable r, long time) {
        return schedule(new Operation(r), time);
    }

    /**
     * The current clock reading is added, so time is relative; before start currentTime is 0, so
     * this equals schedule.
     */
    public Event scheduleFromNow(Operation op, long time) {
        return schedule(op, time + currentTime());
    }

    public Event scheduleFromNow(Runnable r, long time) {
        return schedule(new Operation(r), time + currentTime());
    }

    protected abstract Event reschedule(Event e, long time);

    public abstract void cancel(Event e);

    public abstract void cancelAll();

    protected abstract boolean delete(Event e);

    /**
     * Clock in nanoseconds: 0 before the ticker starts, frozen at the pause point while not
     * running, and otherwise live from zeroTime.
     */
    public long currentTime() {

        if (ticker.getState() == Thread.State.NEW) {
            return 0;
        } else if (!ticker.isRunning) {
            return ticker.pausedTime - ticker.zeroTime;
        } else {
            return ticker.getNanoTime();
        }
    }

    public Date startDate() {

        return startDate;
    }

    protected abstract Event firstEvent();

    /**
     * The ticker's wait loops test this flag on every pass and bail out once it is cleared; run
     * sets it back to true after re-reading firstEvent under the Timer lock.
     */
    protected volatile boolean scheduleUnchanged = false;

    /**
     * Marks the schedule as changed; the interrupt cuts short a sleep or an idle join, so the new
     * earliest event is picked up without waiting out the old delay.
     */
    protected synchronized void firstChanged() {

        scheduleUnchanged = false;
        ticker.interrupt();
    }

    //***********************************
    //* Ticker thread

    protected Ticker ticker;

    /**
     * Wall-clock moment that matches clock zero; null until the first start.
     */
    protected Date startDate;

    /**
     * Thread that owns the clock state (zeroTime, pausedTime) and runs the event loop at its
     * thread group's maximum priority.
     */
    protected class Ticker extends Thread {

        /**
         * A negative anticipation time is clamped to 0.
         */
        protected Ticker(long anticipationTime, boolean sw) {

            sleepAnticipationTime = Math.max(0, anticipationTime);
            stopWhenEmpty = sw;
            setPriority(getThreadGroup().getMaxPriority());
        }

        protected volatile boolean isRunning = false;

        /**
         * zeroTime is set so getNanoTime reads startTime immediately. isRunning must be true
         * before start(), or the new thread would go straight into its idle wait.
         */
        protected synchronized void startTicker(long startTime) {

            if (getState() == State.NEW) {
                zeroTime = System.nanoTime() - startTime;
                isRunning = true;
                start();
            } else if (!isRunning) {
                zeroTime = System.nanoTime() - startTime;
                isRunning = true;
                this.interrupt();
            }
        }

        /**
         * Replacing the outer ticker field is what ends this thread, because every loop in run
         * tests ticker == thisThread; the interrupt wakes it from sleep or join. run also calls
         * this method to end itself.
         */
        protected void stopTicker() {

            ticker = new Ticker(sleepAnticipationTime, stopWhenEmpty);
            isRunning = false;
            pausedTime = -1l;
            this.interrupt();
        }

        /**
         * Records the pause as an absolute System.nanoTime value; the run loop sees isRunning
         * false and waits.
         */
        protected synchronized void pauseTicker() {

            if (isRunning) {
                pausedTime = System.nanoTime();
                isRunning = false;
            }
        }

        /**
         * Returns -1 with no change when already running or not paused. For example, a 3,000,000
         * ns pause with timeAdjust shifts zeroTime by 3,000,000, so currentTime resumes at the
         * paused value.
         */
        protected synchronized long resumeTicker(boolean timeAdjust) {

            long pauseTime;

            if (isRunning || pausedTime < 0l) {
                pauseTime = -1l;
            } else {
                pauseTime = System.nanoTime() - pausedTime;
                if (timeAdjust) {
                    zeroTime += pauseTime;
                }
                isRunning = true;
                this.interrupt();
            }
            return pauseTime;
        }

        protected volatile boolean stopWhenEmpty;

        /**
         * System.nanoTime value at which the clock reads 0.
         */
        private long zeroTime;

        private long sleepAnticipationTime = (long)0l;

        protected long getNanoTime() {

            return System.nanoTime() - zeroTime;
        }

        /**
         * Within 500,000 ns (0.5 ms) of an event the ticker stops yielding and spins.
         */
        private long yieldAnticipationTime = (long)500000l;

        private long  pausedTime = -1;

        /**
         * Subtracted from the next audio update time when choosing between an event and an audio
         * fill; at 0, an event wins only if it comes before the update.
         */
        private long audioWriteTime = 0;

        @Override
        public void run() {

            Event first = null;
            // Remembers which ticker this loop belongs to; once stopTicker installs a new one,
            // every loop below ends.
            Thread thisThread = ticker;
            long firstTime = Long.MAX_VALUE;
            long loopStartTime, waitTime;

            while (ticker == thisThread) {                          // For each schedule...
                // join on the current thread cannot return normally, so this waits for an
                // interrupt from start, resume or stop.
                while (!isRunning && ticker == thisThread) {
                    try {
                        join();
                    } catch (InterruptedException ie2) {}
                }

                // The earliest event and the audio deadline are re-read only after a change,
                // holding the Timer lock that firstChanged and the audio list methods also take.
                if (!scheduleUnchanged) {
                    synchronized (Timer.this) {
                        first = firstEvent();
                        if (first == null) {
                            firstTime = Long.MAX_VALUE;
                        } else {
                            firstTime = first.getTime();
                        }
                        if (activeAudioInterfaces == null) {
                            nextAudioUpdateTime = Long.MAX_VALUE;
                        } else {
                            // A deadline 20 ms ahead is set only when none is pending, so
                            // unrelated schedule changes do not reset a running cadence.
                            if (nextAudioUpdateTime == Long.MAX_VALUE) {
                                nextAudioUpdateTime = getNanoTime() + audioUpdateInterval;
                            }
                        }
                        scheduleUnchanged = true;
                    }
                }
                // An event goes first if it is due before the next audio fill. With no event,
                // firstTime is Long.MAX_VALUE and never passes this test.
                if ( firstTime < (nextAudioUpdateTime - audioWriteTime)) {
// Is there an operation pending and about to be executed?
                    loopStartTime = getNanoTime();
                    waitTime = -1l;

                    // Sleeps until sleepAnticipationTime before the event. A pass that finds
                    // pending delay records spends itself on one of each instead of sleeping. For
                    // example, an event at 50,000,000 with the clock at 10,000,000 gives waitTime
                    // 39,000,000 and sleep(39, 0).
                    while (firstTime - loopStartTime > sleepAnticipationTime &&
                            scheduleUnchanged && ticker == thisThread && isRunning) {
                        if (sleepDelayRecord != null || yieldDelayRecord != null) {
                            updateDelayRecords();
                            loopStartTime = getNanoTime();
                            waitTime = -1l;
                        } else {
                            waitTime = firstTime - loopStartTime - sleepAnticipationTime;

                            try {
                                sleep(waitTime / 1000000l, (int) (waitTime % 1000000l));
                                // Afterwards waitTime holds the target moment, so the subtraction
                                // below leaves the oversleep. An interrupt sets it to
                                // Long.MAX_VALUE, which makes the result negative, so no record is
                                // kept.
                                waitTime += loopStartTime;
                            } catch (InterruptedException ie) {
                                waitTime = Long.MAX_VALUE;
                            }
                            loopStartTime = getNanoTime();
                            waitTime = loopStartTime - waitTime;
                        }
                    }
                    // Only an oversleep measured on the last pass is pushed; the -1 left by a
                    // record update or a skipped loop is not.
                    if (waitTime >= 0) {
                        sleepDelayRecord = new DelayRecord(waitTime, sleepDelayRecord);
                    }
// End of sleep loop.
                    loopStartTime = getNanoTime();
                    waitTime = -1l;
                    // A waitTime of 0 marks that at least one yield happened; the record then
                    // holds how far past the 0.5 ms mark the last yield returned.
                    while (firstTime - loopStartTime > yieldAnticipationTime &&
                            scheduleUnchanged && ticker == thisThread && isRunning) {
                        Thread.yield();
                        loopStartTime = getNanoTime();
                        waitTime = 0l;
                    }
                    if (waitTime >= 0 && scheduleUnchanged && ticker == thisThread && isRunning) {
                        yieldDelayRecord = new DelayRecord(loopStartTime - (firstTime - yieldAnticipationTime), yieldDelayRecord);
                    }
                    // Spins through the last half millisecond until the clock reaches firstTime.
                    while (getNanoTime() < firstTime && scheduleUnchanged && ticker == thisThread && isRunning) {}
// End of yield loop

                    if (scheduleUnchanged && ticker == thisThread && isRunning) {
// OK, operation is now on time, execute...
                        first.getOperation().run();
// operation was run, remove from schedule.
                        delete(first);
                        // The operation runs on this thread, so events behind it wait until it
                        // returns; clearing the flag makes the next pass fetch the new earliest
                        // event.
                        first = null;
                        scheduleUnchanged = false;
                    }
                } else if (nextAudioUpdateTime < Long.MAX_VALUE) {
// Is there an audio interface waiting to be updated rather than a pending operation?
                    loopStartTime = getNanoTime();
                    waitTime = -1l;

                    // Audio fills have no anticipation: the ticker sleeps right up to the deadline
                    // and does not yield or spin.
                    while (nextAudioUpdateTime > loopStartTime &&
                            scheduleUnchanged && ticker == thisThread && isRunning) {
                        if (sleepDelayRecord != null || yieldDelayRecord != null) {
                            updateDelayRecords();
                            loopStartTime = getNanoTime();
                            waitTime = -1l;
                        } else {
                            waitTime = nextAudioUpdateTime - loopStartTime;
                            try {
                                sleep(waitTime / 1000000l, (int) (waitTime % 1000000l));
                                waitTime += loopStartTime;
                            } catch (InterruptedException ie) {
                                waitTime = Long.MAX_VALUE;
                            }
                            loopStartTime = getNanoTime();
                            waitTime = loopStartTime - waitTime;
                        }
                    }
                    if (waitTime >= 0) {
                        sleepDelayRecord = new DelayRecord(waitTime, sleepDelayRecord);
                    }
// End of sleep loop.

                    if (scheduleUnchanged && ticker == thisThread && isRunning) {                  // OK, audio update is now due, fill buffers...
                        // Each list entry gets one fillBuffer per tick. The deadline advances by a
                        // fixed interval rather than from the current time, so the cadence does
                        // not drift with the time the fills take.
                        AudioInterfaceList ai = activeAudioInterfaces;
                        AudioOutputInterface iface;

                        while (ai != null) {
                            iface = ai.outputInterface;
                            ai = ai.next;
                            iface.fillBuffer();
                        }
                        nextAudioUpdateTime += audioUpdateInterval;
                    }
                } else if (!stopWhenEmpty || (stopWhenEmpty && audioInterfaces != null)) {
//
//   There are no events waiting and stopWhenEmpty is false or there are audio interfaces.
//
                    try {
                        // The ticker idles here while stopWhenEmpty is off or any audio interface
                        // is registered, active or not.
                        join();                     // Nothing to do--wait for new event
                    } catch (InterruptedException ie) {
// on interrupt(), continue with while loop.
                    }
                } else {                            // stopWhenEmpty true and there are no audio interfaces
                    // Nothing is scheduled and no audio interface is registered, so the ticker
                    // replaces itself, which ends this loop.
                    stopTicker();
                }
            }
        }
    }

    /**
     * Stack node holding one measured overshoot in nanoseconds.
     */
    protected class DelayRecord {

        long delay;
        DelayRecord next;

        protected DelayRecord(long d, DelayRecord n) {

            delay = d;
            next = n;
        }
    }

    /**
     * Pending oversleep measurements, newest first; wait-loop passes drain them one at a time into
     * sleepDelayProfile.
     */
    protected DelayRecord sleepDelayRecord = null;

    protected DelayRecord yieldDelayRecord = null;

    protected DelayProfile sleepDelayProfile;
    protected DelayProfile yieldDelayProfile;

    /**
     * Moves at most one record from each stack into its profile, so profiling work is spread over
     * the passes of the wait loops.
     */
    private void updateDelayRecords() {

        if (sleepDelayRecord != null) {
            sleepDelayProfile.update(sleepDelayRecord.delay);
            sleepDelayRecord = sleepDelayRecord.next;
        }
        if (yieldDelayRecord != null) {
            yieldDelayProfile.update(yieldDelayRecord.delay);
            yieldDelayRecord = yieldDelayRecord.next;
        }
    }

    /**
     * Row i is labelled with 2^i nanoseconds shown as milliseconds; for example, i = 20 prints
     * 1.048576. Both profile arrays must hold at least 33 entries.
     */
    public void printDelayProfiles() {

        int[] sds = sleepDelayProfile.getProfile();
        int[] yds = yieldDelayProfile.getProfile();
        long j = 1;

        System.out.println("Delay less than  Sleep freq. Yield freq.");
        for (int i = 0; i < 32; i++) {
            System.out.printf(" <%4d.%06d  %6d  %6d%n", j/1000000l, j%1000000l, sds[i], yds[i]);
            j <<= 1;
        }
        // The loop leaves j at 2^32; halving it labels the last row with 2^31, printed as
        // 2147.483648.
        j >>= 1;
        System.out.printf(">=%4d.%06d  %6d  %6d%n", j/1000000l, j%1000000l, sds[32], yds[32]);
    }

   //***********************************************
   //***********************************************
   //*******  AUDIO OUTPUT METHODS
   //***********************************************
   //***********************************************

    private class AudioInterfaceList {

        /**
         * List node; both lists below push new interfaces on the head and allow duplicates.
         */
        AudioOutputInterface outputInterface;
        AudioInterfaceList next;

        AudioInterfaceList(AudioOutputInterface iface,
                           AudioInterfaceList nxt) {
            outputInterface = iface;
            next = nxt;
        }
    };

    /**
     * Registered interfaces; a non-empty list keeps an idle ticker alive even with stopWhenEmpty
     * set.
     */
    private AudioInterfaceList audioInterfaces = null;
    /**
     * Interfaces filled each tick; once this list is empty, the next schedule refresh drops the
     * audio deadline.
     */
    private AudioInterfaceList activeAudioInterfaces = null;

    /**
     * Clock time of the next audio fill, or Long.MAX_VALUE when none is due.
     */
    private long nextAudioUpdateTime = Long.MAX_VALUE;

    /**
     * 20,000,000 ns, i.e. 20 ms between fills.
     */
    private long audioUpdateInterval = 20000000l;

    /**
     * Prepends without an interrupt; registering alone starts no fills.
     */
    public synchronized void addAudioInterface(AudioOutputInterface iface) {

        audioInterfaces = new AudioInterfaceList(iface, audioInterfaces);
    }

    /**
     * Removes only the first entry that matches by identity; the interrupt lets an idle ticker
     * check whether it may now stop.
     */
    public synchronized void removeAudioInterface(AudioOutputInterface iface) {

        AudioInterfaceList ail;

        if (audioInterfaces != null) {
            if (audioInterfaces.outputInterface == iface) {
                audioInterfaces = audioInterfaces.next;
            } else {
                ail = audioInterfaces;
                while (ail.next != null && ail.next.outputInterface != iface) {
                    ail = ail.next;
                }
                if (ail.next != null) {
                    ail.next = ail.next.next;
                }
            }
            ticker.interrupt();
        }
    }

    /**
     * Each call adds an entry, so an interface made active twice is filled twice per tick until it
     * is made inactive twice.
     */
    public synchronized void audioInterfaceActive(AudioOutputInterface iface) {

        activeAudioInterfaces = new AudioInterfaceList(iface, activeAudioInterfaces);
        scheduleUnchanged = false;
        ticker.interrupt();
    }

    /**
     * Unlinks the first matching entry. When the list is non-empty, the flag is cleared and the
     * ticker interrupted even if nothing matched.
     */
    public synchronized void audioInterfaceInactive(AudioOutputInterface iface) {

        AudioInterfaceList ail;

        if (activeAudioInterfaces != null) {
            if (activeAudioInterfaces.outputInterface == iface) {
                activeAudioInterfaces = activeAudioInterfaces.next;
            } else {
                ail = activeAudioInterfaces;
                while (ail.next != null && ail.next.outputInterface != iface) {
                    ail = ail.next;
                }
                if (ail.next != null) {
                    ail.next = ail.next.next;
                }
            }
            scheduleUnchanged = false;
            ticker.interrupt();
        }
    }
}
