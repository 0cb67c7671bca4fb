/*
 * Draws notes as horizontal bars in a panel, one bar for each note whose pitch lies within the
 * parent's range. updateDisplay reads the skipped or pending state, the pitches and the
 * percentages from the parent and fills parallel arrays of bar offsets, vertical positions and
 * colours. paintComponent then draws either those bars, a cross for skipped or a circle for
 * pending. Subclasses decide vertical placement through getLineY, and updateDisplay must run
 * before painting so that the arrays exist.
 */
package norvaren;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

import javax.swing.JPanel;

public abstract class LineNotesDisplay extends JPanel implements NotesDisplay {
	
	NotesDisplayParent parent;
	float[] linesX;
	float[] linesY; // scaled to component height, from max pitch downwards
	Color[] colours; // greyscale for alpha only
	/**
	 * The values -1 and -2 also act as markers for skipped and pending, which paintComponent
	 * checks before drawing bars.
	 */
	float lineHeight; // scaled to component height; negative => don't display
	private final int START_GAP = 2; // in pixels
	private final int EMPTY_MARK_SIZE = 24; // ditto
	
	LineNotesDisplay(NotesDisplayParent parent) {
		this.parent = parent;
		setBackground(Color.WHITE);
	}
	
	// Calculate linesY, linesX and colours; always returns false
	public boolean updateDisplay() {
		if (parent.getIsSkipped()) lineHeight = -1;
		else if (parent.getIsPending()) lineHeight = -2;
		else {
			int max = parent.getMaxPitch(); int min = parent.getMinPitch();
			NotesInfo notesInfo = parent.getNotesInfo();
			int n = 0;
			for (int i=0; i<notesInfo.size(); i++) {
				int p = notesInfo.sns[i].getMidi();
				if (p<=max && p>=min) n++;
			}
			linesX = new float[n]; linesY = new float[n]; colours = new Color[n];
			// adjust for top and bottom insets
			Insets ins = getInsets();
			// The height inside the insets is split over getLineY(min,max)+1 rows, e.g. a height
			// factor of 100 with no insets and getLineY returning 19 gives 5 pixels per line.
			lineHeight = (float)(parent.getHeightFactor()-ins.bottom-ins.top)
			/ (getLineY(min,max)+1);
			if (lineHeight<0)
				System.out.println("Negative line height: "+lineHeight+" height factor "
						+parent.getHeightFactor()+" getLineY "+getLineY(min,max));
			n = 0;
			for (int i=0; i<notesInfo.size(); i++) {
				if (notesInfo.sns[i] instanceof Note) {
					Note note = (Note)notesInfo.sns[i];
					int p = note.getMidi();
					if (p<=max && p>=min) {
						// A note tied from before starts at the left edge so its bar joins the
						// previous one, while other notes start START_GAP pixels in.
						linesX[n] = note.tieBefore() ? 0 : START_GAP;
						linesY[n] = getLineY(p,max)*lineHeight;
						// Opacity comes from the note's percentage, so 50 gives half-transparent
						// black.
						colours[n] = new Color(0.0F,0.0F,0.0F,notesInfo.pcntg[i]/100.0F);
						n++;
					}
				}
			}
		}
		return(false);
	}
	
	public int getDisplayHeight() {
		return(parent.getHeightFactor());
	}
	
	abstract int getLineY(int pitch, int maxPitch);
	
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D)g;
		// The antialiasing hint and the colour are saved here and restored at the end so that
		// these changes do not carry over to later painting with the same Graphics.
		Object savedRenderingHints =
				g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
		Color savedColour = g2.getColor();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
				RenderingHints.VALUE_ANTIALIAS_ON);
		if (lineHeight == -1) {
			// draw cross
			int x = getWidth()/2-EMPTY_MARK_SIZE/2;
			int y = getHeight()/2-EMPTY_MARK_SIZE/2;
			g2.drawLine(x,y,x+EMPTY_MARK_SIZE,y+EMPTY_MARK_SIZE);
			g2.drawLine(x,y+EMPTY_MARK_SIZE,x+EMPTY_MARK_SIZE,y);
		} else if (lineHeight == -2) {
			// draw circle
			int x = getWidth()/2-EMPTY_MARK_SIZE/2;
			int y = getHeight()/2-EMPTY_MARK_SIZE/2;
			g2.drawOval(x,y,EMPTY_MARK_SIZE,EMPTY_MARK_SIZE);
		} else {
			// paint note lines
			Rectangle2D.Float r = new Rectangle2D.Float();
			float w = getWidth();
			for (int i=0; i<linesY.length; i++) {
				// Each bar runs from its start offset across the full panel width and is
				// lineHeight tall.
				r.setRect(linesX[i],linesY[i],w,lineHeight);
				g2.setColor(colours[i]);
				g2.fill(r);
			}
		}
		g2.setColor(savedColour);
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, savedRenderingHints);
	}
	
}
