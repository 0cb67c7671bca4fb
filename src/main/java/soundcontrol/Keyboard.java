package soundcontrol;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;

import javax.swing.JComponent;

import music.StandardPitch;
import music.TwelveNotePitch;

/*
  A component displaying a range of piano keys.
*/
public class Keyboard extends JComponent {
    
    /**
     * Default preferred white key width in pixels
     */
    private static final int DEF_PREF_KEY_WIDTH = 7;

    /**
     * Default ratio of white key height to white key width
     */
    private static final float DEF_KEY_ASPECT_RATIO = 6.2f;

    /**
     * Default ratio of black key height to white key height
     */
    private static final float DEF_BLACK_WHITE_RATIO = .64f;

    /**
     * Default ratio of gap between white keys to white key width
     */
    private static final float DEF_WHITE_SEPARATION_RATIO = .1f;

    /**
     * Default ratio of gap between black keys to white key width
     */
    private static final float DEF_BLACK_SEPARATION_RATIO = .1f;

    /**
     * Represents a vector for an octave. In north orientation, the
     * vector points due north.
     */
    public enum Orientation {NORTH, EAST, SOUTH, WEST}
    
    /**
     * The ratio of key height to key (white) width.
     */
    private float keyAspectRatio = DEF_KEY_ASPECT_RATIO;

    /**
     * Ratio of black key height to white key height
     */
    private float blackWhiteRatio = DEF_BLACK_WHITE_RATIO;

    /**
     * Ratio of gap between white keys to white key width
     */
    private float whiteSeparationRatio = DEF_WHITE_SEPARATION_RATIO;

    /**
     * Ratio of gap between black keys to white key width
     */
    private float blackSeparationRatio = DEF_BLACK_SEPARATION_RATIO;

    /**
     * Minimum width of a white key
     */
    private float minKeyWidth;

    /**
     * Preferred width of a white key
     */
    private float prefKeyWidth = DEF_PREF_KEY_WIDTH;

    /**
     * Minimum height of a white key
     */
    private float minKeyHeight;

    /**
     * Preferred height of a white key
     */
    private float prefKeyHeight = prefKeyWidth * keyAspectRatio;

    /**
     * The width of the component, without insets
     */
    private int kbWidth;

    /**
     * The height of the component, without insets
     */
    private int kbHeight;

    /**
     * The width of a white key
     */
    private float keyWidth;

    /**
     * Width of the strip between white keys
     */
    private float whiteSeparationWidth;

    /**
     * Width of the strip between black keys
     */
    private float blackSeparationWidth;

    /**
     * Distance between the inside ends of the black keys and the
     * white keys
     */
    float blackInsideEnd;

    /**
     * Distance between the outside ends of the black keys and the
     * white keys
     */
    float blackOutsideEnd;

    /**
     * The number of keys, both black and white, represented on the
     * keyboard.
     */
    private int numKeys;

    /**
     * The number of white keys represented on the keyboard.
     */
    private int numWhiteKeys;

    /**
     * The first note represented on the board.
     */
    private TwelveNotePitch lowestPitch;
     
    /**
     * The direction of each octave
     */
    private Orientation orientation = Orientation.NORTH;

    /**
     * If this is true, preferred and minimum width are kept in a
     * constant ratio to preferred and minimum height, respectively.
     */
    private boolean fixAspectRatio = true;
    
    /**
     * The colour to display a key if it is white.
     */
    private Color whiteColour = Color.WHITE;

    /**
     * The colour to display a key if it is white and highlighted
     */
    private Color whiteHLColour = Color.RED;

    /**
     * The colour to display a key if it is black.
     */
    private Color blackColour = Color.BLACK;

    /**
     * The colour to display a key if it is black and highlighted
     */
    private Color blackHLColour = Color.GREEN;

    /**
     * The colour of the spaces between the white keys
     */
    private Color separationColour = Color.BLUE;

    /**
     * The colour to display the strip between two white keys if the
     * strip is less than one pixel wide. Is null if the strip is at
     * least one pixel wide.
     */
    private Color singlePixelWhiteSeparationColour;

