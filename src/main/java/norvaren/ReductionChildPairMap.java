/*
 * Maps each Harmony to its ReductionRecordSet using two parallel arrays kept in ascending Harmony
 * order, so lookups are binary searches and each insert or removal rebuilds both arrays at the new
 * length. The add methods merge an incoming harmony into a stored one with the same key by raising
 * its score and combining its ups. The removal and pruning methods delete entries and tell the
 * affected ReductionRecords and the segment's cell. The SortedMap interface is served by SubMap, a
 * live view over a key range whose key, value and entry collections read the outer arrays on every
 * call. read and readFromUnweighted rebuild a map from a stream and recompute each harmony's best
 * score as a check.
 */
package norvaren;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Entries live in two parallel arrays rather than a tree: index k of harmonies is the key for
 * rrSets[k], and every insertion or removal swaps in new copies of both arrays together.
 */
public class ReductionChildPairMap extends ChildPairMap {
    // Arrays are parallel, sorted by harmonies.
    Harmony[] harmonies;
    /**
     * rrSets[k] holds the records for harmonies[k]; add and removeComplex change these sets in
     * place, while put may replace one outright.
     */
    ReductionRecordSet[] rrSets;

    /**
     * Starts with zero-length arrays rather than null so that size, binary search and the copy
     * helpers all work on an empty map.
     */
    ReductionChildPairMap() {
        harmonies = new Harmony[0];
        rrSets = new ReductionRecordSet[0];
    }

