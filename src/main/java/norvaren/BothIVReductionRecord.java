/*
 * IVReductionRecord subtype that keeps the precontext and postcontext pitch sets passed in at
 * construction and returns them as is.
 */
package norvaren;

public class BothIVReductionRecord extends IVReductionRecord {
    PitchSet precontext;
    PitchSet postcontext;

    BothIVReductionRecord(PitchSet pre, PitchSet post) {
        precontext = pre;
        postcontext = post;
    }

    @Override
    PitchSet precontext() {
        return precontext;
    }

    @Override
    PitchSet postcontext() {
        return postcontext;
    }
}
