/*
 * Matrix display whose cells draw their notes as STAVE_ROLL displays, and whose rows are as tall
 * as the height factor plus the header heights. Each setter that changes how cells draw acts only
 * when the value really changes, and then refreshes the cells. Height changes also force a new
 * layout.
 */
package norvaren;

import java.awt.Color;

import soundcontrol.SoundSetup;

public class StaveMatrixDisplay
        extends MatrixDisplay {

    StaveMatrixDisplay(ReductionMatrix matrix,
                       Layout layout, Show show, Width width,
                       int widthFactor, int heightFactor, int fontSize,
                       int minPitch, int maxPitch, boolean drawStaveLines,
                       boolean showCellInfoHeader,
                       boolean showSegmentsInfoHeader,
                       SoundSetup sound) {
        super(matrix, layout, show, width, widthFactor, heightFactor, fontSize,
                minPitch, maxPitch, drawStaveLines, showCellInfoHeader,
                showSegmentsInfoHeader, sound);
    }

    StaveMatrixDisplay(MatrixDisplay model,
                       Show show, Width width, int widthFactor,
                       int heightFactor, int fontSize,
                       int minPitch, int maxPitch, boolean drawStaveLines,
                       boolean showCellInfoHeader,
                       boolean showSegmentsInfoHeader) {
        super(model, show, width, widthFactor, heightFactor, fontSize,
                minPitch, maxPitch, drawStaveLines, showCellInfoHeader,
                showSegmentsInfoHeader);
    }

    /**
     * Every cell the base class creates for this display gets a stave-roll notes display with this
     * display as its parent.
     */
    @Override
    CellDisplay makeCellDisplay(MatrixCell cell, boolean isResidual,
                                Color outline) {
        return new CellDisplay(cell, isResidual, outline,
                NotesDisplay.Type.STAVE_ROLL, this);
    }

    @Override
    boolean updateRowHeight( Row r) {
        // Negative header heights count as zero. With height factor 40, cell header 12 and
        // segments header -1, the row is 52 high; true is returned only when that differs from the
        // old height.
        int oldHeight = r.height;
        int cih = this.getCellInfoHeight();
        int sih = this.getSegmentsInfoHeight();
        if (cih < 0) {
            cih = 0;
        }
        if (sih < 0) {
            sih = 0;
        }
        r.height = this.getHeightFactor() + cih + sih;
        return r.height != oldHeight;
    }

    @Override
    public void setHeightFactor(int hf) {
        if (getHeightFactor() != hf) {
            super.setHeightFactor(hf);
            // Row heights depend on the height factor, so the layout is marked invalid before the
            // cells update and the component is revalidated.
            this.layoutInvalid = true;
            this.updateCells();
            this.revalidate();
        }
    }

    @Override
    void setMaxPitch(int max) {
        // Row height here does not depend on the pitch range, so only the cells are refreshed.
        if (getMaxPitch() != max) {
            super.setMaxPitch(max);
            this.updateCells();
        }
    }

    @Override
    void setMinPitch(int min) {
        if (getMinPitch() != min) {
            super.setMinPitch(min);
            this.updateCells();
        }
    }

    @Override
    void setDrawStaveLines(boolean val) {
        if (getDrawStaveLines() != val) {
            super.setDrawStaveLines(val);
            this.updateCells();
        }
    }

}
