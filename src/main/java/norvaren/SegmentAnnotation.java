package norvaren;

import java.io.Serializable;

/* Base class for the objects stored in a Segment's "annotation" field,
which hold general information about the Segment.  Each subclass serves a
different purpose.  This class provides the routines for annotating whole
MatrixCells and ReductionMatrices and for cloning an annotation. */

public abstract class SegmentAnnotation implements Cloneable, Serializable {

    /* Gives the Segment s a new annotation of this class, replacing its
    current annotation. */
    public abstract void annotate(Segment s);

    /* Annotate all of the Segments in the input ReductionMatrix rm. */
    public void annotate(ReductionMatrix rm) {
        // Only cells with c < length - r are visited. For example, with length 4, row 3 visits
        // only column 0.
        MatrixCell[][] matrix = rm.matrix;
        for (int r = 0; r < matrix.length; r++)
            for (int c = 0; c < matrix.length - r; c++)
                annotate(matrix[c][r]);
    }

    /* Annotate all of the Segments in the input MatrixCell cell. */
    public void annotate(MatrixCell cell) {
        for (Segment s: cell.segments) annotate(s);
    }

    /* Returns a shallow clone of this SegmentAnnotation. */
    public SegmentAnnotation clone(MatrixCloner cloner) {
        try {
            // The fields of the clone refer to the same objects as this annotation. The cloner
            // argument is not used here.
            return (SegmentAnnotation) super.clone();
        }
        catch (CloneNotSupportedException ex) {
            throw new RuntimeException("Unexpected CloneNotSupportedException",
                                        ex);
        }
    }

}
