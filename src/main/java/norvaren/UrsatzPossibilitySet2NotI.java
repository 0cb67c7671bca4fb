package norvaren;

import java.util.Arrays;

/**
 * This class manages a set of UrsatzPossibilities kept in a sorted array.
 * It also manages a count of how many harmonies point to this object.
 */
public class UrsatzPossibilitySet2NotI extends UrsatzPossibilitySet2 {

	UrsatzPossibilitySet2NotI(short[] ps, short[] nps, short nsups) {
		super(ps, nps, nsups);
	}

	@Override
	short nSUIParents() { return -1; }
	@Override
	boolean allI() { return false; }
	@Override
	void markNotAllI() { /* nothing to do */ }

	@Override
	boolean decSUIParents(Segment s, Harmony h) {
		return false;	// nothing to do
	}

	@Override
	boolean decSUIParents(SegmentPair sp, HarmonyPair hp) {
		return false;	// nothing to do
	}

	@Override
	boolean incSUIParents(Segment s, Harmony h) {
		return false;	// nothing to do
	}

	@Override
	boolean incSUIParents(SegmentPair sp, HarmonyPair hp) {
		return false;	// nothing to do
	}

	@Override
	boolean isCompletelyEmpty() {
		// Empty only with no parents and no possibilities left.
		return (nSUParents == 0) && this.isEmpty();
	}

	@Override
	public UrsatzPossibilitySet clone() {
		// Copies both arrays so the clone and the original can change independently.
		return new UrsatzPossibilitySet2NotI(
				Arrays.copyOf(possibilities, possibilities.length),
				Arrays.copyOf(nParents, nParents.length),
				nSUParents);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof UrsatzPossibilitySet2NotI) {
			UrsatzPossibilitySet2NotI ups = (UrsatzPossibilitySet2NotI) o;
			return (Arrays.equals(possibilities, ups.possibilities)
					&& (nSUParents == ups.nSUParents));
		} else
			return false;
	}

	@Override
	public int hashCode() {
		int hash = 3;
		hash = 89 * hash + (this.possibilities != null ?
				Arrays.hashCode(this.possibilities) : 0);
		return hash;
	}
}
