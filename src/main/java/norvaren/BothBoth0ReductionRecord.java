/*
 * Both0ReductionRecord subtype that stores the two pitch sets given to its constructor and returns
 * those same references as precontext and postcontext.
 */
package norvaren;

public class BothBoth0ReductionRecord extends Both0ReductionRecord {

    PitchSet precontext;
    PitchSet postcontext;

    BothBoth0ReductionRecord(PitchSet pre, PitchSet post) {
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
