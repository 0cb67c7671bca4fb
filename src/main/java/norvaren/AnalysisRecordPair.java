/*
 * Holds one extension result: the best record and an optional remainder.
 */
package norvaren;

public class AnalysisRecordPair {

	AnalysisRecord best;
	AnalysisRecord rest;

	AnalysisRecordPair(AnalysisRecord best, AnalysisRecord rest) {
		this.best = best;
		this.rest = rest;
	}
	
}
