package norvaren;

/**
 * This class manages a set of UrsatzPossibilities when there is only one.
 * It also manages a reference count of how many harmonies point to this object.
 */
public class UrsatzPossibilitySet1NotI extends UrsatzPossibilitySet1 {

	UrsatzPossibilitySet1NotI(short nsups) {
		super(nsups);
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
	boolean isCompletelyEmpty() { return nSUParents == 0; }

	@Override
	public UrsatzPossibilitySet clone() {
		return new UrsatzPossibilitySet1NotI(nSUParents);
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof UrsatzPossibilitySet1NotI) {
			UrsatzPossibilitySet1NotI ups = (UrsatzPossibilitySet1NotI) o;
			return (nSUParents == ups.nSUParents);
		} else
			return false;
	}

	@Override
	public int hashCode() {
		return nSUParents;
	}
}