    @Override ReductionRecordSet reductionRecords() {
        // Gathers the records of all harmonies into one TreeSet, so records that compare equal
        // across harmonies appear once and the result follows ReductionRecord's natural order;
        // null slots are skipped.
        TreeSet<ReductionRecord> ts = new TreeSet<ReductionRecord>();
        for (ReductionRecordSet rrs : rrSets)
            if (rrs != null)
                ts.addAll(rrs);
        return new ReductionRecordSet(ts);
    }
    // Retrieve stored Harmony object with given PCS.
    @Override Harmony getHarmony(PitchClassSet pcs) {
        // Arrays.binarySearch calls compareTo on each probed Harmony with the PitchClassSet as
        // argument, so this relies on Harmony comparing against a bare PitchClassSet; the stored
        // object is returned, not the key.
        int i = Arrays.binarySearch(harmonies, pcs);
        if (i >= 0)
            return harmonies[i];
        else
            return null;
    }
    // Adds the given reduction record to the harmony.
    // Returns true only if the reduction record was actually added.
    boolean add(Harmony h, ReductionRecord rr) {
        // The score is computed on the incoming h before the lookup; if an equal harmony is
        // already stored, only this score and h's ups are carried over to it and h itself is not
        // kept.
        Harmony.BestScoreResult bsr = h.bestOverallScore(rr);
        double sc = bsr.score;
        int i = Arrays.binarySearch(harmonies, h);
        if (i >= 0) {
            // Harmony with this PCS already exists.
            Harmony existing = harmonies[i];
            // Update score if necessary.
            if (sc > existing.bestOverallScore) {
                // bestScoringHP is replaced together with the score so that both describe the same
                // winning result; an equal score keeps the existing pair.
                existing.bestOverallScore = sc;
                existing.bestScoringHP = bsr.hp;
            }
            // Merge the ups of the new harmony into the existing one.
            if (existing.ups == null) {
                // When the stored ups are null the incoming ones are taken over by reference, even
                // if they are null as well.
                existing.ups = h.ups;
            } else {
                // combine yields the merged value that replaces existing.ups; a null incoming ups
                // leaves the stored one unchanged.
                if (h.ups != null)
                    existing.ups = existing.ups.combine(h.ups);
            }
            // Add the new reduction record to this harmony.
            return rrSets[i].add(rr);
        } else {
            // Harmony did not already exist.
            h.bestOverallScore = sc;
            h.bestScoringHP = bsr.hp;
            // A new harmony gets a fresh set holding just rr, so the method reports true without
            // asking the set.
            ReductionRecordSet rrs = new ReductionRecordSet();
            rrs.add(rr);
            // binarySearch returned -(insertion point) - 1, so -(i + 1) recovers the slot that
            // keeps the array sorted; for example, searching for B in [A, C] returns -2, giving
            // slot 1.
            putNew(-(i + 1), h, rrs);
            return true;
        }
    }
    // Adds a reduction record set to the harmony,
    // or adds the reduction records to an existing harmony with the same PCS.
    // Recomputes the overall best score of the harmony.
    void add(Harmony h, ReductionRecordSet rrs) {
        // Compute best overall score.
        h.computeBestOverallScore(rrs);
        // computeBestOverallScore above wrote h.bestOverallScore, which is compared with the
        // stored harmony below; when the harmony is new, rrs itself becomes the stored set, so
        // later changes the caller makes to it show in the map.
        int i = Arrays.binarySearch(harmonies, h);
        if (i >= 0) {
            // Harmony with this PCS already exists.
            Harmony existing = harmonies[i];
            // Update score if necessary.
            if (    h.bestOverallScore > existing.bestOverallScore)
                existing.bestOverallScore = h.bestOverallScore;
            // Merge the ups of the new harmony into the existing one.
            if (existing.ups == null) {
                existing.ups = h.ups;
            } else {
                if (h.ups != null)
                    existing.ups = existing.ups.combine(h.ups);
            }
            // Add all reduction records to this harmony.
            rrSets[i].addAll(rrs);
        } else {
            // Harmony did not already exist.
            putNew(-(i + 1), h, rrs);
        }
    }
    // From each complex harmony, remove the reductions whose pre- and
    // postcontext contain those of the given context.
    // If no reductions remain in a complex harmony, delete it.
    // If some reductions became invalid, recompute the best overall score.
    void removeComplex(Context context) {
        // entrySet iterates a full-range SubMap view whose remove shrinks the shared arrays and
        // moves the iterator back, so deleting entries mid-loop skips none.
        for (var i = entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<Harmony, ReductionRecordSet> me = i.next();
            Harmony h = me.getKey();
            // Harmonies that Tonality.simpleHarmony accepts keep all their records.
            if (Tonality.simpleHarmony(h))
                continue;
            boolean revScore = false;
            ReductionRecordSet rrs = me.getValue();
            // Records are dropped through the set's own iterator, the only way this loop changes
            // rrs while walking it.
            for (var rrIt = rrs.iterator(); rrIt.hasNext(); ) {
                ReductionRecord rr = rrIt.next();
                // A record is dropped only when its precontext contains all of the context's
                // precontext and its postcontext contains all of the context's postcontext;
                // matching just one side is not enough.
                if (    rr.precontext().containsAll(context.precontext) &&
                        rr.postcontext().containsAll(context.postcontext)) {
                    rrIt.remove();
                    // noLongerValid is called for each dropped record, and its boolean result
                    // decides whether h's best score must be recomputed.
                    if (rr.noLongerValid(h))
                        revScore = true;                    
                }
            }
            // An emptied set removes the whole entry, so no score recomputation is done for it.
            if (rrs.isEmpty()) {
                // No reductions left: remove.
                i.remove();
            } else if (revScore) {
                // Recompute the best overall score.
                h.computeBestOverallScore(rrs);                
            }
        }            
    }
    // Remove a specific harmony, notify all its ReductionRecords
    // that it is no longer valid, and notify the cell.
    @Override void removeHarmony(Segment s, Harmony h) {
        // remove returns null when h is absent; the cell is told of the deletion in that case too.
        ReductionRecordSet rrs = remove(h);
        if (rrs != null)
            for (ReductionRecord rr : rrs)
                rr.noLongerValid(h);
        s.cell.harmonyDeleted(s, h);
    }
    // Our parent harmony is about to be deleted:
    // notify all reduction records of each harmony.
    @Override void parentDeleted() {
        // Entries stay in place: each record is told its harmony is no longer valid, but the
        // arrays are left unchanged.
        for (var i = entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<Harmony, ReductionRecordSet> me = i.next();
            Harmony h = me.getKey();
            ReductionRecordSet rrs = me.getValue();
            for (ReductionRecord rr : rrs) {
                rr.noLongerValid(h);
            }
        }                        
    }
    // Look for internal harmonies with no remaining parents, and delete them;
    // prune the ups of the remaining ones.
    @Override void pruneHarmonies(Segment s) {
        // Each entry is removed from the arrays before its records and the cell are notified, so
        // any lookup those callbacks make here no longer finds h.
        for (var i = entrySet().iterator(); i.hasNext(); ) {
            Map.Entry<Harmony, ReductionRecordSet> me = i.next();
            Harmony h = me.getKey();
            // An nParents of zero selects deletion; any other count keeps h and prunes its ups
            // against segment s.
            if (h.nParents == 0) {
                ReductionRecordSet rrs = me.getValue();
                i.remove();
                for (ReductionRecord rr : rrs)
                    rr.noLongerValid(h);
                s.cell.harmonyDeleted(s, h);
            } else {
                if (h.ups != null)
                    h.ups.prune(s, h);
            }
        }
    }
    @Override NavigableSet<Segment> childSegments1() {
        // A TreeSet keeps the first segments in Segment order and collapses records that share a
        // segment, so the result can be smaller than the record count.
        NavigableSet<Segment> result = new TreeSet<Segment>();
        for (ReductionRecordSet rrs : values())
            for (ReductionRecord rr : rrs)
                result.add(rr.firstSegment());
        return result;
    }
    @Override NavigableSet<Segment> childSegments2() {
        // Same as childSegments1 but collecting each record's second segment.
        NavigableSet<Segment> result = new TreeSet<Segment>();
        for (ReductionRecordSet rrs : values())
            for (ReductionRecord rr : rrs)
                result.add(rr.secondSegment());
        return result;
    }
    
