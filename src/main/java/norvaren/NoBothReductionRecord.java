/*
 * BothReductionRecord whose precontext and postcontext both return the inherited emptySet.
 */
package norvaren;

public class NoBothReductionRecord extends BothReductionRecord {

    @Override
    PitchSet precontext() {
        return emptySet;
    }

    @Override
    PitchSet postcontext() {
        return emptySet;
    }

}
