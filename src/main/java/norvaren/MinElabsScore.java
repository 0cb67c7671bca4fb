/*
 * Segment annotation holding a float score; annotate always throws UnsupportedOperationException.
 */
package norvaren;

public class MinElabsScore extends SegmentAnnotation {
  float score;

  @Override
  public void annotate(Segment s) {
    throw new UnsupportedOperationException("Not supported yet.");
  }
  
}
