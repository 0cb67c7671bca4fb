/*
 * Computes, for one pair of adjacent segments, every way their notes can be paired up and the
 * reduction structures each pairing supports. The inner Reduce class does this work: it gathers
 * the predecessor pitches, then builds three tables of single reductions (both, first and second),
 * and then joins the table entries along each completion pattern into resolved
 * ReductionStructureSets. Results are kept in two parallel arrays, where entry i of indexPairs
 * goes with entry i of ReductionStructureSets. The two filter methods later prune both arrays
 * together against a parent segment.
 */
package norvaren;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// For a given segment pair, all the serializations and all reductions

public class SegmentPairReduction {
    SegmentPair segmentPair;
    /**
     * Pairing patterns that kept at least one reduction structure, aligned by position with
     * ReductionStructureSets.
     */
    IndexPairList[] indexPairs;
    ReductionStructureSet[] ReductionStructureSets;
    /**
     * Intersections of the harmonies of each segment's child pairs, written by the Reduce
     * constructor; with no harmonies they stay the universal set.
     */
    PitchClassSet harmonyPCs1, harmonyPCs2;


    SegmentPairReduction(SegmentPair sp, AvailablePostcontexts apc, MinimalContextSet shc) {
        segmentPair = sp;
        new Reduce(apc, shc).reduce();
    }

    /**
     * Chooses the postcontexts from the segment's reduction matrix. For example, with column 2 and
     * rows 0 and 1, row is 2 and the index is 5; if the matrix has only 5 columns, there is
     * nothing after the pair, so an empty context is used.
     */
    SegmentPairReduction(SegmentPair sp) {
        segmentPair = sp;
        Segment seg1 = segmentPair.firstSegment;
        ReductionMatrix reductionMatrix = seg1.cell.reductionMatrix;
        int column = seg1.cell.column;
        int row = seg1.cell.row + segmentPair.secondSegment.cell.row + 1;
        if (column + row + 1 < reductionMatrix.matrix.length)
            new Reduce(reductionMatrix.availablePostcontexts[column + row + 1], new MinimalContextSet()).reduce();
        else new Reduce(AvailablePostcontexts.emptyContext(), new MinimalContextSet()).reduce();
    }

    /**
     * Returns the live array, so callers see the result of any filter run after construction.
     */
    IndexPairList[] indexPairs() {
        return indexPairs;
    }

    /**
     * Keeps only the reduction structures that match the parent segment: their definite notes must
     * equal the parent's notes, and a reduction record built from them must be loosely contained
     * in the parent's child-pair records. Structures are removed in place through the iterator.
     * Sets left empty are dropped together with their index pair list, so the two arrays stay
     * aligned.
     */
    void filter(Segment parent) {
        SNoteSet sns = parent.sNotes;
        ReductionRecordSet rrs = parent.childPairMap.reductionRecords();
        List<IndexPairList> newIpList = new ArrayList<>();
        List<ReductionStructureSet> newRssList = new ArrayList<>();
        ReductionStructureSet rss;
        ReductionStructure rs;
        for (int i = 0; i < ReductionStructureSets.length; i++) {
            rss = ReductionStructureSets[i];
            Iterator<ReductionStructure> rsI = rss.iterator();
            while (rsI.hasNext()) {
                rs = rsI.next();
                if (!rs.definiteNotes.equals(sns)) rsI.remove();
                else if (rs.inheritance.equals(Inheritance.EITHER)) {
                    if (!rrs.looseContains(ReductionRecord.makeReductionRecord(Inheritance.FIRST,
                            rs.harmony, segmentPair, rs.context.precontext, rs.context.postcontext, Double.NEGATIVE_INFINITY))
                            && !rrs.looseContains(ReductionRecord.makeReductionRecord(Inheritance.SECOND,
                            rs.harmony, segmentPair, rs.context.precontext, rs.context.postcontext, Double.NEGATIVE_INFINITY)))
                        rsI.remove();
                } else {
                    ReductionRecord rr = ReductionRecord.makeReductionRecord(rs.inheritance, rs.harmony,
                            segmentPair, rs.context.precontext, rs.context.postcontext, Double.NEGATIVE_INFINITY);
                    if (!rrs.looseContains(rr)) rsI.remove();
                }
            }
            if (!rss.isEmpty()) {
                newIpList.add(indexPairs[i]);
                newRssList.add(rss);
            }
        }
        // Rebuilds both arrays from the survivors, so positions after a dropped set shift down
        // together.
        indexPairs = newIpList.toArray(new IndexPairList[newIpList.size()]);
        ReductionStructureSets = newRssList.toArray(new ReductionStructureSet[newRssList.size()]);
    }

