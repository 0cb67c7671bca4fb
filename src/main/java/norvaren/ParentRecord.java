package norvaren;

/**
 * A ParentRecord represents an association of a parent Segment with a Harmony
 * and a ReductionRecord. The essential information in the ParentRecord is the
 * triple (Segment, Harmony, ReductionRecord). No check is made that these
 * members are consistent with one another.
 */
public class ParentRecord implements Comparable<ParentRecord> {
    Segment segment;
    Harmony harmony;
    ReductionRecord reductionRecord;

    /**
     * Construct a ParentRecord with given Segment, Harmony and ReductionRecord
     * members.
     *
     * @param s
     * @param h
     * @param rr
     */
    public ParentRecord(Segment s, Harmony h, ReductionRecord rr) {
        segment = s;
        harmony = h;
        reductionRecord = rr;
    }

    /**
     * Consistent with equals only if each member's compareTo agrees with its equals.
     */
    public int compareTo(ParentRecord pr) {
        int i = segment.compareTo(pr.segment);
        if (i != 0) {
            return i;
        }

        i = harmony.compareTo(pr.harmony);
        if (i != 0) {
            return i;
        }

        return reductionRecord.compareTo(pr.reductionRecord);
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof ParentRecord) {
            ParentRecord pr = (ParentRecord) o;

            return segment.equals(pr.segment)
                    && harmony.equals(pr.harmony)
                    && reductionRecord.equals(pr.reductionRecord);
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        int hash = 5;
        hash = 97 * hash + (this.segment != null ? this.segment.hashCode() : 0);
        hash = 97 * hash + (this.harmony != null ? this.harmony.hashCode() : 0);
        hash = 97 * hash + (this.reductionRecord != null ? this.reductionRecord.hashCode() : 0);
        return hash;
    }
}
