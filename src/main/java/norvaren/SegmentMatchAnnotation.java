package norvaren;

/* Annotates a Segment with scores and a level used when matching
Segments. */
public class SegmentMatchAnnotation extends SegmentAnnotation {

    /* The best score recorded for this Segment. */
    double limitScore;

    /* The best limitScore reported by any parent Segment. */
    double bestParentScore;

    /* The level recorded for this Segment. */
    int level;

    SegmentMatchAnnotation() {}

    SegmentMatchAnnotation(double score, int level) {
        this.limitScore = score;
        this.bestParentScore = 0.0;
        this.level = level;
    }

    @Override
    public void annotate(Segment s) {
        // This annotation needs a score and a level, so callers must use the three-argument
        // annotate.
        throw new IllegalArgumentException("Cannot apply SegmentMatchAnnotation with no arguments");
    }

    public void annotate(Segment s, double score, int level) {
        s.annotation = new SegmentMatchAnnotation(score, level);
    }

    /* Update this annotation with the score score, calculated for the
    Segment s, and update the bestParentScore of the child Segments, if
    necessary. */
    void updateScore(double score, Segment s) {
        // Only a strict improvement is propagated, and only one level down, to the direct
        // children.
        if (score > this.limitScore) {
            limitScore = score;
            for (Segment s1: s.childSegments1())
                ((SegmentMatchAnnotation) s1.annotation).updateParentScore(score);
            for (Segment s2: s.childSegments2())
                ((SegmentMatchAnnotation) s2.annotation).updateParentScore(score);
        }
    }

    /* Update this annotation with this parentScore, if necessary. */
    void updateParentScore(double parentScore) {
        if (parentScore > this.bestParentScore)
            bestParentScore = parentScore;
    }

    /* Raises this annotation's level to level, if higher, and recursively
    updates the child Segments with the next lower level.  Returns the
    lowest level returned by the children, or level itself. */
    int updateLevel(int level, Segment s) {
        int result = level;
        // Recursion stops at any segment whose level is already at least the offered one, which
        // bounds the walk.
        if (level > this.level) {
            this.level = level;
            for (Segment s1: s.childSegments1()) {
                // Each step down lowers the level by one. For example, level 3 gives children 2
                // and grandchildren 1.
                int n = ((SegmentMatchAnnotation)s1.annotation).updateLevel(level - 1, s1);
                if (n < result) result = n;
            }
            for (Segment s2: s.childSegments2()) {
                int n = ((SegmentMatchAnnotation)s2.annotation).updateLevel(level - 1, s2);
                if (n < result) result = n;
            }
        }
        return result;
    }

}