    public static ReductionChildPairMap read(DataInputStream input,
            MatrixCell cell,
            Map<ReductionRecord, ReductionRecord> rrMap) throws IOException {
        // The stream holds a count followed by that many harmony and record-set pairs; each set's
        // reader receives the cell and rrMap.
        int size = input.readInt();
        ReductionChildPairMap result = new ReductionChildPairMap();
        Harmony[] newHarmonies = new Harmony[size];
        ReductionRecordSet[] newRRSets = new ReductionRecordSet[size];
        for (int i = 0; i < size; ++i) {
            // Entries go into the arrays in stream order without sorting, so later binary searches
            // work only if they were written in ascending harmony order.
            newHarmonies[i] = Harmony.read(input);
            newRRSets[i] = ReductionRecordSet.read(input, cell, rrMap);
        }
        // Both arrays are installed before the score loop, which reads them back through result.
        result.harmonies = newHarmonies;
        result.rrSets = newRRSets;
        // Recompute best harmony scores.
        for (int i = 0; i < size; ++i) {
            Harmony h = result.harmonies[i];
            ReductionRecordSet rrs = result.rrSets[i];
            double sc = h.bestOverallScore;
            // The score read from the stream is saved in sc and then overwritten by one recomputed
            // from the records; any difference is printed with the cell's column and column plus
            // row, and the recomputed value is kept.
            h.computeBestOverallScore(rrs);
            if (h.bestOverallScore != sc)
                System.out.println("Best harmony score mismatch: " + h.bestOverallScore +
                        " instead of " + sc + " for " + h +
                        " at " + cell.column + "-" + (cell.column + cell.row));
        }
        return result;
    }

    // SortedMap implementation.
    
    @Override SortedSet<Harmony> harmonies() {
        // The returned key set is a live view, so removals through it change this map.
        return keySet();
    }
    @Override public Comparator<? super Harmony> comparator() {
        // Null means keys follow Harmony's natural ordering, the same order the binary searches
        // use.
        return null;
    }
    @Override public SortedMap<Harmony, ReductionRecordSet> subMap(Harmony fromKey, Harmony toKey) {
        // A SubMap stores only its bounds and reads the current arrays on every call, so later
        // changes here show through it; fromKey is inclusive, toKey exclusive, and null means
        // unbounded.
        return new SubMap(fromKey, toKey);
    }
    @Override public SortedMap<Harmony, ReductionRecordSet> headMap(Harmony toKey) {
        // A null start makes the view begin at the first key.
        return new SubMap(null, toKey);
    }
    @Override public SortedMap<Harmony, ReductionRecordSet> tailMap(Harmony fromKey) {
        // A null end extends the view through the last key.
        return new SubMap(fromKey, null);
    }
    @Override public Harmony firstKey() {
        // Needs at least one entry; the smallest key sits at index 0 because the array is kept
        // sorted.
        return harmonies[0];
    }
    @Override public Harmony lastKey() {
        return harmonies[harmonies.length - 1];
    }
    @Override public SortedSet<Harmony> keySet() {
        // keySet, values and entrySet each build a fresh unbounded SubMap, so each covers all
        // entries present when it is used.
        return new SubMap(null, null).keySet();
    }
    @Override public Collection<ReductionRecordSet> values() {
        return new SubMap(null, null).values();
    }
    @Override public Set<Map.Entry<Harmony, ReductionRecordSet>> entrySet() {
        return new SubMap(null, null).entrySet();
    }
    @Override public int size() { return harmonies.length; }
    @Override public boolean isEmpty() { return size() == 0; }
    @Override public boolean containsKey(Object key) {
        // Uses the same binary search as get, so the stored Harmony's compareTo must accept the
        // given key.
        return Arrays.binarySearch(harmonies, key) >= 0;
    }
    @Override public boolean containsValue(Object value) {
        // Values have no order, so this scans every set with equals.
        for (int i = 0; i < rrSets.length; ++i)
            if (rrSets[i].equals(value))
                return true;
        return false;
    }
    @Override public ReductionRecordSet get(Object key) {
        int i = Arrays.binarySearch(harmonies, key);
        if (i >= 0)
            return rrSets[i];
        else
            return null;
    }
    @Override public ReductionRecordSet put(Harmony key, ReductionRecordSet value) {
        // An existing key keeps its stored Harmony object; only the set at its index is replaced,
        // and the old set is returned.
        int i = Arrays.binarySearch(harmonies, key);
        if (i >= 0) {
            ReductionRecordSet result = rrSets[i];
            rrSets[i] = value;
            return result;
        } else {
            putNew(-(i + 1), key, value);
            return null;
        }
    }
    @Override public ReductionRecordSet remove(Object key) {
        // removeAtIndex rebuilds both arrays one shorter; the removed set is returned, or null if
        // the key was absent.
        int i = Arrays.binarySearch(harmonies, key);
        if (i >= 0) {
            ReductionRecordSet result = rrSets[i];
            removeAtIndex(i);
            return result;
        } else {
            return null;
        }
    }
    @Override public void putAll(Map<? extends Harmony, ? extends ReductionRecordSet> m) {
        // Each entry goes through put, costing one array copy per new key; a key equal to a stored
        // one replaces only the value.
        for (var me : m.entrySet()) {
            put(me.getKey(), me.getValue());
        }
    }
    @Override public void clear() {
        // Fresh empty arrays replace the old ones; sets held elsewhere are left untouched.
        harmonies = new Harmony[0];
        rrSets = new ReductionRecordSet[0];
    }
    
