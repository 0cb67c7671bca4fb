package norvaren;

/**
 * A NotesInfo lists the notes occurring in a set of segments, together with
 * the percentage of those segments in which each note occurs.
 */
public class NotesInfo {

    /**
     * The notes occurring in the segments.
     */
    SNote[] sns;
    /**
     * For each note, the percentage of segments that contain it.
     */
    int[] pcntg;

    NotesInfo(SegmentSet segments) {
        // sns and pcntg are parallel arrays indexed alike.
        this.sns = segments.allSNotes();
        int nSegs = segments.size();
        this.pcntg = new int[sns.length];
        for (Segment seg: segments) {
            for (int i = 0; i < sns.length; i++) {
                if(seg.sNotes.contains(sns[i])) {
                    pcntg[i]++ ;
                }
            }            
        }
        for (int i = 0; i < sns.length; i++) {
            // Turns counts into rounded percentages. Example: 2 of 3 segments gives 67. An empty
            // segment set divides by zero, giving 0 after the cast.
            pcntg[i] = (int)Math.round(100.0 * pcntg[i] / nSegs);
        }
    }
    
    NotesInfo() {
        sns = new SNote[0];
        pcntg = new int[0];
    }
    
    int size() {
        return sns.length;
    }
}
