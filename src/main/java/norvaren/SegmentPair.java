/*
 * Pairs two adjacent segments from a reduction matrix and records which cross-segment harmony
 * pairings are still possible. computeValidity fills a sorted array of valid harmony pairs by
 * testing each harmony of one segment against each harmony of the other. To do that it follows the
 * child segment pairs held in neighbouring matrix cells, and isValid runs the same test for a
 * single pair. The binary-search lookups, the filtered iterators and the removal methods all share
 * that sorted array; computeValidity and the removal methods store null rather than an empty
 * array, and several removal paths then also drop this pair from its matrix cell. Scoring combines
 * a cell-split score with harmony scores, and a binary format identifies each segment by cell row
 * and note set.
 */
package norvaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.TreeSet;

public class SegmentPair
implements java.lang.Comparable<SegmentPair>, Writeable
{
    /**
     * Leaves validHarmonyPairs null, so a new pair reports invalid until computeValidity or read
     * fills it.
     */
    SegmentPair(Segment s1, Segment s2) {
        firstSegment = s1;
        secondSegment = s2;
        validHarmonyPairs = null;
    }

    public int compareTo(SegmentPair sp) {
        if (sp == this) return 0;

        // first compare first segments
        int i = firstSegment.compareTo(sp.firstSegment);
        if (i != 0) return i;

        // then compare second segments
        return secondSegment.compareTo(sp.secondSegment);
    }

    /**
     * Equality is identity of both segment objects, not Segment.equals.
     */
    public boolean equals(Object obj) {
        if (obj == this) return true;
        if (obj instanceof SegmentPair) {
            SegmentPair sp = (SegmentPair)obj;
            return   firstSegment == sp.firstSegment
                  && secondSegment == sp.secondSegment;
        }
        return false;
    }

    /**
     * Sum of the segment hashes, so (a,b) and (b,a) hash alike; this agrees with equals because
     * equal pairs hold the very same segment objects.
     */
    public int hashCode()
    { return firstSegment.hashCode() + secondSegment.hashCode(); }

    /**
     * Tests every combination of a harmony keyed in the first segment's child-pair map with one
     * keyed in the second's. A surface segment has no child pairs to check, so that side is
     * accepted as is. Two surfaces accept every combination, one surface defers to the other
     * side's child check, and two inner segments accept if either check succeeds. The TreeSet
     * sorts and deduplicates, so the final array suits Arrays.binarySearch.
     */
    void computeValidity() {
        // loop through child pairs and determine validity
        NavigableSet<HarmonyPair> okSet =
                new TreeSet<HarmonyPair>();

        for (Map.Entry<Harmony,ReductionRecordSet> me1 :
                                            firstSegment.childPairMap.childMappings()) {
            Harmony h1 = me1.getKey();
            ReductionRecordSet rrs1 = me1.getValue();
            for (Map.Entry<Harmony,ReductionRecordSet> me2 :
                                                secondSegment.childPairMap.childMappings()) {
                Harmony h2 = me2.getKey();
                ReductionRecordSet rrs2 = me2.getValue();
                if (firstSegment.isSurface()) {
                    if (secondSegment.isSurface()) {
                        // both segments are surface segments
                        okSet.add(new HarmonyPair2(h1, h2));
                        continue;
                    } else {
                        // first segment is surface segment
                        if (findValidChildHP2(h1, h2, rrs2))
                            okSet.add(new HarmonyPair2(h1, h2));
                        continue;
                    }
                } else if (secondSegment.isSurface()) {
                    // second segment is surface segment
                    if (findValidChildHP1(h1, h2, rrs1))
                        okSet.add(new HarmonyPair2(h1, h2));
                    continue;
                }

                // neither segment is a surface segment
                if (findValidChildHP1(h1, h2, rrs1)) {
                    okSet.add(new HarmonyPair2(h1, h2));
                    continue;
                }
                if (findValidChildHP2(h1, h2, rrs2))
                    okSet.add(new HarmonyPair2(h1, h2));
            }
        }

        // Null rather than an empty array makes isValid() report false and the iterators come back
        // empty.
        if (okSet.size() > 0)
            validHarmonyPairs = okSet.toArray(new HarmonyPair[okSet.size()]);
        else
            validHarmonyPairs = null;
    }

    /**
     * Decides whether (h1, h2) is backed by a valid child pair. The child pair joins part of a
     * reduction of the first segment for h1 with the whole second segment. Each reduction record's
     * post-context must be provided by the second segment's notes; the record's second part s is
     * then joined with secondSegment in the cell spanning both. Lookups run cheapest first:
     * complete cells are checked at once, incomplete ones are retried with an existing-pair
     * lookup, and only pairs neither found nor known invalid are built with makePair2.
     */
    boolean findValidChildHP1(Harmony h1, Harmony h2, ReductionRecordSet rrs1) {
        // first
        Collection<ReductionRecord> rrsForLater = new ArrayList<ReductionRecord>();
        Collection<Segment> ssForLater = new ArrayList<Segment>();
        // get second segment's note set, which must provide the post-context
        SNoteSet sn2 = secondSegment.sNotes;
        // get child seg-pairs from matrix
        MatrixCell[][] matrix = firstSegment.cell.reductionMatrix.matrix;
        // for each reduction record record in row segment
        for (Iterator<ReductionRecord> i = rrs1.iterator(); i.hasNext();) {
            ReductionRecord rr = i.next();
            if (sn2.providesPostcontext(rr.postcontext())) {
                // post-contexts match
                // get the appropriate sub-matrix
                Segment s = rr.secondSegment();
                // The joined cell keeps s's column, and its row is the two rows plus one, because
                // a row counts units past the first. E.g. s at row 0 (one unit) and secondSegment
                // at row 1 (two units) give row 2, three units.
                MatrixCell cell = matrix[s.cell.column][s.cell.row + secondSegment.cell.row + 1];
                // When the cell's pairs are complete, a missing pair means none exists, so nothing
                // needs deferring.
                if (cell.segmentPairsComplete()) {
                    // use segment pairs from matrix if they exist
                    SegmentPair sp = cell.getPair(s, secondSegment);
                    if (sp != null && sp.validChildFirst(h1, rr, h2))
                        // child pair is valid
                        return true;
                } else {
                    // The two lists are parallel: entry k of ssForLater belongs to entry k of
                    // rrsForLater, so both iterators below must advance together.
                    rrsForLater.add(rr);
                    ssForLater.add(s);
                }
            }
        }
        if (!rrsForLater.isEmpty()) {
            // second phase
            Collection<ReductionRecord> rrsForLater2 = new ArrayList<ReductionRecord>();
            Collection<Segment> ssForLater2 = new ArrayList<Segment>();
            Iterator<ReductionRecord> rrI = rrsForLater.iterator();
            Iterator<Segment> sI = ssForLater.iterator();
            while (rrI.hasNext()) {
                ReductionRecord rr = rrI.next();
                Segment s = sI.next();
                MatrixCell cell = matrix[s.cell.column][s.cell.row + secondSegment.cell.row + 1];
                SegmentPair sp0 = new SegmentPair(s, secondSegment);
                // The probe pair is never stored; the lookup works because equality compares
                // segments by identity.
                SegmentPair sp = cell.getPair(sp0);
                if (sp != null) {
                    if (sp.validChildFirst(h1, rr, h2))
                        // child pair is valid
                        return true;
                } else {
                    // Pairs the cell has already recorded as invalid are dropped here, so
                    // makePair2 below is never asked for them.
                    if (!cell.getInvalidPair(sp0)) {
                        rrsForLater2.add(rr);
                        ssForLater2.add(s);
                    }
                }
            }

            rrI = rrsForLater2.iterator();
            sI = ssForLater2.iterator();
            while (rrI.hasNext()) {
                ReductionRecord rr = rrI.next();
                Segment s = sI.next();
                // get the appropriate sub-matrix
                MatrixCell cell = matrix[s.cell.column][s.cell.row + secondSegment.cell.row + 1];
                // The result is used without a null check, so makePair2 must return a pair for any
                // segments that reach this point.
                SegmentPair sp = cell.makePair2(s, secondSegment);
                // first-child pair is valid ?
                if (sp.validChildFirst(h1, rr, h2))
                    return true;
            }
        }
        return false;
    }

    /**
     * Mirror of findValidChildHP1. Records for h2 need a pre-context that the first segment's
     * notes provide, and each record's first part s is joined with the whole firstSegment. That
     * joined cell keeps firstSegment's column with row firstSegment.cell.row + s.cell.row + 1.
     * validChildSecond then checks (h1, child first harmony) inside that pair, using the same
     * three lookup phases.
     */
    boolean findValidChildHP2(Harmony h1, Harmony h2, ReductionRecordSet rrs2) {
        // second
        Collection<ReductionRecord> rrsForLater = new ArrayList<ReductionRecord>();
        Collection<Segment> ssForLater = new ArrayList<Segment>();
        // get first segment's note set, which must provide the pre-context
        SNoteSet sn1 = firstSegment.sNotes;
        // get child seg-pairs from matrix
        MatrixCell[][] matrix = firstSegment.cell.reductionMatrix.matrix;
        // for each reduction record record in row segment
        for (Iterator<ReductionRecord> i = rrs2.iterator(); i.hasNext();) {
            ReductionRecord rr = i.next();
            if (sn1.providesPrecontext(rr.precontext())) {
                // pre-contexts match
                // get the appropriate sub-matrix
                Segment s = rr.firstSegment();
                MatrixCell cell =  matrix[firstSegment.cell.column][firstSegment.cell.row + s.cell.row + 1];
                if (cell.segmentPairsComplete()) {
                    // use segment pairs from matrix if they exist
                    SegmentPair sp = cell.getPair(firstSegment, s);
                    if (sp != null && sp.validChildSecond(h1, rr, h2))
                        // second child pair is valid
                        return true;
                } else {
                    rrsForLater.add(rr);
                    ssForLater.add(s);
                }
            }
        }
        if (!rrsForLater.isEmpty()) {
            // second phase
            Collection<ReductionRecord> rrsForLater2 = new ArrayList<ReductionRecord>();
            Collection<Segment> ssForLater2 = new ArrayList<Segment>();
            Iterator<ReductionRecord> rrI = rrsForLater.iterator();
            Iterator<Segment> sI = ssForLater.iterator();
            while (rrI.hasNext()) {
                ReductionRecord rr = rrI.next();
                Segment s = sI.next();
                MatrixCell cell = matrix[firstSegment.cell.column][firstSegment.cell.row + s.cell.row + 1];
                SegmentPair sp0 = new SegmentPair(firstSegment, s);
                SegmentPair sp = cell.getPair(sp0);
                if (sp != null) {
                    if (sp.validChildSecond(h1, rr, h2))
                        // second child pair is valid
                        return true;
                } else {
                    if (!cell.getInvalidPair(sp0)) {
                        rrsForLater2.add(rr);
                        ssForLater2.add(s);
                    }
                }
            }

            rrI = rrsForLater2.iterator();
            sI = ssForLater2.iterator();
            while (rrI.hasNext()) {
                ReductionRecord rr = rrI.next();
                Segment s = sI.next();
                MatrixCell cell = matrix[firstSegment.cell.column][firstSegment.cell.row + s.cell.row + 1];
                SegmentPair sp = cell.makePair2(firstSegment, s);
                if (sp.validChildSecond(h1, rr, h2))
                    // second child pair is valid
                    return true;
            }
        }
        return false;
    }

    /**
     * Relies on validHarmonyPairs staying in the order HarmonyPair's compareTo gives; every
     * builder and remover here keeps that order, and an unsorted array would make binarySearch
     * answer wrongly.
     */
    boolean inValidity(HarmonyPair hp) {
        if (validHarmonyPairs == null) return false;
        return (Arrays.binarySearch(validHarmonyPairs, hp) >= 0);
    }

    /**
     * Searches with a HarmonyPair1 probe and returns the stored instance, so callers get the
     * object carrying this pair's state, such as its invalid mark, not the probe.
     */
    HarmonyPair getValidPair(Harmony h1, Harmony h2) {
        if (validHarmonyPairs == null) return null;
        HarmonyPair hp = new HarmonyPair1(h1, h2);
        int i = Arrays.binarySearch(validHarmonyPairs, hp);
        if (i >= 0)
            return validHarmonyPairs[i];
        return null;
    }

    /**
     * Single-pair version of computeValidity's test that fetches reduction records only for hp's
     * own harmonies. A side with no records for its harmony cannot support the pair, and a surface
     * side needs none.
     */
    boolean isValid(HarmonyPair hp) {
        Harmony h1 = hp.firstHarmony;
        Harmony h2 = hp.secondHarmony;

        if (firstSegment.isSurface()) {
            if (secondSegment.isSurface())
                // both segments are surface segments
                return true;
            // first segment is surface segment
            ReductionRecordSet rrs2 = secondSegment.childPairMap.getReductionRecords(h2);
            if (rrs2 != null && findValidChildHP2(h1, h2, rrs2))
                return true;
        } else if (secondSegment.isSurface()) {
            // second segment is surface segment
            ReductionRecordSet rrs1 = firstSegment.childPairMap.getReductionRecords(h1);
            if (rrs1 != null && findValidChildHP1(h1, h2, rrs1))
                return true;
        } else {
            // neither segment is a surface segment
            ReductionRecordSet rrs1 = firstSegment.childPairMap.getReductionRecords(h1);
            if (rrs1 != null) {
                // either of the child pairs is valid
                if (findValidChildHP1(h1, h2, rrs1))
                    return true;
            }
            ReductionRecordSet rrs2 = secondSegment.childPairMap.getReductionRecords(h2);
            if (rrs2 != null) {
                // either of the child pairs is valid
                if (findValidChildHP2(h1, h2, rrs2))
                    return true;
            }
        }
        return false;
    }

    /**
     * Removes one entry by copying the parts before and after index i. E.g. length 4 and i 1 copy
     * element 0, then elements 2 and 3 into slots 1 and 2. Removing the only entry nulls the array
     * and detaches this pair from its matrix cell; an absent pair changes nothing.
     */
    void removeHarmonyPair(HarmonyPair hp) {
        if (validHarmonyPairs == null) return;

        int i = Arrays.binarySearch(validHarmonyPairs, hp);
        if (i >= 0)
            if (validHarmonyPairs.length > 1) {
                HarmonyPair[] newVHPs = new HarmonyPair[validHarmonyPairs.length-1];
                System.arraycopy(validHarmonyPairs, 0, newVHPs, 0, i);
                System.arraycopy(validHarmonyPairs, i+1, newVHPs, i, newVHPs.length-i);
                validHarmonyPairs = newVHPs;
            } else {
                validHarmonyPairs = null;
                remove();
            }
    }

    /**
     * Drops every entry whose second harmony is h, compared by identity, with a full scan; the
     * list keeps the original order, so the array stays sorted. When nothing survives, this pair
     * is removed through spI if one is given, otherwise directly from its matrix cell.
     */
    void removeHarmonyPairsGiven2(Harmony h, SegmentPairIterator spI) {
        if (validHarmonyPairs == null) return;

        List<HarmonyPair> hps = new ArrayList<HarmonyPair>(validHarmonyPairs.length);
        for (int i = 0; i < validHarmonyPairs.length; ++i)
            if (validHarmonyPairs[i].secondHarmony != h) hps.add(validHarmonyPairs[i]);
        if (hps.isEmpty()) {
            validHarmonyPairs = null;
            if (spI != null) spI.remove();
            else remove();
        } else {
            validHarmonyPairs = hps.toArray(new HarmonyPair[0]);
        }
    }

    /**
     * Deletes the run of entries whose first harmony is h. Probes with anyHarmony and noHarmony as
     * second harmony give the run's bounds [start, end), relying on those two sorting at or before
     * and at or after every stored pair with first harmony h. E.g. length 6, start 2 and end 4
     * give 6 - 4 + 2 = 4 entries: elements 0-1, then 4-5. Equal bounds change nothing; a run
     * covering everything nulls the array and removes the pair as in removeHarmonyPairsGiven2.
     */
    void removeHarmonyPairsGiven1(Harmony h, SegmentPairIterator spI) {
        if (validHarmonyPairs == null) return;

        int start = Arrays.binarySearch(validHarmonyPairs, new HarmonyPair1(h, Harmony.anyHarmony()));
        // A negative binarySearch result encodes the insertion point as -(point+1); this recovers
        // the point.
        if (start < 0) start = -(start+1);
        int end = Arrays.binarySearch(validHarmonyPairs, new HarmonyPair1(h, Harmony.noHarmony()));
        if (end < 0) end = -(end+1);
        if (start != end)
            if (start <= 0 && end >=  validHarmonyPairs.length) {
                validHarmonyPairs = null;
                if (spI != null) spI.remove();
                else remove();
            } else {
                HarmonyPair[] newVCPs = new HarmonyPair[validHarmonyPairs.length - end + start];
                System.arraycopy(validHarmonyPairs, 0, newVCPs, 0, start);
                System.arraycopy(validHarmonyPairs, end, newVCPs, start, validHarmonyPairs.length - end);
                validHarmonyPairs = newVCPs;
            }
    }

    /**
     * Finds this pair's own cell from its segments: the first segment's column, at row first.row +
     * second.row + 1. This is the same index the child lookups above use.
     */
    void remove() {
        MatrixCell cell1 = firstSegment.cell;
        MatrixCell cell2 = secondSegment.cell;
        cell1.reductionMatrix.matrix[cell1.column][cell1.row + cell2.row + 1].removeSegmentPair(this);
    }

    /**
     * Only checks for a non-null array; entries an iterator has marked invalid still count until
     * compacted.
     */
    boolean isValid() {
        return validHarmonyPairs != null;
    }

    /**
     * Treats this pair as the second child of a parent pairing. For each child harmony pair rr
     * gives for h2, the parent is supported if (h1, that child's first harmony) is valid here. An
     * empty child iterator gives false.
     */
    public boolean validChildSecond(Harmony h1, ReductionRecord rr, Harmony h2) {
         for (Iterator<HarmonyPair> i = rr.childHarmonyPairIterator(h2); i.hasNext(); ) {
             if (inValidity(new HarmonyPair1(h1, i.next().firstHarmony)))
               return true;
         }
         return false;
     }

    /**
     * Treats this pair as the first child: for each child harmony pair rr gives for h1, checks
     * whether (that child's second harmony, h2) is valid here.
     */
    public boolean validChildFirst(Harmony h1, ReductionRecord rr, Harmony h2) {
         for (Iterator<HarmonyPair> i = rr.childHarmonyPairIterator(h1); i.hasNext(); ) {
             if (inValidity(new HarmonyPair1(i.next().secondHarmony, h2)))
               return true;
         }
         return false;
     }

    /** Returns an empty iterator if no valid Harmony Pairs. */
    Iterator<HarmonyPair> validHarmonyPairIterator() {
        // handle case where no valid Harmony Pairs
        if (validHarmonyPairs == null) return new Iterator<HarmonyPair>() {
            public boolean hasNext() { return false; }
            public HarmonyPair next() { throw new NoSuchElementException(); }
            public void remove() { throw new IllegalStateException(); }
        };

        // Skips entries already marked invalid. remove() only marks the entry last returned, so
        // indexes stay stable while iterating; an iteration abandoned early leaves the marked
        // entries in the array.
        return new Iterator<HarmonyPair>() {
            int i = 0;
            int lastI = -1;
            boolean toRemove = false;

            { // constructor - move to first valid Harmony Pair
                while (   i < validHarmonyPairs.length
                       && !validHarmonyPairs[i].isValid())
                    ++i;
            }

            public boolean hasNext() {
                if (i < validHarmonyPairs.length) return true;
                // Compaction waits until the end is reached after a removal, because shrinking the
                // array mid-pass would shift the positions that i and lastI refer to.
                if (toRemove) {
                    removeInvalidHarmonyPairs();
                    toRemove = false;
                }
                return false;
            }

            public HarmonyPair next() {
                if (hasNext()) {
                    // lastI keeps the position just returned, so remove() knows which entry to
                    // mark.
                    lastI = i++;

                    // move next to next valid Harmony Pair
                    while (   i < validHarmonyPairs.length
                           && !validHarmonyPairs[i].isValid())
                        ++i;
                    return validHarmonyPairs[lastI];
                } else
                    throw new NoSuchElementException();
            }

            public void remove() {
                if (lastI >= 0) {
                    // mark one pair invalid
                    validHarmonyPairs[lastI].markInvalid();
                    toRemove = true;
                } else
                    throw new IllegalStateException();
            }
        };
    }

 /** Returns an empty iterator if no valid Harmony Pairs. */
    Iterator<HarmonyPair> validHarmonyPairIterator2() {
        // handle case where no valid Harmony Pairs
        if (validHarmonyPairs == null) return new Iterator<HarmonyPair>() {
            public boolean hasNext() { return false; }
            public HarmonyPair next() { throw new NoSuchElementException(); }
            public void remove() { throw new UnsupportedOperationException(); }
        };

        // Read-only variant: it skips marked entries like the first iterator but never compacts.
        // That lets it count entries without touching the array, as write's check does.
        return new Iterator<HarmonyPair>() {
            int i = 0;

            { // constructor - move to first valid Harmony Pair
                while (   i < validHarmonyPairs.length
                       && !validHarmonyPairs[i].isValid())
                    ++i;
            }

            public boolean hasNext() {
                return (i < validHarmonyPairs.length);
            }

            public HarmonyPair next() {
                if (hasNext()) {
                    int lastI = i++;

                    // move next to next valid Harmony Pair
                    while (   i < validHarmonyPairs.length
                           && !validHarmonyPairs[i].isValid())
                        ++i;
                    return validHarmonyPairs[lastI];
                } else
                    throw new NoSuchElementException();
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }

    Iterator<HarmonyPair> validHarmonyPairIteratorGiven2(final Harmony h2) {
        // handle case where no valid Harmony Pairs
        if (validHarmonyPairs == null) return new Iterator<HarmonyPair>() {
            public boolean hasNext() { return false; }
            public HarmonyPair next() { throw new NoSuchElementException(); }
            public void remove() { throw new IllegalStateException(); }
        };

        // Yields valid entries whose second harmony is h2, compared by identity, by linear scan.
        // The constructor reads element 0 directly, so it depends on a non-null array having at
        // least one entry. As in the first iterator, remove() marks entries and compaction waits
        // for exhaustion.
        return new Iterator<HarmonyPair>() {
            int i = 0;
            HarmonyPair nextPair = null;
            HarmonyPair lastPair = null;
            boolean toRemove = false;

            { // constructor - move to first valid Harmony Pair
                nextPair = validHarmonyPairs[0];
                while (   nextPair != null
                       && (   !nextPair.isValid()
                           || nextPair.secondHarmony != h2)) {
                    if (++i < validHarmonyPairs.length)
                        nextPair = validHarmonyPairs[i];
                    else
                        nextPair = null;
                }
            }

            public boolean hasNext() {
                if (nextPair != null) return true;
                if (toRemove) {
                    removeInvalidHarmonyPairs();
                    toRemove = false;
                }
                return false;
            }

            public HarmonyPair next() {
                if (nextPair != null) {
                    lastPair = nextPair;

                    // move next to next valid Harmony Pair
                    if (++i < validHarmonyPairs.length)
                        nextPair = validHarmonyPairs[i];
                    else
                        nextPair = null;
                    while (   nextPair != null
                           && (   !nextPair.isValid()
                               || nextPair.secondHarmony != h2)) {
                        if (++i < validHarmonyPairs.length)
                            nextPair = validHarmonyPairs[i];
                        else
                            nextPair = null;
                    }
                } else
                    throw new NoSuchElementException();
                return lastPair;
            }

            public void remove() {
                if (lastPair != null) {
                    // mark one pair invalid
                    lastPair.markInvalid();
                    toRemove = true;
                } else
                    throw new IllegalStateException();
            }
        };
    }

    Iterator<HarmonyPair> validHarmonyPairIteratorGiven1(final Harmony h1) {
        // handle case where no valid Harmony Pairs
        if (validHarmonyPairs == null) return new Iterator<HarmonyPair>() {
            public boolean hasNext() { return false; }
            public HarmonyPair next() { throw new NoSuchElementException(); }
            public void remove() { throw new IllegalStateException(); }
        };

        // start is the first index whose entry can have first harmony h1, taken from the insertion
        // point of an (h1, anyHarmony) probe. It is assigned only once, so the anonymous class can
        // capture it.
        int s = Arrays.binarySearch(validHarmonyPairs, new HarmonyPair1(h1, Harmony.anyHarmony()));
        int start;
        if (s < 0) start = -(s+1);
        else start = s;
        // When start is past the last index, no entry can match and an empty iterator is returned.
        if (start < validHarmonyPairs.length) {
          return new Iterator<HarmonyPair>() {
            int i = start;
            int end;
            HarmonyPair nextPair = null;
            HarmonyPair lastPair = null;
            boolean toRemove = false;

            { // constructor - move to first valid Harmony Pair
                // end is the insertion point of (h1, noHarmony), so the iterator walks only
                // [start, end); e.g. start 3 and end 3 yield nothing.
                end = Arrays.binarySearch(validHarmonyPairs, new HarmonyPair1(h1, Harmony.noHarmony()));
                if (end < 0) end = -(end+1);

                if (i < end) {
                    nextPair = validHarmonyPairs[i];
                    while (   nextPair != null && !nextPair.isValid()) {
                        if (++i < end)
                            nextPair = validHarmonyPairs[i];
                        else
                            nextPair = null;
                    }
                } else
                    nextPair = null;
            }

            public boolean hasNext() {
                if (nextPair != null) return true;
                if (toRemove) {
                    removeInvalidHarmonyPairs();
                    toRemove = false;
                }
                return false;
            }

            public HarmonyPair next() {
                if (nextPair != null) {
                    lastPair = nextPair;

                    // move next to next valid Harmony Pair
                    if (++i < end) {
                        nextPair = validHarmonyPairs[i];
                        while (   nextPair != null && !nextPair.isValid()) {
                            if (++i < end)
                               nextPair = validHarmonyPairs[i];
                            else
                                nextPair = null;
                        }
                    } else
                        nextPair = null;
                } else
                    throw new NoSuchElementException();
                return lastPair;
            }

            public void remove() {
                if (lastPair != null) {
                    // mark one pair invalid
                    lastPair.markInvalid();
                    toRemove = true;
                } else
                    throw new IllegalStateException();
            }
        };
        } else return new Iterator<HarmonyPair>() {
            public boolean hasNext() { return false; }
            public HarmonyPair next() { throw new NoSuchElementException(); }
            public void remove() { throw new IllegalStateException(); }
        };
    }

    /**
     * Copies the surviving entries in order, which keeps the array sorted; e.g. five entries with
     * two marked leave a three-entry array. Unlike removeHarmonyPair, emptying the array here does
     * not detach this pair from its cell.
     */
    void removeInvalidHarmonyPairs() {
        if (validHarmonyPairs == null) return;
        HarmonyPair[] newVHPs = new HarmonyPair[validHarmonyPairs.length];
        int i = 0;
        int j = 0;

        for (; i < validHarmonyPairs.length; ) {
            HarmonyPair hp = validHarmonyPairs[i++];
            if (hp.isValid())
                newVHPs[j++] = hp;
        }
        if (j > 0)
            validHarmonyPairs = Arrays.copyOf(newVHPs, j);
        else
            validHarmonyPairs = null;
    }

    /**
     * Like removeInvalidHarmonyPairs, but it also drops entries where either harmony has an
     * nParents count of zero.
     */
    void pruneHarmonyPairs() {
        if (validHarmonyPairs == null) return;
        HarmonyPair[] newVHPs = new HarmonyPair[validHarmonyPairs.length];
        int i = 0;
        int j = 0;

        for (; i < validHarmonyPairs.length; ) {
            HarmonyPair hp = validHarmonyPairs[i++];
            if (   hp.isValid()
                && hp.firstHarmony.nParents != 0
                && hp.secondHarmony.nParents != 0) {
                newVHPs[j++] = hp;
            }
        }
        if (j > 0)
            validHarmonyPairs = Arrays.copyOf(newVHPs, j);
        else
            validHarmonyPairs = null;
    }

    /**
     * Builds a SegmentPairReduction for this pair and narrows it with seg through filter.
     */
    SegmentPairReduction possibleReductions(Segment seg) {
        SegmentPairReduction result = new SegmentPairReduction(this);
        result.filter(seg);
        return result;
    }

    /**
     * Record layout: the first segment's cell row as a short and its note set, the same for the
     * second segment, then the harmony-pair count as an int and each pair. validHarmonyPairs must
     * be non-null here, and entries marked invalid are written too.
     */
    public void write(final DataOutputStream output)
    throws IOException {
        output.writeShort(firstSegment.cell.row);
        firstSegment.sNotes.write(output);
        output.writeShort(secondSegment.cell.row);
        secondSegment.sNotes.write(output);
        // write out the harmony pairs
        output.writeInt(validHarmonyPairs.length);
        for (HarmonyPair hp : validHarmonyPairs)
            hp.write(output);

        // sanity check on harmony pair count
        int i = 0;
        // Counts entries through the skipping iterator; any shortfall equals the number of marked
        // entries written, and those are listed on standard output without stopping the write.
        for (Iterator<HarmonyPair> hpI = validHarmonyPairIterator2();
             hpI.hasNext(); ) {
            ++i;
            hpI.next();
        }
        if (i != validHarmonyPairs.length) {
            System.out.println("*** Valid Harmony Pair length mismatch in "
                + firstSegment.cell.column
                + "-" + (firstSegment.cell.column + firstSegment.cell.row)

                + " - " + secondSegment.cell.column
                + "-" + (secondSegment.cell.column + secondSegment.cell.row)

                + " - " + firstSegment + "-" + secondSegment);
            for (HarmonyPair hp : validHarmonyPairs) {
                if (!hp.isValid()) System.out.println("  invalid: "
                    + hp.firstHarmony + "-" + hp.secondHarmony);
            }
        }
    }

    /**
     * Same header as write without the harmony pairs; readBrief resolves it to the pair the cell
     * already holds.
     */
    public void writeBrief(final DataOutputStream output)
    throws IOException {
        output.writeShort(firstSegment.cell.row);
        firstSegment.sNotes.write(output);
        output.writeShort(secondSegment.cell.row);
        secondSegment.sNotes.write(output);
    }

    /**
     * Rebuilds a pair inside the given cell, which spans both segments. The first segment sits in
     * the cell's column at the row read. The second starts one column past the first's last unit:
     * cell column 4 and first row 1 cover columns 4-5, so the second is looked up in column 6. A
     * note set missing from its cell raises IOException with that cell's span.
     */
    public static SegmentPair read(final DataInputStream input,
                                    final MatrixCell cell)
    throws IOException {
        short cell1Row = input.readShort();
        MatrixCell cellX = cell.reductionMatrix.matrix[cell.column][cell1Row];
        SNoteSet sns = SNoteSet.read(input);
        Segment seg1 = cellX.segments.get(sns);
        if (seg1 == null) throw new IOException("Segment " + sns
                + " not found in first cell "
                + cellX.column + "-" + (cellX.column + cellX.row));

        short cell2Row = input.readShort();
        cellX = cell.reductionMatrix.matrix[cell.column + cell1Row+1][cell2Row];
        sns = SNoteSet.read(input);
        Segment seg2 = cellX.segments.get(sns);
        if (seg2 == null) throw new IOException("Segment " + sns
                + " not found in second cell "
                + cellX.column + "-" + (cellX.column + cellX.row));
        SegmentPair result = new SegmentPair(seg1, seg2);
        // read in the harmony pairs
        int n = input.readInt();
        result.validHarmonyPairs = new HarmonyPair[n];
        // Each harmony pair is read with the new pair as its owner; the stored order is kept as
        // written, and the lookups rely on it for binarySearch.
        for (int i = 0; i < n; ++i)
            result.validHarmonyPairs[i] = HarmonyPair.read(input, result);

        return result;
    }

    public static SegmentPair readBrief(final DataInputStream input,
                                        final MatrixCell cell)
    throws IOException {
        short cell1Row = input.readShort();
        MatrixCell cellX = cell.reductionMatrix.matrix[cell.column][cell1Row];
        SNoteSet sns = SNoteSet.read(input);
        Segment seg1 = cellX.segments.get(sns);
        if (seg1 == null) throw new IOException("Segment " + sns
                + " not found in first cell "
                + cellX.column + "-" + (cellX.column + cellX.row));

        short cell2Row = input.readShort();
        cellX = cell.reductionMatrix.matrix[cell.column + cell1Row+1][cell2Row];
        sns = SNoteSet.read(input);
        Segment seg2 = cellX.segments.get(sns);
        if (seg2 == null) throw new IOException("Segment " + sns
                + " not found in second cell "
                + cellX.column + "-" + (cellX.column + cellX.row));
        // Unlike read, no new pair is made; the result is whatever cell.getPair returns for the
        // two segments.
        SegmentPair result = cell.getPair(seg1, seg2);
        return result;
    }

    /**
     * Score for splitting this pair's cell at the first segment. It is the combined cell's
     * cellPairScores entry at the first cell's row; e.g. first row 1 selects entry 1, a split
     * after two units.
     */
    double getCellPairScore() {
        MatrixCell cell1 = firstSegment.cell;
        MatrixCell cell2 = secondSegment.cell;
        return cell1.reductionMatrix.matrix[cell1.column][cell1.row + cell2.row + 1].cellPairScores[cell1.row];
    }

    /**
     * Cell-split score plus each harmony's stored bestOverallScore.
     */
    double overallScore(HarmonyPair hp) {
        double hps = hp.firstHarmony.bestOverallScore
                   + hp.secondHarmony.bestOverallScore;
        return  getCellPairScore() + hps;
    }

    /**
     * Same sum, but each harmony's score comes from bestOverallScore for its own segment and the
     * given ursatz possibility.
     */
    double overallScore(HarmonyPair hp, UrsatzPossibility up1, UrsatzPossibility up2) {
        double hps =    hp.firstHarmony.bestOverallScore(firstSegment, up1).score
                   + hp.secondHarmony.bestOverallScore(secondSegment, up2).score;
        return  getCellPairScore() + hps;
    }

    /**
     * The caller's oldScore stands in for the first harmony's stored best score.
     */
    double oldOverallScore1(HarmonyPair hp, double oldScore) {
        double hps = oldScore + hp.secondHarmony.bestOverallScore;
        return  getCellPairScore() + hps;
    }

    /**
     * The caller's oldScore stands in for the second harmony's stored best score.
     */
    double oldOverallScore2(HarmonyPair hp, double oldScore) {
        double hps = hp.firstHarmony.bestOverallScore + oldScore;
        return  getCellPairScore() + hps;
    }

    /** The first segment. */
    Segment firstSegment;
    /** The second segment. */
    Segment secondSegment;
    /** Complete set of valid Harmony Pairs. */
    HarmonyPair[] validHarmonyPairs;
}
