/*
 * Holds an Ursatz possibility as its own first and last values plus a parent count, and builds
 * single-pitch possibilities from a cell's notes. The get methods check the cell's place in the
 * reduction matrix against tonality rules and return null when nothing fits.
 */
package norvaren;

public class UrsatzPossibility1 extends UrsatzPossibility {

	int first, last, nParents;

	UrsatzPossibility1(int first, int last) {
		this(first, last, 0);
	}

	UrsatzPossibility1(UrsatzPossibility2 up2) {
		this(up2.first(), up2.last(), up2.nParents());
	}

	UrsatzPossibility1(int first, int last, int nParents) {
		this.first = first; this.last = last;
		this.nParents = nParents;
	}

	/* Generate the UP for given Segment and Harmony.
	 * Includes Harmony information.
	 */
	static UrsatzPossibility1 get(Segment seg, Harmony h,
	 UrsatzPossibilitySet childUPs) {
		return get(seg.sNotes, seg.cell, h,
		 (childUPs!=null && childUPs.allI()));
	}

	/* Generate the UP for given SNoteSet and MatrixCell.
	 * Does not include Harmony information.
	 */
	static UrsatzPossibility1 get(SNoteSet sns, MatrixCell cell) {
		return get(sns, cell, Harmony.anyHarmony(), true);
	}

	private static UrsatzPossibility1
	get(SNoteSet sns, MatrixCell cell, Harmony h, boolean allI) {
		MatrixCell[][] matrix = cell.reductionMatrix.matrix;
		// The last matrix row never yields a possibility, and neither does an empty note set.
		if (cell.row < matrix.length-1
		 && !sns.isEmpty()) {
			Pitch top = sns.highest().getPitch();
			// Column 0 needs both the harmony and the lowest note to be tonic.
			if (cell.column == 0) {
				if (!Tonality.isTonic(h) || !Tonality.isTonic(sns.lowest().getPitch()))
					return null;
			} else if (cell.column + cell.row == matrix.length-1) { // i. Stufe
				// On this diagonal the top note must also be tonic, and the child set must allow
				// all harmonies.
				if (!Tonality.isTonic(h) || !Tonality.isTonic(sns.lowest().getPitch())
				|| !Tonality.isTonic(top) || !allI)
					return null;
			} else { // Urlinie
				// Elsewhere a tonic top is refused, and a supertonic top needs a dominant harmony
				// over a dominant bass.
				if (Tonality.isTonic(top)) return null;
				if (Tonality.isSupertonic(top)
				&& (!Tonality.isDominant(h) || !Tonality.isDominant(sns.lowest().getPitch())))
					return null;
			}
			int p = top.toMidi();
			// The result is a single: first and last are both the top note's MIDI number, with no
			// parents yet.
			return new UrsatzPossibility1(p,p);
		} else return null;
	}

	short toShort() {
		// Packs first into the high byte and last into the low eight bits, e.g. first 67, last 60
		// gives 67*256+60 = 17212; UrsatzPossibility2 unpacks with >>8 and &0xFF.
		return (short) (first << 8 | last&0xFF);
	}

	int first() { return first; }

	int last() { return last; }

	int nParents() { return nParents; }

	boolean incParents() { return ++nParents == 1; }

	boolean decParents() { return --nParents == 0; }
}
