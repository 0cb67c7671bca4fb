/*
 * Shows a reduction matrix with each cell drawing its notes as a piano roll, and hands all
 * settings to MatrixDisplay. Rows are sized from the height factor plus the info header heights.
 * The height and pitch-range setters act only when the value really changes, then refresh the
 * cells.
 */
package norvaren;

import java.awt.Color;

import soundcontrol.SoundSetup;

/** A {@link MatrixDisplay} whose cells display notes as a piano roll.
 */
@SuppressWarnings("serial")
public class PianoRollMatrixDisplay extends MatrixDisplay {

	PianoRollMatrixDisplay(ReductionMatrix matrix, Layout layout, Show show,
			Width width, int widthFactor, int heightFactor, int fontSize, int minPitch,
			int maxPitch, boolean drawStaveLines, boolean showCellInfoHeader,
			boolean showSegmentsInfoHeader, SoundSetup s) {
		super(matrix, layout, show, width, widthFactor, heightFactor, fontSize,
				minPitch, maxPitch, drawStaveLines, showCellInfoHeader,
				showSegmentsInfoHeader, s);
	}

	PianoRollMatrixDisplay(MatrixDisplay model, Show show,
			Width width, int widthFactor, int heightFactor, int fontSize, int minPitch,
			int maxPitch, boolean drawStaveLines, boolean showCellInfoHeader,
			boolean showSegmentsInfoHeader) {
		super(model, show, width, widthFactor, heightFactor, fontSize,
				minPitch, maxPitch, drawStaveLines, showCellInfoHeader,
				showSegmentsInfoHeader);
	}

	CellDisplay makeCellDisplay(MatrixCell cell, boolean isResidual, Color outline) {
		return new CellDisplay(cell, isResidual, outline, NotesDisplay.Type.PIANO_ROLL, this);
	}

	/**
	 * Returns true when the height changed. Negative info header heights count as 0.
	 */
	boolean updateRowHeight(Row r) {
		int oldHeight = r.height;
		int cih = getCellInfoHeight(),
		sih = getSegmentsInfoHeight();
		if (cih < 0)
			cih = 0;
		if (sih < 0)
			sih = 0;
		// With a height factor of 40, a cell info header of -1 counted as 0 and a segments header
		// of 12, the row becomes 52.
		r.height = getHeightFactor() + cih + sih;
		return r.height != oldHeight;
	}

	public void setHeightFactor(int hf) {
		if (getHeightFactor() != hf) {
			super.setHeightFactor(hf);
			// A height change resizes rows, so the layout is marked invalid before the cells
			// update and the component revalidates; the pitch-range setters below leave the layout
			// alone.
			layoutInvalid = true;
			updateCells();
			revalidate();
		}
	}

	void setMaxPitch(int max) {
		if (getMaxPitch() != max) {
			super.setMaxPitch(max);
			updateCells();
		}
	}

	void setMinPitch(int min) {
		if (getMinPitch() != min) {
			super.setMinPitch(min);
			updateCells();
		}
	}

}
