/*
 * Recomputes a NotesScore in place: the note count of s, plus, under a ReductionChildPairMap, the
 * smallest child-pair sum over its reduction records.
 */
package norvaren;

import java.util.Map;

public class NotesScoring extends ScoringMethod {

    protected void score(Segment s) {
        SegmentAnnotation ann;
        NotesScore score;
        // A segment whose annotation is not already a NotesScore is left untouched.
        if ((ann = s.annotation) instanceof NotesScore) {
            score = (NotesScore) ((NotesScore) ann);

            score.notes = s.sNotes.size();

            int childrenScore;

            // add best children's score if this is a ReductionChildPairMap
            if (s.childPairMap instanceof ReductionChildPairMap) {
                childrenScore = Integer.MAX_VALUE;
                for (Map.Entry<Harmony, ReductionRecordSet> me : s.childPairMap.childMappings()) {
                    for (ReductionRecord rr : me.getValue()) {
                        // Both children must already hold NotesScore annotations, or the cast
                        // fails.
                        int i = ((NotesScore) rr.firstSegment().annotation).notes + ((NotesScore) rr.secondSegment().annotation).notes;
                        if (i < childrenScore) {
                            childrenScore = i;
                        }
                    }
                }
                score.notes += childrenScore;
            }
        }

    }
}
