package norvaren;

/**
 * Distance to the segment that provides a postcontext.
 */
public class PostcontextFromParentMeasure extends PostcontextMeasure {
    /**
     * No value for surface segments or segments without postcontexts.
     * Otherwise, the number of non-empty levels (searching down from the top
     * of the column following the segment's cell) passed before a segment
     * that provides one of the postcontexts.
     * 
     * @param seg Segment to which measure applies.  
     */
    @Override
    void measure1(Segment seg) {
//<editor-fold defaultstate="collapsed" desc="norvaren.PostcontextFromParentMeasure.measure1(Segment)">
        if (seg.isSurface()) {
            numValues = 0;
        } else {
            PitchSet[] postcontexts = postcontexts(seg);
            if (postcontexts.length == 0) {
                numValues = 0;
            } else {
                numValues = 1;
                // The column that starts right after the span this cell covers.
                int contextCol = seg.cell.column+seg.cell.row+1;
                MatrixCell[][] matrix = seg.cell.reductionMatrix.matrix;
                int levels = 0;
                // Starts at the highest row that exists in that column and walks down toward the
                // surface.
                for (int r = matrix.length - contextCol - 1; r >= 0; r--) {
                    SegmentSet ss = matrix[contextCol][r].segments;
                    // Only levels that are non-empty are counted.
                    if (ss != null && !ss.isEmpty()) {
                        Segment seg2 = matrix[contextCol][r].segments.first();
                        for (PitchSet ps: postcontexts) {
                            if (seg2.sNotes.providesPostcontext(ps)) {
                                maxValue = levels;
                                minValue = levels;
                                aveValue = levels;
                                return;
                            }
                        }
                        // If no level provides a postcontext, numValues stays 1 and the min, max
                        // and average values are left unset.
                        levels++;
                    }
                }
            }
        }
//</editor-fold>
    }
}
