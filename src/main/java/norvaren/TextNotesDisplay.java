/*
 * Shows a cell's notes as monospaced text, italic for residual cells, or a status word when the
 * cell is skipped, pending or empty; updateDisplay reports whether the preferred height changed.
 */
package norvaren;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JTextArea;

public class TextNotesDisplay extends JTextArea implements NotesDisplay {
	
	NotesDisplayParent parent;
	
	TextNotesDisplay(NotesDisplayParent parent) {
		super();
		this.parent = parent;
		setFont(new Font("Monospaced", parent.getIsResidual() ? Font.ITALIC : Font.PLAIN, parent.getFontSize()));
		setBackground(Color.WHITE);
		setBorder(BorderFactory.createMatteBorder(0, 2, 0, 2, Color.WHITE));
		updateDisplay();
	}
	
	public final boolean updateDisplay() {
		int oldHeight = getPreferredSize().height;
		NotesInfo ni = parent.getNotesInfo();
		boolean all100 = true;
		if (parent.getIsSkipped())
			setText("skip");
		else if (parent.getIsPending())
			setText("pending");
		else if (ni.size() == 0) 
			setText("empty");
		else {
			setText("");
			// Setting i to 0 ends the scan at the first percentage below 100; percentages are
			// printed only when such a value exists.
			for (int i = ni.size()-1; i >= 0; i--)
				if (ni.pcntg[i] < 100) {
					all100 = false;
					i = 0;
				}
			// Notes are written from the last index to the first, with no newline after index 0;
			// percentages are right-aligned to three characters, so 7 becomes "  7 ".
			for (int i = ni.size()-1; i >= 0; i--) {
				String s;
				if (all100) s = ""; else {
					s = Integer.toString(ni.pcntg[i]);
					s = (s.length() < 3 ? (s.length() < 2 ? "  " : " ") : "") + s + " ";
				}
				append(s + ni.sns[i].toString() + (i > 0 ? "\n" : ""));
			}
		}
		return getPreferredSize().height != oldHeight;
	}
	
	public int getDisplayHeight() {
		return getPreferredSize().height;
	}

}
