package norvaren;

import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedMap;

/**
 * An iterator over {@link ParentRecord ParentRecords} satisfying given {@link SegmentPair} and {@link HarmonyPair} constraints.
 * It iterates over the Segments of the given {@link MatrixCell} whose pitches are all contained in the pitches of the
 * SegmentPair. For each such Segment, it iterates over the entries of its {@link ReductionChildPairMap} from the lesser
 * child Harmony of the HarmonyPair upwards. For each such Harmony, it iterates over the
 * {@link ReductionRecord ReductionRecords} for the SegmentPair that the Harmony accepts for the HarmonyPair.
 * <p>
 * {@link #hasNextH()} and {@link #nextH()} skip to the next Harmony instead of returning further
 * ParentRecords for the Harmony of the last returned ParentRecord.
 */
public class ParentRecordIterator implements Iterator<ParentRecord> {

	SegmentPair sp;
	HarmonyPair hp;
	PitchSet spPitches;
	PitchClassSet cph;
	/** Iterator over Segments at the cell where the parents are sought. */
	Iterator<Segment> segI;
	/** Iterator over Harmony/ReductionRecordSet pairs associated with {@link ParentRecordIterator#s}. */
	Iterator<Map.Entry<Harmony,ReductionRecordSet>> chpI = null;
	/** Iterator over the ReductionRecords of {@link ParentRecordIterator#rrs} for {@link ParentRecordIterator#sp}. */
	Iterator<ReductionRecord> rrI = null;
	/** Current Segment. */
	Segment s = null;
	/** Current Harmony from {@link ReductionChildPairMap}. */
	Harmony h = null;
	/** Current ReductionRecord. */
	ReductionRecord rr = null;
	/** ReductionRecords associated with the current Harmony. */
	ReductionRecordSet rrs = null;
	/** ready ParentRecord */
	ParentRecord nextPR = null;
	/** ParentRecord most recently returned */
	ParentRecord lastPR = null;

	/**
	 * Builds the union of both segments' pitches once, so each candidate Segment is checked with
	 * one containsAll against it.
	 */
	ParentRecordIterator(MatrixCell cell, SegmentPair sp, HarmonyPair hp) {
		this.sp = sp;
		this.hp = hp;
		spPitches = sp.firstSegment.sNotes.asPitchSet();
		spPitches.addAll(sp.secondSegment.sNotes.asPitchSet());
		// Picks the lesser child Harmony; on a tie (compareTo not -1) the second is used. The
		// tailMap from it covers every Harmony at or above that one.
		cph = (hp.firstHarmony.compareTo(hp.secondHarmony) == -1) ? hp.firstHarmony : hp.secondHarmony;
		segI = cell.segments.iterator();
	}

	/**
	 * Advances rrI to the next record that h accepts for hp and stages it in nextPR. Needs rrI, h
	 * and s set by getNextH and getNextS.
	 */
	boolean getNextRR() {
		while (rrI.hasNext()) {
			rr = rrI.next();			
			if (h.isChildRRHP(rr, hp)) {
				nextPR = new ParentRecord(s, h, rr);
				return true;
			}
		}
		return false;
	}

	/** Finds the next Harmony of the current {@link Segment} with a matching ReductionRecord.
	 * Sets {@link #h}, {@link #rrs} and {@link #rrI}.
	 * @return {@code true} if a record was found.
	 */
	boolean getNextH() {
		while (chpI.hasNext()) {
			Map.Entry<Harmony,ReductionRecordSet> chpMe = chpI.next();
			h = chpMe.getKey();
			rrs = chpMe.getValue();
			// Only records for sp are scanned; an empty subset makes getNextRR fail at once and
			// the loop moves to the next Harmony.
			rrI = rrs.subset(sp).iterator();
			if (getNextRR())
				return true;
		}
		return false;
	}

