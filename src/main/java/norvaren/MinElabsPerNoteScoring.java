/*
 * Scoring method that reads a segment's note count and checks for child pairs, storing no score.
 */
package norvaren;

public class MinElabsPerNoteScoring extends ScoringMethod {

  @Override
  protected void score (Segment s) {
    int n = s.sNotes.size();
    if (n == 0) {
      @SuppressWarnings("unused")
      float f = 0F;
    }
    // The null test comes first, so size() is never called on a missing map.
    if (s.childPairMap != null && s.childPairMap.size() != 0) {
      
    }
  }
  
}
