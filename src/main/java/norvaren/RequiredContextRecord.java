package norvaren;

import java.util.Set;
import java.util.TreeSet;

/**
 * Records are ordered and compared only by their contexts, so two records with equal contexts
 * compare as 0 regardless of their segment sets.
 */
abstract public class RequiredContextRecord implements Comparable<RequiredContextRecord> {

  // either precontexts for compatibility with ...
  // ... already recorded cells in the predecessor row,
  // ... or postcontexts for compatibility with ...
  // ... already recorded cells in the successor row:
  MinimalPitchSetSet contexts;

  // cells that provide the context of this record:
  Set<Segment> supplyingSegments = new TreeSet<>();

  // cells explicitly failing to provide the context of this record:
  Set<Segment> nonSupplyingSegments = new TreeSet<>();

  // minimum column index of cells which potentially provide the context of this requiredContextRecord:
  int minContextCol = -1;

  // maximum column index of cells which potentially provide the context of this requiredContextRecord:
  int maxContextCol = -1;

  RequiredContextRecord(MinimalPitchSetSet cs) {
    contexts = cs;
  }

  // add cell s to the Set of cells providing a valid context if it (or one of its children) does,
  // remove all child cells of this cell from the set of cells not providing a valid context
  void checkContext(Segment s) {
    if (providesContext(s)) {
      supplyingSegments.add(s);
      // Column bounds widen only for cells that supply the context directly, not for parents
      // inheriting it from a child.
      setContextCols(s.cell);
      for (Segment s2 : s.childSegments1()) {
        removeNonSupplyingSegment(s2);
      }
      return;
    }
    for (Segment s2 : s.childSegments1()) {
      if (supplyingSegments.contains(s2)) {
        supplyingSegments.add(s);
        return;
      }
    }
    nonSupplyingSegments.add(s);
  }

  /**
   * Recurses only while removal succeeds, so subtrees never marked as non-supplying are not
   * walked.
   */
  void removeNonSupplyingSegment(Segment s) {
    if (nonSupplyingSegments.remove(s)) {
      for (Segment s2 : s.childSegments1()) {
        removeNonSupplyingSegment(s2);
      }
    }
  }

  abstract boolean providesContext(Segment s);

  boolean failsToSupplyContext(Segment s) {
    return nonSupplyingSegments.contains(s);
  }

  // returns true if contexts of this record are looser than or equal to
  // contexts of rcr
  boolean looserOrEqual(RequiredContextRecord rcr) {
    return contexts.looserOrEqual(rcr.contexts);
  }

  public int compareTo(RequiredContextRecord rcr) {
    // return value < 0 means this record is "smaller than" rcr
    return contexts.compareTo(rcr.contexts);
  }

  abstract void setContextCols(MatrixCell cell);

  abstract void clearRedundantCells(MatrixCell cell);

}
