package norvaren;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import music.LinearVolume;
import music.MidiPitch;

import soundcontrol.NoteHandle;
import soundcontrol.OutputInterface;
import soundcontrol.SoundSetup;

import timer.Operation;
import timer.Timer;

public abstract class MatrixDisplay extends JPanel{

	enum Layout {FIXED, PACKED_FROM_TOP, PACKED_FROM_BOTTOM, FREE};
	// When the layout is packed, the following show option means that only cells containing segments are shows as such
	// cells, but possibly others will be shown as light-colored placeholders as required to ensure that
	// the segment cells are displayed in the right position relative to each other and to segments
	enum Show {BLANK, EMPTY, RESIDUAL};
	enum Width {FIXED, MINIMAL, DURATION};	// minimal width is at least as wide as largest element in cell

	ReductionMatrix matrix;
	Row[] rows;	// first row is lowest on screen
	Layout layout;
	Show show;
	CellDisplayList[][] cellMap;	// indexed by matrix column and row
	private Width cellWidth;
	private int widthFactor;
	private int minDuration;
	private int heightFactor;
	private int width;
	private int fontSize;
	protected boolean layoutInvalid = true;
	private boolean cellRowsInvalid = true;
	private int minPitch;
	private int maxPitch;
	private boolean drawStaveLines;
	private int cellInfoHeight;
	private int segmentsInfoHeight;
	SoundSetup sound;
	
	private JButton[] playButtons;
	private static final int playButtonMargin = 2;
	private static int playButtonWidth;
	private static int playButtonHeight;
	
	// Construct from a ReductionMatrix rm
	MatrixDisplay(ReductionMatrix rm, Layout l, Show s, Width c, int wFactor, int hFactor, int fontSize, int minPitch,
			int maxPitch, boolean drawStaveLines, boolean showCellInfoHeader, boolean showSegmentsInfoHeader, SoundSetup sound){
		// Panel has null layout manager; cell displays and play buttons
		// are positioned in doLayout.
		super(null);
		JButton b = new PlayButton(0);
		Dimension d = b.getPreferredSize();
		playButtonWidth = d.width;
		playButtonHeight = d.height;
		int size = rm.matrix.length;
		matrix = rm;
		// FREE is not supported by fillRows, so it is mapped to FIXED.
		if(l == Layout.FREE) l = Layout.FIXED;
		layout = l;
		// Residual placeholders only exist in packed layouts.
		if(l == Layout.FIXED && s == Show.RESIDUAL) s = Show.BLANK;
		show = s;
		cellWidth = c;
		widthFactor = wFactor;
		heightFactor = hFactor;
		this.fontSize = fontSize;
		this.minPitch = minPitch;
		this.maxPitch = maxPitch;
		this.drawStaveLines = drawStaveLines;
		this.sound = sound;
		
		cellMap = new CellDisplayList[size][];
		for(int c2=0;c2<size;c2++){
			cellMap[c2] = new CellDisplayList[size-c2];
		}
		setMinDuration();
		setInfoHeights(showCellInfoHeader, showSegmentsInfoHeader);
		
		fillRows();
		makePlayButtons();
	}
	
	// Construct a MatrixDisplay from another MatrixDisplay
	MatrixDisplay(MatrixDisplay model, Show s, Width c, int wFactor, int hFactor, int fontSize, int minPitch,
			int maxPitch, boolean drawStaveLines, boolean showCellInfoHeader, boolean showSegmentsInfoHeader){
		super(null);
		JButton b = new PlayButton(0);
		Dimension d = b.getPreferredSize();
		playButtonWidth = d.width;
		playButtonHeight = d.height;
		
		// A copy can only show empty cells if the model has displays for them.
		if(s == Show.EMPTY && model.show != Show.EMPTY)
			throw new IllegalArgumentException("Show EMPTY requested but model does not show empty cells");
		matrix = model.matrix;
		int size = matrix.matrix.length;
		layout = model.layout;
		if(layout == Layout.FIXED && s == Show.RESIDUAL) s = Show.BLANK;
		show = s;
		cellWidth = c;
		widthFactor = wFactor;
		heightFactor = hFactor;
		this.fontSize = fontSize;
		this.minPitch = minPitch;
		this.maxPitch = maxPitch;
		this.drawStaveLines = drawStaveLines;
		sound = model.sound;
		
		cellMap = new CellDisplayList[size][];
		for(int c2=0;c2<size;c2++){
			cellMap[c2] = new CellDisplayList[size-c2];
		}
		setMinDuration();
		setInfoHeights(showCellInfoHeader, showSegmentsInfoHeader);
		
		fillRowsFromModel(model);
		makePlayButtons();
	}
	
	abstract CellDisplay makeCellDisplay(MatrixCell c, boolean residual, Color outline);
	
	CellDisplay makeAndInsertCellDisplay(MatrixCell schcell, boolean residual, Color outline){
		int r;
		// findRowUp may insert a new row. That shifts the indices of later rows and adds a play
		// button, so it must run before the display is added at index 0 of the chosen row.
		r = findRowUp(schcell.column, schcell.row);
		CellDisplay mcd = makeCellDisplay(schcell, residual, outline);
		rows[r].add(0,mcd);
		cellMap[schcell.column][schcell.row] = new CellDisplayList(mcd);
		mcd.setRow(r);
		add(mcd);
		mcd.updateDisplay(true);
		return mcd;
	}
	
	// If the cell's display is removed then return true, otherwise false
	boolean emptyCell(MatrixCell c){
		if(show != Show.EMPTY){
			removeCellDisplay(c);
			return true;
		}
		return false;
	}
	
