package norvaren;

/**
 * IV reduction record with post-context.
 * 
 * In this record, we know the post-context; the pre-context is the empty set.
 */
public class PostIVReductionRecord extends IVReductionRecord {
    PitchSet postcontext;
    
    PostIVReductionRecord(PitchSet post) { postcontext = post; }
    
    /**
     * The pre-context is always emptySet.
     */
    @Override PitchSet precontext() { return emptySet; }
    @Override PitchSet postcontext() { return postcontext; }
}