    /**
     * The colour to display the strip between two white keys if the
     * strip is less than one pixel wide and highlighted. Is null if
     * the strip is at least one pixel wide.
     */
    private Color singlePixelWhiteHLSeparationColour;

    /**
     * The colour to display a strip of white beyond the end of a
     * black key if it is black and the end of the key does not
     * contain the boundary between two pixels.
     */
    private Color blackInsideEndColour;

    /**
     * The colour to display a strip of white beyond the end of a
     * black key if it is black
     */
    private Color blackOutsideEndColour;

    /**
     * The colour to display a strip of white within a black key if it is
     * black and the end of the key does not contain the boundary between
     * two pixels, and the key is highlighted.
     */
    private Color blackHLInsideEndColour;

    /**
     * The colour to display a strip of white beyond the end of a
     * black key if it is black and highlighted
     */
    private Color blackOutsideEndHLColour;

    /**
     * The colour to display a strip of white within a black key if it
     * is black and the end of the key contains the boundary between
     * two pixels.
     */
    private Color blackSinglePixelEndColour;

    /**
     * The colour to display a strip between a black key and a white
     * key, if the key is black and highlighted, and if the strip
     * contains the boundary between two pixels
     */
    private Color blackHLSinglePixelEndColour;

    /**
     * The colour to display a strip between a black key and a white
     * key, where the black key is in default colour and the white key
     * is highlighted.
     */
    private Color blackSinglePixelHLEndColour;

    /**
     * The colour to display a strip between a black key and a white
     * key, if the key is black and highlighted, and if the strip
     * contains the boundary between two pixels and the highlight
     */
    private Color blackHLSinglePixelHLEndColour;

    /**
     * The colour of the edge of a white key if the highlight on
     * either side of the key is at least one pixel wide
     */
    private Color kbEdgeWhiteColour;

    /**
     * The colour of the edge of a white key if the highlight on
     * either side of the key is at least one pixel wide and the key
     * is highlighted
     */
    private Color kbEdgeWhiteHLColour;

    /**
     * The colour of the edge of a black key if the space on either
     * side of the key is at least one pixel wide
     */
    private Color kbEdgeBlackColour;

    /**
     * The colour of the edge of a black key if the space on either
     * side of the key is at least one pixel wide and the key is
     * highlighted
     */
    private Color kbEdgeBlackHLColour;

    /**
     * Constructs a keyboard with default options.
     */
    public Keyboard() {
	this(new StandardPitch('F', 'n', 1).toTwelveNote(),
	     new StandardPitch('F', 'n', 6).toTwelveNote());
    }
    
    /**
     * Constructs a keyboard representing the keys from lowest to
     * highest, each key 7 pixels wide and the right height for the
     * aspect ratio of the keys
     * @see #DEF_PREF_KEY_WIDTH
     * @see #DEF_KEY_ASPECT_RATIO
     * @param lowest the lowest key represented on the keyboard
     * @param highest the highest key represented on the keyboard
     */ 
    public Keyboard(TwelveNotePitch lowest, TwelveNotePitch highest) {
	this(7, lowest, highest, true);
    }

    /**
     * Constructs a keyboard representing the keys from lowest to
     * highest, each key keyWidth pixels wide.
     * @param keyWidth the width of each white key
     * @param lowest the lowest key represented on the keyboard
     * @param highest the highest key represented on the keyboard
     * @param fixAspectRatio whether key width and height are kept in
     * a constant ratio
     */
    public Keyboard(float keyWidth, TwelveNotePitch lowest,
		    TwelveNotePitch highest, boolean fixAspectRatio)
    {
	super();
	// minKeyWidth is still 0 at this point, so only negative widths are affected.
	if (keyWidth < minKeyWidth) {
	    this.keyWidth = minKeyWidth;
	} else {
	    this.keyWidth = keyWidth;
	}
	this.lowestPitch = lowest;
	// The MIDI span from lowest to highest inclusive: for example, 60 to 71 gives 12 keys, 7 of
	// them white.
	numKeys = highest.toMidi() - lowest.toMidi() + 1;
	numWhiteKeys = whiteKeysBelow(highest.toMidi() + 1);
	this.fixAspectRatio = fixAspectRatio;
	setOpaque(true);
    }
	
