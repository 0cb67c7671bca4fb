/*
 * For any matrix, init on a reduction measure calls TableCompletionPattern.init with 4 and 2.
 */
package norvaren;

public abstract class ReductionMeasure extends Measure {

	@Override
	void init(ReductionMatrix rm) {
		TableCompletionPattern.init(4,2);  
		
	}
}
