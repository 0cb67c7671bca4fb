/*
 * Abstract sorted map from each Harmony to its ReductionRecordSet; subclasses supply the map
 * operations and the abstract harmony and segment queries. On top of these it derives the set of
 * child segment pairs, writes itself to a stream, and orders maps by size and then entry by entry.
 * The inner classes provide an always-empty map, key set and entry set, each with an always-empty
 * iterator, plus a map entry whose value cannot be changed.
 */
package norvaren;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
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

/*
ChildPairMap, a map from Harmony to ReductionRecordSet,
associates, with each Harmony, a set of ReductionRecords.
 */
public abstract class ChildPairMap implements SortedMap<Harmony,ReductionRecordSet>, Writeable, Comparable<ChildPairMap> {

    abstract SortedSet<Harmony> harmonies();

    abstract ReductionRecordSet reductionRecords(); // union of ReductionRecord for each mapping here

    /**
     * Collects the segmentPair of every record from reductionRecords into a new sorted set, so a
     * pair shared by several records appears only once.
     */
    NavigableSet<SegmentPair> childSegmentPairs() {
        NavigableSet<SegmentPair> result = new TreeSet<SegmentPair>();
        for (ReductionRecord rr: reductionRecords())
            result.add(rr.segmentPair);
        return result;
    }

    /**
     * Same as entrySet(); getReductionRecords below likewise just calls get.
     */
    Set<java.util.Map.Entry<Harmony,ReductionRecordSet>> childMappings() {
        return entrySet();
    }

    ReductionRecordSet getReductionRecords(Harmony h) {
        return get(h);
    }

    abstract Harmony getHarmony(PitchClassSet pitchClasses);

    abstract NavigableSet<Segment> childSegments1();

    abstract NavigableSet<Segment> childSegments2();

    abstract void removeHarmony(Segment seg, Harmony harmony);

    abstract void parentDeleted();

    abstract void pruneHarmonies(Segment seg);

    /**
     * Layout: an int entry count, then each key followed by its value, in entrySet order, which
     * for a SortedMap is ascending key order. A reader must consume them in the same sequence.
     */
    @Override
    public void write(DataOutputStream output) throws IOException {
        // size first, then each harmony followed by its record set
        output.writeInt(size());
        // A null key would throw NullPointerException here, since write is called on the key
        // directly.
        for (Map.Entry<Harmony, ReductionRecordSet> me: entrySet()) {
            me.getKey().write(output);
            ReductionRecordSet rrs = me.getValue();
            if (rrs != null)
                rrs.write(output);
            else
                // a null value is written as an empty record set
                new ReductionRecordSet().write(output);
        }
    }

    /**
     * Always-empty sorted map. Queries find nothing; the sub-, head- and tail-maps are this same
     * instance; the first and last keys throw; put and putAll throw UnsupportedOperationException;
     * remove returns null and clear does nothing.
     */
    class EmptyMap implements SortedMap<Harmony, ReductionRecordSet> {
        @Override
        public Comparator<? super Harmony> comparator() {
            // Null means keys use their natural ordering.
            return null;
        }

        @Override
        public SortedMap<Harmony, ReductionRecordSet> subMap(Harmony fromKey, Harmony toKey) {
            // Any range of an empty map is empty, so returning this map is enough.
            return this;
        }

        @Override
        public SortedMap<Harmony, ReductionRecordSet> headMap(Harmony toKey) {
            return this;
        }

        @Override
        public SortedMap<Harmony, ReductionRecordSet> tailMap(Harmony fromKey) {
            return this;
        }

        @Override
        public Harmony firstKey() {
            // As SortedMap requires for an empty map, the first and last keys throw
            // NoSuchElementException.
            throw new NoSuchElementException();
        }

        @Override
        public Harmony lastKey() {
            throw new NoSuchElementException();
        }

        @Override
        public Set<Harmony> keySet() {
            // Each call builds a new empty view rather than sharing one.
            return new EmptyHarmonySet();
        }

        @Override
        public Collection<ReductionRecordSet> values() {
            // A fresh ArrayList each call, so adding to it has no effect on this map.
            return new ArrayList<ReductionRecordSet>();
        }

        @Override
        public Set<Entry<Harmony, ReductionRecordSet>> entrySet() {
            return new EmptyEntrySet();
        }

        @Override
        public int size() {
            return 0;
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public boolean containsKey(Object key) {
            return false;
        }

        @Override
        public boolean containsValue(Object value) {
            return false;
        }

        @Override
        public ReductionRecordSet get(Object key) {
            return null;
        }

        @Override
        public ReductionRecordSet put(Harmony key, ReductionRecordSet value) {
            throw new UnsupportedOperationException();
        }

        @Override
        public ReductionRecordSet remove(Object key) {
            return null;
        }

        @Override
        public void putAll(Map<? extends Harmony, ? extends ReductionRecordSet> m) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            // ignore
        }
    }