	void removeCellDisplay(MatrixCell mc){
		Row row;
		CellDisplay mcd;
		int r;
		boolean redoLayout = false;
		for(CellDisplay tempCellDisplay : cellMap[mc.column][mc.row]){
			mcd = tempCellDisplay;
			r = mcd.getRow();
			row = rows[r];
			row.remove(mcd);
			remove(mcd);
			if(row.isEmpty()){
				removeRow(r);
				redoLayout = true;
			} else {
				if(updateRowHeight(row))
					redoLayout = true;
			}
		}
		cellMap[mc.column][mc.row].clear();
		if(redoLayout){
			revalidate();
			repaint();
		}
	}
	
	// Return true if height of row changes
	abstract boolean updateRowHeight(Row row);
	
	private void setInfoHeights(boolean c, boolean s){
		JLabel l = new JLabel("t");
		Dimension d = l.getPreferredSize();
		// The sign records whether each header is shown, and the magnitude keeps the label height
		// for when it is toggled back on.
		cellInfoHeight = d.height * (c?1:-1);
		segmentsInfoHeight = d.height * (s?1:-1);
	}
	int getCellInfoHeight(){
		return cellInfoHeight;
	}
	int getSegmentsInfoHeight(){
		return segmentsInfoHeight;
	}
	
	void updateCells(){
		for(Row row : rows){
			for(Iterator cellIterator = row.cellDisplays.iterator();cellIterator.hasNext();){
				JComponent d = (CellDisplay)cellIterator.next();
				((CellDisplay)d).updateDisplay(false);
				d.repaint();
			}
		}
	}
	
	void updateDisplay(){
		// Check and update row heights in case e.g. the font size has changed
		for(Row row : rows){
			updateRowHeight(row);
		}
		updateCells();
	}
	
	void updateLayout(){
		refillRows();
        // Check and update row heights in case e.g. the font size has changed
        for(Row row : rows){
        	updateRowHeight(row);
        }
        layoutInvalid = true;
        revalidate();
	}
	
	void updateAll(){
		refillRows();
        // Check and update row heights in case e.g. the font size has changed
        for(Row row : rows){
        	updateRowHeight(row);
        }
		updateDisplay();
        layoutInvalid = true;
        revalidate();
        repaint();
	}
	
	final void setMinDuration(){
		MatrixCell[][] m = matrix.matrix;
		minDuration = Integer.MAX_VALUE;
		for(int c=0;c<m.length;c++){
			// Column widths in DURATION mode are scaled against the shortest cell in the bottom
			// level.
			MatrixCell cell = m[c][0];
			if(cell.duration < minDuration) minDuration = cell.duration;
		}
	}
	
	void setShow(Show s){
		if(show != s){
			show = s;
			refillRows();
			revalidate();
			repaint();
		}
	}
	
	boolean getShowEmpty(){
		return show == Show.EMPTY;
	}
	
	void removeEmptyCellDisplay(CellDisplay mcd){
	}
	
	void setLayout(Layout l){
		if(layout != l){
			layout = l;
			refillRows();
			revalidate();
			repaint();
		}
	}
	
	/**
	 * Locate the row into which a cell should be added.
	 * @param c	the column in which it occurs
	 * @param r	the row in which it occurs
	 * @return the index of the row to be used
	 */
	int findRowUp(int c, int r){
		int i;
		for(i=0;i<rows.length;i++){
			Row row = rows[i];
			if(row.cellDisplays.isEmpty()) return i;
			CellDisplay d = row.cellDisplays.get(0);
			MatrixCell cell2 = d.getCell();
			// The new cell fits in this row when it ends before the row's first cell begins. For
			// example, a cell with c=2 and r=1 covers columns 2..3, so it fits before a cell
			// starting at column 4.
			if(c+r < cell2.column) return i;
			// A higher-level cell is already in the way here, so a new row is opened at this index
			// and the existing rows move up.
			if(cell2.row > r){
				// need to make a new row
				row = new Row();
				insertNewRow(row,i);
				return i;
			}
		}
		// if we get to end, return a new row below all the others
		Row row = new Row();
		// insertNewRow replaces the rows array, so rows.length already counts the new row at this
		// point.
		insertNewRow(row,rows.length);
		return rows.length-1;	// it is now
	}
	
	void insertNewRow(Row r, int i){
		Row[] newRows = new Row[rows.length+1];
		System.arraycopy(rows, 0, newRows, 0, i);
		newRows[i] = r;
		System.arraycopy(rows, i, newRows, i+1, rows.length-i);
		rows = newRows;
		setRowsInCells(i);	// rows i and above need r field set
		addPlayButton();
	}
	
	void removeRow(int i){
		Row[] newRows = new Row[rows.length-1];
		System.arraycopy(rows, 0, newRows, 0, i);
		System.arraycopy(rows, i+1, newRows, i, rows.length-i-1);
		rows = newRows;
		setRowsInCells(i);	// rows i and above need r field set
		removePlayButton();
	}

	