    /**
     * Same pruning as filter(Segment), except each candidate record is compared with the single
     * given record through weakEquals instead of the parent's whole record set.
     */
    void filter(Segment parent, ReductionRecord rr) {
        SNoteSet sns = parent.sNotes;
        List<IndexPairList> newIpList = new ArrayList<>();
        List<ReductionStructureSet> newRssList = new ArrayList<>();
        ReductionStructureSet rss;
        ReductionStructure rs;
        for (int i = 0; i < ReductionStructureSets.length; i++) {
            rss = ReductionStructureSets[i];
            Iterator<ReductionStructure> rsI = rss.iterator();
            while (rsI.hasNext()) {
                rs = rsI.next();
                if (!rs.definiteNotes.equals(sns)) rsI.remove();
                else if (rs.inheritance.equals(Inheritance.EITHER)) {
                    if (!rr.weakEquals(ReductionRecord.makeReductionRecord(Inheritance.FIRST,
                            rs.harmony, segmentPair, rs.context.precontext, rs.context.postcontext, Double.NEGATIVE_INFINITY))
                            && !rr.weakEquals(ReductionRecord.makeReductionRecord(Inheritance.SECOND,
                            rs.harmony, segmentPair, rs.context.precontext, rs.context.postcontext, Double.NEGATIVE_INFINITY)))
                        rsI.remove();
                } else {
                    ReductionRecord rrF = ReductionRecord.makeReductionRecord(rs.inheritance, rs.harmony,
                            segmentPair, rs.context.precontext, rs.context.postcontext, Double.NEGATIVE_INFINITY);
                    if (!rr.weakEquals(rrF)) rsI.remove();
                }
            }
            if (!rss.isEmpty()) {
                newIpList.add(indexPairs[i]);
                newRssList.add(rss);
            }
        }
        indexPairs = newIpList.toArray(new IndexPairList[newIpList.size()]);
        ReductionStructureSets = newRssList.toArray(new ReductionStructureSet[newRssList.size()]);
    }

    /**
     * Does the work of the enclosing object's construction, and writes its harmonyPCs, indexPairs
     * and ReductionStructureSets fields. getContexts must run before makeTables, because
     * makeTables reads predecessors.
     */
    class Reduce {
        /**
         * Each table is indexed by [left note + 1][right note + 1], where index 0 stands for a
         * rest in that segment.
         */
        SingleReductionSet[][] bothReductions;  // reductions on first, second, or neither segment
        SingleReductionSet[][] firstReductions;
        SingleReductionSet[][] secondReductions;
        SingleReductionSet[][] spReductions;
        SNoteSet notes1, notes2;  // the two segments
        Segment seg1, seg2;
        PitchSet predecessors;
        PitchSet successors;
        AvailablePostcontexts availablePostcontexts;
        MinimalContextSet simpleHarmonyContexts;

        Reduce(AvailablePostcontexts apc, MinimalContextSet shc) {
            seg1 = segmentPair.firstSegment;
            seg2 = segmentPair.secondSegment;
            notes1 = seg1.sNotes;
            notes2 = seg2.sNotes;
            // Starting from the universal set and retaining each harmony gives the pitch classes
            // common to all of seg1's child-pair harmonies.
            harmonyPCs1 = PitchClassSet.universalSet();
            for (Harmony h : seg1.childPairMap.harmonies())
                harmonyPCs1.retainAll(h);
            harmonyPCs2 = PitchClassSet.universalSet();
            for (Harmony h : seg2.childPairMap.harmonies())
                harmonyPCs2.retainAll(h);
            // The extra row and column hold the rest case, so 2 notes against 3 notes gives 3 by 4
            // tables.
            int numNotes1 = notes1.size() + 1;
            int numNotes2 = notes2.size() + 1;
            bothReductions = new SingleReductionSet[numNotes1][numNotes2];
            firstReductions = new SingleReductionSet[numNotes1][numNotes2];
            secondReductions = new SingleReductionSet[numNotes1][numNotes2];
            availablePostcontexts = apc;
            simpleHarmonyContexts = shc;
        }

