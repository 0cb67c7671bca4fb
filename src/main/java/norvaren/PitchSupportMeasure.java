package norvaren;

import java.util.Iterator;

public class PitchSupportMeasure extends Measure {
    
    @Override 
    void init(ReductionMatrix rm) { 
//<editor-fold defaultstate="collapsed" desc="norvaren.PitchSupportMeasure.init(ReductionMatrix)">
        Tonality.setKey(rm.tonic); 
//</editor-fold>
    }
    
    /**
     * A normalized count on (duration of) segment incidences (in segments in 
     * parent segment) for sNotes in segment.  Normalized so that max (reflexive 
     * incidence) is one.
     * 
     * @param seg Segment to which measure applies.  
     */
    @Override
    void measure1(Segment seg) {
//<editor-fold defaultstate="collapsed" desc="norvaren.PitchSupportMeasure.measure1(Segment)">
        if (seg.isSurface()) {
            numValues = 0;
        } else {
            MatrixCell cell = seg.cell;
            MatrixCell[][] matrix = cell.reductionMatrix.matrix;
            int count = 0;
            for (SNote sn: seg.sNotes) {
                Pitch p = sn.getPitch();
                // Visits the surface columns this cell spans, column through column + row.
                for (int c = cell.column; c <= cell.column + cell.row; c++) {
                    MatrixCell cell2 = matrix[c][0];
                    int present = 0;
                    Iterator<SNote> i = cell2.segments.first().sNotes.iterator();
                    // Each surface cell counts once per note, weighted by its duration, even if
                    // the pitch appears there several times.
                    while (present == 0 && i.hasNext()) {
                        if (i.next().getPitch().equals(p)) { 
                            present = cell2.duration;
                        }
                    }
                    count += present;
                }
            }
            // Divides by the cell duration times the note count, so a result of 1 means every note
            // sounds through the whole span. An empty sNotes set gives 0/0 = NaN.
            maxValue = (double)count/(cell.duration * seg.sNotes.size());
            minValue = maxValue;
            aveValue = maxValue;
            numValues = 1;
        }
//</editor-fold>
    }    

    static double bestPossibleScore() {
//<editor-fold defaultstate="collapsed" desc="bestPossibleScore()">
        return 84.755654547;
//</editor-fold>
    }
    static double worstPossibleScore() { return 0.0; }    
}
