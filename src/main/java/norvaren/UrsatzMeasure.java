package norvaren;

/**
 * Models the progressions represented in the Ursatz form of a piece.
 */
public class UrsatzMeasure extends Measure {

	/**
	 * Reduction matrix to examine
	 */
	ReductionMatrix rm;
	
	/**
	 * Matrix cell data from the reduction matrix
	 */
	MatrixCell[][] matrix;
	
	/**
	 * Measures the fractional completion of the Fundamental Structure.
	 */
	@Override
	void measure1(Segment cellSeg) {

		MatrixCell mc = cellSeg.cell;

		rm = mc.reductionMatrix;
		matrix = rm.matrix;

		// Only the cell at column 0 in the last row is measured. Every other cell reports no
		// values.
		if (mc.column != 0 || mc.row != matrix.length - 1) {
			numValues = 0;
			return;
		}

		numValues = 1;

		// Scanning starts at matrix.length - 3 and moves downward. The first matching head returns
		// immediately.
		for (int i = matrix.length - 3; i >= 0; i--) {
			SegmentSet ss = matrix[0][i].segments;
			if (ss != null && !ss.isEmpty() && !ss.first().sNotes.isEmpty()) {
				Segment seg = ss.first();
				PitchClass bass = seg.sNotes.lowest().getPitch()
				.toPitchClass();

				if (bass.equals(rm.tonic)) {
					for (Harmony h : seg.childPairMap.harmonies()) {
						if (Tonality.isTonic(h)) {
							// 8-line
							int headm = seg.sNotes.highest().getMidi();
							// If the head's pitch class equals the bass, the top line starts an
							// octave above the tonic. The search then looks for seven further
							// descending steps, starting a step below the head.
							if (new PitchClass(headm).equals(bass)) {
								if (findFrom(7, i + 1, headm - 1)) {
									maxValue = 1;
									minValue = 1;
									aveValue = 1;
									return;
								}
							} else if (new PitchClass(headm - 7).equals(bass)) {
								// 5-line
								if (findFrom(4, i + 1, headm - 2)) {
									maxValue = 1;
									minValue = 1;
									aveValue = 1;
									return;
								}
							} else {
								// 3-line
								if (findFrom(2, i + 1, headm - 2)) {
									maxValue = 1;
									minValue = 1;
									aveValue = 1;
									return;
								}
							}
						}
					}
				}
			}
		}

		// Reached only when no line completes, so the measure is all-or-nothing.
		maxValue = 0;
		minValue = 0;
		aveValue = 0;
	}

	/**
	 * Recursively finds an Ursatz substructure starting from this corner and
	 * the following corner's vertical ordinate is a given one
	 * 
	 * @param i
	 *            structural level
	 * @param col
	 *            column to search
	 * @param m
	 *            the vertical ordinate of the following corner
	 * @return whether the remaining substructure was found
	 */
	boolean findFrom(int i, int col, int m) {
		// j stays below matrix.length - col, so that column's rows remain in range.
		for (int j = 0; j < matrix.length - col; j++) {
			Segment seg = matrix[col][j].segments.first();
			if (seg == null || seg.sNotes.isEmpty() || seg.sNotes.highest().getMidi() != m)
				continue;

			boolean b = false;
			// The default next target is a whole tone lower. Case 4 narrows it to a semitone.
			int nextm = m - 2;
			switch (i) {
			case 1:
				for (Harmony h : seg.childPairMap.harmonies()) {
					if (Tonality.isTonic(h))
						b = true;
				}
				if (b
						&& seg.sNotes.lowest().getPitch().toPitchClass()
						.equals(rm.tonic))
					return true;

			case 2:
				for (Harmony h : seg.childPairMap.harmonies()) {
					if (Tonality.isDominant(h))
						b = true;
				}
				b = b
						&& new PitchClass(seg.sNotes.lowest().getMidi() + 5)
						.equals(rm.tonic);
				nextm = m - 2;
				break;

			case 4:
				b = true;
				nextm = m - 1;
				break;

			default:
				b = true;
				nextm = m - 2;
				break;
			}

			if (b) {
				// The search recurses one structural level lower in a later column, with the next
				// expected top pitch.
				if (findFrom(i - 1, col + j + 1, nextm))
					return true;
			}

		}

		return false;
	}
}