    /*
     * Sets the field variables overriding validate() of Component
     */
    public void validate() {
	super.validate();
	setSizes();
    }

    /**
     * Sets the integral field variables when they may have changed
     */
    private void setSizes() {
	System.out.println("setSizes called: width " + getWidth() + " height " + getHeight() + " keyWidth " + keyWidth + " numWhiteKeys " + numWhiteKeys);
	Insets ins = getInsets();
	if (orientation == Orientation.NORTH
	    || orientation == Orientation.SOUTH)
	    {
		// In east and west orientation the keyboard is laid along the component's height, so width
		// and height trade places here.
		kbWidth = getWidth() - ins.left - ins.right;
		kbHeight = getHeight() - ins.top - ins.bottom;
	    } else {
		kbWidth = getHeight() - ins.top - ins.bottom;
		kbHeight = getWidth() - ins.left - ins.right;
	    }
	// Key width is derived from the space available, not kept from the constructor, so any width
	// passed in is replaced once the component is laid out. With 680 pixels and 34 white keys,
	// each key is 20 pixels wide.
	keyWidth = ((float)kbWidth) / numWhiteKeys;
	whiteSeparationWidth = keyWidth * whiteSeparationRatio;
	blackSeparationWidth = keyWidth * blackSeparationRatio;
	// The black key band is centred on the boundary at blackWhiteRatio of the height. With a
	// height of 100, a ratio of .64 and a key width of 20, the separation is 2, so the inside end
	// is 63 and the outside end is 65.
	blackInsideEnd = kbHeight * blackWhiteRatio - blackSeparationWidth / 2;
	blackOutsideEnd = blackInsideEnd + blackSeparationWidth;
	// This must run after the widths above are set, because the blended edge colours depend on the
	// fractional parts of those widths.
	setSeparationColours();
    }

    /*
     * Returns the smallest allowed minimum width of a white key
     */
    private float getMinMinKeyWidth() {
	// The separation ratios are scaled by 7/4 so that every key plus its gap stays at least about
	// one pixel. With both ratios at .1, the result is 1.925.
	return (1 + (float)Math.max(blackSeparationRatio, whiteSeparationRatio))
	    * 7f / 4;
    }

    /*
     * Returns the smallest allowed minimum height of a white key
     */
    private float getMinMinKeyHeight() {
	// The height must leave room for at least one pixel of whichever part is shorter, the black
	// band or the remainder of the white key, plus the average separation.
	return (1 + (blackSeparationWidth + whiteSeparationWidth) / 2)
	    / ((blackWhiteRatio > .5)? (1 - blackWhiteRatio): blackWhiteRatio);
    }
    
    protected void paintComponent(Graphics g) {
	super.paintComponent(g);
	Insets ins = getInsets();
	Graphics kg = g.create(ins.left, ins.top, getWidth() - ins.left - ins.right,
			       getHeight() - ins.top - ins.bottom);
	fillRect(kg, 0, 0, kbWidth, kbHeight, separationColour);
	// White keys first, so that the black keys are drawn over them.
	for (int k = 0; k < numKeys; k++) {
	    if (!isBlack(lowestPitch.toMidi() + k)) {
		drawKey(kg, k, true);
	    }
	}
	for (int k = 0; k < numKeys; k++) {
	    if (isBlack(lowestPitch.toMidi() + k)) {
		drawKey(kg, k, true);
	    }
	}
	kg.dispose();
    }

