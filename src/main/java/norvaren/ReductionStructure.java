package norvaren;

/**
 * A <code>ReductionStructure</code> combines the basic <code>Harmony</code>
 * with plateau and bass indications;  pre- and post-contexts;
 * <code>Inheritance</code>;  definite <code>SNote</code>s.
 */
public class ReductionStructure implements Comparable<ReductionStructure>, Cloneable{
  
  /** the basic harmony to be analyzed */
  PitchClassSet harmony;
  
  /** the degrees above the tonic for plateau and bass, and context
   * for interpreting them.
   */
  Context context;
  
  /** top, bottom, both or neither top nor bottom inherited */
  Inheritance inheritance;
  
  /** notes from elsewhere in the segment to help with the analysis. */
  SNoteSet definiteNotes;
  
  ReductionStructure(
          PitchClassSet h,
          Context c,
          Inheritance i,
          ReductionStructure2 rs2){
    harmony = h;
    context = c;
    inheritance = i;
    definiteNotes = rs2.definiteNotes;
  }
  
  private ReductionStructure(
          PitchClassSet h,
          Context c,
          Inheritance i,
          SNoteSet dn)
  { harmony = h; context = c; inheritance = i; definiteNotes = dn;}
  
  /**
   * The order is harmony, then context, then inheritance, then definiteNotes, matching equals so
   * that compareTo is 0 exactly when equals holds.
   */
  public int compareTo(ReductionStructure rs){
    int i = harmony.compareTo(rs.harmony);
    if (i != 0) return i;
    i = context.compareTo(rs.context);
    if (i != 0) return i;
    i = inheritance.compareTo(rs.inheritance);
    if (i != 0) return i;
    return definiteNotes.compareTo(rs.definiteNotes);
  }
  
  public boolean equals(Object obj){
    
    if (obj == this) return true;
    if (obj instanceof ReductionStructure) {
	ReductionStructure rs = (ReductionStructure) obj;
        return harmony.equals(rs.harmony)
		&& context.equals(rs.context)
		&& inheritance.equals(rs.inheritance)
		&& definiteNotes.equals(rs.definiteNotes);
    }
    return false;
  }
  
  public int hashCode(){
    int hash = 5;
    // The fields are null-guarded here, although equals and compareTo would throw on null fields.
    hash = 97 * hash + (this.harmony != null ? this.harmony.hashCode() : 0);
    hash = 97 * hash + (this.context != null ? this.context.hashCode() : 0);
    hash = 97 * hash + (this.inheritance != null ? this.inheritance.hashCode() : 0);
    hash = 97 * hash + (this.definiteNotes != null ? this.definiteNotes.hashCode() : 0);
    return hash;
  }
  
  /**
   * Inheritance is shared rather than cloned; the other fields are cloned.
   */
  public ReductionStructure clone(){
    return new ReductionStructure(
            harmony.clone(),
            context.clone(),
            inheritance,
            definiteNotes.clone());
  }
  
  public String toString(){
    return "{" +
    definiteNotes.toString() +
            " " +
            context.precontext.toString() +
            " " +
            harmony.toString() +
            " " +
            context.postcontext.toString() +
            " " +
            inheritance.toString() +
            "}";
  }
  
}
