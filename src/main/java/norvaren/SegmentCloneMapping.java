package norvaren;

import java.util.TreeMap;

/* Maps Harmonies to Harmonies for use when cloning the given Segment. */
public class SegmentCloneMapping extends TreeMap<Harmony, Harmony> {

    /* The Segment for which this is the clone mapping. */
    Segment segment;

    /**
     * The mapping starts empty, and its keys are ordered as Harmonies compare.
     */
    SegmentCloneMapping(Segment s) {segment = s;}

}