    /*
     * Draws key k (0 for the lowest). A white key fills its width less
     * the separation, over the whole height; a black key is centred on the
     * edge between two white keys, a semitone (7/12 of a white key) wide
     * less the black separation, and reaches blackInsideEnd. Unless the
     * whole keyboard is being drawn, the key's place is cleared first.
     */
    private void drawKey(Graphics g, int k, boolean drawingAll) {
	int midi = lowestPitch.toMidi() + k;
	float edge = whiteKeysBelow(midi) * keyWidth;
	if (!isBlack(midi)) {
	    int x0 = Math.round(edge + whiteSeparationWidth / 2);
	    int x1 = Math.round(edge + keyWidth - whiteSeparationWidth / 2);
	    if (!drawingAll) {
		fillRect(g, Math.round(edge), 0, Math.round(keyWidth), kbHeight, separationColour);
	    }
	    fillRect(g, x0, 0, Math.max(1, x1 - x0), kbHeight, whiteColour);
	    if (singlePixelWhiteSeparationColour != null) {
		fillRect(g, Math.round(edge + keyWidth) - 1, 0, 1, kbHeight,
			 singlePixelWhiteSeparationColour);
	    }
	} else {
	    float w = keyWidth * 7 / 12 - blackSeparationWidth;
	    int x0 = Math.round(edge - w / 2);
	    int width = Math.max(1, Math.round(edge + w / 2) - x0);
	    int end = (int)blackInsideEnd;
	    fillRect(g, x0, 0, width, end, blackColour);
	    // The pixel holding the inside end is blended with what lies beyond it.
	    Color endColour = ((int)blackInsideEnd == (int)blackOutsideEnd)
		? blackSinglePixelEndColour : blackInsideEndColour;
	    if (endColour != null) {
		fillRect(g, x0, end, width, 1, endColour);
	    }
	}
    }

    private static boolean isBlack(int midi) {
	switch (midi % 12) {
	case 1: case 3: case 6: case 8: case 10:
	    return true;
	default:
	    return false;
	}
    }

    /*
     * The number of white keys on the keyboard below the given MIDI note.
     */
    private int whiteKeysBelow(int midi) {
	int n = 0;
	for (int m = lowestPitch.toMidi(); m < midi; m++) {
	    if (!isBlack(m)) {
		n++;
	    }
	}
	return n;
    }

    /*
     * the method to use to fill in a rectangle irrespective of
     * orientation.
     */
    private void fillRect(Graphics g, int x, int y, int width, int height,
			  Color c) {
	g.setColor(c);
	switch (orientation) {
	case NORTH:
	    g.fillRect(x, y, width, height);
	    break;
	case SOUTH:
	    // South orientation rotates by 180 degrees. The rectangle is mirrored in both axes, so its
	    // far corner becomes its origin.
	    g.fillRect(kbWidth - x - width, kbHeight - y -height,
		       width, height);
	    break;
	case EAST:
	    // East and west swap the axes. Keyboard x maps to screen y, and the extents swap to match.
	    g.fillRect(kbHeight - y - height, x, height, width);
	    break;
	case WEST:
	    g.fillRect(y, kbWidth - x - width, height, width);
	}
    }

    /*
     * Blends c1 and c2 in the ratio ratio : (1-ratio)
     */
    private Color blend(Color c1, Color c2, float ratio) {
	// A ratio outside 0..1 yields null rather than throwing, so callers receive null colours for
	// out-of-range widths.
	if (ratio > 1 || ratio < 0) {
	    return null;
	}
	float ir = 1 - ratio;
	// Each weighted sum is a convex combination, so it keeps the 0..255 scale of getRed() and the
	// other getters, which the int Color constructor takes.
	return new Color(Math.round(c1.getRed() * ir + c2.getRed() * ratio),
			 Math.round(c1.getGreen() * ir + c2.getGreen() * ratio),
			 Math.round(c1.getBlue() * ir + c2.getBlue() * ratio));
    }

    /*
     * Blends c1, c2, and c3 in the ratios ratio2 : ratio3 : (1-ratio2-ratio3)
     */
    private Color blend(Color c1, Color c2, float ratio2, Color c3,
			float ratio3) {
	// The weights must be non-negative and sum to at most 1. Otherwise null is returned.
	if (ratio2 + ratio3 > 1
	    || ratio2 < 0 || ratio3 < 0) {
	    return null;
	}
	float ratio1 = 1 - ratio2 - ratio3;
	return new Color(Math.round(c1.getRed() * ratio1 + c2.getRed() * ratio2
				    + c3.getRed() * ratio3),
			 Math.round(c1.getGreen() * ratio1 + c2.getGreen() * ratio2
				    + c3.getGreen() * ratio3),
			 Math.round(c1.getBlue() * ratio1 + c2.getBlue() * ratio2
				    + c3.getBlue() * ratio3));
    }
 
