package norvaren;

public abstract class ScoringMethod {
  
  /**
   * Uses any member variables of this ScoringMethod and any members and methods 
   * of seg to assign values to its member variables maxValue, minValue, and aveValue. 
   * @param seg 
   */
  protected abstract void score(Segment seg);
  
  /**
   * May be overridden to reward desirable reductions or penalize others 
   * in ways that cannot be captured by methods that result in the assignment of values to 
   * maxValue, minValue, and aveValue when the method score(Segment seg) is called on 
   * segments in the matrix. Does nothing by default.
   * 
   * @param matrix
   * @param column
   * @param row 
   */
  protected void scoringContext(MatrixCell[][] matrix, int column, int row) {}
  
}
