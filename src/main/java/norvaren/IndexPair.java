package norvaren;

/*
 * IndexPair represents a pair of row, column indices into a 2d table of integer values
 */
public class IndexPair implements Comparable<IndexPair> {
  /**
   * Stored as bytes, so indices above 127 wrap to negative values and break both the ordering and
   * the ">0" tests used by callers.
   */
  byte row, column;		// row and column of this pair
  
  public IndexPair(int r, int c) {
    row = (byte)r; column = (byte)c;
  }

  public String toString() {
    return "["+row+", "+column+"]";
  }

  /**
   * Orders row-major, first by row and then by column, consistent with equals.
   */
  public int compareTo(IndexPair bp) {
    if (row < bp.row) return -1;
    if (row > bp.row) return 1;
    if (column < bp.column) return -1;
    if (column > bp.column) return 1;
    return 0;
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof IndexPair) {
      IndexPair bp = (IndexPair)o;
      return bp.row == row && bp.column == column;
    } else return false;
  }

  @Override
  public int hashCode() {
    // This hash matches equals because it uses only row and column.
    int hash = 3;
    hash = 79 * hash + this.row;
    hash = 79 * hash + this.column;
    return hash;
  }

}
