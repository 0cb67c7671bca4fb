package norvaren;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A MatrixCloner clones a given ReductionMatrix, together with associated 
 * segments, contexts and like records.
 */
public class MatrixCloner {
    
    /**
     * The ReductionMatrix that is the original for cloning.
     */
    ReductionMatrix oldRM;
    
    /**
     * The ReductionMatrix that is the clone.
     */
    ReductionMatrix newRM;

    /**
     * Contructs a MatrixCloner for the given ReductionMatrix.
     * @param rm the given ReductionMatrix
     */
    MatrixCloner (ReductionMatrix rm) {
        oldRM = rm;
    }
    
    /**
     * Creates and returns a clone of the ReductionMatrix given to the constructor.
     * @return a ReductionMatrix that is a clone of {@link #oldRM}
     */
    ReductionMatrix doClone () {
        // The clone shares oldRM's metre, tonic and name objects; only cells, segments, harmonies
        // and records below are rebuilt.
        MatrixCell[][] oldMatrix = oldRM.matrix;
        int size = oldMatrix.length;
        newRM = new ReductionMatrix(size, oldRM.metre, oldRM.tonic, oldRM.name);
        newRM.reduced = oldRM.reduced;
        newRM.notesLimit = oldRM.notesLimit;
        newRM.voiceJunctionLimit = oldRM.voiceJunctionLimit;
        newRM.divisionLimit = oldRM.divisionLimit;
        newRM.syncopationLimit = oldRM.syncopationLimit;
        newRM.ratioLowerLimit = oldRM.ratioLowerLimit;
        newRM.ratioUpperLimit = oldRM.ratioUpperLimit;
        newRM.maxSegs = oldRM.maxSegs;
        newRM.nextSegID = oldRM.nextSegID;
        MatrixCell[][] newMatrix = newRM.matrix;
        // Clone the cells.
        // We must do them in a particular order so that segments will be
        // connected from their children, rather than vice versa.
        // We go (a) by decreasing columns so that longer segments come
        // after shorter segments, and (b) by row within that.
        for (int column = size - 1; column >= 0; column--) {
            // Column c holds size - c rows, so column size - 1 has one cell and column 0 has size
            // cells; with size 4 that is 1, 2, 3, 4 cells.
            for (int row = 0; row < size - column; row++) {
                newMatrix[column][row] =
                        clone(oldMatrix[column][row]);
            }
        }
        // Only columns from 2 up get a cloned AvailablePostcontexts, so entries 0 and 1 of the
        // clone keep whatever the constructor put there.
        for (int column = 2; column < size; column++) {
            AvailablePostcontexts newApc = 
                    oldRM.availablePostcontexts[column].clone();
            newRM.availablePostcontexts[column] = newApc;
        }
        return newRM;
    }
    
