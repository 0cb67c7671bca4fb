package norvaren;

import java.util.Iterator;

/**
 * A span of Urlinie pitches, first to last, with a count of parents that still need it; equality,
 * hashing and ordering use only first and last.
 */
public abstract class UrsatzPossibility implements Comparable<UrsatzPossibility> {

	/**
	 * Sentinel for the all-I possibility; isAllI compares by identity, so an equal (MIN_VALUE,0)
	 * instance made elsewhere is not allI.
	 */
	static UrsatzPossibility
	allI = new UrsatzPossibility1(Integer.MIN_VALUE,0);

	abstract int first();
	abstract int last();
	abstract int nParents();
	/* Return true iff nParents goes from 0 to 1, else return false. */
	abstract boolean incParents();
	/* Return true iff nParents goes from 1 to 0, else return false. */
	abstract boolean decParents();
	abstract short toShort();

	public boolean equals(Object o) {
		if (o instanceof UrsatzPossibility) {
			UrsatzPossibility up = (UrsatzPossibility) o;
			return (up.first() == first() && up.last() == last());
		} else return false;
	}

	boolean isSingle() {
		return (first() == last());
	}

	boolean isAllI() {
		return (this==allI);
	}

	/* If old nParents was 0 and new is 1,
	 * increment nParents of all appropriate children. */
	void incParents(HarmonyPair hp) {
		if (incParents()) {
			if (hp.firstHarmony.ups!=null
			 && hp.secondHarmony.ups!=null) {
				for (UrsatzPossibility up1 : hp.firstHarmony.ups) {
					if (up1.first()==first() && up1.last()>last()) {
						for (UrsatzPossibility up2 : hp.secondHarmony.ups) {
							if (areChildren(up1, up2)) {
								up1.incParents();
								up2.incParents();
							}
						}
					}
				}
			}
		}
	}

	/* If old nParents was 1 and new is 0, propagate the decrement
	 * to the children in the given SegmentPair and HarmonyPair.
	 * Return true iff done.
	 */
	boolean decParents(SegmentPair sp, HarmonyPair hp) {
		if (decParents()) {
			propagateDecParent(sp, hp);
			return true;
		} else return false;
	}

	/* Do decParents on all appropriate UPs associated with
	 * the given Segment.
	 * If the resulting nParents of any UP is 0,
	 * remove that UP from that Harmony.
	 * If a HarmonyPair ends up with a completely empty set,
	 * remove the set from that HarmonyPair.
	 */
	void propagateDecParent(Segment s, Harmony h) {
		ReductionRecordSet rrs = s.childPairMap.getReductionRecords(h);
		if (rrs != null) {
			for (ReductionRecord rr : rrs) {
				SegmentPair sp = rr.segmentPair;
				Iterator<HarmonyPair> hpI = rr.childHarmonyPairIterator(h);
				while (hpI.hasNext()) {
					HarmonyPair hp = hpI.next();
					UrsatzPossibilitySet ups = hp.ups();
					if (ups!=null) {
						// A single-note span has no child spans to find, so the decrement goes to
						// the super Ursatz counts instead.
						if (isSingle()) {
							MatrixCell cell = s.cell;
							// Cells on the anti-diagonal (column+row = matrix size-1) hold the I
							// Stufe, so they use the I-specific counter.
							if (cell.column+cell.row
							  ==cell.reductionMatrix.matrix.length-1)
								ups.decSUIParents(sp, hp);
							else
								ups.decSUParents(sp, hp);
						} else {
							Iterator<UrsatzPossibility> upI = ups.iterator();
							boolean upFound = false;
							while (!upFound && upI.hasNext()) {
								UrsatzPossibility up = upI.next();
								// equals matches on first and last only, so this finds the entry
								// in ups standing for the same span.
								if (up.equals(this)
								 && up.decParents(rr.segmentPair, hp)) {
									upFound = true;
									// Only the first matching span is decremented; the loop stops
									// once decParents reports it reached zero.
									ups.remove(up);
								}
							}
						}
						// Once a child pair has no spans and no super Ursatz parents left, its set
						// is detached so later walks skip it.
						if (ups.isCompletelyEmpty()) hp.removeUPs();
					}
				}
			}
		}
	}

