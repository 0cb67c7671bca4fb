/*
 * Keeps a second parent count, nSUIParents, for a single-possibility set and pushes changes in it
 * down the reduction structure. A harmony's count reaching zero decrements the sets of its child
 * harmony pairs, and a pair's count reaching zero decrements both its harmonies' sets, so one drop
 * can ripple through several levels. Increments ripple along the same path, but only on the step
 * from zero to one.
 */
package norvaren;

import java.util.Iterator;

/**
 * This class manages a set of UrsatzPossibilities when there is only one.
 * It also manages a reference count of how many harmonies point to this object.
 */
public class UrsatzPossibilitySet1I extends UrsatzPossibilitySet1 {

	/**
	 * Zero or more counts parents; -1 marks the set as not all I, which allI reports and
	 * decrements leave untouched.
	 */
	short nSUIParents;

	UrsatzPossibilitySet1I(short nsups, short nsuIps) {
		super(nsups);
		nSUIParents = nsuIps;
	}

	@Override
	short nSUIParents() { return nSUIParents; }
	@Override
	boolean allI() { return (nSUIParents >= 0); }
	@Override
	void markNotAllI() { nSUIParents = -1; }

	@Override
	boolean decSUIParents(Segment s, Harmony h) {
		// Only a positive count is lowered, and only reaching zero cascades: from 2 nothing more
		// happens, from 1 the children are visited.
		if (nSUIParents > 0) {
			if (--nSUIParents == 0) {
				ReductionRecordSet rrs = s.childPairMap.getReductionRecords(h);
				if (rrs != null) {
					for (ReductionRecord rr : rrs) {
						SegmentPair sp = rr.segmentPair;
						Iterator<HarmonyPair> hpI =
								rr.childHarmonyPairIterator(h);
						while (hpI.hasNext()) {
							HarmonyPair hp = hpI.next();
							UrsatzPossibilitySet ups = hp.ups();
							if (ups != null) {
								ups.decSUIParents(sp, hp);
								// A pair set left with no parents of any kind is detached from its
								// pair.
								if (ups.isCompletelyEmpty())
									hp.removeUPs();
							}
						}
					}
				}
				// In a cell already pruned, a harmony with nothing left is dropped; if that
				// empties the child map the whole segment is deleted, otherwise the cell rechecks
				// its required context.
				if (s.cell.status.contains(MatrixCell.Status.URSATZPRUNED)
						&& this.isCompletelyEmpty()) {
					ChildPairMap cpm = s.childPairMap;
					cpm.removeHarmony(s, h);
					if (cpm.isEmpty())
						s.deleteNoUpdate();
					else
						s.cell.checkRequiredContext();
				}
				return true;
			}
		}
		return false;
	}

	@Override
	boolean decSUIParents(SegmentPair sp, HarmonyPair hp) {
		if (nSUIParents > 0) {
			if (--nSUIParents == 0) {
				UrsatzPossibilitySet ups = hp.firstHarmony.ups;
				if (ups != null) ups.decSUIParents(sp.firstSegment,
						hp.firstHarmony);
				ups = hp.secondHarmony.ups;
				if (ups != null) ups.decSUIParents(sp.secondSegment,
						hp.secondHarmony);
				return true;
			}
		}
		return false;
	}

	@Override
	boolean incSUIParents(Segment s, Harmony h) {
		// Starting from -1 the increment only reaches 0, so a marked set does not cascade.
		if (++nSUIParents == 1) {
			// A harmony may have no reduction records, as in the decrement path.
			ReductionRecordSet rrs = s.childPairMap.getReductionRecords(h);
			if (rrs != null) for (ReductionRecord rr : rrs) {
				SegmentPair sp = rr.segmentPair;
				Iterator<HarmonyPair> hpI = rr.childHarmonyPairIterator(h);
				while (hpI.hasNext()) {
					HarmonyPair hp = hpI.next();
					hp.incSUIParents(sp);
				}
			}
			return true;
		}
		return false;
	}

	@Override
	boolean incSUIParents(SegmentPair sp, HarmonyPair hp) {
		if (++nSUIParents == 1) {
			// Child harmonies without an UrsatzPossibilitySet
			// get one now.
			Harmony h = hp.firstHarmony;
			if (h.ups == null)
				h.ups = new UrsatzPossibilitySet1NotI((short) 0);
			h.ups.incSUIParents(sp.firstSegment, h);
			h = hp.secondHarmony;
			if (h.ups == null)
				h.ups = new UrsatzPossibilitySet1NotI((short) 0);
			h.ups.incSUIParents(sp.secondSegment, h);
			return true;
		}
		return false;
	}

	@Override
	boolean isCompletelyEmpty() {
		return (nSUParents == 0) && (nSUIParents <= 0);
	}

	@Override
	public UrsatzPossibilitySet clone() {
		return new UrsatzPossibilitySet1I(nSUParents, nSUIParents);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof UrsatzPossibilitySet1I) {
			UrsatzPossibilitySet1I ups = (UrsatzPossibilitySet1I) o;
			return ((nSUParents == ups.nSUParents)
					&& (nSUIParents == ups.nSUIParents));
		} else
			return false;
	}

	@Override
	public int hashCode() {
		int hash = 5;
		hash = 37 * hash + this.nSUIParents;
		return hash;
	}
}
