package norvaren;

import java.util.List;

/** Class for measures related to the level of diminution of surface 2 versus surface 1 */
public abstract class SurfaceMatchMeasure {
	Surface surface1, surface2;
	SurfaceMatchScore barScore, spanScore, percentScore;
	PitchMatcher pitchMatcher;

	/* Instance variables used temporarily when finding the values of the measure. */
	/** The index j within surface 1 of the note whose match is being checked */
	int i1 = 0;
	
	/** The index k within surface 2 of the first note we're checking a match with  */
	int i2 = 0;
	
	/** The time in units of surface 1 durations of the start of the note whose match in surface 1 is being checked */
	int time1 = 0;
	
	/** The time in units of surface 2 durations of the start of the note i2 in surface 2 */
	int time2 = 0;

	/** The factor by which to multiply to convert surface 1 note durations to units of lcm of bar lengths */
	int durFactor1;
	
	/** The factor by which to multiply to convert surface 2 note durations to units of lcm of bar lengths */
	int durFactor2;
	
	/** The starting index of the note i2b in surface 2 that starts a measure */
	int i2BarStart = 0;
	
	/** The time in units of surface 2 durations of the start of the note i2b in surface 2
	 * that starts a measure */
	int i2BarStartTime = 0;
	
	SurfaceMatchMeasure(Surface surface1, Surface surface2, PitchMatcher pitchMatcher,
			boolean matchTies) {
		this.surface1 = surface1;
		this.surface2 = surface2;
		this.pitchMatcher = pitchMatcher;

	    // Compute conversion factors
	    int bl1 = surface1.metre.barLength();
	    int bl2 = surface2.metre.barLength();
	    // Bar lengths can differ between the surfaces, for example with different triplet factors,
	    // so both are scaled to their lcm. With bl1=3 and bl2=4 the lcm is 12, durFactor1=4 and
	    // durFactor2=3.
	    int blLCM = Primes.lcm(bl1, bl2);
	    this.durFactor1 = blLCM / bl1;
	    this.durFactor2 = blLCM / bl2;
	    
	    barScore = new SurfaceMatchScore();
	    spanScore = new SurfaceMatchScore();
	    percentScore = new SurfaceMatchScore();
	    
	    // Iterate and accumulate statistics for each note in the surface
	    while (i1 < surface1.notes.size()) {
	    	short duration = surface1.durations.get(i1);
	    	int noteTime1 = time1;
	    	MeasureResult mr = measure1(matchTies);
	    	if (mr != null) {
	    		barScore.accumulate(mr.bar, noteTime1, duration, surface1.metre);
	    		spanScore.accumulate(mr.span, noteTime1, duration, surface1.metre);
	    		percentScore.accumulate(mr.percent, noteTime1, duration, surface1.metre);
	    	}
	    }
	}
	
