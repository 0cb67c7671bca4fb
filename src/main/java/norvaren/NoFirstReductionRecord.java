/*
 * FirstReductionRecord whose precontext and postcontext both return the inherited emptySet.
 */
package norvaren;

public class NoFirstReductionRecord extends FirstReductionRecord {

    @Override
    PitchSet precontext() {
        return emptySet;
    }

    @Override
    PitchSet postcontext() {
        return emptySet; 
    }

}
