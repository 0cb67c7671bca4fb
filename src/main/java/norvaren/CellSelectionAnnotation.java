/*
 * Per-cell annotation that holds a selected segment id, -1 until recordSelection stores one;
 * annotating a cell gives that cell a fresh instance with no selection.
 */
package norvaren;

import java.io.DataOutputStream;
import java.io.IOException;

public class CellSelectionAnnotation extends CellAnnotation {
    int selectedID = -1;
    @Override
    public void annotate(MatrixCell cell) {
        cell.annotation = new CellSelectionAnnotation();
    }

    void recordSelection(Segment s) {
        selectedID = s.id;
    }

    public void write(DataOutputStream output) throws IOException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

}
