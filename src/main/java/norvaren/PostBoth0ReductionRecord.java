package norvaren;

/**
 * Reduction record for 0-level segment with both pre- & post-context.
 * 
 * In this record, we know the post-context; the pre-context is the empty set.
 */
public class PostBoth0ReductionRecord extends Both0ReductionRecord {
    PitchSet postcontext;
    
    PostBoth0ReductionRecord(PitchSet post) { postcontext = post; }
    
    /**
     * The pre-context is always the shared emptySet.
     */
    @Override PitchSet precontext() { return emptySet; }
    @Override PitchSet postcontext() { return postcontext; }
}
