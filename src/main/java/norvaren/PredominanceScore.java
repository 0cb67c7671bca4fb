package norvaren;

/**
 * The SegmentAnnotation holding the score computed by PredominanceScoring.
 * @see SegmentAnnotation, PredominanceScoring
 */
public class PredominanceScore extends SegmentAnnotation {
	
	/**
	 * Written by PredominanceScoring.score; annotate() throws, so this annotation does not compute
	 * its own value.
	 */
	float score;
	/* (non-Javadoc)
	 * @see norvaren.SegmentAnnotation#annotate(norvaren.Segment)
	 */
	@Override
	public void annotate(Segment s) {
		throw new UnsupportedOperationException("Not supported yet.");
	}
	
}
