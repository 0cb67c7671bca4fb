/*
 * A Both0ReductionRecord that keeps the precontext passed to its constructor, while postcontext()
 * returns the inherited emptySet.
 */
package norvaren;

public class PreBoth0ReductionRecord extends Both0ReductionRecord {

	PitchSet precontext;

	PreBoth0ReductionRecord(PitchSet pre) {
		super();
		precontext = pre;
	}
	@Override
	PitchSet precontext() {
		return precontext;
	}
	@Override
	PitchSet postcontext() {
		return emptySet;
	}
}