    /**
     * Sets the bounds of the keyboard and recalculates its sizes
     */
    public void setBounds(Rectangle r) {
	setBounds(r.x, r.y, r.width, r.height);
    }

    public void setBounds(int x, int y, int width, int height) {
	// The sentinel -1 detects whether super.setBounds already recalculated the sizes. Without it,
	// setSizes would run a second time, and it would not run at all if the superclass bypassed the
	// overrides.
	kbWidth = -1;
	super.setBounds(x, y, width, height);
	if (kbWidth == -1) {
	    setSizes();
	}
    }

    public void setSize(Dimension d) {
	super.setSize(d);
	setSizes();
    }

    public void setSize(int width, int height) {
	super.setSize(width, height);
	setSizes();
    }

    /**
     * Sets the minimum dimenstions for a white key
     * @param width the minimum width of a white key
     * @param height the minimum height of a white key
     */
    public void setMinKeyDimensions(float width, float height) {
	// Negative arguments are taken as magnitudes, and the results are clamped to the smallest
	// sizes the separations allow.
	minKeyWidth = Math.max(Math.abs(width), getMinMinKeyWidth());
	minKeyHeight = Math.max(Math.abs(height), getMinMinKeyHeight());
	if (fixAspectRatio) {
	    // With a fixed aspect ratio, each dimension is raised so the pair matches keyAspectRatio.
	    // Width is adjusted first so that the height can follow it.
	    minKeyWidth = Math.max(minKeyWidth, minKeyHeight / keyAspectRatio);
	    minKeyHeight = Math.max(minKeyHeight, minKeyWidth * keyAspectRatio);
	}
	if (prefKeyHeight < minKeyHeight) {
	    prefKeyHeight = minKeyHeight;
	}
	if (prefKeyWidth < minKeyWidth) {
	    prefKeyWidth = minKeyWidth;
	}
    }

    /**
     * Sets the preferred dimensions of a white key. The actual
     * preferred key dimensions are the maxima of the values given and
     * the minimum dimentions, with the aspect ratio unchanged if
     * fixAspectRatio is true.
     * @param width the preferred width of a white key
     * @param height the preferred height of a white key
     */
    public void setPreferredKeyDimensions(float width, float height) {
	// Preferred sizes never fall below the minimum sizes, so the minimum should be set before the
	// preferred size.
	prefKeyWidth = Math.max(Math.abs(width), minKeyWidth);
	prefKeyHeight = Math.max(Math.abs(height), minKeyHeight);
	if (fixAspectRatio) {
	    prefKeyWidth = Math.max(prefKeyWidth, prefKeyHeight / keyAspectRatio);
	    prefKeyHeight = Math.max(prefKeyHeight, prefKeyWidth * keyAspectRatio);
	}
    }
    
    /**
     * Sets the minimum width of a white key
     */
    public void setMinKeyWidth(float n) {
	if (fixAspectRatio) {
	    // With a fixed aspect ratio, the height is passed through so that the ratio is
	    // re-enforced.
	    setMinKeyDimensions(n, minKeyHeight);
	} else {
	    minKeyWidth = Math.max(Math.abs(n), getMinMinKeyWidth());
	    if (prefKeyWidth < minKeyWidth) {
		prefKeyWidth = minKeyWidth;
	    }
	}
    }

    /**
     * Returns the minimum key width
     * @return the minimum width of a white key
     */
    public float getMinKeyWidth() {
	return minKeyWidth;
    }
 
    /**
     * Sets the preferred width of a white key
     */
    public void setPreferredKeyWidth(float n) {
	if (fixAspectRatio) {
	    setPreferredKeyDimensions(n, prefKeyHeight);
	} else {
	    prefKeyWidth = Math.max(Math.abs(n), minKeyWidth);
	}
    }

    /**
     * Returns the preferred key width
     * @return the preferred width of a white key
     */
    public float getPreferredKeyWidth() {
	return prefKeyWidth;
    }

