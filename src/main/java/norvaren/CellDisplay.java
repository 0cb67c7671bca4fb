/*
 * Builds the Swing panel for one matrix cell: an optional grey info bar with the cell's span, its
 * duration and select/clear buttons, an optional pink segment-count bar, and a notes view chosen
 * by display type. Font size, pitch range and bar heights come from the parent MatrixDisplay, and
 * this panel passes them on to the notes view through NotesDisplayParent. Button actions change
 * the cell, then notify the top-level ReductionInspector2 and have the parent refresh all cells.
 * updateDisplay re-syncs this panel and flags the parent's layout when its height may have
 * changed.
 */
package norvaren;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/*
A CellDisplay describes one column of a row of a reduction matrix, or part of a reduction inspector output display.
 */
public class CellDisplay extends JPanel implements NotesDisplayParent {
    MatrixCell cell;
    MatrixDisplay parent;
    /**
     * Stays -1 until setRow is called; getRow refuses to answer before then.
     */
    private int row;
    boolean isResidual;
    JPanel cellInfo;
    JPanel segmentsInfo;
    NotesDisplay notesDisplay;
    JLabel cellInfoLabel;
    JButton clearCellButton;
    JButton selectCellButton;
    JLabel segmentsInfoLabel;
    JButton segmentInfoButton;

    /**
     * Null means the default blue top-and-bottom border; see setOutline.
     */
    private Color outline = null;