	final void fillRows(){
		MatrixCell[][] cells = matrix.matrix;
		int r, r2, sz = cells.length;
		List<Row> rowList = new ArrayList<Row>();
		Row row;
		removeAll();
		switch(layout){
		case FREE:
			throw new UnsupportedOperationException("FREE layout not implemented yet");
		case PACKED_FROM_TOP:
			for(int c=0;c<sz;c++){
				// Rows are searched downward from the top row of the list. Within one column,
				// cells run from the highest level down, so each later cell must land below the
				// previous one.
				r2 = rowList.size() - 1;	// row where last cell was put
				for(r=sz-c-1;r>=0;r--){
					MatrixCell cell = cells[c][r];
					row = null;
					//APLTODO: When do we 	NOT want to add a row button for an empty cell?
					// I think the answer is just when there are no segments in the cell. This
					// is purely logical. But there may be no segments in the cell because the
					// segments in that row are not reliably being removed. So before fixing this
					// need to check segment logic thoroughly.
					if(cell.segments.isEmpty() && show != Show.EMPTY){
						cellMap[c][r] = new CellDisplayList();
					} else {
						int fits = -1;
						boolean notLower = true;
						for(int r3=r2;notLower && r3>=0;r3--){
							row = rowList.get(r3);
							int lastIndex = row.cellDisplays.size() - 1;
							if(lastIndex < 0){
								// save as potential place if empty
								if(fits < 0) fits = r3;	// only use lowest available empty row
							} else {
								CellDisplay d = row.cellDisplays.get(lastIndex);
								MatrixCell cell2 = d.getCell();
								// The last display in this row ends before the cell's column, so
								// the cell can be appended here. Only the first such row found is
								// kept.
								if(cell2.column + cell2.row < cell.column){
									if(fits < 0) fits = r3;	// only use lowest available row
								} else if(cell2.row > cell.row) {
									// can't be this row or any lower row
									fits = -1;
								} else if(cell2.row < cell.row) {
									// can't be this row or any lower row
									notLower = false;
									// A lower-level cell blocks this row and every row beneath it.
									// If nothing fit above, a fresh row is inserted just above
									// this one.
									if(fits < 0) { fits = r3 + 1; rowList.add(fits, new Row()); }
								}
							}
						}
						// If no row fits, a new row is created at the very bottom of the list.
						if(fits < 0) { rowList.add(0,new Row()); fits = 0;}
						row = rowList.get(fits);
						CellDisplay cellDisplay = makeCellDisplay(cell, false, null);
						add(cellDisplay);
						row.add(cellDisplay);
						cellMap[c][r] = new CellDisplayList(cellDisplay);
						// The next cell in this column has a lower level, so its search starts in
						// the row just below.
						r2 = fits-1;	// new row to look at from above
					}
				}
			}
			rows = rowList.toArray(new Row[rowList.size()]);
			if(show == Show.RESIDUAL) {
				fillResidualDownwards(rows);
				fillResidualUpwards(rows);
			}
			break;
		case PACKED_FROM_BOTTOM:
			// This mirrors the PACKED_FROM_TOP case. Columns run right to left, levels run upward,
			// and cells are inserted at the front of each row.
			for(int c=sz-1;c>=0;c--){
				r2 = 0;	// row where last cell was put
				int rowListSize = rowList.size();
				for(r=0;r<sz-c;r++){
					MatrixCell cell = cells[c][r];
					row = null;
					//APLTODO: When do we 	NOT want to add a row button for an empty cell?
					// I think the answer is just when there are no segments in the cell. This
					// is purely logical. But there may be no segments in the cell because the
					// segments in that row are not reliably being removed. So before fixing this
					// need to check segment logic thoroughly.
					if(cell.segments.isEmpty() && show != Show.EMPTY){
						cellMap[c][r] = new CellDisplayList();
					} else {
						int fits = -1;
						boolean notHigher = true;
						for(int r3=r2;notHigher && r3<rowListSize;r3++){
							row = rowList.get(r3);
							if(row.cellDisplays.isEmpty()){
								// save as potential place if empty
								if(fits < 0) fits = r3;	// only use highest available empty row
							} else {
								CellDisplay d = row.cellDisplays.get(0);
								MatrixCell cell2 = d.getCell();
								if(cell.column + cell.row < cell2.column){
									if(fits < 0) fits = r3;	// only use highest available row
								} else if(cell2.row < cell.row) {
									// can't be this row or any higher row
									fits = -1;
								} else if(cell2.row > cell.row) {
									// can't be this row or any higher row
									notHigher = false;
									if(fits < 0) { fits = r3; rowList.add(fits, new Row()); rowListSize++;}
								}
							}
						}
						// The new row goes on top. rowListSize is incremented so the returned
						// index is the old size.
						if(fits < 0) { rowList.add(new Row()); fits = rowListSize++;}
						row = rowList.get(fits);
						CellDisplay cellDisplay = makeCellDisplay(cell, false, null);
						add(cellDisplay);
						row.add(0, cellDisplay);
						cellMap[c][r] = new CellDisplayList(cellDisplay);
						r2 = fits+1;	// new row to look at from below
					}
				}
			}
			rows = rowList.toArray(new Row[rowList.size()]);
			if(show == Show.RESIDUAL) {
				fillResidualUpwards(rows);
				fillResidualDownwards(rows);
			}
			break;
		default:
			// In the fixed layout, each matrix level gets its own row, and levels with no displays
			// are left out.
			for(r=0;r<sz;r++){
				row = new Row();
				for(int c=0;c<sz-r;c++){
					MatrixCell cell = cells[c][r];
					//APLTODO: When do we 	NOT want to add a row button for an empty cell?
					// I think the answer is just when there are no segments in the cell. This
					// is purely logical. But there may be no segments in the cell because the
					// segments in that row are not reliably being removed. So before fixing this
					// need to check segment logic thoroughly.
					if(cell.segments.isEmpty() && show != Show.EMPTY){
						cellMap[c][r] = new CellDisplayList();
					} else {
						CellDisplay cellDisplay = makeCellDisplay(cell, false, null);
						add(cellDisplay);
						row.add(cellDisplay);
						cellMap[c][r] = new CellDisplayList(cellDisplay);
					}
				}
				if(!row.cellDisplays.isEmpty()) rowList.add(row);
			}
			rows = rowList.toArray(new Row[rowList.size()]);
			break;
		}
		layoutInvalid = true;
		cellRowsInvalid = true;
	}
	
