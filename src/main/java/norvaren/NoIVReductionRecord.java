/*
 * IVReductionRecord whose precontext and postcontext both return the inherited emptySet.
 */
package norvaren;

public class NoIVReductionRecord extends IVReductionRecord {
    @Override
    PitchSet precontext() {
        return emptySet;
    }
    
    @Override
    PitchSet postcontext() {
        return emptySet;
    }
}
