/*
 * Text-cell variant of MatrixDisplay: each cell gets a CellDisplay of the TEXT notes type, each
 * row's height follows its tallest cell, and heightAffectedByFont reports that font size changes
 * row heights.
 */
package norvaren;

import java.awt.Color;

import soundcontrol.SoundSetup;

public class TextMatrixDisplay extends MatrixDisplay {

	/*
	 * text-cell version of matrix display
	 */
	
	TextMatrixDisplay(ReductionMatrix matrix, Layout layout, Show show,
			Width width, int widthFactor, int heightFactor, int fontSize,
			int minPitch, int maxPitch, boolean drawStaveLines,
			boolean showCellInfoHeader, boolean showSegmentsInfoHeader,
			SoundSetup sound) {
		super(matrix, layout, show, width, widthFactor, heightFactor,
				fontSize, minPitch, maxPitch, drawStaveLines,
				showCellInfoHeader, showSegmentsInfoHeader, sound);
	}
	
	/**
	 * Builds from another display instead of a matrix, layout and sound setup; the remaining view
	 * settings are passed through as given.
	 */
	TextMatrixDisplay(MatrixDisplay model, Show show, Width width,
			int widthFactor, int heightFactor, int fontSize, int minPitch,
			int maxPitch, boolean drawStaveLines, boolean showCellInfoHeader,
			boolean showSegmentsInfoHeader) {
		super(model, show, width, widthFactor, heightFactor, fontSize,
				minPitch, maxPitch, drawStaveLines, showCellInfoHeader,
				showSegmentsInfoHeader);
	}
	
	CellDisplay makeCellDisplay(MatrixCell cell, boolean isResidual,
			Color outline) {
		return new CellDisplay(cell, isResidual, outline, 
				NotesDisplay.Type.TEXT, this);
	}
	
	/**
	 * Sets the row height to the tallest cell's preferred height. The result is true when the
	 * height changed.
	 */
	boolean updateRowHeight(Row r) {
		int oldHeight = r.height;
		// Resetting to 0 before the scan lets a row shrink as well as grow; e.g. cells of 30 and
		// 45 give 45, and a row with no cells ends at 0.
		r.height = 0;
		for (CellDisplay cd : r.cellDisplays) {
			int ht = cd.getPreferredSize().height;
			if (ht > r.height) r.height = ht;
		}
		return r.height != oldHeight;
	}
	
	boolean heightAffectedByFont() { return true; }
	
}
