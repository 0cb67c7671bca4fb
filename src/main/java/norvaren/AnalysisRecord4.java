/*
 * Holds the stage below AnalysisRecord3 for one chosen segment pair. The constructor gathers each
 * valid harmony pair of that segment pair and attaches the reduction records that link it to the
 * parent harmony and pass the ursatz filter. It scores each harmony pair by the best of those
 * records and sorts the pairs best first. extend1 walks that array, splitting off an
 * AnalysisRecord5, or an AnalysisRecord4a for a multi-valued ursatz possibility under ursatzOnly,
 * together with a successor AnalysisRecord4 whose index is advanced. It never counts as complete
 * and cannot fill a matrix or make a selection string.
 */
package norvaren;

import java.util.Iterator;
import java.util.List;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * An analysis record for a segment-pair (at one harmony and one ursatz possibility), 
 * with a list of harmonyPairs sorted from most likely to least likely.
 */
public class AnalysisRecord4 extends AnalysisRecord {   
    /**
     * Received from the parent AnalysisRecord3 and passed on to every record extend1 creates.
     */
    ARInfo arInfo;
    /**
     * Reduction records of the parent segment for this segment pair only.
     */
    SortedSet<ReductionRecord> reductionRecords;
    SegmentPair segmentPair;
    /**
     * Harmony pairs sorted by descending score, each with the reduction records that reach it;
     * shared by successor records.
     */
    HarmonyPairRecord[] harmonyPairs;
    int index;
        
    class HarmonyPairRecord implements Comparable<HarmonyPairRecord> { 
        HarmonyPair hp;
        /**
         * Only the reduction records that passed both the child check and the ursatz filter for
         * hp.
         */
        ReductionRecordSet rrs;
        double score;
        
        HarmonyPairRecord(HarmonyPair hp, ReductionRecordSet rrs, double score) {
            this.hp = hp;
            this.rrs = rrs;
            this.score = score;
        }
        
        @Override
        public int compareTo(HarmonyPairRecord other) {
            // Higher scores come first; equal scores are ordered by harmony pair so that distinct
            // pairs are not merged in a TreeSet.
            int i = Double.compare(other.score,score);
            if (i!=0) return i;
            return hp.compareTo(other.hp);
        }
        
        @Override
        public boolean equals(Object o) {
            if (o instanceof HarmonyPairRecord) {
                HarmonyPairRecord hpr = (HarmonyPairRecord) o;
                // Matches compareTo: equal only when both score and harmony pair are equal.
                return this.score==hpr.score && this.hp.equals(hpr.hp);
            }
            else return false;
        }

        @Override
        public int hashCode() {
            int hash = 7;
            hash = 37 * hash + (this.hp != null ? this.hp.hashCode() : 0);
            // Folds the 64-bit score pattern into an int the same way Double.hashCode does.
            hash = 37 * hash + (int) (Double.doubleToLongBits(this.score) ^ (Double.doubleToLongBits(this.score) >>> 32));
            return hash;
        }
    }
    
    /**
     * Constructor for making one of the child analysis records for a segment-pair:
     * a list of harmony pairs sorted by score.
     */
    
    AnalysisRecord4(ARInfo ari, SortedSet<ReductionRecord> rrs, SegmentPair sp, double sc) {
        arInfo = ari;
        segmentPair = sp;
        // The starting score is the one handed down by the caller, not the first harmony pair's
        // score.
        bestScore = sc;
        reductionRecords = rrs;
        UrsatzPossibility up = ari.ursatzPossibility;
        SortedSet<HarmonyPairRecord> hps = new TreeSet<HarmonyPairRecord>();
        Iterator<HarmonyPair> hpI = segmentPair.validHarmonyPairIterator2();
        while (hpI.hasNext()) {
            Harmony harmony = arInfo.harmony;
            HarmonyPair hp = hpI.next();
            // Stays at negative infinity only when no record matches, and such a harmony pair is
            // dropped below.
            double sc1 = Double.NEGATIVE_INFINITY;
            ReductionRecordSet rrs2 = new ReductionRecordSet(); // this hp can take multiple RRs
            for (ReductionRecord rr : reductionRecords) {
                // Only records that the parent harmony accepts as reaching this harmony pair count
                // toward it.
                if (harmony.isChildRRHP(rr,hp)) {
                    UrsatzPossibilitySet ups = hp.ups();
                    // The ursatz test depends only on hp and up, not on rr, so when it fails every
                    // record is skipped and the harmony pair gets no records.
                    if (up != null && (ups == null || 
                            (arInfo.isLastI() ? !ups.allI() : (!up.isSingle() && !ups.contains(up))))) continue;
                    double sc2 =harmony.overallScore(rr,hp);                    
                    if (sc2 > sc1) sc1 = sc2;
                    rrs2.add(rr);
                }
            }
            // Harmony pairs with no surviving record are left out; if all of them are left out,
            // the array is empty.
            if (!rrs2.isEmpty())
                hps.add(new HarmonyPairRecord(hp,rrs2,sc1));
        }
        // Index 0 is the highest-scoring harmony pair.
        harmonyPairs = hps.toArray(new HarmonyPairRecord[hps.size()]);
        index = 0;
    }
    
