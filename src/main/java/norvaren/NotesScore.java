/*
 * Annotates a segment with its note count plus the smallest combined count of any child pair. The
 * child counts are read back from the children's annotations, so the children must already carry
 * NotesScore annotations before their parent.
 */
package norvaren;

import java.util.Map;

public class NotesScore extends SegmentAnnotation {

    /**
     * number of notes in the segment, plus the best children's score
     */
    int notes;

    @Override
    public void annotate(Segment s) {
        // A new object is built and stored on s, so this instance is not changed.
        NotesScore ns = new NotesScore();
        ns.notes = s.sNotes.size();

        int childrenScore;

        // add best children's score if this is a ReductionChildPairMap
        if (s.childPairMap instanceof ReductionChildPairMap) {
            // Keeps the smallest sum over every reduction record. With 3 notes and child pairs
            // (2,4) and (1,2), the result is 3 + 3 = 6.
            childrenScore = Integer.MAX_VALUE;
            for (Map.Entry<Harmony, ReductionRecordSet> me : s.childPairMap.childMappings()) {
                for (ReductionRecord rr : me.getValue()) {
                    Segment s2 = rr.firstSegment();
                    SegmentAnnotation ann1 = s2.annotation;

                    Segment s3 = rr.secondSegment();
                    SegmentAnnotation ann2 = s3.annotation;

                    int i = ((NotesScore) ann1).notes + ((NotesScore) ann2).notes;
                    if (i < childrenScore) {
                        childrenScore = i;
                    }
                }
            }
            ns.notes += childrenScore;
        }
        s.annotation = ns;
    }
}
