/*
 * Holds one stage of a search over analyses of a segment under a given harmony and optional ursatz
 * possibility. The constructor scores each child segment pair by the best harmony pair that passes
 * the ursatz filter, then sorts the pairs best first. extend1 walks that sorted array one position
 * at a time: it splits off an AnalysisRecord4 for the current pair and a successor AnalysisRecord3
 * that shares the same arrays with the index advanced. A surface segment has no pairs and counts
 * as complete. The print methods append fixed-width text blocks so that records from different
 * matrix cells line up.
 */
package norvaren;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * An analysis record for a single segment (at one harmony and ursatz possibility), 
 * with a list of segmentPairs sorted from most likely to least likely.
 */
public class AnalysisRecord3 extends AnalysisRecord {   
    /**
     * Segment, harmony and ursatz possibility this record belongs to; passed unchanged to every
     * record extend1 creates.
     */
    ARInfo arInfo;
    /**
     * All reduction records of the segment under the harmony, or null for a surface segment;
     * getReductionRecords narrows it to the current pair.
     */
    ReductionRecordSet reductionRecords;
    /**
     * Candidate child pairs sorted by descending score; null only for a surface segment, and
     * shared, not copied, by each successor record.
     */
    SegmentPairRecord[] segmentPairs;
    /**
     * Position of the current pair in segmentPairs; each successor record advances it by one.
     */
    int index;
        
    class SegmentPairRecord implements Comparable<SegmentPairRecord> { 
        SegmentPair sp;
        double score;
        
        SegmentPairRecord(SegmentPair sp, double score) {
            this.sp = sp;
            this.score = score;
        }
        
        @Override
        public int compareTo(SegmentPairRecord other) {
            // The arguments are swapped so higher scores sort first: scores 4.0 and 2.5 give a
            // negative result for the 4.0 record. Equal scores fall back to the pair's own order,
            // so two distinct pairs with the same score both stay in a TreeSet.
            int i = Double.compare(other.score,score);
            if (i!=0) return i;
            return sp.compareTo(other.sp);
        }
        
        @Override
        public boolean equals(Object o) {
            if (o instanceof SegmentPairRecord) {
                SegmentPairRecord spr = (SegmentPairRecord) o;
                // Matches compareTo: records are equal only when both score and pair are equal.
                return this.score==spr.score && this.sp.equals(spr.sp);
            }
            else return false;
        }

        @Override
        public int hashCode() {
            int hash = 3;
            hash = 37 * hash + (this.sp != null ? this.sp.hashCode() : 0);
            // Folds the 64-bit pattern of the score into an int the same way Double.hashCode does,
            // so equal records hash alike.
            hash = 37 * hash + (int) (Double.doubleToLongBits(this.score) ^ (Double.doubleToLongBits(this.score) >>> 32));
            return hash;
        }
    }
    
    /**
     * Constructor for making the next analysis record for a segment:
     * a list of segment pairs sorted by score.
     */
    AnalysisRecord3(Segment seg, Harmony h, UrsatzPossibility up) {
        arInfo = new ARInfo(seg,h,up);
        // {harmony = h, segment = seg, ursatzPossibility = up}
        if (seg.isSurface()) {
            reductionRecords = null;
            segmentPairs = null;
            // A surface segment has no pairs, so its score comes straight from the harmony and the
            // record is complete at once.
            bestScore = h.bestOverallScore(seg, up).score;
        }
        else {
            // Keyed by pair, so when several reduction records or harmony pairs lead to the same
            // pair only the highest score is kept: 1.5, then 3.0, then 2.0 leaves 3.0.
            SortedMap<SegmentPair,Double> sps = new TreeMap<SegmentPair,Double>();
            reductionRecords = seg.childPairMap.getReductionRecords(h);
            for (ReductionRecord rr : reductionRecords) {
                SegmentPair sp = rr.segmentPair;
                Iterator<HarmonyPair> hpI = rr.childHarmonyPairIterator(h);
                while (hpI.hasNext()) {
                    HarmonyPair hp = hpI.next();
                    UrsatzPossibilitySet ups = hp.ups();
                    // With an ursatz possibility, a harmony pair is skipped when it has no
                    // possibility set. In the last-I case its set must be all I. Otherwise a
                    // non-single possibility must be contained in the set, while a single one
                    // always passes.
                    if (up != null && (ups == null || 
                            (arInfo.isLastI() ? !ups.allI() : (!up.isSingle() && !ups.contains(up))))) continue;
                    double sc1 = h.overallScore(rr,hp);
                    Double sc2 = sps.get(sp);
                    if (sc2 == null || sc1 > sc2) sps.put(sp,sc1);
                }
            }
            // Re-sorts the best scores into descending order, because the TreeMap above is ordered
            // by pair, not by score.
            SortedSet<SegmentPairRecord> sps2 = new TreeSet<SegmentPairRecord>();
            for (Map.Entry<SegmentPair,Double> me : sps.entrySet()) {
                sps2.add(new SegmentPairRecord(me.getKey(),me.getValue()));
            }
            // Can be empty when every harmony pair was filtered out; extend1 then ends this record
            // and getSegmentPair gives null.
            segmentPairs = sps2.toArray(new SegmentPairRecord[sps2.size()]);
            // bestScore comes from the harmony's best overall score for the segment, not from the
            // first pair's score.
            bestScore = h.bestOverallScore(seg, up).score;
        }
        // Starts at the highest-scoring pair.
        index = 0;
    }
    
