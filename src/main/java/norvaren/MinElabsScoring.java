/*
 * Scoring method that looks up a segment's annotation, using it only when it is a MinElabsScore.
 */
package norvaren;

public class MinElabsScoring extends ScoringMethod {

  @Override
  protected void score(Segment s) {
    MinElabsScore score;
    // instanceof is false for a null annotation, so the cast cannot fail.
    if (s.annotation instanceof MinElabsScore) {
      score = (MinElabsScore) s.annotation;
    }
  }
  
}
