package norvaren;

/**
 * An IVReductionRecord that has a precontext and no postcontext
 * @see IVReductionRecord
 */
public class PreIVReductionRecord extends IVReductionRecord {
	/**
	 * Returned as given by precontext(); the postcontext is always the empty set, so
	 * PostcontextMeasure skips these records.
	 */
	PitchSet precontext;

	PreIVReductionRecord(PitchSet pre) {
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