    /**
     * Creates and returns a clone of a given MatrixCell.
     * @param cell the given MatrixCell
     * @return a MatrixCell that is a clone of <tt>cell</tt>
     */
    MatrixCell clone (MatrixCell cell) {
        short column = cell.column;
        short row = cell.row;
        MatrixCell result = new MatrixCell(cell.duration, newRM, column, row);
        result.syncopationScore = cell.syncopationScore;
        if (cell.cellPairScores == null) {
            result.cellPairScores = null;
        }
        else {
            result.cellPairScores = 
                    Arrays.copyOf(cell.cellPairScores,
                                  cell.cellPairScores.length);
        }
        // Shared per cell, so a ReductionRecord reached from several harmonies or segments is
        // cloned once and the clone stays shared the same way.
        Map<ReductionRecord,ReductionRecord> rrMap = new HashMap<>(); 
        // Each cloned harmony's best-scoring pair must be the clone's own copy, which selections
        // compare by identity.
        Map<HarmonyPair,HarmonyPair> hpMap = new IdentityHashMap<>();
        if (cell.segmentPairs != null) {
            result.segmentPairs = new SegmentPair[cell.segmentPairs.length];
            for (int i = 0; i < cell.segmentPairs.length; i++) {
                SegmentPair oldSP = cell.segmentPairs[i];
                Segment oldS1 = oldSP.firstSegment;
                Segment oldS2 = oldSP.secondSegment;
                // The first segment's column is taken as this cell's column, so a pair's first
                // segment must lie in the same column as the cell.
                int r1 = oldS1.cell.row;
                int c2 = oldS2.cell.column;
                int r2 = oldS2.cell.row;
                // These lookups rely on the child cells already being cloned, which the column
                // order in doClone guarantees; sNotes must match as a key.
                Segment newS1 = newRM.matrix[column][r1].segments.get(oldS1.sNotes);
                Segment newS2 = newRM.matrix[c2][r2].segments.get(oldS2.sNotes);
                SegmentPair newSP = new SegmentPair(newS1, newS2);
                if (oldSP.validHarmonyPairs != null) {
                    newSP.validHarmonyPairs = 
                            new HarmonyPair[oldSP.validHarmonyPairs.length];
                    for (int j = 0; j < oldSP.validHarmonyPairs.length; j++) {
                        HarmonyPair oldHP = oldSP.validHarmonyPairs[j];
                        HarmonyPair newHP;
                        // Any HarmonyPair that is not a HarmonyPair2 is rebuilt as a HarmonyPair1,
                        // dropping nParents and ups.
                        if (oldHP instanceof HarmonyPair2) {
                            newHP = new HarmonyPair2(newS1.getHarmony(oldHP.firstHarmony),
                                                     newS2.getHarmony(oldHP.secondHarmony),
                                                     oldHP.nParents(),
                                                     oldHP.ups() == null
                                                             ? null : oldHP.ups().clone());
                        }
                        else {
                            newHP = new HarmonyPair1(newS1.getHarmony(oldHP.firstHarmony),
                                                     newS2.getHarmony(oldHP.secondHarmony));
                        }
                        newSP.validHarmonyPairs[j] = newHP;
                        hpMap.put(oldHP, newHP);
                    }
                }
                result.segmentPairs[i] = newSP;
            }
        }
        if (cell.invalidSegmentPairs == null) {
            result.invalidSegmentPairs = null;
        }
        else {
            // Invalid pairs are not copied: a non-null list becomes empty, so only the
            // null-versus-present distinction survives.
            result.invalidSegmentPairs = new SegmentPair[0];
        }
        for (Segment oldSeg : cell.segments) {
            // The segment keeps its old id, so nextSegID copied in doClone stays consistent with
            // the cloned ids.
            Segment newSeg = new Segment(oldSeg.sNotes.clone(), null, result, oldSeg.id);
            if (oldSeg.isSurface()) {
                // For a surface segment, we clone its only Harmony and
                // wrap it in a new SurfaceChildPairMap.
                Harmony oldH = oldSeg.childPairMap.harmonies().first();
                Harmony newH = oldH.clone();
                newSeg.childPairMap = new SurfaceChildPairMap(newH);
            }
            else {
                ReductionChildPairMap newHs = new ReductionChildPairMap();
                for (Map.Entry<Harmony,ReductionRecordSet> me : oldSeg.childPairMap.childMappings()) {
                    Harmony oldH = me.getKey();
                    Harmony newH = oldH.clone();
                    newH.bestScoringHP = hpMap.get(oldH.bestScoringHP);
                    ReductionRecordSet oldRRs = me.getValue();
                    ReductionRecordSet newRRs = new ReductionRecordSet();
                    for (ReductionRecord oldRR : oldRRs) {
                        ReductionRecord newRR = rrMap.get(oldRR);
                        if (newRR == null) {
                            Segment oldS1 = oldRR.firstSegment();
                            // As with segment pairs, the first child segment is looked up in this
                            // cell's column and the second by its own column and row.
                            Segment newS1 = newRM.matrix[column][oldS1.cell.row].segments.get(oldS1.sNotes);
                            Segment oldS2 = oldRR.secondSegment();
                            Segment newS2 = newRM.matrix[oldS2.cell.column][oldS2.cell.row].segments.get(oldS2.sNotes);
                            // getPair finds the pair in result.segmentPairs, so segment pairs must
                            // be cloned before segments, as done above.
                            newRR = ReductionRecord.makeReductionRecord(oldRR.inheritance(),
                                                                        oldRR.harmonyPCs(),
                                                                        result.getPair(newS1, newS2),
                                                                        oldRR.precontext(), oldRR.postcontext(),
                                                                        oldRR.score);
                            // The score is set again after construction so the clone carries the
                            // old score whatever makeReductionRecord does with it.
                            newRR.score = oldRR.score;
                            rrMap.put(oldRR, newRR);
                        }
                        newRRs.add(newRR);
                    }
                    newHs.put(newH, newRRs);
                }
                newSeg.childPairMap = newHs;
            }
            // The segment is added before its annotation is cloned, so the annotation clone can
            // find it in the new cell.
            result.segments.add(newSeg);
            if (oldSeg.annotation != null) {
                newSeg.annotation = oldSeg.annotation.clone(this);
            }
        }
        if (cell.annotation != null) {
            result.annotation = cell.annotation.clone(this);
        }
        // A fresh synchronized set gives the clone its own status that can change without touching
        // the old cell.
        result.status = Collections.synchronizedSet(EnumSet.noneOf(MatrixCell.Status.class));
        result.status.addAll(cell.status);
        return result;
    }
}