    /**
     * Sets the minimum height of a white key
     */
    public void setMinKeyHeight(float n) {
	if (fixAspectRatio) {
	    setMinKeyDimensions(minKeyWidth, n);
	} else {
	    minKeyHeight = Math.max(Math.abs(n), getMinMinKeyHeight());
	    if (prefKeyHeight < minKeyHeight) {
		prefKeyHeight = minKeyHeight;
	    }
	}
    }
    
    /**
     * Returns the minimum key height
     * @return the minimum height of a white key
     */
    public float getMinKeyHeight() {
	return minKeyHeight;
    }

    /**
     * Sets the preferred height of a white key
     */
    public void setPreferredKeyHeight(float n) {
	if (fixAspectRatio) {
	    setPreferredKeyDimensions(prefKeyWidth, n);
	} else {
	    prefKeyHeight = Math.max(Math.abs(n), minKeyHeight);
	}
    }
 
    /**
     * Returns the preferred key height
     * @return the preferred height of a white key
     */
    public float getPreferredKeyHeight() {
	return prefKeyHeight;
    }
    
    public float getKeyAspectRatio() {
	return keyAspectRatio;
    }

    /*
     * Sets the aspect ratio (of height to width) of a white key
     */
    public void setKeyAspectRatio(float f) {
	// Only the magnitude is kept. With a fixed ratio, the preferred height is recomputed from the
	// preferred width.
	keyAspectRatio = Math.abs(f);
	if (fixAspectRatio) {
	    setPreferredKeyHeight(prefKeyWidth * keyAspectRatio);
	}
    }
    
    public float getBlackWhiteRatio() {
	return blackWhiteRatio;
    }

    /*
     * Sets the ratio of the height of a black key (including space
     * around it) to that of a white key
     */
    public void setBlackWhiteRatio(float f) {
	// The ratio is limited to 1, so a black key can never be taller than a white key.
	blackWhiteRatio = Math.min(Math.abs(f), 1);
	// The minimum sizes depend on this ratio, so they are recomputed before resizing.
	setMinKeyDimensions(minKeyWidth, minKeyHeight);
	setSizes();
	repaint();
    }

    public float getWhiteSeparationRatio() {
	return whiteSeparationRatio;
    }
 
    /*
     * Sets the ratio of the width of the space between white keys to the
     * width of a white key
     */
    public void setWhiteSeparationRatio(float n) {
	// The ratio is bounded so that white gaps and black gaps still fit within the width of one
	// key.
	whiteSeparationRatio = Math.min(Math.abs(n),
					Math.min(1 - 3 * blackSeparationRatio,
						 (1 - blackSeparationRatio) / 3));
	setMinKeyDimensions(minKeyWidth, minKeyHeight);
    }

    public float getBlackSeparationRatio() {
	return blackSeparationRatio;
    }
    
    public void setBlackSeparationRatio(float n) {
	// The ratio is bounded so that white gaps and black gaps still fit within the width of one
	// key.
	blackSeparationRatio = Math.min(Math.abs(n),
					Math.min(1 - 3 * whiteSeparationRatio,
						 (1 - whiteSeparationRatio) / 3));
	setMinKeyDimensions(minKeyWidth, minKeyHeight);
    }

    public Dimension getMinimumSize() {
	if (isMinimumSizeSet()) {
	    return super.getMinimumSize();
	}
	Insets ins = getInsets();
	if (orientation == Orientation.NORTH
	    || orientation == Orientation.SOUTH)
	    {
		return new Dimension(
				     (int)Math.ceil(minKeyWidth * numWhiteKeys) + ins.left
				     + ins.right, (int)Math.ceil(minKeyHeight) + ins.top
				     + ins.bottom);
	    } else {
		// In east and west orientation, the key length runs horizontally.
		return new Dimension((int)Math.ceil(minKeyHeight) + ins.left
				     + ins.right,
				     (int)Math.ceil(minKeyWidth * numWhiteKeys) + ins.top
				     + ins.bottom);
	    }
    }