        // combining results from the two segments
        void reduce() {
            // Completed patterns and their structure sets are collected in step, then copied into
            // the outer arrays at the end.
            List<IndexPairList> ipList = new ArrayList<>();
            List<ReductionStructureSet> rssList = new ArrayList<>();
            getContexts();
            makeTables();
            IndexPairList[] completePairs = TableCompletionPattern.getPattern(notes1, notes2);
            int notesLimit = seg1.cell.reductionMatrix.notesLimit;
            for (IndexPairList pairs : completePairs) {
                SingleReductionSet[] srss = new SingleReductionSet[pairs.size()];
                ReductionStructureSet rss = null, rss1;
                boolean pairsNotOK;
                IndexPair ip;
                SingleReductionSet srs;
                pairsNotOK = false;
                // A pass over a table stops at the first missing entry. A set is built only if
                // every position was filled in this pass, so values that an earlier table left in
                // the reused srss array are never read.
                for (int i = 0; i < pairs.size() && !pairsNotOK; i++) {
                    ip = pairs.get(i);
                    srs = bothReductions[ip.row][ip.column];
                    if (srs == null) pairsNotOK = true;
                    else srss[i] = srs;
                }
                if (!pairsNotOK) {
                    rss = new ReductionStructureSet(srss, simpleHarmonyContexts, notesLimit, availablePostcontexts);
                    rss.resolve();
                }
                pairsNotOK = false;
                for (int i = 0; i < pairs.size() && !pairsNotOK; i++) {
                    ip = pairs.get(i);
                    srs = firstReductions[ip.row][ip.column];
                    if (srs == null) pairsNotOK = true;
                    else srss[i] = srs;
                }
                if (!pairsNotOK) {
                    // The first table that fully covers the pattern creates rss; the tables after
                    // it add their resolved structures to it.
                    if (rss == null) {
                        rss = new ReductionStructureSet(srss, simpleHarmonyContexts, notesLimit, availablePostcontexts);
                        rss.resolve();
                    } else {
                        rss1 = new ReductionStructureSet(srss, simpleHarmonyContexts, notesLimit, availablePostcontexts);
                        rss1.resolve();
                        rss.addAll(rss1);
                    }
                }
                pairsNotOK = false;
                for (int i = 0; i < pairs.size() && !pairsNotOK; i++) {
                    ip = pairs.get(i);
                    srs = secondReductions[ip.row][ip.column];
                    if (srs == null) pairsNotOK = true;
                    else srss[i] = srs;
                }
                if (!pairsNotOK) {
                    if (rss == null) {
                        rss = new ReductionStructureSet(srss, simpleHarmonyContexts, notesLimit, availablePostcontexts);
                        rss.resolve();
                    } else {
                        rss1 = new ReductionStructureSet(srss, simpleHarmonyContexts, notesLimit, availablePostcontexts);
                        rss1.resolve();
                        rss.addAll(rss1);
                    }
                }
                // Patterns for which no table supplied every entry, or whose resolved structures
                // came out empty, are discarded.
                if (rss != null && !rss.isEmpty()) {
                    ipList.add(pairs);
                    rssList.add(rss);
                }
            }
            indexPairs = ipList.toArray(new IndexPairList[ipList.size()]);
            ReductionStructureSets = rssList.toArray(new ReductionStructureSet[rssList.size()]);
        }

        /**
         * Predecessors are the untied and before-tie pitches of the first segment in the row-0
         * cell one column to the left; in column 0 they stay empty. Successors are the union of
         * every available postcontext pitch set.
         */
        void getContexts() {
            MatrixCell[][] matrix = seg1.cell.reductionMatrix.matrix;
            successors = PitchSet.emptySet();
            predecessors = PitchSet.emptySet();
            SNoteSet sns;
            int contextCol = seg1.cell.column - 1;
            if (contextCol >= 0) {
                sns = matrix[contextCol][0].segments.first().sNotes;
                predecessors.addAll(sns.noTiePitches);
                predecessors.addAll(sns.beforeTiePitches);
            }
            for (PitchSet ps : availablePostcontexts) {
                successors.addAll(ps);
            }

        }


