package norvaren;

/**
 * Reduction record for first segment with post-context.
 * 
 * In this record, we know the post-context, and the pre- context is the empty set.
 */
public class PostFirstReductionRecord extends FirstReductionRecord {
    PitchSet postcontext;
    
    PostFirstReductionRecord(PitchSet post) { postcontext = post; }
    
    /**
     * The pre-context is fixed at emptySet.
     */
    @Override PitchSet precontext() { return emptySet; }
    @Override PitchSet postcontext() { return postcontext; }
}