	// Rebuild the rows, reusing existing non-residual cell displays where possible
	void refillRows(){
		MatrixCell[][] cells = matrix.matrix;
		int r, r2, sz = cells.length;
		List<Row> rowList = new ArrayList<Row>();
		Row row;
		// All child components are removed here, including the play buttons, which is why
		// makePlayButtons runs again at the end.
		removeAll();
		switch(layout){
		case FREE:
			throw new UnsupportedOperationException("FREE layout not implemented yet");
		case PACKED_FROM_TOP:
			for(int c=0;c<sz;c++){
				r2 = rowList.size() - 1;	// row where last cell was put
				for(r=sz-c-1;r>=0;r--){
					MatrixCell cell = cells[c][r];
					row = null;
					CellDisplayList cm = new CellDisplayList();
					if(!cell.segments.isEmpty() || show == Show.EMPTY){
						// An existing non-residual display is reused so its state is kept.
						// Residual displays are always rebuilt.
						CellDisplay cd = cellMap[c][r].getNonResidual();
						if(cd == null) cd = makeCellDisplay(cell, false, null);
						int fits = -1;
						boolean notLower = true;
						for(int r3=r2;notLower && r3>=0;r3--){
							row = rowList.get(r3);
							int lastIndex = row.cellDisplays.size() - 1;
							if(lastIndex < 0){
								// save as potential place if empty
								if(fits < 0) fits = r3;	// only use lowest available empty row
							} else {
								CellDisplay d = row.cellDisplays.get(lastIndex);
								MatrixCell cell2 = d.getCell();
								if(cell2.column + cell2.row < cell.column){
									if(fits < 0) fits = r3;	// only use lowest available row
								} else if(cell2.row > cell.row) {
									// can't be this row or any lower row
									fits = -1;
								} else if(cell2.row < cell.row) {
									// can't be this row or any lower row
									notLower = false;
									if(fits < 0) { fits = r3 + 1; rowList.add(fits, new Row()); }
								}
							}
						}
						if(fits < 0) { rowList.add(0,new Row()); fits = 0;}
						row = rowList.get(fits);
						add(cd);
						row.add(cd);
						cm.add(cd);
						r2 = fits-1;	// new row to look at from above
					}
					cellMap[c][r] = cm;
				}
			}
			rows = rowList.toArray(new Row[rowList.size()]);
			if(show == Show.RESIDUAL) {
				fillResidualDownwards(rows);
				fillResidualUpwards(rows);
			}
			break;
		case PACKED_FROM_BOTTOM:
			for(int c=sz-1;c>=0;c--){
				r2 = 0;	// row where last cell was put
				int rowListSize = rowList.size();
				for(r=0;r<sz-c;r++){
					MatrixCell cell = cells[c][r];
					row = null;
					CellDisplayList cm = new CellDisplayList();
					if(!cell.segments.isEmpty() || show == Show.EMPTY){
						CellDisplay cd = cellMap[c][r].getNonResidual();
						if(cd == null) cd = makeCellDisplay(cell, false, null);
						int fits = -1;
						boolean notHigher = true;
						for(int r3=r2;notHigher && r3<rowListSize;r3++){
							row = rowList.get(r3);
							if(row.cellDisplays.isEmpty()){
								// save as potential place if empty
								if(fits < 0) fits = r3;	// only use highest available empty row
							} else {
								CellDisplay d = row.cellDisplays.get(0);
								MatrixCell cell2 = d.getCell();
								if(cell.column + cell.row < cell2.column){
									if(fits < 0) fits = r3;	// only use highest available row
								} else if(cell2.row < cell.row) {
									// can't be this row or any higher row
									fits = -1;
								} else if(cell2.row > cell.row) {
									// can't be this row or any higher row
									notHigher = false;
									if(fits < 0) { fits = r3; rowList.add(fits, new Row()); rowListSize++;}
								}
							}
						}
						if(fits < 0) { rowList.add(new Row()); fits = rowListSize++;}
						row = rowList.get(fits);
						add(cd);
						row.add(0, cd);
						cm.add(cd);
						r2 = fits+1;	// new row to look at from below
					}
					cellMap[c][r] = cm;
				}
			}
			rows = rowList.toArray(new Row[rowList.size()]);
			if(show == Show.RESIDUAL) {
				fillResidualUpwards(rows);
				fillResidualDownwards(rows);
			}
			break;
		default:
			for(r=0;r<sz;r++){
				row = new Row();
				for(int c=0;c<sz-r;c++){
					MatrixCell cell = cells[c][r];
					cellMap[c][r].clear();
					//APLTODO: When do we 	NOT want to add a row button for an empty cell?
					// I think the answer is just when there are no segments in the cell. This
					// is purely logical. But there may be no segments in the cell because the
					// segments in that row are not reliably being removed. So before fixing this
					// need to check segment logic thoroughly.
					if(!cell.segments.isEmpty() || show == Show.EMPTY){
						CellDisplay cellDisplay = makeCellDisplay(cell, false, null);
						add(cellDisplay);
						row.add(cellDisplay);
						cellMap[c][r].add(cellDisplay);
					}
				}
				if(!row.cellDisplays.isEmpty()) rowList.add(row);
			}
			rows = rowList.toArray(new Row[rowList.size()]);
			break;
		}
		layoutInvalid = true;
		cellRowsInvalid = true;
		makePlayButtons();
	}
	
