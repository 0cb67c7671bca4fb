package norvaren;

/**
 * A Measure is an algorithm that takes a ReductionMatrix as its argument 
 * and computes how good that matrix is according to the measure
 * represented by that Measure.
 * Every Measure must have at least a measure1 method.
 */
public abstract class Measure implements Cloneable {
    
  /**
   * The number of <tt>double</tt>s that have been evaluated.
   * This is not necessarily the same as the number of measured segments, since
   * the method may evaluate more than one score for each segment.
   */
  int numValues;
  
  /**
   * For the segments that contributed to {@link #aveValue}, the average of their
   * values.
   */
  double aveValue;
  
  /**
   * For the segments that contributed to {@link #aveValue}, 
   * the minimum of their values.
   */
  double minValue;

  /**
   * For the segments that contributed to {@link #aveValue}, 
   * the maximum of their values.
   */
  double maxValue;
  
  /**
   * Initializes this Measure before measuring a ReductionMatrix.
   */
  void init (ReductionMatrix rm) {}
  
  /* Subclasses may initialize fields from an optional ReductionMatrix argument */
  
  /** 
   * Measures a given ReductionMatrix, using this measure.
   * The matrix must be a valid, maximal matrix.
   * @param rm the given ReductionMatrix
   */
  void measure (ReductionMatrix rm) {
    init(rm);
    // The whole matrix is measured from the first segment of the top cell, column 0 at the last
    // row, covering the full span.
    measure(rm.matrix[0][rm.matrix.length - 1].segments.first());
  }
    
  /*
   * Traverses a segment and its descendant segments.
   */  
  void measure (Segment seg) {
    if (seg.isSurface()) {
      measure1(seg);
    }
    else {
      // The clones are separate so they can keep track of values separately.
      Measure m1 = clone();
      Measure m2 = clone();
      // Only the first child segment of each side is followed, so the traversal covers one tree of
      // segments.
      m1.measure(seg.childSegments1().first());
      m2.measure(seg.childSegments2().first());
      measure1(seg);
      // measure1 runs before combining, so this node's own values are in place when children are
      // merged.
      combineMeasures(m1, m2);
    }
  }
  
  /*
   * Combine the measures for two descendant segments.
   */
  void combineMeasures (Measure m1, Measure m2) {
    if (numValues == 0) {
      numValues = m1.numValues + m2.numValues;
      // (Zero if it was already zero and not handled in measure1.)
      if (numValues == 0) {
        aveValue = 0;
      }
      else {
        // Weighted average: with m1 at 2 values averaging 3 and m2 at 1 value of 6, the result is
        // (6 + 6) / 3 = 4.
        aveValue = (m1.aveValue * m1.numValues + m2.aveValue * m2.numValues)
                     / numValues;
      }
      // A child with no values has no meaningful min or max, so only the other child's are taken.
      if (m1.numValues == 0) {
        maxValue = m2.maxValue;
        minValue = m2.minValue;
      }
      else if (m2.numValues == 0) {
        maxValue = m1.maxValue;
        minValue = m1.minValue;
      }
      else {
        maxValue = Math.max(m1.maxValue, m2.maxValue);
        minValue = Math.min(m1.minValue, m2.minValue);        
      }
    }
    else {
      numValues += m1.numValues + m2.numValues;
      // Own aveValue is weighted by the number of values this node held before combining.
      aveValue = (aveValue * (numValues - m1.numValues - m2.numValues) + m1.aveValue * m1.numValues 
                           + m2.aveValue * m2.numValues) / numValues;
      if (m1.numValues == 0) {
        if (m2.numValues != 0) {
          maxValue = Math.max(maxValue, m2.maxValue);
          minValue = Math.min(minValue, m2.minValue);
        }
      }
      else if (m2.numValues == 0) {
        maxValue = Math.max(maxValue, m1.maxValue);
        minValue = Math.min(minValue, m1.minValue);
      }
      else {
        maxValue = Math.max(maxValue, Math.max(m1.maxValue, m2.maxValue));
        minValue = Math.min(minValue, Math.min(m1.minValue, m2.minValue));        
      }
    }
  }
  
  /*
   * Updates this measure's value or values from a given Segment.
   */  
  abstract void measure1 (Segment seg);
  
  @Override
  public Measure clone() {
    try {
      return (Measure) super.clone();
    }
    catch (CloneNotSupportedException ex) {
      throw new RuntimeException("Unexpected CloneNotSupportedException", ex);
    }
  }
  
  @Override
  public String toString () {
    return minValue + ", " + aveValue + ", " + maxValue;
  }
}
