package norvaren;

/** NotesDisplay class for piano roll-based NotesDisplayParents,
 * which use horizontal rows of pixels to represent pitch values. */
@SuppressWarnings("serial")
public class PianoRollNotesDisplay extends LineNotesDisplay {

	PianoRollNotesDisplay(NotesDisplayParent parent) {
		super(parent);
		updateDisplay();
	}

	/**
	 * Higher pitches get smaller y values, so they are drawn nearer the top. With max 72, midi 72
	 * is at y 0 and midi 60 at y 12.
	 */
	int getLineY(int midi, int max) {
		return max - midi;
	}

	public final boolean updateDisplay() {
		return super.updateDisplay();
	}
}