    // Insert new key and value at the given location i.
    void putNew(int i, Harmony h, ReductionRecordSet rrs) {
        // Valid i runs from 0 to the current length inclusive, and the caller must pick it so
        // order is kept; elements before i stay put and those from i on shift one right, e.g. [A,
        // C] with i = 1 and B gives [A, B, C].
        ReductionRecordSet[] newRRSets = new ReductionRecordSet[rrSets.length + 1];
        Harmony[] newHarmonies = new Harmony[harmonies.length + 1];
        System.arraycopy(harmonies, 0, newHarmonies, 0, i);
        System.arraycopy(rrSets, 0, newRRSets, 0, i);
        newHarmonies[i] = h;
        newRRSets[i] = rrs;
        System.arraycopy(harmonies, i, newHarmonies, i + 1, harmonies.length - i);
        System.arraycopy(rrSets, i, newRRSets, i + 1, rrSets.length - i);
        harmonies = newHarmonies;
        rrSets = newRRSets;        
    }

    // Remove the key and value at location i.
    void removeAtIndex(int i) {
        // i must be a valid index; elements after it move one left, e.g. removing i = 1 from [A,
        // B, C] copies A, then C into slot 1, giving [A, C].
        ReductionRecordSet[] newRRSets = new ReductionRecordSet[rrSets.length - 1];
        Harmony[] newHarmonies = new Harmony[harmonies.length - 1];
        System.arraycopy(harmonies, 0, newHarmonies, 0, i);
        System.arraycopy(rrSets, 0, newRRSets, 0, i);
        System.arraycopy(harmonies, i + 1, newHarmonies, i, newHarmonies.length - i);
        System.arraycopy(rrSets, i + 1, newRRSets, i, newRRSets.length - i);
        harmonies = newHarmonies;
        rrSets = newRRSets;        
    }

    // Sub-map implementation.
    class SubMap implements SortedMap<Harmony, ReductionRecordSet> {
        /**
         * start is inclusive and end exclusive, with null meaning no bound on that side; neither
         * needs to be a stored key.
         */
        Harmony start;
        Harmony end;
        
        SubMap(Harmony from, Harmony to) {
            start = from;
            end = to;
        }
        