    public Dimension getPreferredSize() {
	if (isPreferredSizeSet()) {
	    return super.getPreferredSize();
	}
	Insets ins = getInsets();
	if (orientation == Orientation.NORTH
	    || orientation == Orientation.SOUTH)
	    {
		return new Dimension(
				     (int)Math.ceil(prefKeyWidth * numWhiteKeys) + ins.left
				     + ins.right, (int)Math.ceil(prefKeyHeight) + ins.top
				     + ins.bottom);
	    } else {
		return new Dimension((int)Math.ceil(prefKeyHeight) + ins.left
				     + ins.right,
				     (int)Math.ceil(prefKeyWidth * numWhiteKeys) + ins.top
				     + ins.bottom);
	    }
    }

    public Orientation getOrientation() {
	return orientation;
    }

    public void setOrientation(Orientation o) {
	orientation = o;
    }
 
    
    public Color getWhiteColour() {
	return whiteColour;
    }

    public void setWhiteColour(Color c) {
	this.whiteColour = c;
	setSeparationColours();
    }

    public Color getBlackColour() {
	return blackColour;
    }

    public void setBlackColour(Color c) {
	this.blackColour = c;
	setSeparationColours();
    }
    
    public Color getSeparationColour() {
	return separationColour;
    }

    public void setSeparationColour(Color c) {
	this.separationColour = c;
	setSeparationColours();
    }

    /*
     * Calculates the colours to use between keys. This method must be
     * called when the relevant widths or colours change.
     */
    private void setSeparationColours() {
	// A strip narrower than one pixel cannot be drawn as a solid band, so the white key colour is
	// blended toward the separation colour by the strip's width. At or above one pixel, the fields
	// are set to null.
	if (whiteSeparationWidth < 1) {
	    singlePixelWhiteSeparationColour
		= blend(whiteColour, separationColour, whiteSeparationWidth);
	    singlePixelWhiteHLSeparationColour
		= blend(whiteHLColour, separationColour, whiteSeparationWidth);
	} else {
	    singlePixelWhiteSeparationColour = null;
	    singlePixelWhiteHLSeparationColour = null;
	}
	// These are the fractional pixel positions of the inside and outside ends of the black keys,
	// and they set the blend weights for the pixel each end falls in.
	float f1 = (float)(blackInsideEnd - Math.floor(blackInsideEnd));
	float f2 = (float)(blackOutsideEnd - Math.floor(blackOutsideEnd));
	// When both ends lie in the same pixel, that one pixel mixes white, black and separation
	// colour. Otherwise each end gets its own two-colour blend.
	if ((int)blackInsideEnd == (int)blackOutsideEnd) {
	    // With an inside end of 63.3 and an outside end of 63.8, f1 is .3 and f2 - f1 is .5. The
	    // pixel is then .3 black, .5 separation and .2 white.
	    blackSinglePixelEndColour = blend(whiteColour, blackColour, f1,
					      separationColour, f2 - f1);
	    blackHLSinglePixelEndColour = blend(whiteColour, blackHLColour, f1,
						separationColour, f2 - f1);
	    blackSinglePixelHLEndColour = blend(whiteHLColour, blackColour, f1,
						separationColour, f2 - f1);
	    blackHLSinglePixelHLEndColour = blend(whiteHLColour, blackHLColour, f1,
						  separationColour, f2 - f1);
	} else {
	    blackInsideEndColour = blend(separationColour, blackColour, f1);
	    blackHLInsideEndColour = blend(separationColour, blackHLColour, f1);
	    blackOutsideEndColour = blend(whiteColour, separationColour, f2);
	    blackOutsideEndHLColour = blend(whiteHLColour, separationColour, f2);
	}
	// Half the separation lies at each outer edge of the keyboard, and only its fractional part
	// needs blending.
	f1 = whiteSeparationWidth / 2;
	f1 = (float)(f1 - Math.floor(f1));
	kbEdgeWhiteColour = blend(whiteColour, separationColour, f1);
	kbEdgeWhiteHLColour = blend(whiteHLColour, separationColour, f1);
	kbEdgeBlackColour = blend(blackColour, separationColour, f1);
	kbEdgeBlackHLColour = blend(blackHLColour, separationColour, f1);
    }

}
