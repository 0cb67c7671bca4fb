/*
 * Postcontext record: a segment supplies the context when its untied pitches cover any of the
 * required pitch sets. Its column range tracks column plus row.
 */
package norvaren;

public class RequiredPostcontextRecord extends RequiredContextRecord {

  RequiredPostcontextRecord(MinimalPitchSetSet cs) {
    super(cs);
  }

  @Override
  boolean providesContext(Segment s) {
    // this.contexts is a *minimized* set, no element contained in any other
    for (PitchSet ps : contexts) {
      if (s.sNotes.providesPostcontext(ps)) {
        return true;
      }
    }
    return false;
  }

  @Override
  void setContextCols(MatrixCell cell) {
    // Uses column+row, e.g. column 2 row 3 records 5.
    int i = cell.column + cell.row;
    if (minContextCol < 0 || i < minContextCol) minContextCol = i;
    if (i > maxContextCol) maxContextCol = i;
  }

  @Override
  void clearRedundantCells(MatrixCell cell) {
    MatrixCell[][] matrix = cell.reductionMatrix.matrix;
    int matrixSize = matrix.length;
    // Clears cells whose column runs from cell.column+1 to minContextCol and whose column+row runs
    // from maxContextCol+1 to matrixSize-1.
    for (int c = cell.column+1; c <= minContextCol; c++) {
      for (int r = maxContextCol-c+1; r < matrixSize-c; r++) {
        matrix[c][r].clearNoUpdate();
      }
    }
  }


}