        /**
         * Fills the three tables for every left-right combination, including rests.
         * Both-reductions are checked against the common child harmonies, while first- and
         * second-reductions are checked against the pitch classes actually sounding in each
         * segment.
         */
        void makeTables() {
            int numNotes1 = notes1.size() + 1;
            int numNotes2 = notes2.size() + 1;

            Iterator<SNote> iLeft;  // to iterate over left SNotes, working through notes1
            Iterator<SNote> iRight;
            Rest rest = new Rest();
            SNote left, right;
            // Pitch classes of all notes in each segment, one set per segment.
            PitchClassSet progPCs1 = PitchClassSet.emptySet();
            PitchClassSet progPCs2 = PitchClassSet.emptySet();
            for (SNote sn : notes1) progPCs1.add(sn.getPitch().toPitchClass());
            for (SNote sn : notes2) progPCs2.add(sn.getPitch().toPitchClass());
            // The tables are allocated again here, so any entries from an earlier run are cleared.
            bothReductions = new SingleReductionSet[numNotes1][numNotes2];
            firstReductions = new SingleReductionSet[numNotes1][numNotes2];
            secondReductions = new SingleReductionSet[numNotes1][numNotes2];

            // The [0][0] cell pairs a rest with a rest.
            bothReductions[0][0] = SingleReduction.reduceBoth(rest, rest, predecessors,
                    availablePostcontexts.pitches, harmonyPCs1, harmonyPCs2);
            firstReductions[0][0] = SingleReduction.reduceFirst(rest, rest, predecessors, 
                    availablePostcontexts.pitches, progPCs1, progPCs2);
            secondReductions[0][0] = SingleReduction.reduceSecond(rest, rest, predecessors,
                    availablePostcontexts.pitches, progPCs1, progPCs2);

            // Row 0 pairs a rest in the first segment with each note of the second segment.
            // Because the iterator advances once per index, column r holds the r-th note in
            // iteration order.
            iRight = notes2.iterator();
            for (int r = 1; r < numNotes2; r++) {
                right = iRight.next();
                bothReductions[0][r] = SingleReduction.reduceBoth(rest, right, predecessors,
                        availablePostcontexts.pitches, harmonyPCs1, harmonyPCs2);
                firstReductions[0][r] = SingleReduction.reduceFirst(rest, right, predecessors,
                        availablePostcontexts.pitches, progPCs1, progPCs2);
                secondReductions[0][r] = SingleReduction.reduceSecond(rest, right, predecessors,
                        availablePostcontexts.pitches, progPCs1, progPCs2);
            }
            iLeft = notes1.iterator();
            for (int l = 1; l < numNotes1; l++) {
                left = iLeft.next();
                bothReductions[l][0] = SingleReduction.reduceBoth(left, rest, predecessors,
                        availablePostcontexts.pitches, harmonyPCs1, harmonyPCs2);
                firstReductions[l][0] = SingleReduction.reduceFirst(left, rest, predecessors,
                        availablePostcontexts.pitches, progPCs1, progPCs2);
                secondReductions[l][0] = SingleReduction.reduceSecond(left, rest, predecessors,
                        availablePostcontexts.pitches, progPCs1, progPCs2);
                // A fresh iterator for each left note keeps column r tied to the same right note
                // in every row.
                iRight = notes2.iterator();
                for (int r = 1; r < numNotes2; r++) {
                    right = iRight.next();
                    bothReductions[l][r] = SingleReduction.reduceBoth(left, right, predecessors,
                            availablePostcontexts.pitches, harmonyPCs1, harmonyPCs2);
                    firstReductions[l][r] = SingleReduction.reduceFirst(left, right, predecessors,
                            availablePostcontexts.pitches, progPCs1, progPCs2);
                    secondReductions[l][r] = SingleReduction.reduceSecond(left, right, predecessors,
                            availablePostcontexts.pitches, progPCs1, progPCs2);
                }
            }
        }

    }

    /**
     * Writes the pair, its common harmonies, and each surviving pattern with its structures to
     * standard output. The two arrays are read by the same index, so they must have equal length.
     */
    void print() {
        System.out.println("++++++ Segment pair reduction for pair " + segmentPair.firstSegment + " " + segmentPair.secondSegment
                + " harmonies " + harmonyPCs1 + " " + harmonyPCs2);
        ReductionStructureSet rss;
        for (int i = 0; i < indexPairs.length; i++) {
            System.out.print("Index pairs ");
            for (IndexPair ip : indexPairs[i])
                System.out.print("[" + ip.row + " " + ip.column + "] ");
            System.out.println();
            System.out.println("Reductions ");
            rss = ReductionStructureSets[i];
            for (ReductionStructure rs1 : rss) {
                System.out.println(rs1.definiteNotes + " " + rs1.harmony + " " + rs1.inheritance + " "
                        + rs1.context.precontext + " " + rs1.context.postcontext);
            }
        }
    }


}