    private AnalysisRecord4(ARInfo ari, SortedSet<ReductionRecord> rrs, SegmentPair sp, HarmonyPairRecord[] hps, int i) {
        arInfo = ari;
        reductionRecords = rrs;
        segmentPair = sp;
        harmonyPairs = hps;
        index = i;
        // A successor reports the score of the harmony pair it points at: with scores 6.0 and 4.5,
        // index 1 reports 4.5.
        bestScore = harmonyPairs[index].score;
    }
    
    Segment getSegment() {return arInfo.segment;}

    Harmony getHarmony() {return arInfo.harmony;}
        
    UrsatzPossibility getUrsatzPossibility() {return arInfo.ursatzPossibility;}
        
    SortedSet<ReductionRecord> getReductionRecords() {return reductionRecords;}
        
    SegmentPair getSegmentPair() {return segmentPair;}
    
    HarmonyPair getHarmonyPair() {return harmonyPairs[index].hp;}
        
    UrsatzPossibility getFirstChildUP() { return null; }
        
    UrsatzPossibility getSecondChildUP() { return null; }
    
    AnalysisRecord getFirstChild() { return null; }
        
    AnalysisRecord getSecondChild() { return null; }
    
    /**
     * Returns false for every instance, so callers extend it rather than treat it as finished.
     */
    boolean isComplete() {return false;}
    
