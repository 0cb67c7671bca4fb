package norvaren;

public class PostcontextFromSurfaceMeasure extends PostcontextMeasure {
	
	//***** Method used in background thread to calulate the measure *****//

	@Override
	void measure1(Segment seg) {
		// Surface segments get no value; otherwise the value is the number of non-empty levels
		// above this cell's postcontext column that are passed before one provides a postcontext.
		if (seg.isSurface()) {
			numValues = 0;
		} else {
			PitchSet[] postcontexts = postcontexts(seg);
			if (postcontexts.length == 0)
				numValues = 0;
			else {
				numValues = 1;
				int contextCol = seg.cell.column + seg.cell.row+1;
				MatrixCell[][] matrix = seg.cell.reductionMatrix.matrix;
				int levels = 0;
				// If no level provides a postcontext, numValues stays 1 while min, max and average
				// values are left unset by this method.
				for (int r = 0; r < matrix.length - contextCol; r++) {
					SegmentSet ss = matrix[contextCol][r].segments;
					if (ss == null || ss.isEmpty())
						continue;
					Segment seg2 = matrix[contextCol][r].segments.first();
					for (PitchSet ps : postcontexts)
						if (seg2.sNotes.providesPostcontext(ps)) {
							// There is a peg at this level that is the postcontext
							minValue = maxValue = aveValue = levels;
							return;
						}
					levels++;
				}
			}
		}
	}
}