        @Override public Comparator<? super Harmony> comparator() {
            return null;
        }
        @Override public SortedMap<Harmony, ReductionRecordSet> subMap(Harmony fromKey, Harmony toKey) {
            // Null arguments inherit this view's bound; a narrower bound is accepted, while one
            // reaching outside this view throws IllegalArgumentException.
            if (fromKey == null)
                fromKey = start;
            else if (start != null && fromKey.compareTo(start) < 0)
                throw new IllegalArgumentException();
            if (toKey == null)
                toKey = end;
            else if (end != null && toKey.compareTo(end) > 0)
                throw new IllegalArgumentException();
            return new SubMap(fromKey, toKey);
        }
        @Override public SortedMap<Harmony, ReductionRecordSet> headMap(Harmony toKey) {
            // toKey is checked as in subMap; the new view has no start bound.
            if (toKey == null)
                toKey = end;
            else if (end != null && toKey.compareTo(end) > 0)
                throw new IllegalArgumentException();
            return new SubMap(null, toKey);
        }
        @Override public SortedMap<Harmony, ReductionRecordSet> tailMap(Harmony fromKey) {
            // fromKey is checked as in subMap; the new view has no end bound.
            if (fromKey == null)
                fromKey = start;
            else if (start != null && fromKey.compareTo(start) < 0)
                throw new IllegalArgumentException();
            return new SubMap(fromKey, null);
        }
        @Override public Harmony firstKey() {
            // With a start bound, the first key at or above start comes from the search's exact
            // hit or insertion point, e.g. start B in [A, C, E] gives index 1 and C; a result at
            // or past end means the range is empty and throws.
            if (harmonies.length == 0)
                throw new NoSuchElementException();
            Harmony result;
            if (start == null) {
                result = harmonies[0];
            } else {
                int i = Arrays.binarySearch(harmonies, start);
                if (i < 0) i = -(i + 1);
                if (i >= harmonies.length)
                    throw new NoSuchElementException();                
                result = harmonies[i];
            }
            if (end != null && result.compareTo(end) >= 0)
                throw new NoSuchElementException();
            return result;
        }
        @Override public Harmony lastKey() {
            if (harmonies.length == 0)
                throw new NoSuchElementException();
            Harmony result;
            // With an end bound, an exact hit or insertion point i means harmonies[i - 1] is the
            // largest key below end, e.g. end D in [A, C, E] gives i = 2 and C; i = 0 means no key
            // lies below end.
            if (end == null) {
                result = harmonies[harmonies.length - 1];
            } else {
                int i = Arrays.binarySearch(harmonies, end);
                if (i < 0) i = -(i + 1);
                if (i <= 0)
                    throw new NoSuchElementException();
                result = harmonies[i - 1];
            }
            // A result below start means the range holds no keys.
            if (start != null && result.compareTo(start) < 0)
                throw new NoSuchElementException();
            return result;
        }
        @Override public SortedSet<Harmony> keySet() {
            // Each call builds a new view object tied to this SubMap's range.
            return new KeySet();
        }
        @Override public Collection<ReductionRecordSet> values() {
            return new ValueCollection();
        }
        @Override public Set<Map.Entry<Harmony, ReductionRecordSet>> entrySet() {
            return new EntrySet();
        }
        @Override public int size() {
            // Both indices are recomputed from the current arrays, e.g. start B and end E over [A,
            // C, E] give 2 - 1 = 1, counting only C.
            return endIndex() - startIndex();
        }
        @Override public boolean isEmpty() {
            return size() == 0;
        }
        @Override public boolean containsKey(Object key) {
            // Keys outside the range report false even when stored, so this view hides entries
            // beyond its bounds.
            if (key instanceof Harmony) {
                Harmony h = (Harmony) key;
                if (    (start == null || h.compareTo(start) >= 0) &&
                        (end == null || h.compareTo(end) < 0))
                    return Arrays.binarySearch(harmonies, h) >= 0;
            }
            return false;
        }
        @Override public boolean containsValue(Object value) {
            // Only the sets between startIndex and endIndex are compared.
            int s = startIndex();
            int e = endIndex();
            for (int i = s; i < e; ++i)
                if (rrSets[i].equals(value))
                    return true;
            return false;
        }
        @Override public ReductionRecordSet get(Object key) {
            int i = Arrays.binarySearch(harmonies, key);
            if (i >= 0)
                return rrSets[i];
            else
                return null;
        }
        @Override public ReductionRecordSet put(Harmony key, ReductionRecordSet value) {
            // Keys outside [start, end) are refused with IllegalArgumentException before anything
            // changes.
            if (    (start != null && key.compareTo(start) < 0) ||
                    (end != null && key.compareTo(end) >= 0))
                throw new IllegalArgumentException();
            int i = Arrays.binarySearch(harmonies, key);
            if (i >= 0) {
                ReductionRecordSet result = rrSets[i];
                rrSets[i] = value;
                return result;
            } else {
                i = -(i + 1);
                putNew(i, key, value);
                return null;
            }
        }
        @Override public ReductionRecordSet remove(Object key) {
            // Keys that are not Harmony or lie outside the range return null and leave the map
            // unchanged.
            if (key instanceof Harmony) {
                Harmony h = (Harmony) key;
                if (    (start == null || h.compareTo(start) >= 0) &&
                        (end == null || h.compareTo(end) < 0)) {
                    int i = Arrays.binarySearch(harmonies, h);
                    if (i >= 0) {
                        ReductionRecordSet result = rrSets[i];
                        removeAtIndex(i);
                        return result;
                    }
                }
            }
            return null;
        }
        @Override public void putAll(Map<? extends Harmony, ? extends ReductionRecordSet> m) {
            // Each entry goes through this view's put, so an out-of-range key throws and leaves
            // the entries before it inserted.
            for (var me : m.entrySet()) {
                put(me.getKey(), me.getValue());
            }
        }
        @Override public void clear() {
            // Only the [s, e) slice is removed: the prefix before s and the suffix from e are
            // copied into arrays shorter by e - s, e.g. [A, B, C, D] with s = 1 and e = 3 becomes
            // [A, D].
            int s = startIndex();
            int e = endIndex();
            Harmony[] newHarmonies = new Harmony[harmonies.length - e + s];
            ReductionRecordSet[] newRRSets = new ReductionRecordSet[rrSets.length - e + s];
            System.arraycopy(harmonies, 0, newHarmonies, 0, s);
            System.arraycopy(harmonies, e, newHarmonies, s, harmonies.length - e);
            harmonies = newHarmonies;
            System.arraycopy(rrSets, 0, newRRSets, 0, s);
            System.arraycopy(rrSets, e, newRRSets, s, rrSets.length - e);
            rrSets = newRRSets;
        }
        
