/*
 * Checks TreeTimer's ordering and its clock. One test schedules, cancels and reschedules random
 * events with distinct times, then starts the timer and expects the remaining events to run once
 * each in time order; the other starts the timer one second into timer time, pauses and resumes,
 * and checks the clock and start date.
 */
package timer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;

import org.junit.Test;

public class TreeTimerTest {

    /**
     * Random schedules, cancels and reschedules (distinct times, in steps of 50 microseconds);
     * then the timer's ticker runs what is left, each once and in time order.
     */
    @Test
    public void remainingEventsRunOnceInTimeOrder() throws Exception {
        // Fixed seed, so the 30 rounds run the same sequence on every run.
        Random random = new Random(1);
        for (int round = 0; round < 30; round++) {
            TreeTimer timer = new TreeTimer(true);
            List<Integer> ran = Collections.synchronizedList(new ArrayList<>());
            List<Event> live = new ArrayList<>();
            List<Integer> liveIds = new ArrayList<>();
            Set<Long> used = new HashSet<>();
            for (int step = 0; step < 40; step++) {
                // An empty live list forces a schedule; otherwise 0 and 1 schedule, 2 cancels and
                // 3 reschedules.
                int op = live.isEmpty() ? 0 : random.nextInt(4);
                if (op <= 1) {
                    final int id = step;
                    live.add(timer.schedule(() -> ran.add(id), freshTime(random, used)));
                    liveIds.add(id);
                } else {
                    int k = random.nextInt(live.size());
                    if (op == 2) {
                        // Removed from both lists at the same index so live and liveIds stay
                        // aligned.
                        live.remove(k).cancel();
                        liveIds.remove(k);
                    } else {
                        live.get(k).reschedule(freshTime(random, used));
                    }
                }
            }
            List<Integer> expected = new ArrayList<>(liveIds);
            // Sorted by each event's final time; times are distinct, so the order is unique.
            expected.sort((a, b) -> Long.compare(live.get(liveIds.indexOf(a)).getTime(),
                    live.get(liveIds.indexOf(b)).getTime()));
            timer.start();
            // Waits up to 200 times 10 ms for all to run; the extra 20 ms lets any repeat run show
            // up before stopping.
            for (int wait = 0; wait < 200 && ran.size() < expected.size(); wait++)
                Thread.sleep(10);
            Thread.sleep(20);
            timer.stop();
            assertEquals("round " + round, expected, ran);
        }
    }

    /**
     * A timer started one second in keeps its clock in timer time while paused, and resuming with
     * adjustment moves its start date later by the pause.
     */
    @Test
    public void startDateAndPausedClockFollowTimerTime() throws Exception {
        TreeTimer timer = new TreeTimer(false);
        Date start = timer.start(1_000_000_000L);
        // Starting at 1,000,000,000 ns, one second into timer time, puts the start date about 1000
        // ms before now, within 100 ms.
        assertEquals(System.currentTimeMillis() - 1000, start.getTime(), 100);
        timer.pause();
        long paused = timer.currentTime();
        // While paused the clock reads in nanoseconds of timer time, between one and two seconds.
        assertTrue(paused + " ns", paused >= 1_000_000_000L && paused < 2_000_000_000L);
        Thread.sleep(200);
        timer.resume(true);
        // Resuming with adjustment moves the start date 200 ms later, within 50 ms.
        assertEquals(start.getTime() + 200, timer.startDate().getTime(), 50);
        timer.stop();
    }

    static long freshTime(Random random, Set<Long> used) {
        long t;
        do {
            // Multiples of 50,000 ns from 50 microseconds to 10 ms; a value already in used fails
            // add and is drawn again.
            t = 50_000L * (1 + random.nextInt(200));
        } while (!used.add(t));
        return t;
    }
}
