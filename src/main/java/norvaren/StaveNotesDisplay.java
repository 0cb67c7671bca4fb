/*
 * Line-based notes display that places pitches by scale degree. When the parent asks for stave
 * lines, it also draws ten horizontal lines across the full width at fixed scale degrees, measured
 * down from the parent's highest pitch.
 */
package norvaren;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Rectangle2D;

public class StaveNotesDisplay
        extends LineNotesDisplay {

    private final float STAVE_LINE_WIDTH = 0.5f;
    /**
     * Scale degree of the parent's highest pitch while stave lines are on; 0 turns off the line
     * drawing in paintComponent.
     */
    int maxScaleDegree = 0;

    StaveNotesDisplay(NotesDisplayParent parent) {
        super(parent);
        updateDisplay();
    }

    @Override
    public final boolean updateDisplay() {
        super.updateDisplay();
        if (parent.getDrawStaveLines()) {
            maxScaleDegree = Pitch.scaleDegree(parent.getMaxPitch());
        }
        else {
            maxScaleDegree = 0;
        }
        return false;
    }

    @Override
    int getLineY(int midi, int max) {
        // Rows count in scale degrees down from the top pitch, so the top pitch maps to 0 and each
        // lower scale degree adds one.
        return Pitch.scaleDegree(max) - Pitch.scaleDegree(midi);
    }

    @Override
    protected void paintComponent(Graphics g) {
        super.paintComponent(g);
        if (maxScaleDegree > 0) {
            Graphics2D g2 = (Graphics2D) g;
            Object savedRenderingHints =
                    g2.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
            Color savedColour = g2.getColor();
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    RenderingHints.VALUE_ANTIALIAS_ON);
            g2.setColor(Color.black);
            Rectangle2D.Float rect = new Rectangle2D.Float();
            float w = getWidth();
            // d centres the thin line inside the row of its degree. A line whose degree lies above
            // maxScaleDegree gets a negative y and falls above the visible area.
            float d = lineHeight / 2.0f - STAVE_LINE_WIDTH / 2;
            // Scale degrees at which the stave lines are drawn
            for (int i : new int[]{38, 36, 34, 32, 30, 26, 24, 22, 20, 18}) {
                rect.setRect(0, (maxScaleDegree - i) * lineHeight + d, w,
                        STAVE_LINE_WIDTH);
                g2.fill(rect);
            }
            g2.setColor(savedColour);
            g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                    savedRenderingHints);
        }
    }

}
