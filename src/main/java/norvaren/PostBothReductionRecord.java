package norvaren;

/**
 * Reduction record with both pre- & post-context.
 * 
 * In this record, we know the post-context; the pre-context is the empty set.
 */
public class PostBothReductionRecord extends BothReductionRecord {
    PitchSet postcontext;
    
    PostBothReductionRecord(PitchSet post) {           
        postcontext = post;
    }

    
    /**
     * The pre-context is always the empty set; only the post-context is stored.
     */
    @Override PitchSet precontext() { 
//<editor-fold defaultstate="collapsed" desc="precontext()">
        return emptySet;
//</editor-fold>
    }
    @Override PitchSet postcontext() { return postcontext; }
}