	final void fillRowsFromModel(MatrixDisplay model){
		// cellMap is rebuilt from empty because displays are copied from the model's rows rather
		// than recreated from the matrix.
		int sz = cellMap.length, i, j;
		for(int c=0;c<sz;c++)
			for(int r=0;r<sz-c;r++)
				cellMap[c][r] = new CellDisplayList();
		rows = new Row[model.rows.length];
		j = 0;
		for(i=0;i<rows.length;i++){
			// copy model rows, except we may have to remove extraneous residual cells
			Row row = new Row();
			rows[i] = row;
			// APLTODO: We're assuming model rows and cell displays have
			// compatible structure. It would be nice to build in assertions to make sure.
			Row modelRow = model.rows[j++];
			for(CellDisplay modelD : modelRow.cellDisplays){
				if(show == Show.RESIDUAL || !modelD.getIsResidual()){
					MatrixCell cell = modelD.getCell();
					if(show == Show.EMPTY || !cell.segments.isEmpty()){
						CellDisplay d = makeCellDisplay(cell, modelD.getIsResidual(), modelD.getOutline());
						d.setOutline(modelD.getOutline());
						add(d);
						row.add(d);
						cellMap[cell.column][cell.row].add(d);
					}
				}
			}
			// If row is empty, we have to remove it
			if(row.isEmpty()){
				Row[] newRows = new Row[rows.length-1];
				// When the copied row turns out empty, i is decremented so the next model row
				// fills this slot. The array is trimmed to drop the unused trailing slot.
				System.arraycopy(rows, 0, newRows, 0, i--);
				rows = newRows;
			}
		}
		layoutInvalid = true;
		cellRowsInvalid = true;
	}
	
	/**
	 * Add residual cells from each row rows[r] to the row rows[r-1] below it,
	 * starting from the last row
	 * @param rows	the rows to fill
	 */
	private void fillResidualDownwards(Row[] rows){
		int r;
		for(r=rows.length-1;r>0;r--){
			CellDisplayList cds1 = rows[r].cellDisplays;
			CellDisplayList cds2 = rows[r-1].cellDisplays;
			fillResidual(cds1,cds2);
		}
	}
	private void fillResidualUpwards(Row[] rows){
		int r;
		for(r=0;r<rows.length-1;r++){
			CellDisplayList cds1 = rows[r].cellDisplays;
			CellDisplayList cds2 = rows[r+1].cellDisplays;
			fillResidual(cds1,cds2);
		}
	}
	// For each cell display in cds1 not overlapped by one in cds2, insert a residual display into cds2
	private void fillResidual(CellDisplayList cds1, CellDisplayList cds2){
		int i2=0;	// index in the second row
		CellDisplay cd2;
		MatrixCell cell2;
		if(i2 >= cds2.size()){
			cd2 = null;
			cell2 = null;
		} else {
			cd2 = cds2.get(i2);
			cell2 = cd2.getCell(); 
		} 
		for(int i = 0; i< cds1.size(); i++){
			boolean done = false;
			CellDisplay cd1 = cds1.get(i);
			MatrixCell cell1 = cd1.getCell();
			while(!done) {
				// When nothing in cds2 starts at or before cell1's end, the span is unoccupied in
				// cds2. A residual copy of cell1 is then inserted at i2.
				if(cell2 == null || cell2.column > cell1.column + cell1.row) {
					CellDisplay newCD = makeCellDisplay(cell1, true, null);
					cds2.add(i2,newCD);
					add(newCD);
					cellMap[cell1.column][cell1.row].add(newCD);
					i2++;
					if(i2 >= cds2.size()){
						cd2 = null;
						cell2 = null;
					} else {
						cd2 = cds2.get(i2);
						cell2 = cd2.getCell(); 
					}
					done = true;
				} else if(cell2.column + cell2.row < cell1.column){
					i2++;
					if(i2 >= cds2.size()){
						cd2 = null;
						cell2 = null;
					} else {
						cd2 = cds2.get(i2);
						cell2 = cd2.getCell(); 
					}
				} else done = true;
			}
		}
	}

	final void setRowsInCells(int from){
		Row row;
		CellDisplay mcd;
		// The row index of every display from this row upward is rewritten. This is needed because
		// inserting or removing a row shifts all later indices.
		for(int r=from;r<rows.length;r++){
			row = rows[r];
			for(CellDisplay tempCellDisplay : row.cellDisplays){
				mcd = tempCellDisplay;
				mcd.setRow(r);
			}
		}
	}
	
	final void makePlayButtons(){
		playButtons = new JButton[rows.length];
		for(int i=0;i<rows.length;i++){
			PlayButton b = new PlayButton(i);
			add(b);
			playButtons[i] = b;
		}
	}
	
	/**
	 * Buttons are indexed by row position rather than by a Row object. Because of this, adding or
	 * removing a row only appends or drops the last button.
	 */
	void addPlayButton(){
		int i = playButtons.length;
		JButton[] newPlayButtons = new JButton[i+1];
		System.arraycopy(playButtons, 0, newPlayButtons, 0, i);
		PlayButton b = new PlayButton(i);
		add(b);
		newPlayButtons[i] = b;
		playButtons = newPlayButtons;
	}
	
	void removePlayButton(){
		int i = playButtons.length;
		JButton[] newPlayButtons = new JButton[i-1];
		System.arraycopy(playButtons, 0, newPlayButtons, 0, i-1);
		// The last button is removed, since the button indices still cover positions 0..length-2.
		remove(playButtons[i-1]);
		playButtons = newPlayButtons;
	}
	
	void positionPlayButtons(){
		for(int i=0;i<rows.length;i++){
			Dimension d = playButtons[i].getPreferredSize();
			// Each button is centred vertically within its row.
			playButtons[i].setBounds(
					0,rows[i].y + (rows[i].height - playButtonHeight)/2,
					d.width,d.height);
		}
		
	}
	