    private AnalysisRecord3(ARInfo ari, ReductionRecordSet rrs, SegmentPairRecord[] sps, int i) {
        arInfo = ari;
        reductionRecords = rrs;
        segmentPairs = sps;
        index = i;
        // A successor reports the score of the pair it now points at: with scores 5.0, 3.2 and
        // 1.1, the record at index 1 reports 3.2. With no pairs it uses the harmony's stored best
        // score.
        if (segmentPairs != null) bestScore = segmentPairs[index].score;
        else bestScore = ari.harmony.bestOverallScore;
    }
    
    Segment getSegment() {return arInfo.segment;}

    Harmony getHarmony() {return arInfo.harmony;}
        
    UrsatzPossibility getUrsatzPossibility() {return arInfo.ursatzPossibility;}
        
    SortedSet<ReductionRecord> getReductionRecords() {
        // Returns rrs for the current segmentPair.  The returned set may be empty.
        if (segmentPairs == null) return new ReductionRecordSet();
        else return reductionRecords.subset(this.segmentPairs[index].sp);
    }
        
    SegmentPair getSegmentPair() {
        if (segmentPairs==null || segmentPairs.length == 0) return null;
        else return segmentPairs[index].sp;
    }
    
    HarmonyPair getHarmonyPair() {
        return null;
    }
        
    UrsatzPossibility getFirstChildUP() { return null; }
        
    UrsatzPossibility getSecondChildUP() { return null; }
    
    AnalysisRecord getFirstChild() { return null; }
        
    AnalysisRecord getSecondChild() { return null; }
    
    /**
     * Complete exactly when the segment is a surface segment, since only that path leaves
     * segmentPairs null.
     */
    boolean isComplete() {return (segmentPairs==null);}
    
    /**
     * Extends this record to a record with a single segment pair, and another with the next possible segment pair, 
     * if any.
     */
    AnalysisRecordPair extend1(boolean ursatzOnly) {
        // Complete or empty records have nothing left to expand; ursatzOnly does not affect this
        // method.
        if (isComplete() || segmentPairs.length == 0)
            return null;
        // While pairs remain after the current one, a successor at index+1 is returned beside the
        // AnalysisRecord4. With scores 5.0, 3.2 and 1.1, the record at index 2 returns null as the
        // second element.
        if (index < segmentPairs.length-1)
            return new AnalysisRecordPair(
                new AnalysisRecord4(arInfo, getReductionRecords(), segmentPairs[index].sp, bestScore), 
                new AnalysisRecord3(arInfo, reductionRecords, segmentPairs, index+1));
        else 
            return new AnalysisRecordPair(
                new AnalysisRecord4(arInfo, getReductionRecords(), segmentPairs[index].sp, bestScore), null);
    }
    
    void addPrint(List<StringBuilder> sbs) {        
        if (sbs.size() < 1) sbs.add(new StringBuilder());
        MatrixCell cell = arInfo.segment.cell;
        short col = cell.column;
        short row = cell.row;
        String s = Integer.toString(col) + (row>0 ? "-"+Integer.toString(col+row) : "") + " " + cell.duration;
        int sL = s.length();
        StringBuilder sb = sbs.get(0);
        sb.append(s);
        while (sL++ < 12) sb.append(" ");
        for (int i = 0; i < row; i++) sb.append("            ");
        
        if (sbs.size() < 2) sbs.add(new StringBuilder());
        sb = sbs.get(1);
        if (cell.row==0) {
            // row 0 so can't have multiple segment pairs
            s = arInfo.harmony.toString();
            sL = s.length();
            sb.append(s);
            while (sL++ < 12) sb.append(" ");
        }
        else {
            // Shows how many pairs remain from the current index, e.g. 3 of 5 at index 2. The
            // 24-character width covers this cell's first two blocks.
            s = arInfo.harmony.toString()+"; "+(segmentPairs.length-index)+" SPs";
            sL = s.length();
            sb.append(s);
            while (sL++ < 24) sb.append(" ");
        }
        for (int i = 1; i < row; i++) sb.append("            ");
        
        SNote[] sns = (arInfo.segment.sNotes).toArray();
        for (int i = 0; i < sns.length; i++) {
            // A line not yet present starts with col blocks of spaces so that its text lines up
            // under this cell's column.
            if (i+2 >= sbs.size()) {
                sb = new StringBuilder();
                for (int j = 0; j < col; j++) sb.append("            ");
                sbs.add(sb);
            }
            else sb = sbs.get(i+2);
            s = sns[sns.length-i-1].toString();
            sL = s.length();
            sb.append(s);
            while (sL++ < 12) sb.append(" ");
            for (int j = 0; j < row; j++) sb.append("            ");
        }
        // Lines below this segment's notes are padded by row+1 blocks so that columns further
        // right stay aligned.
        for (int i = sns.length+2; i < sbs.size(); i++) {
            sb = sbs.get(i);
            for (int j = -1; j < row; j++) sb.append("            ");
        }
    }

