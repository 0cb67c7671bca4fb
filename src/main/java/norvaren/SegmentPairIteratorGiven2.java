package norvaren;

/** Iterates over a MatrixCell, returning only SegmentPairs for which the second
 * Segment is (==) segment2
 */
public class SegmentPairIteratorGiven2 extends SegmentPairIterator
{
    Segment segment2;
    int i;

    SegmentPairIteratorGiven2(MatrixCell cell, Segment s)
    {
        super(cell);
        segment2 = s;
        i = 0;
    }



    @Override
    public boolean hasNext()
    {
        if (sps == null)
            return false;
        // The pairs are not grouped by second segment, so this scans the whole array, skipping
        // non-matching pairs.
        while ((nextSp == null || nextSp.secondSegment != segment2) && i < sps.length)
            nextSp = sps[i++];
        // leave the iteration as soon as this becomes false (no Nulls)
        if (nextSp == null || nextSp.secondSegment != segment2)
        {
            // Deletions are applied once the scan is exhausted.
            doDelete();
            return false;
        }
        else
            return true;
    }
        
}