	@Override
	public void doLayout(){
		int c, r, w;
		Row row;
		JComponent d;
		int xStart, xEnd;
		// Each display's stored row index must match its position in rows before findXColumn and
		// the row lookups below run.
		if(cellRowsInvalid) setRowsInCells(0);	// necessary for function findXColumn ...
		if(layoutInvalid){
			width = playButtonWidth;
			MatrixCell[][] cells = matrix.matrix;
			// We already have update the rows[i].height fields, except for rows created anew
			for(Row r1 : rows){
				updateRowHeight(r1);
			}
			// Set y locations of rows
			if(rows.length > 0) rows[rows.length-1].y = 0;
			for(r = rows.length-2;r>=0;r--){
				rows[r].y = rows[r+1].y + rows[r+1].height;
			}
			// Only the bottom-row (row 0) cell displays of each column set the x grid. Every
			// surface display is placed left to right starting after the play buttons, and width
			// ends as the total panel width.
			for(c=0;c<cells.length;c++){
				MatrixCell cell = cells[c][0];
				CellDisplayList cdl = cellMap[c][0];
				// This keeps a column with no displays at least one pixel wide, so findXColumn
				// still finds a distinct edge for it.
				w = 1;	// just for empty cell display
				for(CellDisplay tempCD : cdl){
					d = tempCD;
					row = rows[tempCD.getRow()];
					w = Math.max(w,widthSurfaceDisplay(cell,d));
					d.setBounds(width,row.y,w,row.height);
				}
				width += w;
			}
			// position cell displays in the right spot in all rows except bottom row
			for(r=1;r<rows.length;r++){
				row = rows[r];
				CellDisplay d1, d2;
				MatrixCell cell1, cell2;
				Iterator<CellDisplay> dI = row.cellDisplays.iterator();
				d1 = dI.hasNext() ? dI.next() : null;
				for(;d1 != null;d1 = d2){
					cell1 = d1.getCell();
					if(dI.hasNext()){
						d2 = dI.next();
						cell2 = d2.getCell();
					} else {
						d2 = null;
						cell2 = null;
					}
					if(cell1.row > 0){
						xStart = findXColumn(cell1.column,r-1);
						// If the next display in this row starts past this cell's last column, the
						// cell extends to the end of its own span. Otherwise it stops where the
						// next one begins, which prevents overlap.
						if(cell2==null ||
							cell2.column > cell1.column + cell1.row){
							xEnd = findXColumn(cell1.column+cell1.row+1,r-1);
						} else {
							xEnd = findXColumn(cell2.column,r-1);
						}
						d1.setBounds(xStart,row.y,xEnd-xStart,row.height);
					}
				}
			}
			positionPlayButtons();
			layoutInvalid = false;
		}
	}
	
	CellDisplay getCellDisplay(MatrixCell c){
		return getCellDisplayList(c).getNonResidual();
	}
	CellDisplayList getCellDisplayList(MatrixCell c){
		return cellMap[c.column][c.row];
	}
	
	/**
	 * Return the x value for the left edge of the given matrix column, searching
	 * row r and then the rows below it
	 * @param col	the column in the matrix
	 * @param r	the index of the row in which to start searching
	 * @return	the x-value of the left edge of the column, or -1 if not found
	 */
	private int findXColumn(int col, int r){
		int savedX;
		if(r<0) return -1;
		CellDisplay d=null;
		Row row = rows[r];
		Iterator<CellDisplay> dI = row.cellDisplays.iterator();
		savedX = -1;
		while(dI.hasNext()){
			d = dI.next();
			MatrixCell cell2 = d.getCell();
			if(cell2.column == col) return d.getX();
			// If a display ends exactly at col, its right edge is kept as a candidate in case no
			// display in this row starts at col.
			if(cell2.column + cell2.row + 1 == col) savedX = d.getX() + d.getWidth();
			else if(cell2.column > col){
				if(savedX >= 0) return savedX;
				return findXColumn(col,r-1);
			} else savedX = -1;
		}
		if(savedX >= 0) return savedX;
		return findXColumn(col,r-1);
	}
	
	/**
	 * Return the cell display at the given x point in the given row, or null
	 * if none are there
	 * @param x
	 * @param r
	 * @return the cell display, or null
	 */
	private CellDisplay findCDAtX(int x, int r){
		CellDisplay d=null;
		if(r < 0 || r >= rows.length) return null;
		Row row = rows[r];
		Iterator<CellDisplay> dI = row.cellDisplays.iterator();
		if(dI.hasNext()){
			d = dI.next();
			// Displays are ordered by x, so the scan skips past any display that ends at or before
			// x.
			while(d.getX() + d.getWidth() <= x && dI.hasNext()){
				d = dI.next();
			}
			if(d.getX() <= x && d.getX() + d.getWidth() > x){
				return d;
			}
		}
		// no cell display in this row covers x
		return null;
	}
	
	private int widthSurfaceDisplay(MatrixCell cell, JComponent d){
		switch(cellWidth){
		case FIXED:
			return widthFactor;
		case DURATION:
			// The width scales with duration relative to the shortest surface cell. For example,
			// with a widthFactor of 40, a duration of 6 and a minDuration of 2, the width is 120.
			return(widthFactor*cell.getDuration()/minDuration);
		default:
			return d.getMinimumSize().width;
		}
	}	
	
	int getWidthForCell(MatrixCell cell){
		int i, result = 0;
		for(i=cell.column;i<=cell.column + cell.row;i++){
			MatrixCell surfaceCell = matrix.matrix[i][0];
			result += widthSurfaceDisplay(surfaceCell,getCellDisplay(surfaceCell));
		}
		return result;
	}

	@Override
	public Dimension getPreferredSize(){
		if(layoutInvalid) {
			doLayout();
		}
		return rows.length == 0 ? new Dimension(width,0) : new Dimension(width,rows[0].y + rows[0].height);
	}
	
