/*
 * Keeps a second parent count, nSUIParents, for a set of possibilities held in sorted parallel
 * arrays, and pushes changes in it down the reduction structure. Lowering a harmony's count to
 * zero decrements the sets of its child harmony pairs, which decrement both harmonies of each pair
 * when their own counts hit zero. Raising a count from zero to one spreads increments along the
 * same path.
 */
package norvaren;

import java.util.Arrays;
import java.util.Iterator;

/**
 * This class manages a set of UrsatzPossibilities kept in a sorted array.
 * It also manages a reference count of how many harmonies point to this object.
 */
public class UrsatzPossibilitySet2I extends UrsatzPossibilitySet2 {

	short nSUIParents;

	UrsatzPossibilitySet2I(short[] ps, short[] nps, short nsups, short nsuIps) {
		super(ps, nps, nsups);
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
								if (ups.isCompletelyEmpty())
									hp.removeUPs();
							}
						}
					}
				}
				// The harmony is removed only after the cell is pruned and this set has no parents
				// and no possibilities left; an emptied child map deletes the segment.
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
		// A harmony may have no reduction records, as in the decrement path.
		if (++nSUIParents == 1) {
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
			// A fresh child set is the NotI variant with zero parents, whose incSUIParents does
			// nothing, so the cascade stops at that harmony.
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
		// Both counts must be spent and the possibility arrays empty for the set to count as
		// empty.
		return (nSUParents == 0) && (nSUIParents <= 0) && this.isEmpty();
	}

	@Override
	public UrsatzPossibilitySet clone() {
		// The arrays are copied so the clone can add or remove possibilities without changing this
		// set.
		return new UrsatzPossibilitySet2I(
				Arrays.copyOf(possibilities, possibilities.length),
				Arrays.copyOf(nParents, nParents.length),
				nSUParents,
				nSUIParents);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof UrsatzPossibilitySet2I) {
			UrsatzPossibilitySet2I ups = (UrsatzPossibilitySet2I) o;
			return (Arrays.equals(possibilities, ups.possibilities)
					&& (nSUParents == ups.nSUParents)
					&& (nSUIParents == ups.nSUIParents));
		} else
			return false;
	}

	@Override
	public int hashCode() {
		// The hash uses only the possibilities, which equal sets always share, so it stays
		// consistent with equals.
		int hash = 3;
		hash = 89 * hash + (this.possibilities != null ?
				Arrays.hashCode(this.possibilities) : 0);
		return hash;
	}
}