	/** Compute the bar, span, and percent values for the pitches of the note j in surface1
	 * and advance time2 and i2 past the notes in surface 2 that overlap it.
	 * Return null if there's nothing to compare, else the MeasureResult containing bar, span, and percent. */
	MeasureResult measure1(boolean matchTies) {
		// Use the lcm length for the time calculations, to allow for different triplet factors in
		// voice 1 and voice 2.
		int d1 = surface1.durations.get(i1);
		// All comparisons below use lcm units. time1 and time2 themselves stay in each surface's
		// own units.
		int d1a = d1 * durFactor1;
		int time1a = time1 * durFactor1;
		int time2a = time2 * durFactor2;
		Pitch[] pitches1 = pitchesToCompare(matchTies);
		int sz = pitches1.length;
		// Scores for the result.
		int[] span = new int[sz];
		int[] bar = new int[sz];
		double[] percent = new double[sz];
		// Whether there's anything to compare
		boolean somethingToCompare = false;

		for (int i = 0; i < sz; i++) {
			span[i] = 0;
			bar[i] = 0;
			percent[i] = 0.0;
		}
		
		// Loop until beyond the end of note j in surface1 at time1
		while (time2a < time1a + d1a) {
			int d2 = surface2.durations.get(i2);
			int d2a = d2 * durFactor2;
			// For percent, we're averaging over time, so multiply dProportion by the
			// portion of d2 that overlaps j in surface1.
			int d2b = d2a;
			// Clip ends of d2 that stick beyond d1
			if (time2a < time1a)
				d2b -= time1a - time2a;
			if (time2a + d2a > time1a + d1a)
					d2b -= time2a + d2a - time1a - d1a;
			// This is the fraction of note j that the clipped surface 2 note covers. For example,
			// with d1a=12 and a surface 2 note from 6 to 18, d2b=6 and dProportion=0.5.
			double dProportion = (double) d2b / d1a;
			// Now check every pitch
			for (int i = 0; i < sz; i++) {
				Pitch p1 = pitches1[i];
				// if there are no pitches in surface1[j] to compare, or if the ith pitch is a tie,
				// nothing to do
				if (p1 != null) {
					if (pitchFound(p1, surface2.notes.get(i2),
							i == 0 ? 1 : i == sz - 1 ? -1 : 0)) {
						bar[i] = 1;
						span[i] = 1;
						percent[i] += dProportion;
					}
				}
			}
			time2 += d2;
			time2a += d2a;
			i2++;
		}
		// If time2a went beyond time1a, compensate
		if (time2a > time1a + d1a) {
			i2--;
			time2 -= surface2.durations.get(i2);
		}

		// Make a second pass to find a bar-level match
		Metre m1 = surface1.metre;
		// Bar end time for the bar containing the note j (end time belongs to next bar)
		int barEnd1a = (m1.barStart(time1) + m1.barLength()) * durFactor1;
		// If there's a match within the bounds,
		// there's nothing to do; otherwise, try to match pitches later within the bar in surface 2.
		// i2b is the index that we iterate over within surface2
		for (int i = 0; i < sz; i++) {
			Pitch p1 = pitches1[i];
			// if we've already got a match in the measure, the ith pitch is a tie,
			// or there are no pitches in surface1[j] to compare, nothing to do
			if (p1 == null || bar[i] != 0) continue;
			// This pass rescans from the first surface 2 note of the current bar, so it can also
			// match notes before or after j within the same bar.
			int i2b = i2BarStart;
			// time is in lcm units
			int i2bTimea = i2BarStartTime * durFactor2;
			while (bar[i] == 0 && i2bTimea < barEnd1a) {
				if (pitchFound(p1, surface2.notes.get(i2b), i == 0 ? 1 : i == sz - 1 ? -1 : 0)) {
					bar[i] = 1;
				}
				i2bTimea += surface2.durations.get(i2b++) * durFactor2;
			}
		}
		// Advance to next note in surface1
		i1++;
		time1 += d1;
		
		// Update i2BarStart and i2BarStartTime if we're now beyond the current barEnd1
		if (time1 * durFactor1 >= barEnd1a) {
			i2BarStart = i2;
			i2BarStartTime = time2;
		}

		// Simple averages
		double barAve = 0.0, spanAve = 0.0, percentAve = 0.0;
		// The number of pitches compared
		int n = 0;
		for (int i = 0; i < sz; i++) {
			if (pitches1[i] != null) {
				barAve += bar[i];
				spanAve += span[i];
				percentAve += percent[i];
				n++;
				somethingToCompare = true;
			}
		}
		
		if (somethingToCompare)
			return new MeasureResult(barAve / n, spanAve / n, percentAve / n);
		else
			return null;
	}
	
	/** Return the pitches of the current note in surface 1 to compare; null entries are skipped */
	abstract Pitch[] pitchesToCompare(boolean matchTies);

	/** Whether the pitch was found starting in or overlapping the duration of the note
	 * 
	 * @param p The Pitch to look for
	 * @param notes The notes in surface 2 to search
	 * @param inner 1 for soprano, -1 for bass, 0 for inner: only test for match with the single note
	 * @return Whether the pitch was found
	 */
	abstract boolean pitchFound(Pitch p, List<SNote> notes, int inner);
	
	/** Return the index of the first note in surface 2 in the bar that contains time2 */
	int barStart2() {
		// This rounds time2 down to a bar start. The loop then steps back over whole durations and
		// stops at index 0 or at the first note starting at or before that bar start.
		int barStart2 = time2 - time2 % surface2.metre.barLength();
		int i2barStart = i2;
		int time2a = time2;
		while (time2a > barStart2 && i2barStart > 0)
			time2a -= surface2.durations.get(--i2barStart);
		return i2barStart;
	}
	
	class MeasureResult {
		double bar, span, percent;
		MeasureResult(double bar, double span, double percent) {
			this.bar = bar;
			this.span = span;
			this.percent = percent;
		}
	}
}
