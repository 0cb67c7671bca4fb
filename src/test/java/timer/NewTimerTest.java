package timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class NewTimerTest {

    static final long MS = 1000000;

    /** An event that records when it runs. */
    static NewTimer.Event event(NewTimer timer, long time, List<Long> ran) {
        NewTimer.Event e = timer.new Event() {
            @Override
            void execute() {
                ran.add(System.nanoTime());
            }
        };
        e.time = time;
        return e;
    }

    /** Runs each level's cycler on its own thread for the given time. */
    static void run(NewTimer timer, long millis) throws Exception {
        timer.timerGoing = true;
        List<Thread> threads = new ArrayList<>();
        for (NewTimer.Cycler c : timer.cycler) {
            threads.add(new Thread(c::cycle));
            threads.get(threads.size() - 1).start();
        }
        Thread.sleep(millis);
        timer.timerGoing = false;
        // A slower level may still wait for a spare array that the stopped faster level won't give.
        for (Thread t : threads) {
            while (t.isAlive()) {
                for (NewTimer.Cycler c : timer.cycler)
                    c.spareSchedule = new NewTimer.Event[timer.arrayLength];
                t.join(50);
            }
        }
    }

    static void ranOnceNearItsTime(NewTimer.Event e, List<Long> ran, long early, long late) {
        assertEquals(1, ran.size());
        assertTrue(ran.get(0) - e.time > -early && ran.get(0) - e.time < late);
    }

    /** One level of eight 20 ms slots: events run once at their slot, also after the switch. */
    @Test(timeout = 10000)
    public void eventsRunOnceAtTheirSlot() throws Exception {
        NewTimer timer = new NewTimer(20 * MS, 8, 1);
        long start = timer.cycler[0].startTime;
        List<Long> soon = Collections.synchronizedList(new ArrayList<>());
        List<Long> next = Collections.synchronizedList(new ArrayList<>());
        NewTimer.Event e1 = event(timer, start + 70 * MS, soon);
        NewTimer.Event e2 = event(timer, start + 210 * MS, next);
        timer.schedule(e1);
        timer.schedule(e2);
        // Beyond both arrays: the cycler drops it and goes on.
        timer.cycler[0].toBeScheduled.push(event(timer, start + 400 * MS, new ArrayList<>()));
        run(timer, 400);
        ranOnceNearItsTime(e1, soon, 40 * MS, 100 * MS);
        ranOnceNearItsTime(e2, next, 40 * MS, 100 * MS);
    }

    /** Two levels: 40 ms slots below, 160 ms slots above, which hand each slot down once. */
    @Test(timeout = 10000)
    public void slowerLevelHandsEachSlotDownOnce() throws Exception {
        NewTimer timer = new NewTimer(40 * MS, 4, 2);
        long start = timer.cycler[0].startTime;
        List<Long> first = Collections.synchronizedList(new ArrayList<>());
        NewTimer.Event e0 = event(timer, start + 50 * MS, first);
        timer.schedule(e0);
        assertTrue(timer.cycler[1].toBeScheduled.isEmpty());
        List<List<Long>> ran = new ArrayList<>();
        List<NewTimer.Event> events = new ArrayList<>();
        for (long t : new long[] {400, 700, 1000}) {
            ran.add(Collections.synchronizedList(new ArrayList<>()));
            events.add(event(timer, start + t * MS, ran.get(ran.size() - 1)));
            timer.schedule(events.get(events.size() - 1));
        }
        List<Long> late = Collections.synchronizedList(new ArrayList<>());
        new Thread(() -> {
            try {
                Thread.sleep(100);
            } catch (InterruptedException ex) {
            }
            // Its slot is already done, so it runs at once, and not again when its array comes back.
            timer.schedule(event(timer, start + 10 * MS, late));
        }).start();
        run(timer, 1300);
        assertEquals(1, late.size());
        ranOnceNearItsTime(e0, first, 80 * MS, 100 * MS);
        for (int i = 0; i < events.size(); i++)
            ranOnceNearItsTime(events.get(i), ran.get(i), 80 * MS, 100 * MS);

        // A tick takes the faster level's spare array once.
        NewTimer.SlowCycler slow = (NewTimer.SlowCycler) new NewTimer(MS, 4, 2).cycler[1];
        NewTimer.Event[] spare = new NewTimer.Event[4];
        slow.fasterCycler.spareSchedule = spare;
        slow.tick();
        assertTrue(slow.fasterSchedule == spare);
        assertNull(slow.fasterCycler.spareSchedule);
    }
}
