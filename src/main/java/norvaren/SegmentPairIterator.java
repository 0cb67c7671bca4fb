package norvaren;

import java.util.Iterator;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.TreeSet;

/** An Iterator that is parameterized by a MatrixCell, in which each iteration returns the next
 * SegmentPair at that MatrixCell.  It iterates over cell.segmentPairs.
 */
public abstract class SegmentPairIterator implements Iterator<SegmentPair> {
    MatrixCell cell;
    SegmentPair[] sps;
    NavigableSet<SegmentPair> toDelete = new TreeSet<>();
    SegmentPair nextSp;
    SegmentPair lastSp;
    
    SegmentPairIterator(MatrixCell c)
    {
        super();
        cell = c;
        sps = c.segmentPairs;
        nextSp = null;
        lastSp = null;
    }
    
    /**
     * Calls hasNext() to fill nextSp when needed; lastSp is what remove() and the segment removers
     * act on.
     */
    public SegmentPair next()
    {
        if (nextSp == null && !hasNext())
            throw new NoSuchElementException();
        lastSp = nextSp;
        nextSp = null;
        return lastSp;

    }
    
    /** marks sp to be deleted from cell.segmentPairs afterwards
     * 
     * @param sp
     */
    void delete(SegmentPair sp)
    {
        toDelete.add(sp);
    }
    
    /** deletes all SegmentPairs in toDelete from a new copy of sps saved in cell.segmentPairs
     * 
     */
    void doDelete()
    {
        // Deletion walks sps and toDelete together, matching by identity, so toDelete must be in
        // the same order as sps and every element must be present; otherwise later entries are
        // never matched.
        if (!toDelete.isEmpty())
        {
            // When as many pairs are marked as sps holds, the cell is left with null instead of an
            // empty array.
            if (toDelete.size() < sps.length)
            {
                SegmentPair[] newSPs = new SegmentPair[sps.length - toDelete.size()];
                int i = 0;
                int j = 0;
                Iterator<SegmentPair> tdI = toDelete.iterator();
                SegmentPair nextSPToDelete = tdI.next();
                while (i < sps.length && nextSPToDelete != null)
                {
                    SegmentPair sp = sps[i++];
                    if (sp != nextSPToDelete)
                        newSPs[j++] = sp;
                    else
                        if (tdI.hasNext())
                            nextSPToDelete = tdI.next();
                        else
                        {
                            nextSPToDelete = null;
                        }
                }
                // Once every marked pair is matched, the rest of sps is copied over unchanged.
                if (i < sps.length)
                    System.arraycopy(sps,  i,  newSPs,  j, sps.length - i);
                cell.segmentPairs = newSPs;
            }
            else
            {
                cell.segmentPairs = null;
            }
        }
        // Cleared so the same iterator can mark a fresh batch.
        toDelete.clear();
    }
    
    /**
     * Calling remove twice for one element has no further effect, because lastSp is cleared.
     */
    public void remove()
    {
        if (lastSp != null)
        {
            delete(lastSp);
            lastSp = null;
        }
    }
    
    // these do not have the effect of deleting segmentPair!
    
    public void removefirstSegment()
    {
        if (lastSp != null)
            lastSp.firstSegment.deleteNoUpdate();
    }

    public void removesecondSegment()
    {
        if (lastSp != null)
            lastSp.secondSegment.deleteNoUpdate();
    }

}
