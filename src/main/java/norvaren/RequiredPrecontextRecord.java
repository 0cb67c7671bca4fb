/*
 * Precontext record: a segment supplies the context when its tied or untied pitches cover any of
 * the required pitch sets. Its column range tracks plain columns.
 */
package norvaren;

public class RequiredPrecontextRecord extends RequiredContextRecord {

  RequiredPrecontextRecord(MinimalPitchSetSet cs) {
    super(cs);
  }

  @Override
  boolean providesContext(Segment s) {
    // this.contexts is a *minimized* set, no element contained in any other
    for (PitchSet ps : contexts) {
      if (s.sNotes.providesPrecontext(ps)) {
        return true;
      }
    }
    return false;
  }

  @Override
  void setContextCols(MatrixCell cell) {
    int i = cell.column;
    if (minContextCol < 0 || i < minContextCol) minContextCol = i;
    if (i > maxContextCol) maxContextCol = i;
  }

  @Override
  void clearRedundantCells(MatrixCell cell) {
    MatrixCell[][] matrix = cell.reductionMatrix.matrix;
    int matrixSize = matrix.length;
    // Clears cells left of cell whose column+row lies strictly between maxContextCol and maxCol,
    // e.g. column 3 row 4 with maxContextCol 4 clears column 2, rows 3 and 4.
    int maxCol = cell.column + cell.row;
    for (int c = cell.column-1; c >= 0; c--) {
      for (int r = maxContextCol-c+1; r < maxCol-c; r++) {
        matrix[c][r].clearNoUpdate();
      }
    }
  }


}
