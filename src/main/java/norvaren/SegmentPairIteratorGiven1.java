package norvaren;

/** Iterates over a MatrixCell, returning only SegmentPairs for which the first
 * Segment is (==) segment1
 */
public class SegmentPairIteratorGiven1 extends SegmentPairIterator
{
    Segment segment1;
    int i;

    SegmentPairIteratorGiven1(MatrixCell cell, Segment s)
    {
        super(cell);
        segment1 = s;

        // cell.segmentPairs is ordered by first segment, so i is set by a binary search
        // for the first SegmentPair whose first segment compares equal to s.
        
        if (sps == null || sps.length == 0)
            i = 0;
        else
        {
            // A halving binary search: the step x shrinks each round until it reaches 1, with i
            // clamped inside the array.
            int x = (sps.length + 1) / 2;
            int prevX = 2;
            i = x - 1;
            boolean found = false;
            while (!found && prevX > 1)
            {
                prevX = x;
                x = (x + 1) / 2;
                switch (sps[i].firstSegment.compareTo(s))
                {
                    // Only -1, 1 and 0 from compareTo are handled; any other value is treated as
                    // equal.
                    case -1:
                    i += x;
                    break;
                    case 1:
                    i -= x;
                    break;
                    default:
                    // On a match with an equal predecessor, the search keeps moving left to reach
                    // the first of the run.
                    if (i > 0 && sps[i-1].firstSegment.compareTo(s) == 0)
                            i -= x;
                    else
                        found = true;
                }
                if (i < 0)
                    i = 0;
                else if (i >= sps.length)
                    i = sps.length - 1;
            }
        }
    }



    @Override
    public boolean hasNext()
    {
        if (sps == null)
            return false;
        // Since the pairs for segment1 are contiguous, the first non-matching pair ends the
        // iteration; pending deletions are then applied.
        if (nextSp == null)
        {
            if (i < sps.length)
                nextSp = sps[i++];
        }
        // leave the iteration as soon as this becomes false (no Nulls)
        if (nextSp == null || nextSp.firstSegment != segment1)
        {
            doDelete();
            return false;
        }
        else
            return true;
    }
        
}
