/*
 * Applies a subclass's per-cell annotation to a whole ReductionMatrix, and gives subclasses a
 * shallow clone.
 */
package norvaren;

// annotate every cell in the matrix
public abstract class CellAnnotation implements Cloneable {
    public abstract void annotate(MatrixCell cell);
    public void annotate(ReductionMatrix rm) {
        MatrixCell[][] matrix = rm.matrix;
        // Row r holds length-r cells, indexed matrix[column][row], so each row is finished before
        // any higher row starts.
        for (int r = 0; r < matrix.length; ++ r)
            for (int c = 0; c < matrix.length - r; ++ c)
                annotate(matrix[c][r]);
    }
    public CellAnnotation clone(MatrixCloner mm) {
        try {
            return (CellAnnotation)super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException("Unexpected CloneNotSupportedException", ex);
        }
    }
}