	public int getWidthFactor() {
		return widthFactor;
	}
	public void setWidthFactor(int wf) {
		if(widthFactor != wf){
			widthFactor = wf;
			layoutInvalid = true;
			revalidate();
		}
	}
	public int getHeightFactor() {
		return heightFactor;
	}
	public void setHeightFactor(int hf) {
		heightFactor = hf;
	}
	public void setFontSize(int fs){
		if(fontSize != fs){
			fontSize = fs;
			for(Row r : rows){
				for(CellDisplay cd : r.cellDisplays){
					cd.setFontSize(fs);
				}
			}
			if(heightAffectedByFont()){
				layoutInvalid = true;
				revalidate();
			}
		}
	}
	boolean heightAffectedByFont(){
		return cellInfoHeight > 0 || segmentsInfoHeight > 0;
	}
	void setShowCellInfoHeader(boolean b){
		if(b && cellInfoHeight < 0 || !b && cellInfoHeight > 0){
			cellInfoHeight = -cellInfoHeight;
			updateCells();
			revalidate();
		}
	}
	void setShowSegmentsInfoHeader(boolean b){
		if(b && segmentsInfoHeight < 0 || !b && segmentsInfoHeight > 0){
			segmentsInfoHeight = -segmentsInfoHeight;
			updateCells();
			revalidate();
		}
	}
	public int getFontSize() {
		return fontSize;
	}

	Width getCellWidth() {
		return cellWidth;
	}
	void setCellWidth(Width w) {
		if(cellWidth != w){
			cellWidth = w;
			layoutInvalid = true;
			revalidate();
		}
	}

	int getMinPitch() {
		return minPitch;
	}
	void setMinPitch(int min) {
		minPitch = min;
	}
	int getMaxPitch() {
		return maxPitch;
	}
	void setMaxPitch(int max) {
		maxPitch = max;
	}
	boolean getDrawStaveLines(){
		return drawStaveLines;
	}
	void setDrawStaveLines(boolean val){
		drawStaveLines = val;
	}
	
	class Row {
		int height;
		int y;	// y coordinate of top
		CellDisplayList cellDisplays;
		Row(){
			cellDisplays = new CellDisplayList();
			height = 0;
		}
		void add(CellDisplay d){
			cellDisplays.add(d);
		}
		void add(int index, CellDisplay d){
			cellDisplays.add(index, d);
		}
		void remove(int index){
			cellDisplays.remove(index);
		}
		void remove(CellDisplay cd){
			cellDisplays.remove(cd);
		}
		boolean isEmpty(){
			return cellDisplays.isEmpty();
		}
		void play(){
	        Timer timer = Timer.getDefaultTimer();
	        long durUnit = matrix.getDurationUnit();
	        long accumulatedTime = 0L;
	        PitchSet sounding = PitchSet.emptySet();
	        final Map<Integer,NoteHandle> handleMap = new TreeMap<Integer,NoteHandle>();
        	final OutputInterface iface = sound.getCurrentInterface();
        	// Any previous playback is stopped and cleared before new notes are scheduled.
        	timer.stop();
        	timer.setStopWhenEmpty(true);
        	timer.cancelAll();
        	iface.stopNotes();
			for(CellDisplay tempCD : cellDisplays){
				MatrixCell cell = tempCD.getCell();
	        	PitchSet ps = sounding.clone();
	        	// stop sounding notes that are not tied into this cell
				for (Segment s : cell.segments) {
					// Pitches tied into this cell keep sounding. Every other pitch still sounding
					// is stopped at the cell's start.
					ps.removeAll(s.sNotes.beforeTiePitches);
				}
				for(Pitch p : ps){
					timer.schedule(new StopNoteOperation(iface,p.toMidi(),handleMap),accumulatedTime);
				}
				sounding.removeAll(ps);
	        	// add new notes beginning in this cell
	        	NotesInfo ni = cell.getNotesInfo();
				for(int i=0;i<ni.size();i++){
					final SNote note = ni.sns[i];
					if(note instanceof Note){
						// A note tied from before is already sounding, so it is not restarted.
						if(!((Note)note).tieBefore()){
							Pitch p = note.getPitch();
							sounding.add(p);
				        	final int midi = p.toMidi();
				        	timer.schedule(new StartNoteOperation(iface,midi,ni.pcntg[i],handleMap),accumulatedTime);
						}
					}
				}
	        	// The duration unit multiplied by the cell's duration advances the start time of
	        	// the next cell.
	        	accumulatedTime += durUnit * cell.getDuration();
			}
        	// All notes still sounding are stopped at the end of the row.
        	for(Pitch p : sounding){
    			timer.schedule(new StopNoteOperation(iface,p.toMidi(),handleMap),accumulatedTime);
        	}
        	timer.start();
		}
	}
	
	static class StartNoteOperation extends Operation {
		StartNoteOperation(final OutputInterface iface, final int midi, final int level, final Map<Integer,NoteHandle> handleMap){
			super(new Runnable(){
				public void run(){
					NoteHandle handle = iface.startNote(
							new MidiPitch(midi),new LinearVolume((float)(level/128.0)));
					// The handle is stored under its MIDI number so that a later stop can find it.
					// A new start on the same pitch replaces the stored handle.
					if(handle != null) handleMap.put(midi,handle);
				}
			});
		}
		@Override
		public int compareTo(Operation o){	// put starts later than stops
			if(o instanceof StopNoteOperation) return 1;
			else return 0;
		}
	}
	
	static class StopNoteOperation extends Operation {
		StopNoteOperation(final OutputInterface iface, final int midi, final Map<Integer,NoteHandle> handleMap){
			super(new Runnable(){
				public void run(){
					NoteHandle handle = handleMap.get(midi);
					if(handle != null) iface.stopNote(handle);
				}
			});
		}
		@Override
		public int compareTo(Operation o){	// put stops earlier than starts
			if(o instanceof StartNoteOperation) return -1;
			else return 0;
		}
	}
	
