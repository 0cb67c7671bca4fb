/*
 * A FirstReductionRecord that keeps the precontext passed to its constructor, while postcontext()
 * returns the inherited emptySet.
 */
package norvaren;

public class PreFirstReductionRecord extends FirstReductionRecord {

	PitchSet precontext;

	PreFirstReductionRecord(PitchSet pre) {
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