    /**
     * The parent must already report its font size and bar heights, because the constructor reads
     * them.
     */
    CellDisplay(MatrixCell cell, boolean isResidual, Color outline, NotesDisplay.Type type, MatrixDisplay parent) {
        // initialization
        setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
        this.cell = cell;
        this.isResidual = isResidual;
        this.outline = outline;
        this.parent = parent;
        this.row = -1;

        // create cell info panel
        cellInfo = new JPanel();
        cellInfo.setLayout(new BoxLayout(cellInfo,BoxLayout.LINE_AXIS));
        // Row 0 cells show "column: duration"; higher cells show their column span, so column 3 at
        // row 2 gives "3-5: duration".
        cellInfoLabel = new JLabel(cell.column + (cell.row > 0 ? "-" + (cell.column + cell.row): "") + ": " + cell.duration);
        Font f = cellInfoLabel.getFont();
        // The same derived font is reused for the segments label below.
        f = f.deriveFont(Font.PLAIN,parent.getFontSize());
        cellInfoLabel.setFont(f);
        cellInfo.add(cellInfoLabel);
        cellInfo.add(Box.createHorizontalGlue());
        // Only cells above row 0 get select and clear buttons.
        if (cell.row > 0) {
            selectCellButton = new JButton(Icons.selectIcon);
            selectCellButton.addActionListener( new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    CellDisplay.this.cell.select();
                    ((ReductionInspector2) getTopLevelAncestor()).dataChanged();
                    CellDisplay.this.parent.updateAll();
                }
            });
            selectCellButton.setMargin(new Insets(0,0,0,0));
            cellInfo.add(selectCellButton);
            cellInfo.add(Box.createRigidArea(new Dimension(4, 4)));
            // cells neither reduced nor within limits get a do-nothing button;
            // only reduced cells can be cleared
            if (!(cell.status.contains(MatrixCell.Status.REDUCED) || cell.status.contains(MatrixCell.Status.WITHIN_LIMITS))) {
                clearCellButton = new JButton(Icons.allowIcon);
            } else {
                clearCellButton = new JButton(Icons.deleteIcon);
                if (cell.status.contains(MatrixCell.Status.REDUCED)) {
                    clearCellButton.addActionListener( new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            // Clearing follows the same order as selecting: change the cell,
                            // notify the window, then refresh every cell.
                            CellDisplay.this.cell.clear();
                            ((ReductionInspector2) getTopLevelAncestor()).dataChanged();
                            CellDisplay.this.parent.updateAll();
                        };
                    });
                }
            }
            clearCellButton.setMargin(new Insets(0,0,0,0));
            cellInfo.add(clearCellButton);
        }
        cellInfo.setBackground(Color.LIGHT_GRAY);
        cellInfo.setBorder(BorderFactory.createMatteBorder(0,2,0,0,Color.BLACK));

        // create segments info panel
        segmentsInfo = new JPanel();
        segmentsInfo.setLayout(new BoxLayout(segmentsInfo,BoxLayout.LINE_AXIS));
        segmentsInfoLabel = new JLabel();
        segmentsInfoLabel.setFont(f);
        segmentsInfo.setBorder(BorderFactory.createMatteBorder(0,2,0,0, Color.BLACK));
        int n;
        if (cell.segments == null)
            n = 0;
        else
            n= cell.segments.size();
        // A null segment set counts as 0; the label reads "1 seg" but "0 segs" or "2 segs".
        segmentsInfoLabel.setText(n + " seg" + (n == 1 ? "" : "s"));
        segmentsInfo.add(segmentsInfoLabel);
        segmentsInfo.add(Box.createHorizontalGlue());
        segmentInfoButton = new JButton(Icons.upInfoIcon);
        segmentInfoButton.setMargin(new Insets(0,0,0,0));
        segmentInfoButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                CellDisplay.this.segmentInfoButtonActionPerformed(evt);
            }
        });
        segmentsInfo.add(segmentInfoButton);
        segmentsInfo.setBackground(Color.PINK);

        // create notes display
        switch (type) {
            case TEXT:
                notesDisplay = new TextNotesDisplay(this);
                break;
            case PIANO_ROLL:
                notesDisplay = new PianoRollNotesDisplay(this);
                break;
            default:
                notesDisplay = new StaveNotesDisplay(this);
                break;
        }

        // assemble panels
        if (parent.getCellInfoHeight() > 0)
            add(cellInfo);
        if (parent.getSegmentsInfoHeight() > 0)
            add(segmentsInfo);
        // Every NotesDisplay created above must also be a JComponent for this cast to succeed.
        add((JComponent)notesDisplay);
        setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Color.BLUE));
    }

    MatrixCell getCell() {
        return cell;
    }

    public boolean getIsResidual() {
        return isResidual;
    }

    /**
     * Row 0 cells are never skipped; a higher cell is skipped unless it is marked WITHIN_LIMITS.
     */
    public boolean getIsSkipped() {
        return cell.row != 0 && !cell.status.contains(MatrixCell.Status.WITHIN_LIMITS);
    }

    void setRow(int r) {
        row = r;
    }

    int getRow() {
        if (row == -1)
            throw new IllegalStateException("Attempt to get row before setting");
        return row;
    }

    // rebuild contents to reflect any changes in data
    void updateDisplay(boolean heightChanged) {
        // update segment count, then show or hide the info panels
        int n;
        if (cell.segments == null)
            n = 0;
        else
            n = cell.segments.size();
        segmentsInfoLabel.setText(n + " seg" + (n == 1 ? "" : "s"));
        // Only a positive height shows a bar and only a negative height hides it here; a height of
        // exactly 0 leaves the bar as it is.
        n = parent.getCellInfoHeight();
        if (n > 0 && cellInfo.getParent() == null) {
            add(cellInfo,0);
            heightChanged = true;
        } else if (n < 0 && cellInfo.getParent() == this) {
            remove(cellInfo);
            heightChanged = true;
        }
        n = parent.getSegmentsInfoHeight();
        if (n > 0 && segmentsInfo.getParent() == null) {
            // Index 1 keeps this bar below the cell bar when the cell bar is shown; otherwise it
            // goes first.
            add(segmentsInfo,parent.getCellInfoHeight()>0?1:0);
            heightChanged = true;
        } else if (n < 0 && segmentsInfo.getParent() == this) {
            remove(segmentsInfo);
            heightChanged = true;
        }
        if (notesDisplay.updateDisplay())
            heightChanged = true;
        // Marks the parent's layout as invalid, then revalidates the parent and this panel; if the
        // height did not change, no relayout is requested.
        if (heightChanged) {
            parent.layoutInvalid = true;
            parent.revalidate();
            revalidate();
        }
    }

    public void setOutline(Color c) {
        // A colour draws a full four-sided border; null restores the constructor's blue top and
        // bottom lines.
        outline = c;
        if (c == null)
            setBorder(BorderFactory.createMatteBorder(1, 0, 1, 0, Color.BLUE));
        else
            setBorder(BorderFactory.createMatteBorder(1, 1, 1, 1, c));
    }

    Color getOutline() {
        return outline;
    }

    public NotesInfo getNotesInfo() {
        return cell.getNotesInfo();
    }

    public int getMaxPitch() {
        return parent.getMaxPitch();
    }

    public int getMinPitch() {
        return parent.getMinPitch();
    }

    public int getHeightFactor() {
        return parent.getHeightFactor();
    }

    public boolean getDrawStaveLines() {
        return parent.getDrawStaveLines();
    }

    private void segmentInfoButtonActionPerformed(ActionEvent evt) {
        SegmentSet segs = cell.segments;
        ReductionInspector2 topParent = (ReductionInspector2)getTopLevelAncestor();
        // Nothing opens when the cell has no segments.
        if (segs == null || segs.isEmpty())
            return;
        // The top-level window keeps one dialog per cell. A registered dialog is reused and
        // pointed at the first segment; otherwise a new one is created and registered.
        SegmentDisplayDialog sdd = topParent.getSegmentDisplay(cell);
        if (sdd == null) {
            sdd = new SegmentDisplayDialog(topParent,cell.segments.first());
            topParent.registerSegmentDisplay(cell,sdd);
        } else {
            sdd.setSegment(cell.segments.first());
        }
        sdd.setVisible(true);
    }

    public void setFontSize(int fs) {
        // deriveFont(float) changes only the size and keeps the style. Of the notes views, only a
        // text view gets the new size here.
        if (cellInfoLabel != null) {
            float ffs = fs;
            Font f = cellInfoLabel.getFont();
            f = f.deriveFont(ffs);
            cellInfoLabel.setFont(f);
            f = segmentsInfoLabel.getFont();
            f = f.deriveFont(ffs);
            segmentsInfoLabel.setFont(f);
            if (notesDisplay instanceof TextNotesDisplay) {
                f = ((TextNotesDisplay) notesDisplay).getFont();
                f = f.deriveFont(ffs);
                ((TextNotesDisplay) notesDisplay).setFont(f);
            }
        }
    }

    public int getFontSize() {
        return parent.getFontSize();
    }

    public int getCellInfoHeight() {
        return parent.getCellInfoHeight();
    }

    public int getSegmentsInfoHeight() {
        return parent.getSegmentsInfoHeight();
    }

    /*
    True if the cell is neither reduced nor being reduced
     */
    public boolean getIsPending() {
        return !(cell.status.contains(MatrixCell.Status.REDUCED) || cell.status.contains(MatrixCell.Status.REDUCING));
    }
}
