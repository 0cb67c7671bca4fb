package norvaren;

/**
 * A MatrixSource is someplace where a ReductionMatrix may originally come from.
 */
public interface MatrixSource {
  /**
   * returns the ReductionMatrix.
   * @return the matrix
   */
  public ReductionMatrix reductionMatrix();
  /**
   * Returns a name identifying where the matrix came from.
   */
  public String getName();
  
  /**
   * Returns true if this source can be reverted, that is, it's a file on
   * disk that can be re-read.
   * @return true if this source can be reverted
   */
  public boolean canRevert ();
}