	/* Do decParents on all appropriate UPs associated with
	 * the child of this UrsatzPossibility
	 * in the given SegmentPair and HarmonyPair.
	 * If the resulting nParents of any UP is 0 and its cell is PRUNED,
	 * remove that UP from the UrsatzPossibilitySet of the corresponding
	 * Harmony.
	 * If a Harmony ends up with no UrsatzPossibilities
	 * and its cell has status URSATZPRUNED,
	 * remove that Harmony, and the Segment if nothing is left.
	 */
	void propagateDecParent(SegmentPair sp, HarmonyPair hp) {
		Segment s1 = sp.firstSegment, s2 = sp.secondSegment;
		Harmony h1 = hp.firstHarmony, h2 = hp.secondHarmony;
		MatrixCell cell1 = s1.cell, cell2 = s2.cell;
		UrsatzPossibilitySet ups1 = h1.ups, ups2 = h2.ups;
		if (ups1 != null && ups2 != null) {
			Iterator<UrsatzPossibility> up1I = ups1.iterator();
			while (up1I.hasNext()) {
				UrsatzPossibility up1 = up1I.next();
				// Only spans sharing this span's first pitch and ending above its last can have
				// this span as first child.
				if (up1.first() == first() && up1.last() > last()) {
					Iterator<UrsatzPossibility> up2I = ups2.iterator();
					boolean up2Found = false;
					while (!up2Found && up2I.hasNext()) {
					UrsatzPossibility up2 = up2I.next();
						// areChildren also checks up2 ends where this span ends, so at most one
						// up2 is taken for each up1.
						if (areChildren(up1,up2)) {
						up2Found = true;
							if (up1.decParents()
							&& cell1.status.contains(MatrixCell.Status.PRUNED)) {
								// up1 is dropped through the iterator, which keeps the outer loop
								// over ups1 valid.
								up1I.remove();
								up1.propagateDecParent(s1, h1);
							}
							if (up2.decParents()
							&& cell2.status.contains(MatrixCell.Status.PRUNED)) {
								up2.propagateDecParent(s2, h2);
								// up2 is removed through the set, not up2I; up2Found ends that
								// inner loop at once, so up2I is not used again.
								ups2.remove(up2);
							}
					}
				}
			}
		}
		// These steps read ups1 and ups2 directly, so both must be non-null, which only the
		// enclosing check guarantees.
		if (s1.cell.status.contains(MatrixCell.Status.URSATZPRUNED)
		&& ups1.isCompletelyEmpty()) {
			ChildPairMap cpm = s1.childPairMap;
			cpm.removeHarmony(s1, h1);
			if (cpm.isEmpty()) s1.deleteNoUpdate();
			else s1.cell.checkRequiredContext();
		}
		if (s2.cell.status.contains(MatrixCell.Status.URSATZPRUNED)
		&& ups2.isCompletelyEmpty()) {
			ChildPairMap cpm = s2.childPairMap;
			cpm.removeHarmony(s2, h2);
			if (cpm.isEmpty()) s2.deleteNoUpdate();
			else s2.cell.checkRequiredContext();
		}
		}
	}

	/**
	 * up1 and up2 are children of this span when they split it with a step of 1 or 2 between them,
	 * e.g. 7-5 and 4-2 for span 7-2.
	 */
	boolean areChildren(UrsatzPossibility up1, UrsatzPossibility up2) {
		int i = up1.last() - up2.first();
		return (i==1 || i==2)
		 && up1.first()==first() && up2.last()==last();
	}

	/* Create a new UrsatzPossibility1 from the union (join) of this
	 * possibility with the given possibility.
	 * Can be done iff the difference between the last number of this
	 * possibility and the first number of the other is 1 or 2;
	 * otherwise returns null.
	 */
	UrsatzPossibility join(UrsatzPossibility up) {
		// Spans descend, so last minus next first is the gap; 5-4 joined with 2-1 gives gap 2 and
		// span 5-1.
		int i = last() - up.first();
		if (i==1 || i==2) 
			return new UrsatzPossibility1(first(), up.last());
		return null;
	}

	public String toString() {
		return (first() + "-" + last() + ":" + nParents());
	}

	public int hashCode() {
		return first()*57 + last();
	}

	public int compareTo(UrsatzPossibility up) {
		int i1 = first(), i2 = up.first();
		// Sorts by descending first, then descending last, matching the descending pitch order of
		// spans.
		if (i2<i1) return -1;
		else if (i2>i1) return 1;
		else {
			i1 = last(); i2 = up.last();
			if (i2<i1) return -1;
			else if (i2>i1) return 1;
			else return 0;
		} 
	}
}
