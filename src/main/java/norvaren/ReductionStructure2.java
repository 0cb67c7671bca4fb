package norvaren;

/**
 * The definite notes that a <code>ReductionStructure</code> is built from.
 */
class ReductionStructure2 {

  /** notes from elsewhere in the segment to help with the analysis. */
  SNoteSet definiteNotes;

  /**
   * Stores the set itself; resolve clones a set before adding a note to it.
   */
  ReductionStructure2(SNoteSet dn) { definiteNotes = dn; }

}