    /**
     * Only a complete record can be written, in the form "column row id ; ".
     */
    void makeSelectionString(StringBuilder sb) {
        if (this.isComplete()) {
            MatrixCell cell = arInfo.segment.cell;
            sb.append(cell.column+" "+cell.row+" "+arInfo.segment.id+" ; ");
        }
        else throw new IllegalStateException("Cannot make selection string from incomplete AnalysisRecord3");
    }
    
    void printScores1() {
        MatrixCell cell = arInfo.segment.cell;
        double sc;
        if (segmentPairs==null) sc = arInfo.harmony.bestOverallScore;
        else {
                SegmentPair sp = segmentPairs[index].sp;
                sc = Double.NEGATIVE_INFINITY;
                for (ReductionRecord rr : reductionRecords) {
                    if (rr.segmentPair==sp) {
                        Iterator<HarmonyPair> hpI = rr.childHarmonyPairIterator(arInfo.harmony);
                        while (hpI.hasNext()) {
                            HarmonyPair hp = hpI.next();
                            double sc1 = arInfo.harmony.overallScore(rr,hp);
                            if (sc1 > sc) sc = sc1;
                        }
                    }
                }
        }
        // Prints the stored bestScore with the cell span, segment id, harmony and current pair
        // index.
        System.out.print(bestScore + " "+"["+
                cell.column+"-"+(cell.column+cell.row)+" "+
                arInfo.segment.id+" "+arInfo.harmony+" sp"+index+"] ");
    }

    void printDetailedScores() {
        MatrixCell cell = arInfo.segment.cell;
        // Child segments of the current pair, or null for a surface record; in that case the child
        // spans are left out of the line.
        Segment seg1 = (segmentPairs==null ? null : segmentPairs[index].sp.firstSegment);
        Segment seg2 = (segmentPairs==null ? null : segmentPairs[index].sp.secondSegment);
        MatrixCell cell1 = (seg1==null ? null : seg1.cell);
        MatrixCell cell2 = (seg2==null ? null : seg2.cell);
        System.out.print("AR3 ["+
                cell.column+"-"+(cell.column+cell.row)+" "+
                arInfo.segment.id+" "+arInfo.segment+" "+" "+arInfo.harmony+" "+
                (arInfo.ursatzPossibility==null ? "null" : arInfo.ursatzPossibility)+" sp"+index+
                (cell1==null ? "" : " "+
                        cell1.column+"-"+(cell1.column+cell1.row)+" "+cell2.column+"-"+(cell2.column+cell2.row)+" "+
                        seg1+"-"+seg2)+"] "+
                bestScore + " ");
        System.out.println();
    }

    /**
     * Copies this segment into the matching cell of another matrix as a surface segment. Its
     * cloned harmony keeps only this record's ursatz choice, and the new cell takes the old cell's
     * status.
     */
    Segment fillMatrix(MatrixCell[][] matrix) {
        SNoteSet sns = (arInfo.segment.sNotes);
        MatrixCell oldCell = arInfo.segment.cell;
        MatrixCell newCell = matrix[oldCell.column][oldCell.row];
        Harmony newH = arInfo.harmony.clone();
        // Any positive parent count is reduced to 1.
        if (arInfo.harmony.nParents > 0) newH.nParents = 1;
        // The possibility set is built in one of three cases: no ursatz possibility, the all-I
        // possibility, or a single stored value whose last argument depends on isLastI.
        if (arInfo.ursatzPossibility==null) 
            newH.ups = UrsatzPossibilitySet.makeUrsatzPossibilitySet(null,null,(short) 1, (short) -1);
        else if (arInfo.ursatzPossibility.isAllI())
            newH.ups = UrsatzPossibilitySet.makeUrsatzPossibilitySet(null,null,(short) 0, (short) 1);
        else 
            newH.ups = UrsatzPossibilitySet.makeUrsatzPossibilitySet(
                    new short[]{arInfo.ursatzPossibility.toShort()},new short[]{1},
                    (short) 0, (arInfo.isLastI() ? (short) 0 : (short) -1));
        ChildPairMap cpm = new SurfaceChildPairMap(newH);
        // Keeps the original notes and id.
        Segment result = new Segment(sns, cpm, newCell, arInfo.segment.id);
        newCell.segments.add(result);
        newCell.status = oldCell.status;
        return result;
    }        
}
