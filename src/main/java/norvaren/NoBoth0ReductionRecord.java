/*
 * Both0ReductionRecord whose precontext and postcontext both return the inherited emptySet.
 */
package norvaren;

public class NoBoth0ReductionRecord extends Both0ReductionRecord {
    
    @Override
    PitchSet precontext() {
        return emptySet; 
    }
    
    @Override
    PitchSet postcontext() {
        return emptySet;
    }
}