    /**
     * Always-empty sorted key set. Mutating calls either throw UnsupportedOperationException or
     * report no change, and the range views return this same set.
     */
    class EmptyHarmonySet implements SortedSet<Harmony> {
        @Override
        public int size() {
            return 0;
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public boolean contains(Object o) {
            return false;
        }

        @Override
        public Iterator<Harmony> iterator() {
            // Iterator that never has a next element: next throws NoSuchElementException and
            // remove throws UnsupportedOperationException.
            return new Iterator<Harmony>(){
                @Override
                public boolean hasNext() {
                    return false;
                }

                @Override
                public Harmony next() {
                    throw new NoSuchElementException();
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }

        @Override
        public Object[] toArray() {
            // A zero-length Harmony array, created on each call.
            return new Harmony[0];
        }

        /**
         * Nulls every slot of the given array and returns that array, never allocating a new one.
         */
        @Override
        public <T> T[] toArray(T[] a) {
            Arrays.fill(a,null);
            return a;
        }

        @Override
        public boolean add(Harmony e) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean remove(Object o) {
            return false;
        }

        /**
         * True only for an empty collection, since an empty set contains nothing else.
         */
        @Override
        public boolean containsAll(Collection<?> c) {
            return c.isEmpty();
        }

        @Override
        public boolean addAll(Collection<? extends Harmony> c) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean retainAll(Collection<?> c) {
            return false;
        }

        @Override
        public boolean removeAll(Collection<?> c) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void clear() {
            //ignore
        }

        @Override
        public Comparator<? super Harmony> comparator() {
            // Null comparator means natural ordering, as in EmptyMap.
            return null;
        }

        @Override
        public SortedSet<Harmony> subSet(Harmony fromElement, Harmony toElement) {
            return this;
        }

        @Override
        public SortedSet<Harmony> headSet(Harmony toElement) {
            return this;
        }

        @Override
        public SortedSet<Harmony> tailSet(Harmony fromElement) {
            return this;
        }

        @Override
        public Harmony first() {
            throw new NoSuchElementException();
        }

        @Override
        public Harmony last() {
            throw new NoSuchElementException();
        }
    }

    /**
     * Always-empty entry set returned by EmptyMap.entrySet. It has no range views, and contains
     * returns false for every argument.
     */
    class EmptyEntrySet implements Set<Entry<Harmony,ReductionRecordSet>> {
        @Override
        public int size() {
            return 0;
        }

        @Override
        public boolean isEmpty() {
            return true;
        }

        @Override
        public boolean contains(Object o) {
            return false;
        }

        @Override
        public Iterator<Entry<Harmony, ReductionRecordSet>> iterator() {
            return new Iterator<Entry<Harmony, ReductionRecordSet>>() {
                @Override
                public boolean hasNext() {
                    return false;
                }

                @Override
                public Entry<Harmony, ReductionRecordSet> next() {
                    throw new NoSuchElementException();
                }

                @Override
                public void remove() {
                    throw new UnsupportedOperationException();
                }
            };
        }

        @Override
        public Object[] toArray() {
            // Typed as Entry[], so callers get an array of the entry type rather than plain
            // Object[].
            return new Entry[0];
        }

        @Override
        public <T> T[] toArray(T[] a) {
            Arrays.fill(a,null);
            return a;
        }

        @Override
        public boolean add(Entry<Harmony, ReductionRecordSet> e) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean remove(Object o) {
            return false;
        }

        @Override
        public boolean containsAll(Collection<?> c) {
            return false;
        }

        @Override
        public boolean addAll(Collection<? extends Entry<Harmony, ReductionRecordSet>> c) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean retainAll(Collection<?> c) {
            return false;
        }

        @Override
        public boolean removeAll(Collection<?> c) {
            return false;
        }

        @Override
        public void clear() {
            //ignore
        }
    }

    /**
     * Fixed key and value pair; setValue always throws, so an entry cannot change what it maps to.
     */
    class MapEntry implements Entry<Harmony, ReductionRecordSet> {
        Harmony harmony;
        ReductionRecordSet reductionRecordSet;
        MapEntry(Harmony h, ReductionRecordSet rrs) {
            harmony = h;
            reductionRecordSet = rrs;
        }

        @Override
        public Harmony getKey() {
            return harmony;
        }

        @Override
        public ReductionRecordSet getValue() {
            return reductionRecordSet;
        }

        @Override
        public ReductionRecordSet setValue(ReductionRecordSet value) {
            throw new UnsupportedOperationException();
        }
    }


    /**
     * Orders first by entry count, so a 2-entry map sorts before any 3-entry map. Equal counts are
     * compared entry by entry in iteration order, key first and then value, and the first
     * difference decides.
     */
    @Override
    public int compareTo(ChildPairMap cpm) {
        int thisSize = size();
        int cpmSize = cpm.size();
        if (thisSize < cpmSize)
            return -1;
        else if (cpmSize < thisSize)
            return 1;
        Iterator<Entry<Harmony, ReductionRecordSet>> thisI = entrySet().iterator();
        Iterator<Entry<Harmony, ReductionRecordSet>> cpmI = cpm.entrySet().iterator();
        int i;
        while (thisI.hasNext()) {
            Entry<Harmony, ReductionRecordSet> thisMe = thisI.next();
            Entry<Harmony, ReductionRecordSet> cpmMe =  cpmI.next(); // can be sure it exists
            i = thisMe.getKey().compareTo(cpmMe.getKey());
            if (i != 0)
                return i;
            i = thisMe.getValue().compareTo(cpmMe.getValue());
            if (i != 0)
                return i;
        }
        return 0;
    }
}