	class CellDisplayList extends ArrayList<CellDisplay>{
		CellDisplayList(){super();}
		CellDisplayList(CellDisplay cd){
			super();
			add(cd);
		}
		
		CellDisplay getNonResidual(){
			for(CellDisplay cd : this){
				if(!cd.isResidual) return cd;
			}
			return null;
		}
	}
	
	class PlayButton extends JButton {
		/**
		 * The row index is captured when the button is made, so the button plays whatever Row
		 * currently sits at that index.
		 */
		PlayButton(final int row){
			super(Icons.playIcon);
			addActionListener(new ActionListener(){
				public void actionPerformed(ActionEvent e){
					MatrixDisplay.this.rows[row].play();
				}
			});
			setMargin(new Insets(playButtonMargin,0,playButtonMargin,0));
		}
	}

	/**
	 * Return the matrix column and row corresponding to the point p.
	 * If the point is above or below the matrix, find the appropriate row
	 * and then find that row on every layer lower than or higher than the row
	 * where the point is, at the appropriate corresponding x-position. If
	 * there is no cell display at this x-coordinate and row in any of these
	 * lower or higher layers, average the two rows corresponding to the lowest
	 * layer above with one at that x-position and the highest layer below with
	 * one at that x-position. If there is only one such layer, take the one
	 * row only.
	 * @param p	the point to test
	 * @return	a Point with the column and row from the matrix
	 */
	Point getColumnRowAt(Point p){
		if(rows.length < 1 || p.x < 0 || p.y < 0) return new Point(0,0);
		int i=0, j, k, r, c;
		c = getColumnForX(p.x);	// returns -1 if rows is empty
		Row row = rows[0];
		// Rows are stored from the bottom up, while y grows downward. The scan therefore moves
		// toward higher rows until the row's top is at or above p.y.
		while(row.y > p.y){
			i++;
			row = rows[i];
		}
		// Now the point is in row i
		CellDisplay cdUpper = findCDAtX(p.x, i);
		CellDisplay cdLower = null;
		if(cdUpper == null){
			j = i;
			k = i;
			while(cdUpper == null && j < rows.length-1){
				cdUpper = findCDAtX(p.x, ++j);
			}
			while(cdLower == null && k > 0){
				cdLower = findCDAtX(p.x, --k);
			}
			if(cdUpper == null){
				if(cdLower == null) r = 0;
				else {
					MatrixCell cell = cdLower.getCell();
					// If no display covers x in this row, the level is estimated from the nearest
					// row below that has one, plus the row distance. If that row is two rows below
					// and at level 1, the estimate is level 3.
					r = cell.row+i-k;
				}
			} else if(cdLower == null){
				MatrixCell cell = cdUpper.getCell();
				r = cell.row+i-j;
			} else {
				MatrixCell cell1 = cdLower.getCell();
				MatrixCell cell2 = cdUpper.getCell();
				// When displays exist both above and below, the two level estimates are averaged.
				r = (cell2.row+i-j+cell1.row+i-k)/2;
			}
			if(r < 0) r=0;
			else if(r>=matrix.matrix.length) r=matrix.matrix.length-1;
		} else {
			MatrixCell cell = cdUpper.getCell();
			c=cell.column;
			r=cell.row;
		}
		
		return new Point(c,r);
	}
	
	Point getPointForColumnRow(Point p){
		if(rows.length == 0) return new Point(0,0);
		int x = this.findXColumn(p.x, rows.length-1);
		int i1 = -1, i2 = -1, i, r1=-1, r2=-1;
		for(i=0;i<rows.length && i2<0;i++){
			CellDisplay cd = findCDAtX(x,i);
			if(cd != null){
				MatrixCell cell = cd.getCell();
				if(cell.row < p.y) { i1 = i; r1=cell.row;}
				else if(cell.row == p.y) { i1 = i; r1=cell.row; if(cell.column == p.x) {i2 = i; r2=cell.row;}}
				else { i2 = i; r2=cell.row;}
			}
		}
		if(i1>=0){
			if(r1==p.y) i = i1;
			else if (r2<0) {
				// Above the highest matched row, one screen row is counted per extra matrix level.
				i = i1 + p.y - r1;	// just move the same number up above i1
			} else i = (i1 + (i2-i1)*(p.y - r1)/(r2 - r1)
				+ i2 - (i2-i1)*(i2 - p.y)/(r2 - r1))/2;	// find i for each and average
		}
		else if(i2>=0) i = i2+p.y-r2;
		else i = 0;
		if(i<0) i=0;
		else if(i>=rows.length) i = rows.length-1;
		return new Point(x,rows[i].y);
	}
	
	Point getPointForCell(MatrixCell cell){
		return getPointForColumnRow(new Point(cell.column,cell.row));
	}

	int getColumnForX(int x){
		Iterator<CellDisplay> cellIterator;
		int result = 0;
		JComponent d;
		if(rows.length < 1) return -1;
		cellIterator = rows[0].cellDisplays.iterator();
		while(cellIterator.hasNext()){
			d = cellIterator.next();
			if(d.getX() + d.getWidth() >= x) return result;
			result++;
		}
		return result;
	}
	
	class DisplayLocation {
		Point p;
		int x;
		int y;
		DisplayLocation(Point p, int x, int y){
			this.p = p;
			this.x = x;
			this.y = y;
		}
	}
	
	/**
	 * Return the column and row of the cell at the point p relative to
	 * this <code>MatrixDisplay</code>, together with the actual x and y values
	 * relative to the surface cell at that cell
	 * @param p
	 * @return a DisplayLocation object with the required information
	 */
	DisplayLocation getDisplayLocation(Point p){
		Point p1 = getColumnRowAt(p);
		Point p2 = getPointForColumnRow(p1);
		return new DisplayLocation(p1,p.x-p2.x,p.y - p2.y);
	}

}
