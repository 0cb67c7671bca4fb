/*
 * SecondReductionRecord whose precontext and postcontext both return the inherited emptySet.
 */
package norvaren;

public class NoSecondReductionRecord extends SecondReductionRecord {

    @Override
    PitchSet precontext() {
        return emptySet; 
    }
    
    @Override
    PitchSet postcontext() {
        return emptySet;
    }
}