        int startIndex() {
            // Returns the index of the first key at or above start, an exact hit or the insertion
            // point of a miss; start B in [A, C] gives 1.
            if (start == null)
                return 0;
            int i = Arrays.binarySearch(harmonies, start);
            if (i < 0) i = -(i + 1);
            return i;
        }
        int endIndex() {
            // Returns the index one past the last key below end, so end is excluded even when
            // stored: end C in [A, C] gives 1.
            if (end == null)
                return harmonies.length;
            int i = Arrays.binarySearch(harmonies, end);
            if (i < 0) i = -(i + 1);
            return i;
        }
        
        /**
         * Key view over the enclosing range; add, addAll and retainAll throw, and each removal
         * deletes the whole entry.
         */
        class KeySet implements SortedSet<Harmony> {
            @Override public Comparator<? super Harmony> comparator() {
                return null;
            }
            @Override public SortedSet<Harmony> subSet(Harmony fromElement, Harmony toElement) {
                // Range calls go to the enclosing SubMap's subMap, so a null bound inherits that
                // view's bound and a wider one throws.
                return (SortedSet<Harmony>) subMap(fromElement, toElement).keySet();
            }
            @Override public SortedSet<Harmony> headSet(Harmony toElement) {
                return (SortedSet<Harmony>) subMap(null, toElement).keySet();
            }
            @Override public SortedSet<Harmony> tailSet(Harmony fromElement) {
                return (SortedSet<Harmony>) subMap(fromElement, null).keySet();
            }
            @Override public Harmony first() {
                return firstKey();
            }
            @Override public Harmony last() {
                return lastKey();
            }
            @Override public int size() {
                return SubMap.this.size();
            }
            @Override public boolean isEmpty() {
                return size() == 0;
            }
            @Override public boolean contains(Object o) {
                return containsKey(o);
            }
            @Override public Iterator<Harmony> iterator() {
                return new Iterator<Harmony>() {
                    // s and e are fixed when the iterator is made, so during iteration the map may
                    // change only through this iterator's remove; other inserts or removals would
                    // leave i and e at shifted slots.
                    int s = startIndex();
                    int e = endIndex();
                    int i = s;
                    @Override public  boolean hasNext() {
                        return i < e;
                    }
                    @Override public Harmony next() {
                        if (i >= e)
                            throw new NoSuchElementException();
                        return harmonies[i++];
                    }
                    @Override public void remove() {
                        // i <= s means next has not yet returned an element of this range.
                        if (i <= s)
                            throw new IllegalStateException();
                        // The key last returned by next sits at i - 1; once removed the arrays are
                        // one shorter, so i and e both step down to keep pointing at the next
                        // unvisited key and the range end.
                        removeAtIndex(i - 1);
                        --i;
                        --e;
                    }
                };
            }
            @Override public Object[] toArray() {
                // copyOfRange returns a new array holding just the keys in the range.
                return Arrays.copyOfRange(harmonies, startIndex(), endIndex());
            }
            @Override public <T> T[] toArray(T[] a) {
                        int s = startIndex();
                        int e = endIndex();
                        // If a is large enough, the range is copied to its start and every later
                        // slot set to null; otherwise a new array of a's runtime type with exactly
                        // e - s slots is returned.
                        if (a.length >= e - s) {
                            System.arraycopy(harmonies, s, a, 0, e - s);
                            Arrays.fill(a, e - s, a.length, null);
                            return a;
                        } else {
                            return (T[]) Arrays.copyOfRange(harmonies, s, e, a.getClass());
                        }   
            }
            @Override public boolean add(Harmony e) {
                throw new UnsupportedOperationException();
            }
            @Override public boolean remove(Object o) {
                // Removing a key removes its whole entry from the backing arrays.
                return SubMap.this.remove(o) != null;
            }
            @Override public boolean containsAll(Collection<?> c) {
                for (Object o : c) {
                    if (!contains(o))
                        return false;
                }
                return true;
            }
            @Override public boolean addAll(Collection<? extends Harmony> c) {
                throw new UnsupportedOperationException();
            }
            @Override public boolean retainAll(Collection<?> c) {
                throw new UnsupportedOperationException();
            }
            @Override public boolean removeAll(Collection<?> c) {
                // Returns true if at least one element of c led to a removal.
                boolean result = false;
                for (var o : c) {
                    if (remove(o)) {
                        result = true;
                    }
                }
                return result;
            }
            @Override public void clear() {
                // Clearing the key view removes every entry in the range from the map.
                SubMap.this.clear();
            }
        }
        /**
         * Value view in key order; contains and remove compare sets with equals.
         */
        class ValueCollection implements Collection<ReductionRecordSet> {
            @Override public int size() {
                return SubMap.this.size();
            }
            @Override public boolean isEmpty() {
                return size() == 0;
            }
            @Override public boolean contains(Object o) {
                return containsValue(o);
            }
            @Override public Iterator<ReductionRecordSet> iterator() {
                return new Iterator<ReductionRecordSet>() {
                    // Works like the key iterator, returning rrSets[i] and deleting the whole
                    // entry on remove.
                    int s = startIndex();
                    int e = endIndex();
                    int i = s;
                    @Override public  boolean hasNext() {
                        return i < e;
                    }
                    @Override public ReductionRecordSet next() {
                        if (i >= e)
                            throw new NoSuchElementException();
                        return rrSets[i++];
                    }
                    @Override public void remove() {
                        if (i <= s)
                            throw new IllegalStateException();
                        removeAtIndex(i - 1);
                        --i;
                        --e;
                    }
                };
            }
            @Override public Object[] toArray() {
                // The copy covers only the sets in the range.
                return Arrays.copyOfRange(rrSets, startIndex(), endIndex());
            }
            @Override public <T> T[] toArray(T[] a) {
                        int s = startIndex();
                        int e = endIndex();
                        if (a.length >= e - s) {
                            System.arraycopy(rrSets, s, a, 0, e - s);
                            Arrays.fill(a, e - s, a.length, null);
                            return a;
                        } else {
                            return (T[]) Arrays.copyOfRange(rrSets, s, e, a.getClass());
                        }                
            }
            @Override public boolean add(ReductionRecordSet e) {
                throw new UnsupportedOperationException();
            }
            @Override public boolean remove(Object o) {
                // Scans from the lowest key and removes only the first entry whose set equals o;
                // the method returns right after removeAtIndex, so the stale e is never used on
                // the shorter arrays.
                for (int i = startIndex(), e = endIndex(); i < e; ++i)
                    if (rrSets[i].equals(o)) {
                        removeAtIndex(i);
                        return true;
                    }
                return false;
            }
            @Override public boolean containsAll(Collection<?> c) {
                for (Object o : c) {
                    if (!contains(o))
                        return false;
                }
                return true;
            }
            @Override public boolean addAll(Collection<? extends ReductionRecordSet> c) {
                throw new UnsupportedOperationException();
            }
            @Override public boolean removeAll(Collection<?> c) {
                boolean result = false;
                for (var o : c) {
                    if (remove(o)) {
                        result = true;
                    }
                }
                return result;
            }
            @Override public boolean retainAll(Collection<?> c) {
                throw new UnsupportedOperationException();
            }
            @Override public void clear() {
                SubMap.this.clear();
            }
        }
        /**
         * Entries are not stored; each is built on demand as a MapEntry from the pair at one index
         * of the outer arrays.
         */
        class EntrySet implements Set<Map.Entry<Harmony, ReductionRecordSet>> {
            @Override public int size() {
                return SubMap.this.size();
            }
            @Override public boolean isEmpty() {
                return size() == 0;
            }
            @Override public boolean contains(Object o) {
                if (o instanceof Map.Entry) {
                    Map.Entry<Harmony, ReductionRecordSet> me =
                            (Map.Entry<Harmony, ReductionRecordSet>) o;
                    // An entry counts as contained when its key maps to a set equal to its value.
                    ReductionRecordSet rrs2 = get(me.getKey());
                    return rrs2 != null && rrs2.equals(me.getValue());
                } else {
                    return false;
                }
            }
            @Override public Iterator<Map.Entry<Harmony, ReductionRecordSet>> iterator() {
                return new Iterator<Map.Entry<Harmony, ReductionRecordSet>>() {
                    // Each next wraps the current pair in a new MapEntry; remove deletes the pair
                    // just returned and steps i and e down as in the key iterator.
                    int s = startIndex();
                    int e = endIndex();
                    int i = s;
                    @Override public  boolean hasNext() {
                        return i < e;
                    }
                    @Override public Map.Entry<Harmony, ReductionRecordSet> next() {
                        if (i < e) {
                            Harmony h = harmonies[i];
                            return new MapEntry(h, rrSets[i++]);
                        } else 
                            throw new NoSuchElementException();
                    }
                    @Override public void remove() {
                        if (i <= s)
                            throw new IllegalStateException();
                        removeAtIndex(i - 1);
                        --i;
                        --e;
                    }
                };
            }
            @Override public Object[] toArray() {
                // The array has exactly size() slots, each filled with a new MapEntry for one pair
                // in the range.
                MapEntry[] result = new MapEntry[this.size()];
                int s = startIndex();
                for (int i = s; i < endIndex(); ++i)
                    result[i - s] = new MapEntry(harmonies[i], rrSets[i]);
                return result;
            }
            @Override public <T> T[] toArray(T[] a) {
                int s = startIndex();
                int e = endIndex();
                // A large enough a is filled from index 0 and its tail nulled; otherwise
                // Array.newInstance makes an array of a's component type with exactly e - s slots.
                if (a.length >= e - s) {
                    int k = 0;
                    for (int i = s; i < e; ++i)
                        a[k++] = (T) new MapEntry(harmonies[i], rrSets[i]);
                    Arrays.fill(a, k, a.length, null);
                } else {
                    a = (T[]) Array.newInstance(a.getClass().getComponentType(), e - s);
                    int k = 0;
                    for (int i = s; i < e; ++i)
                        a[k++] = (T) new MapEntry(harmonies[i], rrSets[i]);
                }
                return a;
            }
            @Override public boolean add(Map.Entry<Harmony, ReductionRecordSet> e) {
                throw new UnsupportedOperationException();
            }
            @Override public boolean remove(Object o) {
                if (o instanceof Map.Entry) {
                    Map.Entry<Harmony, ReductionRecordSet> me =
                            (Map.Entry<Harmony, ReductionRecordSet>) o;
                    Harmony h = me.getKey();
                    ReductionRecordSet rrs2 = get(h);
                    // The pair is removed only when the stored set equals the given value, so a
                    // matching key with a different set is left alone.
                    if (rrs2 != null && rrs2.equals(me.getValue())) {
                        SubMap.this.remove(h); return true;
                    }
                }
                return false;
            }
            @Override public boolean containsAll(Collection<?> c) {
                for (Object o : c) {
                    if (!contains(o))
                        return false;
                }
                return true;
            }
            @Override public boolean addAll(Collection<? extends Map.Entry<Harmony, ReductionRecordSet>> c) {
                throw new UnsupportedOperationException();
            }
            @Override public boolean retainAll(Collection<?> c) {
                throw new UnsupportedOperationException();
            }
            @Override public boolean removeAll(Collection<?> c) {
                boolean result = false;
                for (var o : c) {
                    if (remove(o)) {
                        result = true;
                    }
                }
                return result;
            }
            @Override public void clear() {
                // Clearing the entry view removes every pair in the range from the map.
                SubMap.this.clear();
            }
        }
    }


    
    /**
     * Same layout and score check as read, but every harmony and record set is read with the
     * unweighted readers; entries must again arrive in ascending harmony order.
     */
    public static ReductionChildPairMap readFromUnweighted(DataInputStream input,
            MatrixCell cell, Map<ReductionRecord, ReductionRecord> rrMap) throws IOException {
        int size = input.readInt();
        ReductionChildPairMap result = new ReductionChildPairMap();
        Harmony[] newHarmonies = new Harmony[size];
        ReductionRecordSet[] newRRSets = new ReductionRecordSet[size];
        for (int i = 0; i < size; ++i) {
            newHarmonies[i] = Harmony.readFromUnweighted(input);
            newRRSets[i] = ReductionRecordSet.readFromUnweighted(input, cell, rrMap);
        }
        result.harmonies = newHarmonies;
        result.rrSets = newRRSets;
        // Recompute best harmony scores.
        for (int i = 0; i < size; ++i) {
            Harmony h = result.harmonies[i];
            ReductionRecordSet rrs = result.rrSets[i];
            double sc = h.bestOverallScore;
            // The score from the stream serves only for this comparison; a mismatch is printed
            // rather than thrown, and the recomputed value stays on h.
            h.computeBestOverallScore(rrs);
            if (h.bestOverallScore != sc)
                System.out.println("Best harmony score mismatch: " + h.bestOverallScore +
                        " instead of " + sc + " for " + h +
                        " at " + cell.column + "-" + (cell.column + cell.row));
        }
        return result;
    }    
}
