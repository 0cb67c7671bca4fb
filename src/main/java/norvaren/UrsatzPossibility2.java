/*
 * Views one slot of an UrsatzPossibilitySet2: first, last and the parent count are read and
 * written in that set's arrays at index, so changes land in the set.
 */
package norvaren;

public class UrsatzPossibility2 extends UrsatzPossibility {

	UrsatzPossibilitySet2 ups;
	int index;

	UrsatzPossibility2(UrsatzPossibilitySet2 ups, int index) {
		this.ups = ups;
		this.index = index;
	}

	int first() { return ups.possibilities[index] >> 8; }

	int last() { return ups.possibilities[index] & 0xFF; }

	int nParents() { return ups.nParents[index]; }

	boolean incParents() { return ++ups.nParents[index] == 1; }

	boolean decParents() { return --ups.nParents[index] == 0; }

	short toShort() { return ups.possibilities[index]; }

}
