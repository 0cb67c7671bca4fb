package norvaren;

/**
 * Reduction record for second segment with post-context.
 * 
 * In this record, we know the post-context; the pre-context is the empty set.
 */
public class PostSecondReductionRecord extends SecondReductionRecord {
    PitchSet postcontext;
    
    PostSecondReductionRecord(PitchSet post) { postcontext = post; }
    
    /**
     * The pre-context is fixed at emptySet.
     */
    @Override PitchSet precontext() { return emptySet; }
    @Override PitchSet postcontext() { return postcontext; }
}
