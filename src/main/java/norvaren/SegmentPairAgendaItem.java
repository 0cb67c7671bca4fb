/*
 * Wraps a pair of segments from two adjacent matrix cells as an agenda item. Its score is the best
 * overall score among the pair's valid harmony pairs. Expanding it builds reduction segments for
 * the cell that spans both cells, and each new harmony gets an Ursatz possibility set derived from
 * its harmony pair. If that cell is in the matrix's last row, expansion returns solution items;
 * otherwise it pairs the new segments with segments in neighbouring cells and returns new pair
 * items.
 */
package norvaren;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

public class SegmentPairAgendaItem extends AgendaItem
{
    SegmentPair segmentPair;
    /** a rough measure of the number of Ursatz possibilities that need to be considered
     *  in expanding this item
     */
    int upsSize;
    
    SegmentPairAgendaItem(SegmentPair sp)
    {
        segmentPair = sp;
        upsSize = 0;
        // upsSize ends as the largest Ursatz set size over the valid harmony pairs; pairs whose
        // set is null are skipped, so it stays 0 when every set is null.
        Iterator<HarmonyPair> hpI = sp.validHarmonyPairIterator2();
        while (hpI.hasNext())
        {
            UrsatzPossibilitySet ups = hpI.next().ups();
            if (ups != null && ups.size() > upsSize)
                upsSize = ups.size();
        }
    }
    
    @Override
    double getScore()
    {
        Segment seg1 = segmentPair.firstSegment;
        Segment seg2 = segmentPair.secondSegment;
        MatrixCell cell1 = seg1.cell;
        MatrixCell cell2 = seg2.cell;
        // With no valid harmony pairs the loop never runs, so the score stays negative infinity.
        double score = Double.NEGATIVE_INFINITY;
        
        Iterator<HarmonyPair> i = segmentPair.validHarmonyPairIterator2();

        while (i.hasNext())
            {
                double d = segmentPair.overallScore(i.next());
                if (d > score)
                    score = d;
            }
        return score;
    }
    
