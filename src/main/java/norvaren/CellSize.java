/*
 * Gives each cell a size: its segment count, multiplied, above row 0, by the sum over every split
 * of its span into two lower cells of those cells' sizes multiplied together.
 */
package norvaren;

public class CellSize extends CellAnnotation {
    double size;

    CellSize() {
        this(0.0);
    }

    CellSize(double s) {
        size = s;
    }

    @Override
    public void annotate(MatrixCell cell) {
        double size;
        if (cell.segments != null)
            size = cell.segments.size();
        else
            size = 0.0;

        if (cell.row > 0) {
            ReductionMatrix matrix = cell.reductionMatrix;
            double s = 0.0;
            // For example, a row 1 cell with 3 segments and children of sizes 2 and 4 gets
            // 3*(2*4)=24, so lower rows must already be annotated.
            for (int i=0; i < cell.row; ++i)
                s = s + (((CellSize)matrix.matrix[cell.column][i].annotation).size *
                         ((CellSize)matrix.matrix[cell.column + i + 1][cell.row - i - 1].annotation).size);
            size = size * s;
        }
        cell.annotation = new CellSize(size);
    }
}
