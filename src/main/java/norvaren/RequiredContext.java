/*
 * Pairs a set of precontexts with a set of postcontexts, compared and hashed on both together so
 * that equal pairs match in hash-based collections.
 */
package norvaren;

public class RequiredContext {

  MinimalPitchSetSet precontexts; 
  
  MinimalPitchSetSet postcontexts;

  RequiredContext(MinimalPitchSetSet pre, MinimalPitchSetSet post) {
    precontexts = pre; postcontexts = post;
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof RequiredContext) {
      RequiredContext rc = (RequiredContext) obj;
      return precontexts.equals(rc.precontexts) && postcontexts.equals(rc.postcontexts);
    }
    else {
      return false;
    }
  }
  
  @Override
  public int hashCode() {
    int hash = 7;
    hash = 41 * hash + (this.precontexts != null ? this.precontexts.hashCode() : 0);
    hash = 41 * hash + (this.postcontexts != null ? this.postcontexts.hashCode() : 0);
    return hash;
  }

  /**
   * Both sides must contain the empty set; one side alone is not enough.
   */
  boolean isEmpty() {
    return precontexts.containsEmptySet() && postcontexts.containsEmptySet();
  }

}