    @Override
    Collection<AgendaItem> expand()
    {
        // The TreeSet orders results by compareTo, so solution items come before pair items.
        Collection<AgendaItem> result = new TreeSet<>();
        
        Segment seg1 = segmentPair.firstSegment;
        Segment seg2 = segmentPair.secondSegment;
        MatrixCell cell1 = seg1.cell;
        MatrixCell cell2 = seg2.cell;
        MatrixCell[][] matrix = cell1.reductionMatrix.matrix;
        // The target cell starts at cell1's column, and its row is the two rows plus one. Example:
        // cell1 at column 2, row 0 spans 2-2; cell2 at column 3, row 1 spans 3-4; the target is
        // matrix[2][2], spanning 2-4.
        MatrixCell cell = matrix[cell1.column][cell1.row + cell2.row + 1];
        // we are making new stuff going into cell.

        System.out.println("Expanding " + cell.column + "-" + (cell.column + cell.row) +
                "; " + seg1 + " " + cell1.column + "-" + (cell1.column + cell1.row) +
                " + " + seg2 + " " + cell2.column + "-" + (cell2.column + cell2.row) +
                "; " + this.getScore());
        
        SegmentPairReduction spr = new SegmentPairReduction(segmentPair);
        Map<SNoteSet, ReductionRecordSet> segMap = new TreeMap<>();
        
        ReductionStructureSet[] rsss = spr.ReductionStructureSets;
        IndexPairList[] ipss = spr.indexPairs();
        // Each reduction structure set is matched to the index pair list at the same position, and
        // each one adds records to segMap under the note set of a new segment.
        for (int j = 0; j < rsss.length; ++j)
            rsss[j].addNewSegs(segmentPair, ipss[j], segMap);
        
        // now I have (from spr) a map segMap, whose keys are the noteSets for the new segments,
        // with values that are ReductionRecordSets.
        
        Segment[] newSegs = new Segment[segMap.size()];
        int i = 0;
        // One new Segment is made per distinct note set, in the TreeMap's key order.
        for (Map.Entry<SNoteSet, ReductionRecordSet> me : segMap.entrySet())
        {
            Segment s = Segment.reductionSegment(me.getKey(), cell);
            for (ReductionRecord rr : me.getValue())
            {
                // Every reduction record is combined with every valid harmony pair, giving one
                // resultant harmony in the segment's child map per combination.
                Iterator<HarmonyPair> hpI = segmentPair.validHarmonyPairIterator2();
                while (hpI.hasNext())
                {
                    HarmonyPair hp = hpI.next();
                    Harmony h1 = new Harmony(rr.resultantHarmony(hp));
                    h1.computeHarmonyScore(cell, s);
                    UrsatzPossibilitySet ups = null;
                    UrsatzPossibilitySet hpUPs = hp.ups();
                    UrsatzPossibility ups1 = UrsatzPossibility1.get(s, h1, hpUPs);
                    // A null parent set gives a one-element set with parent counts 0 and -1, or no
                    // set at all. An empty parent set keeps its parent counts. A nonempty one is
                    // cloned before ups1 is added, so the harmony pair's own set is left
                    // unchanged.
                    if (hpUPs == null)
                    {
                        if (ups1 != null)
                            ups = UrsatzPossibilitySet.makeUrsatzPossibilitySet(
                                    new short[] {ups1.toShort()},
                                    new short[] {0}, (short) 0, (short) -1);
                    }
                    else if (hpUPs.isEmpty())
                    {
                        if (ups1 != null)
                            ups = UrsatzPossibilitySet.makeUrsatzPossibilitySet(
                                     new short[] {ups1.toShort()},
                                     new short[] {0}, hpUPs.nSUParents, hpUPs.nSUIParents());
                        else
                            ups = UrsatzPossibilitySet.makeUrsatzPossibilitySet(
                                     new short[] {},
                                     new short[] {}, hpUPs.nSUParents, hpUPs.nSUIParents());
                    }
                    else
                    {
                        ups = hpUPs.clone();
                        ups.add(ups1);
                    }
                    h1.ups = ups;
                    ((ReductionChildPairMap) s.childPairMap).add(h1, rr);
                    // Each harmony derived from hp raises hp's parent count once.
                    hp.incParents();
                }
            }
             
              cell.segments.add(s);
              newSegs[i++] = s;
        }
        
        // now form new SegmentPairs for cell
        
        // if cell.row == matrix.length - 1, then return SegmentSolutionItems for newSegs
        // (and be done); else, find sister
        
        if (cell.row == matrix.length - 1)
        {
            for (Segment s : newSegs)
            {
                boolean isSolution = false;
                // A new segment counts as a solution if any of its harmonies has a nonempty Ursatz
                // set; the loop stops at the first one found.
                Iterator<Harmony> hI = s.childPairMap.harmonies().iterator();
                while (!isSolution && hI.hasNext())
                {
                    UrsatzPossibilitySet ups = hI.next().ups;
                    if (ups != null && !ups.isEmpty())
                        isSolution = true;
                }
                
                if (isSolution)
                    result.add(new SegmentSolutionItem(s));
            }            
        }
        else
        {
            // Walks the cells that end just before the target cell. Example: target column 2, row
            // 2 (2-4). With c=1, r=3, cell1 is matrix[1][0] (1-1) and cell0 is matrix[1][3] (1-4).
            // Then c=0, r=4 gives matrix[0][1] (0-1) and matrix[0][4] (0-4).
            int c = cell.column - 1;
            int r = cell.row + 1;
            
            while (c >= 0)
            {
                MatrixCell cell0 = matrix[c][r];
                cell1 = matrix[c][r - cell.row - 1];

                // Pairs are only built for combined cells marked WITHIN_LIMITS whose duration
                // ratio is acceptable; pairs that fail isValid are dropped.
                if (cell0.status.contains(MatrixCell.Status.WITHIN_LIMITS) &&
                        cell0.reductionMatrix.durationRatioOK(cell1, cell))
                        {
                            for (Segment s1 : cell1.segments)
                            {
                                for (Segment s : newSegs)
                                {
                                    SegmentPair sp = cell0.makePair2(s1, s);
                                    if (sp.isValid())
                                    {
                                        result.add(new SegmentPairAgendaItem(sp));
                                    }
                                }
                            }
                        }
                c--;
                r++;
            }
            
            // Walks the cells that start just after the target cell, with the new segments as
            // first members. Example: target column 2, row 2, matrix length 6. Only r1=3 passes,
            // so cell2 is matrix[5][0] (5-5) and cell0 is matrix[2][3] (2-5).
            for (int r1 = cell.row + 1; r1 < matrix.length - cell.column; ++r1)
            {
                MatrixCell cell0 = matrix[cell.column][r1];
                cell2 = matrix[cell.column + cell.row + 1][r1 - cell.row - 1];

                if (cell0.status.contains(MatrixCell.Status.WITHIN_LIMITS) &&
                        cell0.reductionMatrix.durationRatioOK(cell, cell2))
                        {
                            for (Segment s2 : cell2.segments)
                            {
                                for (Segment s : newSegs)
                                {
                                    SegmentPair sp = cell0.makePair2(s, s2);
                                    if (sp.isValid())
                                    {
                                        result.add(new SegmentPairAgendaItem(sp));
                                    }
                                }
                            }
                        }
            }
        }

        return result;
    }
        
    @Override
    ReductionMatrix getReductionMatrix()
    {
        return segmentPair.firstSegment.cell.reductionMatrix;
    }

    int column()
    {
        return segmentPair.firstSegment.cell.column;
    }

    int row()
    {
        // This matches the row of the cell that expand fills.
        return segmentPair.firstSegment.cell.row + segmentPair.secondSegment.cell.row + 1;
    }
    
    /** SolutionItems come first; among SegmentPairAgendaItems a larger upsSize comes first;
     * otherwise returns -1 if this has a higher score than ai.getScore(), and 1 if lower;
     * equal scores are ordered by segment pair
     */
    @Override
    public int compareTo(AgendaItem ai)
    {
        // Any solution item outranks a pair item.
        if (ai instanceof SolutionItem)
            return 1;
        if (ai instanceof SegmentPairAgendaItem)
        {
            int upsSize2 = ((SegmentPairAgendaItem) ai).upsSize;
            // Items with larger Ursatz sets sort first; equal sizes fall through to the score.
            if (upsSize > upsSize2)
                    return -1;
            if (upsSize2 > upsSize)
                    return 1;
        }
        // The arguments are reversed so that a higher score sorts first.
        int i = Double.compare(ai.getScore(), this.getScore());
        // Distinct pairs with equal scores must not compare as equal, or sorted sets drop one.
        if (i == 0 && ai instanceof SegmentPairAgendaItem)
            return segmentPair.compareTo(((SegmentPairAgendaItem) ai).segmentPair);
        return i;
    }
}
