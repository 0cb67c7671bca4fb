/*
 * Holds shared Swing icons, each loaded once into a static field from an image file on the
 * classpath.
 */
package norvaren;

import javax.swing.ImageIcon;

public class Icons {
	/**
	 * Each path resolves relative to CellDisplay's package, so the images directory must sit
	 * beside that class under norvaren.
	 */
	static ImageIcon upInfoIcon =
		new ImageIcon(CellDisplay.class.getResource("images/blueUp.gif"));
	static ImageIcon leftInfoIcon =
		new ImageIcon(CellDisplay.class.getResource("images/blueLeft.gif"));
	static ImageIcon rightInfoIcon =
		new ImageIcon(CellDisplay.class.getResource("images/blueRight.gif"));
	static ImageIcon displayInfoIcon =
		new ImageIcon(CellDisplay.class.getResource("images/blueBox.gif"));
	static ImageIcon deleteIcon =
		new ImageIcon(CellDisplay.class.getResource("images/redCross.gif"));
	static ImageIcon allowIcon =
		new ImageIcon(CellDisplay.class.getResource("images/greenDot.gif"));
	static ImageIcon selectIcon =
		new ImageIcon(CellDisplay.class.getResource("images/greenTick.gif"));
	static ImageIcon playIcon =
		new ImageIcon(CellDisplay.class.getResource("images/22px-Sound-icon.png"));

}
