/*
 * Counts the analysis trees under each segment: a surface segment counts one, and any other
 * segment sums, over its child segment pairs, the product of its two children's counts. annotate
 * builds the count for one segment from already annotated children, recalculateSize redoes the
 * counts of a triangle of cells from the bottom up, and write and read store the count as a single
 * double.
 */
package norvaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class SegmentSizeAnnotation extends SegmentAnnotation implements Writeable {
	double size = 0.0;

	SegmentSizeAnnotation() { }

	private SegmentSizeAnnotation(double s) { size = s; }
	
	public void annotate(Segment s) {
		SegmentSizeAnnotation a = new SegmentSizeAnnotation();
		// Children must be annotated first; a pair with an unannotated child is skipped. Example:
		// pairs with child sizes (1, 1) and (2, 3) give 1 + 6 = 7.
		if (s.isSurface())
			a.size = 1.0;
		else {
			for (SegmentPair sp : s.childSegmentPairs()) {
				if (sp.firstSegment.annotation != null && sp.secondSegment.annotation != null)
					a.size += ((SegmentSizeAnnotation)sp.firstSegment.annotation).size // a1
							* ((SegmentSizeAnnotation)sp.secondSegment.annotation).size; // a2
			}
		}
		s.annotation = a;
	}
	
	/*
	 * Recomputes the sizes of all segments in the triangle of cells below the given cell,
	 * working upwards from row 1.
	 */
	
	public void recalculateSize(MatrixCell cell) {
		// Row r visits columns minC to maxC - r, so every cell whose span lies inside the given
		// cell's span is covered. Row 0 is left alone, keeping surface sizes, and each higher row
		// reads only lower rows, which were recomputed first.
		int maxR = cell.row, minC = cell.column, maxC = minC + maxR;
		MatrixCell[][] matrix = cell.reductionMatrix.matrix;
		
		for (int r = 1; r <= maxR; r++) {
			for (int c = minC; c <= maxC - r; c++) {
				MatrixCell cell2 = matrix[c][r];
				for (Segment s : cell2.segments) {
					((SegmentSizeAnnotation)s.annotation).size = 0.0;
					for (SegmentPair sp : s.childSegmentPairs())
						((SegmentSizeAnnotation)s.annotation).size += ((SegmentSizeAnnotation)sp.firstSegment.annotation).size // a1
														     * ((SegmentSizeAnnotation)sp.secondSegment.annotation).size; // a2
				}
			}
		}
	}
	
	@Override
	public void write(DataOutputStream output) throws IOException {
		output.writeDouble(size);
	}
	
	public static SegmentSizeAnnotation read(DataInputStream input) throws IOException {
		return new SegmentSizeAnnotation(input.readDouble());
	}
}