    /**
     * Extends this record to a record with a single harmonyPair  and another 
     * with the next possible harmonyPair, if any, or to an AnalysisRecord4a, 
     * to break up the harmonyPair into left and
     * right components, followed by another AR4.
     * @param ursatzOnly when set and an ursatz possibility is present, the ursatz possibility
     *     decides how the harmony pair is extended.
     */
    AnalysisRecordPair extend1(boolean ursatzOnly) {
        // The ursatz possibility shapes the split only when ursatzOnly is set. Otherwise the last
        // branch passes null child possibilities to AnalysisRecord5.
        if (ursatzOnly && arInfo.ursatzPossibility != null) {
            // In the last-I case, both children get the all-I possibility.
            if (arInfo.isLastI()) {
                // upsPossibility is "I"; no need to check alternatives
                if (index < harmonyPairs.length-1)
                    return new AnalysisRecordPair(
                            new AnalysisRecord5(arInfo,harmonyPairs[index].rrs,harmonyPairs[index].hp,
                                bestScore,UrsatzPossibility.allI, UrsatzPossibility.allI), 
                            new AnalysisRecord4(arInfo, reductionRecords, segmentPair, harmonyPairs, index+1));
                else 
                    return new AnalysisRecordPair(
                            new AnalysisRecord5(arInfo,harmonyPairs[index].rrs,harmonyPairs[index].hp,
                                bestScore,UrsatzPossibility.allI, UrsatzPossibility.allI), null);                
            }
            else if (arInfo.ursatzPossibility.isSingle()){
                // no alternatives
                if (index < harmonyPairs.length-1)
                    return new AnalysisRecordPair(
                            new AnalysisRecord5(arInfo,harmonyPairs[index].rrs,harmonyPairs[index].hp,
                                bestScore,null, null), 
                            new AnalysisRecord4(arInfo, reductionRecords, segmentPair, harmonyPairs, index+1));
                else 
                    return new AnalysisRecordPair(
                            new AnalysisRecord5(arInfo,harmonyPairs[index].rrs,harmonyPairs[index].hp,
                                bestScore,null, null), null);                                
            }
            else {
                // A possibility with several values is broken up by an AnalysisRecord4a built from
                // the current harmony pair's records.
                if (index < harmonyPairs.length-1) {
                    AnalysisRecord4a a4a = new AnalysisRecord4a(arInfo,harmonyPairs[index].rrs,segmentPair,harmonyPairs[index].hp);
                    // If the AnalysisRecord4a has no ursatz possibilities, it is dropped and the
                    // successor is returned alone as the first element.
                    if (a4a.ups.length == 0) return new AnalysisRecordPair(new AnalysisRecord4(arInfo, reductionRecords, segmentPair, harmonyPairs, index+1), null);
                    return new AnalysisRecordPair(a4a, 
                            new AnalysisRecord4(arInfo, reductionRecords, segmentPair, harmonyPairs, index+1));
                }
                else {
                    AnalysisRecord4a a4a = new AnalysisRecord4a(arInfo,harmonyPairs[index].rrs,segmentPair,harmonyPairs[index].hp);
                    // With no possibilities and no further harmony pairs, nothing remains, so null
                    // is returned.
                    if (a4a.ups.length == 0) return null;
                    return new AnalysisRecordPair(a4a, null);
                }
            }
        }
        else if (index < harmonyPairs.length-1)
            return new AnalysisRecordPair(
                    new AnalysisRecord5(arInfo,harmonyPairs[index].rrs,harmonyPairs[index].hp,bestScore,null, null), 
                    new AnalysisRecord4(arInfo, reductionRecords, segmentPair, harmonyPairs, index+1));
        else 
            return new AnalysisRecordPair(
                    new AnalysisRecord5(arInfo,harmonyPairs[index].rrs,harmonyPairs[index].hp,bestScore,null, null), null); 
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
        s = arInfo.harmony.toString()+"; "+(harmonyPairs.length-index)+" HPs";
        sL = s.length();
        sb.append(s);
        while (sL++ < 24) sb.append(" ");
        for (int i = 1; i < row; i++) sb.append("            ");
        
        SNote[] sns = (arInfo.segment.sNotes).toArray();
        for (int i = 0; i < sns.length; i++) {
            // A new line starts with col blocks of spaces so that its note lines up under this
            // cell.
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
        // Lines below the notes are padded so that text for cells further right stays aligned.
        for (int i = sns.length+2; i < sbs.size(); i++) {
            sb = sbs.get(i);
            for (int j = -1; j < row; j++) sb.append("            ");
        }
    }

    void makeSelectionString(StringBuilder sb) {
        // Selection strings come only from complete records, and this record never is one.
        throw new IllegalStateException("Cannot make selection string from AnalysisRecord4");
    }
    
    void printScores1() {
        MatrixCell cell = arInfo.segment.cell;
        MatrixCell cell1 = segmentPair.firstSegment.cell;
        MatrixCell cell2 = segmentPair.secondSegment.cell;
        // Prints the stored bestScore, the parent span, segment id, harmony, the spans of both
        // child segments and the current harmony pair index.
        System.out.print(bestScore + " "+"["+
                cell.column+"-"+(cell.column+cell.row)+" "+
                arInfo.segment.id+" "+arInfo.harmony+" "+
                cell1.column+"-"+(cell1.column+cell1.row)+" "+
                cell2.column+"-"+(cell2.column+cell2.row)+" hp"+index+"] ");
    }

    void printDetailedScores() {
        MatrixCell cell = arInfo.segment.cell;
        Segment seg1 = segmentPair.firstSegment;
        Segment seg2 = segmentPair.secondSegment;
        MatrixCell cell1 = seg1.cell;
        MatrixCell cell2 = seg2.cell;
        // Prints one line with the parent cell, segment, harmony, the ursatz possibility or
        // "null", both child spans and segments, and the current harmony pair's two harmonies,
        // ending with bestScore.
        System.out.println("AR4 ["+
                cell.column+"-"+(cell.column+cell.row)+" "+
                arInfo.segment.id+" "+arInfo.segment+" "+
                arInfo.harmony+" "+" "+arInfo.harmony+" "+
                (arInfo.ursatzPossibility==null ? "null" : arInfo.ursatzPossibility)+
                cell1.column+"-"+(cell1.column+cell1.row)+" "+cell2.column+"-"+(cell2.column+cell2.row)+" "+
                seg1+"-"+seg2+" "+
                "hp"+index+" "+
                harmonyPairs[index].hp.firstHarmony+"-"+harmonyPairs[index].hp.secondHarmony+"] "+
                bestScore);
    }

    Segment fillMatrix(MatrixCell[][] matrix) {
            // This record type cannot copy a segment into a matrix; the call always throws.
            throw new RuntimeException("fillMatrix called on AnalysisRecord4");
    }        
}