	/** Iterates over Segments until finds one with some matching ReductionRecord.
	 * Sets {@link #s}, {@link #chpI}, {@link #h}, {@link #rrs} and {@link #rrI}.
	 * @return {@code true} if found.
	 */
	boolean getNextS() {
		while (segI.hasNext()) {
			s = segI.next();
			// A Segment qualifies only if none of its pitches lie outside the pair's pitches. An
			// empty Segment always qualifies.
			if (spPitches.containsAll(s.sNotes.asPitchSet())) {
				// The cast requires childPairMap to be a ReductionChildPairMap here; any other
				// type throws ClassCastException.
				SortedMap<Harmony,ReductionRecordSet> possChilds = ((ReductionChildPairMap)s.childPairMap).tailMap(new Harmony(cph));
				if (!possChilds.isEmpty()) {
					chpI = possChilds.entrySet().iterator();
					if (getNextH()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Resumes at the deepest open level: records of the current Harmony first, then later
	 * Harmonies, then later Segments. A staged nextPR is returned without advancing.
	 */
	public boolean hasNext() {
		if (nextPR != null)
			return true;
		if (rrI != null && getNextRR())
			return true;
		if (chpI != null && getNextH())
			return true;
		return getNextS();
	}

	/** Returns {@code true} if there is a ParentRecord for a Harmony other than the Harmony
	 * of the last returned ParentRecord, skipping remaining records of that Harmony. */
	public boolean hasNextH() {
		if (lastPR == null)
			return hasNext();
		if (nextPR != null) {
			// A staged record for the same Harmony is dropped by moving on to the next Harmony, or
			// failing that the next Segment.
			if (lastPR.harmony == nextPR.harmony)
				return getNextH() ? true : getNextS();
			return true;
		}
		if (chpI != null && getNextH())
			return true;
		return getNextS();
	}

	/** Returns {@code true} if there is another ParentRecord with the same
	 * {@link ParentRecord#harmony Harmony} as the last returned ParentRecord. */
	public boolean hasNextRRForH() {
		if (lastPR == null)
			return hasNext();
		// When a record is already staged, no further searching is done; the answer is only
		// whether it shares the last Harmony.
		if (nextPR != null)
			return (lastPR.harmony == nextPR.harmony);
		// Searches only within the current Harmony's records, and so never crosses to another
		// Harmony or Segment.
		return getNextRR();
	}

	public ParentRecord next() {
		if (nextPR == null && !hasNext())
			throw new NoSuchElementException();
		lastPR = nextPR;
		nextPR = null;
		return lastPR;
	}

	/** Returns the first ParentRecord for the next Harmony for which any ParentRecords exist,
	 * skipping the remaining ParentRecords of the current Harmony. */
	public ParentRecord nextH() {
		if (nextPR == null && !hasNextH())
			throw new NoSuchElementException();
		// Covers a record staged by hasNext or hasNextRRForH for the same Harmony: hasNextH
		// replaces it with one for a different Harmony.
		if (lastPR != null && lastPR.harmony == nextPR.harmony && !hasNextH())
			throw new NoSuchElementException();
		lastPR = nextPR;
		nextPR = null;
		return lastPR;
	}
		
	/** Removes the ReductionRecord of the last returned ParentRecord. If no records remain for its Harmony,
	 * the Harmony is removed from the current Segment, and if the Segment has no Harmonies left, the Segment is removed.
	 * @return the removed Segment, Harmony or ReductionRecord, whichever is the largest removed unit
	 */
	public Object removeP() { // tell what was invalidated
		// Removal is only allowed while nothing is staged, since the iterators still point at the
		// last returned record. After any hasNext call it throws IllegalStateException.
		if (nextPR == null) {
			rrI.remove();
			// Removes the Harmony only when the sp subset is exhausted and the whole
			// ReductionRecordSet is empty, so records for other SegmentPairs keep it alive.
			if (!rrI.hasNext() && rrs.isEmpty()) { // no more RRs for this Harmony
				chpI.remove(); // remove possibleChildHarmony at this Segment
				if (s.childPairMap.isEmpty()) { // no more Harmonies at this Segment
					segI.remove();
					return s;
				}
				return h;
			}
			return rr;
		}
		throw new IllegalStateException();
	}
		
	/** Removes the last ParentRecord's {@link Harmony} and all of its associated ReductionRecords,
	 * marking them {@link ReductionRecord#noLongerValid(Harmony) no longer valid} for the Harmony.
	 * If the Segment has no Harmonies left, the Segment is removed.
	 * @return the removed Segment or Harmony
	 */
	public Object removeH() { // tell what was invalidated
		// Same precondition as removeP: rrs, chpI and segI must still refer to the last returned
		// record.
		if (nextPR == null) {
			// Every record of the Harmony is marked, not only those for sp.
			for (ReductionRecord rr : rrs) 
				rr.noLongerValid(h);
			chpI.remove(); // remove possibleChildHarmony at this Segment
			if (s.childPairMap.isEmpty()) { // no more Harmonies at this Segment
				segI.remove();
				return s;
			}
			return h;
		}
		throw new IllegalStateException();
	}
		
	/**
	 * Standard Iterator removal acts on the single record, as removeP does.
	 */
	public void remove() {
		removeP();
	}
}
