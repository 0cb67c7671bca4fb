package norvaren;

import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;

/***
 * A set of segments.  Contains state and logic for combining the Segments
 * of the same span.
 *
 */
public class SegmentSet implements Collection<Segment> {

    /**
     * This list will be sorted in increasing order by Segment.compareTo.
     *
     */
    Segment[] segments;

    public SegmentSet(Segment s) {
        this.segments = new Segment[0];
        // Going through add keeps the array sorted even for a single element.
        add(s);
    }

    public SegmentSet(Collection<Segment> ss) {
        this.segments = new Segment[0];
        addAll(ss);
    }

    public SegmentSet() {
        this.segments = new Segment[0];
    }

    public int size() {
        return segments.length;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public boolean contains(Object o) {
        if (o instanceof Segment) {
            return indexOf((Segment)o) >= 0;
        } else {
            return false;
        }
    }

    public Iterator<Segment> iterator() {
        return new Iterator<Segment>() {
            int i = 0;

            /**
             * newSegments may be in the middle of the process of a 
             * remove operation.  Elements of SegmentSet.this between
             * k (inclusive) and i (exclusive) are kept but not yet
             * copied into newSegments, where they go at position j.
             */
            int j = 0;
            int k = 0;
            Segment[] newSegments = null;

            public boolean hasNext() {
                // The iterator removes lazily: removed elements are skipped, and the kept ones are
                // copied into newSegments only when a later removal or the end of iteration needs
                // them. The compacted array replaces segments only here, when hasNext first
                // reports the end, so an iteration that stops early never applies its removals.
                if (i >= segments.length) 
                {
                    if (newSegments != null) {
                        // The elements from k up to the end have been kept but not yet copied. For
                        // example, with i = 5, k = 3 and j = 2, two elements are appended, and the
                        // result has length 4.
                        int n = i - k;
                        System.arraycopy(segments, k, newSegments, j, n);
                        // The scratch array was sized for a single removal. Trimming it to j + n
                        // drops the unused tail slots after several removals.
                        segments = Arrays.copyOf(newSegments, j + n);
                        newSegments = null;
                    }
                    return false;
                }
                return true;
            }

            public Segment next() {
                if (i >= segments.length) 
                    throw new NoSuchElementException();
                return segments[i++];
            }

            public void remove() {
                if (i == 0)
                    throw new IllegalStateException("No previous next()");

                // The element just returned sits at i - 1. If k equals it, every earlier kept
                // element is already copied, so advancing k is enough to skip it.
                if (k == i - 1) {
                    // Nothing is pending copy; just skip the removed element
                    if (newSegments == null)
                        newSegments = new Segment[segments.length - 1];
                    k++;
                } else if (newSegments == null) {
                    // Copy the portion of the list that has been iterated over
                    newSegments = new Segment[segments.length - 1];
                    // This is the first removal after some kept elements. The prefix 0..i-2 is
                    // copied, and copying resumes after the removed element at i - 1.
                    System.arraycopy(segments, 0, newSegments, 0, i - 1);
                    j = i - 1;
                    k = i;
                } else {
                    // Copy everything since k, except the deleted element
                    int n = i - k - 1;
                    System.arraycopy(segments, k, newSegments, j, n);
                    j += n;
                    k = i;
                }
            }
        };
    }


    public Object[] toArray() {
        return Arrays.copyOf(segments, segments.length);
    }


    /**
     * When the array is large enough, every slot after the last segment is set to null, not just
     * the one directly after it.
     */
    public <T> T[] toArray(T[] a) {
        if (a.length >= segments.length) {
            System.arraycopy(segments, 0, a, 0, segments.length);
            Arrays.fill(a, segments.length, a.length, null);
            return a;
        } else 
            return (T[])(Arrays.copyOf(segments, segments.length, a.getClass()));
    }


    /**
     * A duplicate by compareTo is rejected and false is returned. Otherwise s is inserted at its
     * sorted position.
     */
    public boolean add(Segment s) {
        int i = indexOf(s);
        if (i < 0) {
            i = -(i + 1);
            Segment[] newSegments = new Segment[segments.length + 1];
            System.arraycopy(segments, 0, newSegments, 0, i);
            newSegments[i] = s;
            System.arraycopy(segments, i, newSegments, i + 1, 
                             segments.length - i);
            segments = newSegments;
            return true;
        } else 
            return false;
    }


    /**
     * A variant of add that combines reductions together if s's sNotes
     * already appear as a segment.
     *
     */
    public boolean addUnique(Segment s) {
        // This lookup matches by sNotes alone. When an entry matches, s itself is not stored and
        // false is returned, even if mappings were merged in.
        int i = indexOf(s.sNotes);

        // 1. If s's sNotes aren't yet in segments, add them.
        if (i < 0) {
            i = -(i + 1);
            Segment[] newSegments = new Segment[segments.length + 1];
            System.arraycopy(segments, 0, newSegments, 0, i);
            newSegments[i] = s;
            System.arraycopy(segments, i, newSegments, i + 1, 
                             segments.length - i);
            segments = newSegments;
            return true;
        } 

        // 2. If s's sNotes are already in segments, add in mappings.
        Segment s2 = segments[i];
        ChildPairMap cpm1 = s.childPairMap;
        // Mappings are merged only when s carries a reduction map. Any other map on s is ignored.
        if (cpm1 instanceof ReductionChildPairMap) {
            ReductionChildPairMap cpm2 = (ReductionChildPairMap)
                s2.childPairMap;

            if (cpm2 != null)
                for (Map.Entry<Harmony,ReductionRecordSet> me : 
                         cpm1.childMappings())
                    cpm2.add(me.getKey(), me.getValue());
            else
                s2.childPairMap = cpm1;
        }
        return false;
    }



    /**
     * This comparator lets a Segment and a bare SNoteSet be compared with each other, so the
     * segments array can be searched by sNotes alone. A Segment is compared through its sNotes
     * field. Any other argument type throws.
     */
    private static Comparator<Object> comparator = new Comparator<Object> () {
        public int compare(Object o1, Object o2) {
            if (o1 instanceof Segment) {
                if(o2 instanceof Segment)
                    return ((Segment)o1).compareTo((Segment)o2);
                else if (o2 instanceof SNoteSet) {
                    return ((Segment)o1).sNotes.compareTo((SNoteSet)o2);
                } else {
                    throw new IllegalArgumentException("Arguments must be " +
                                                       "Segment or SNoteSet");
                }
            } else if (o1 instanceof SNoteSet) {
                if(o2 instanceof Segment)
                    return ((SNoteSet)o1).compareTo(((Segment)o2).sNotes);
                else if (o2 instanceof SNoteSet) {
                    return ((SNoteSet)o1).compareTo((SNoteSet)o2);
                } else {
                    throw new IllegalArgumentException("Arguments must be " +
                                                       "Segment or SNoteSet");
                }
            } else {
                throw new IllegalArgumentException("Arguments must be " +
                                                   "Segment or SNoteSet");
            }
        }
    };

    /**
     * <p>A specialized variant of addAll for reduction maps.</p>
     *
     * <p>For each <SNoteSet,ReductionRecordSet> pair in the
     * map,</p>
     *
     * <ol>
     *   <li>If the SNoteSet is a current segment, retrieve
     *       the current segment and add any new harmonies to it.
     *   </li>
     *   <li>If the SNoteSet isn't a current segment, make a new
     *       segment with a reduction child for each reduction in 
     *       the ReductionRecordSet.
     *   </li>
     * </ol>
     *
     * @param rMap a map of SNoteSets to the set of decompositions it has.
     * @param cell the cell in which the operation will take place
     * @param simpleHarmonyContexts the contexts of all harmonies found to be
     * internally simple (relative to the current span).  Simple harmonies
     * are given priority over complex harmonies.
     */
    public void addFromMap(SortedMap<SNoteSet,ReductionRecordSet> rMap,
                           MatrixCell cell,
                           MinimalContextSet simpleHarmonyContexts) {

        // Every map entry adds at most one new segment, so this length is an upper bound. The
        // array is trimmed when it is installed at the end.
        Segment[] newSegments = new Segment[segments.length + rMap.size()];
        // The loop merges two sorted sequences, the rMap keys and segments. Old segments from k
        // onward are not yet copied into newSegments. j is the number of filled slots in
        // newSegments.
        int i = 0; // position in current segments
        int j = 0; // position in the new segment list
        int k = 0; // Current starting position to fill segment list from

        for (Map.Entry<SNoteSet,ReductionRecordSet> me: rMap.entrySet()) {
            SNoteSet sns = me.getKey();

            // 1. Find the position to start looking for the new
            //    segment at.  This is safe because the entry set
            //    of an SortedMap is ordered.
            i = Arrays.binarySearch(segments, i, segments.length,
                                    sns, comparator);

            // 2. See if sns already appears in the segment list.
            Segment s;
            boolean newSegment;
            if (i < 0) {
                // The sns is not yet a segment.  Make one.
                s = Segment.reductionSegment(sns, cell);
                newSegment = true;

                // Find the insertion point
                i = -(i + 1);
            } else { // The sns is already a segment.  Just add the reductions.
                // Moving i past a found segment makes the next search start after it.
                s = segments[i++];
                newSegment = false;
            }

            // 3. Add every reduction in the ReductionRecordSet
            //    to segment s.
            for (ReductionRecord rr: me.getValue()) {
                Iterator<HarmonyPair> hpI = 
                    rr.segmentPair.validHarmonyPairIterator2();
                while (hpI.hasNext()) {
                    HarmonyPair hp = hpI.next();
                    PitchClassSet h = rr.resultantHarmony(hp);

                    Harmony h1;
                    if (Tonality.simpleHarmony(h)) {
                        Context c = new Context(rr.precontext(),
                                                rr.postcontext());
                        if (!simpleHarmonyContexts.containsLooserOrEqual(c)) {
                            // This isn't just a complex repetition of a smaller
                            // simple pattern.
                            
                            // If this simple harmony occurs in the
                            // same context as earlier found complex harmonies,
                            // remove the complex harmonies overlapping it.
                            
                            // First check newSegments
                            Segment[] newNewSegments = null;
                            int i2 = 0;
                            int j2 = 0;
                            int k2 = 0;
                            
                            // Only the j filled slots of newSegments hold segments. Any slot past
                            // j is empty.
                            for (;i2 < j; i2++) {
                                Segment s2 = newSegments[i2];
                                ChildPairMap cpm = s2.childPairMap;
                                ((ReductionChildPairMap)cpm).removeComplex(c);
                                if (cpm.isEmpty()) {
                                    // This compaction follows the same k2/j2 scheme as the
                                    // iterator's remove: segments whose child map became empty
                                    // after removing complex harmonies are dropped.
                                    if (k2 == i2) {
                                        // The situation before encountering i2
                                        if (newNewSegments == null)
                                            newNewSegments = new
                                                Segment[newSegments.length];
                                        k2++;
                                    } else if (newNewSegments == null) {
                                        newNewSegments = new 
                                            Segment[newSegments.length];
                                        System.arraycopy(newSegments, 0,
                                                         newNewSegments, 0, i2);
                                        j2 = i2;
                                        k2 = i2 + 1;
                                    } else {
                                        int n = i2 - k2;
                                        System.arraycopy(newSegments, k2,
                                                         newNewSegments, j2,
                                                         n);
                                        j2 += n;
                                        k2 = i2 + 1;
                                    }
                                }
                            }
                            
                            if (newNewSegments != null) {
                                int n = i2 - k2;
                                System.arraycopy(newSegments, k2,
                                                 newNewSegments, j2, n);
                                // j is reset to the compacted count, so later inserts continue
                                // right after the surviving segments.
                                j = j2 + n;
                                newSegments = newNewSegments;
                            }

                            // Now check the remaining current segments.
                            newNewSegments = null;
                            // The old segments from k onward have not yet been copied into
                            // newSegments, so they are pruned in place. Those before k already
                            // live in newSegments and were handled above.
                            i2 = k;
                            j2 = 0;
                            k2 = i2;
                            int di = 0;
                                    
                            for (;i2 < segments.length; i2++) {
                                Segment s2 = segments[i2];
                                ChildPairMap cpm = s2.childPairMap;
                                ((ReductionChildPairMap)cpm).removeComplex(c);
                                // The segment currently being filled (s) is never dropped, even
                                // when its map is empty. Other empty segments are dropped.
                                if (!s2.equals(s) && cpm.isEmpty()) {
                                    if (k2 == i2) {
                                        // The situation before encountering i2
                                        if (newNewSegments == null)
                                            newNewSegments = new
                                                Segment[segments.length - k];
                                        k2++;
                                    } else if (newNewSegments == null) {
                                        newNewSegments = new 
                                            Segment[segments.length - k];
                                        int n = i2 - k2;
                                        System.arraycopy(segments, k2,
                                                         newNewSegments, j2, n);
                                        j2 += n;
                                        k2 = i2 + 1;
                                    } else {
                                        int n = i2 - k2;
                                        System.arraycopy(segments, k2, 
                                                         newNewSegments, j2, n);
                                        j2 += n;
                                        k2 = i2 + 1;
                                    }
                                    // di counts dropped segments that lie before the current
                                    // search position i, so that i can be rebased afterwards.
                                    if (i2 < i)
                                        di++;
                                }
                            }

                            if (newNewSegments != null) {
                                int n = i2 - k2;
                                System.arraycopy(segments, k2, newNewSegments, 
                                                 j2, n);
                                // segments becomes just the surviving uncopied tail. The earlier
                                // part is already in newSegments.
                                segments = Arrays.copyOf(newNewSegments, j2 + n);
                                // The new array starts at old index k, and di earlier entries were
                                // removed. For example, with i = 7, k = 3 and di = 1, i becomes 3,
                                // and k returns to 0 because nothing in the new array has been
                                // copied yet.
                                i = i - (k + di);
                                k = 0;
                            }

                            // The context is recorded only after the pruning, so later complex
                            // harmonies in a looser or equal context are rejected at the
                            // containsLooserOrEqual checks.
                            simpleHarmonyContexts.add(c);
                        } 
                        // else, just add the reduction piecemeal and don't
                        // check for complexes needed removal because the
                        // are already removed.

                        h1 = new Harmony(h);
                        // The score is computed against s, which may still be a segment that is
                        // not yet in the list.
                        h1.computeHarmonyScore(cell, s);

                        UrsatzPossibilitySet ups = null;
                        UrsatzPossibilitySet hpUPs = hp.ups();
                        UrsatzPossibility ups1 = 
                            UrsatzPossibility1.get(s, h1, hpUPs);
                        
                        // Only generate an I-UP if this could be an Ursatz
                        // reduction, i.e., it's a tonic harmony and it's
                        // coming from a set where every parent note is an I-UP.
                        boolean allI = (Tonality.isTonic(h1) &&
                                        hpUPs != null && hpUPs.allI());

                        // h1 will be a newly discovered harmony, so !UP!UP -> I-UP.
                        if (hpUPs == null) {
                            // any !UP!UP is an exception or unresolved.
                            if (ups1 != null)
                                ups = UrsatzPossibilitySet.
                                    makeUrsatzPossibilitySet(new short[] { ups1.toShort() },
                                                             new short[] { 0 }, 
                                                             (short) 0,
                                                             allI ? (short)0 : (short)-1);
                        } else if (hpUPs.isEmpty()) {
                            if (ups1 != null)
                                        ups = UrsatzPossibilitySet.
                                            makeUrsatzPossibilitySet(new short[] { ups1.toShort() },
                                                                     new short[] { 0 }, 
                                                                     (short) 0,
                                                                     allI ? (short)0 : (short)-1);
                            else
                                ups = UrsatzPossibilitySet.
                                    makeUrsatzPossibilitySet(null, null, (short)0,
                                                             allI ? (short)0 : (short)-1);
                        } else {
                            // Here the set starts empty with the allI flag, then takes all of the
                            // pair's possibilities plus the new one.
                            ups = UrsatzPossibilitySet.emptySet(allI ? (short)0 : (short)-1);
                            ups.addAll(hpUPs);
                            ups.add(ups1);
                        }
                        h1.ups = ups;

                        ((ReductionChildPairMap)s.childPairMap).add(h1, rr);
                        hp.incParents();
                        
                    } else if (Tonality.complexHarmony(h)) {
                        Context c = new Context(rr.precontext(), rr.postcontext());

                        // A complex harmony is kept only if no simple harmony has been recorded
                        // for a looser or equal context. Otherwise it is skipped silently.
                        if (!simpleHarmonyContexts.containsLooserOrEqual(c)) {
                            // safe to add
                            h1 = new Harmony(h);
                            h1.computeHarmonyScore(cell, s);

                            UrsatzPossibilitySet ups = null;
                            UrsatzPossibilitySet hpUPs = hp.ups();
                            UrsatzPossibility ups1 = 
                                UrsatzPossibility1.get(s, h1, hpUPs);
                            if (hpUPs == null) {
                                // any !UP!UP is an exception or unresolved.
                                if (ups1 != null)
                                    ups = UrsatzPossibilitySet.
                                        makeUrsatzPossibilitySet(new short[] { ups1.toShort() },
                                                                 new short[] { 0 }, 
                                                                 (short)0,
                                                                 (short)-1);
                            } else if (hpUPs.isEmpty()) {
                                if (ups1 != null)
                                    ups = UrsatzPossibilitySet.
                                        makeUrsatzPossibilitySet(new short[] { ups1.toShort() },
                                                                 new short[] { 0 }, 
                                                                 hpUPs.nSUParents,
                                                                 hpUPs.nSUIParents());
                                else
                                    ups = UrsatzPossibilitySet.
                                        makeUrsatzPossibilitySet(new short[0], 
                                                                 new short[0], 
                                                                 hpUPs.nSUParents,
                                                                 hpUPs.nSUIParents());
                            } else {
                                // The pair's set is cloned rather than shared, so adding ups1 does
                                // not change hp's own possibilities.
                                ups = hpUPs.clone();
                                ups.add(ups1);
                            }                            
                            h1.ups = ups;

                            ((ReductionChildPairMap)s.childPairMap).
                                add(h1, rr);
                            // The parent count of the pair is incremented only when a harmony is
                            // actually attached.
                            hp.incParents();
                        } // else, ignore the harmonies
                    }
                }
            }

            // If s was a new segment, and we found something to put
            // in it, add it to the segment list.
            if (newSegment && s.childPairMap.size() != 0) {
                // Add the segments up to the insertion marker
                // (not including)
                int n = i - k;
                System.arraycopy(segments, k, newSegments, j, n);
                j += n;
                k = i;

                // Add the new segment.
                newSegments[j++] = s;
            }
        }

        // Add any unchecked segments remaining in the old segments list
        if (j > 0) {
            int n = segments.length - k;
            System.arraycopy(segments, k, newSegments, j, n);
            // The result has j + n entries. For example, 3 merged entries plus 4 remaining old
            // segments give length 7.
            segments = Arrays.copyOf(newSegments, j + n);
        }
    }


    /**
     * <p>A specialized variant of addAll for reduction maps.  
     * See addFromMap(SortedMap<SNoteSet,ReductionRecordSet> rMap,
     * MatrixCell cell,
     * MinimalContextSet simpleHarmonyContexts).</p>
     *
     * <p>This variant also notifies the reducer object of segments
     * that received new reductions, and of the reduction records
     * added to them.</p>
     */
    public void addFromMap(SortedMap<SNoteSet,ReductionRecordSet> rMap,
                           MatrixCell cell,
                           MinimalContextSet simpleHarmonyContexts,
                           Reducer reducer) {

        Segment[] newSegments = new Segment[segments.length + rMap.size()];
        // Segments are collected here and reported only after the list has been rebuilt. As a
        // SegmentSet, it also reports each segment once, even if it matches more than one entry.
        SegmentSet found = new SegmentSet(); // Segments to report to the reducer
        int i = 0; // position in current segments
        int j = 0; // position in the new segment list
        int k = 0; // Current starting position to fill segment list from

        // This overload mirrors the previous addFromMap step for step. It also tracks which
        // reduction records and segments produced at least one harmony, so a change to one
        // overload should usually be made to both.
        for (Map.Entry<SNoteSet,ReductionRecordSet> me: rMap.entrySet()) {
            boolean resultantSegment = false;

            SNoteSet sns = me.getKey();

            // 1. Find the position to start looking for the new
            //    segment at.  This is safe because the entry set
            //    of an SortedMap is ordered.
            i = Arrays.binarySearch(segments, i, segments.length,
                                    sns, comparator);

            // 2. See if sns already appears in the segment list.
            Segment s;
            boolean newSegment;
            if (i < 0) {
                // The sns is not yet a segment.  Make one.
                s = Segment.reductionSegment(sns, cell);
                newSegment = true;

                // Find the insertion point
                i = -(i + 1);
            } else { // The sns is already a segment.  Just add the reductions.
                s = segments[i++];
                newSegment = false;
            }

            // 3. Add every reduction in the ReductionRecordSet
            //    to segment s.
            for (ReductionRecord rr: me.getValue()) {
                // This flag is set when any valid harmony pair of this record yields a kept
                // harmony. The record is then reported once.
                boolean newReduction = false;

                Iterator<HarmonyPair> hpI = 
                    rr.segmentPair.validHarmonyPairIterator2();
                while (hpI.hasNext()) {
                    HarmonyPair hp = hpI.next();
                    PitchClassSet h = rr.resultantHarmony(hp);

                    Harmony h1;
                    if (Tonality.simpleHarmony(h)) {
                        Context c = new Context(rr.precontext(),
                                                rr.postcontext());
                        if (!simpleHarmonyContexts.containsLooserOrEqual(c)) {
                            // This isn't just a complex repetition of a smaller
                            // simple pattern.
                            
                            // If this simple harmony occurs in the
                            // same context as earlier found complex harmonies,
                            // remove the complex harmonies overlapping it.
                            
                            // First check newSegments
                            Segment[] newNewSegments = null;
                            int i2 = 0;
                            int j2 = 0;
                            int k2 = 0;
                            
                            for (;i2 < j; i2++) {
                                Segment s2 = newSegments[i2];
                                ChildPairMap cpm = s2.childPairMap;
                                ((ReductionChildPairMap)cpm).removeComplex(c);
                                if (cpm.isEmpty()) {
                                    if (k2 == i2) {
                                        // The situation before encountering i2
                                        if (newNewSegments == null)
                                            newNewSegments = new
                                                Segment[newSegments.length];
                                        k2++;
                                    } else if (newNewSegments == null) {
                                        newNewSegments = new 
                                            Segment[newSegments.length];
                                        System.arraycopy(newSegments, 0,
                                                         newNewSegments, 0, i2);
                                        j2 = i2;
                                        k2 = i2 + 1;
                                    } else {
                                        int n = i2 - k2;
                                        System.arraycopy(newSegments, k2,
                                                         newNewSegments, j2,
                                                         n);
                                        j2 += n;
                                        k2 = i2 + 1;
                                    }
                                }
                            }
                            
                            if (newNewSegments != null) {
                                int n = i2 - k2;
                                System.arraycopy(newSegments, k2,
                                                 newNewSegments, j2, n);
                                j = j2 + n;
                                newSegments = newNewSegments;
                            }

                            // Now check the remaining current segments.
                            newNewSegments = null;
                            // The old segments from k onward are pruned in place, as in the
                            // overload above.
                            i2 = k;
                            j2 = 0;
                            k2 = i2;
                            int di = 0;

                            for (;i2 < segments.length; i2++) {
                                Segment s2 = segments[i2];
                                ChildPairMap cpm = s2.childPairMap;
                                ((ReductionChildPairMap)cpm).removeComplex(c);
                                if (!s2.equals(s) && cpm.isEmpty()) {
                                    if (k2 == i2) {
                                        // The situation before encountering i2
                                        if (newNewSegments == null)
                                            newNewSegments = new
                                                Segment[segments.length - k];
                                        k2++;
                                    } else if (newNewSegments == null) {
                                        newNewSegments = new 
                                            Segment[segments.length - k];
                                        int n = i2 - k2;
                                        System.arraycopy(segments, k2,
                                                         newNewSegments, j2, n);
                                        j2 += n;
                                        k2 = i2 + 1;
                                    } else {
                                        int n = i2 - k2;
                                        System.arraycopy(segments, k2, 
                                                         newNewSegments, j2, n);
                                        j2 += n;
                                        k2 = i2 + 1;
                                    }
                                    if (i2 < i)
                                        di++;
                                }
                            }

                            if (newNewSegments != null) {
                                int n = i2 - k2;
                                System.arraycopy(segments, k2, newNewSegments, 
                                                 j2, n);
                                segments = Arrays.copyOf(newNewSegments, j2 + n);
                                // Here i is rebased onto the pruned tail and k is reset, as in the
                                // overload above.
                                i = i - (k + di);
                                k = 0;
                            }
                            simpleHarmonyContexts.add(c);
                        } 
                        // else, just add the reduction piecemeal and don't
                        // check for complexes needed removal because the
                        // are already removed.

                        h1 = new Harmony(h);
                        h1.computeHarmonyScore(cell, s);

                        UrsatzPossibilitySet ups = null;
                        UrsatzPossibilitySet hpUPs = hp.ups();
                        UrsatzPossibility ups1 = 
                            UrsatzPossibility1.get(s, h1, hpUPs);
                        
                        // Only generate an I-UP if this could be an Ursatz
                        // reduction, i.e., it's a tonic harmony and it's
                        // coming from a set where every parent note is an I-UP.
                        boolean allI = (Tonality.isTonic(h1) &&
                                        hpUPs != null && hpUPs.allI());

                        // h1 will be a newly discovered harmony, so !UP!UP -> I-UP.
                        if (hpUPs == null) {
                            // any !UP!UP is an exception or unresolved.
                            if (ups1 != null)
                                ups = UrsatzPossibilitySet.
                                    makeUrsatzPossibilitySet(new short[] { ups1.toShort() },
                                                             new short[] { 0 }, 
                                                             (short)0,
                                                             allI ? (short)0 : (short)-1);
                        } else if (hpUPs.isEmpty()) {
                            if (ups1 != null)
                                        ups = UrsatzPossibilitySet.
                                            makeUrsatzPossibilitySet(new short[] { ups1.toShort() },
                                                                     new short[] { 0 }, 
                                                                     (short)0,
                                                                     allI ? (short)0 : (short)-1);
                            else
                                ups = UrsatzPossibilitySet.
                                    makeUrsatzPossibilitySet(null, null, (short)0,
                                                             allI ? (short)0 : (short)-1);
                        } else {
                            ups = UrsatzPossibilitySet.emptySet(allI ? (short)0 : (short)-1);
                            ups.addAll(hpUPs);
                            ups.add(ups1);
                        }
                        h1.ups = ups;

                        ((ReductionChildPairMap)s.childPairMap).add(h1, rr);
                        hp.incParents();
                        newReduction = true;
                        
                    } else if (Tonality.complexHarmony(h)) {
                        Context c = new Context(rr.precontext(), rr.postcontext());

                        if (!simpleHarmonyContexts.containsLooserOrEqual(c)) {
                            // safe to add
                            h1 = new Harmony(h);
                            h1.computeHarmonyScore(cell, s);

                            UrsatzPossibilitySet ups = null;
                            UrsatzPossibilitySet hpUPs = hp.ups();
                            UrsatzPossibility ups1 = 
                                UrsatzPossibility1.get(s, h1, hpUPs);
                            if (hpUPs == null) {
                                // any !UP!UP is an exception or unresolved.
                                if (ups1 != null)
                                    ups = UrsatzPossibilitySet.
                                        makeUrsatzPossibilitySet(new short[] { ups1.toShort() },
                                                                 new short[] { 0 }, 
                                                                 (short)0,
                                                                 (short)-1);
                            } else if (hpUPs.isEmpty()) {
                                if (ups1 != null)
                                    ups = UrsatzPossibilitySet.
                                        makeUrsatzPossibilitySet(new short[] { ups1.toShort() },
                                                                 new short[] { 0 }, 
                                                                 hpUPs.nSUParents,
                                                                 hpUPs.nSUIParents());
                                else
                                    ups = UrsatzPossibilitySet.
                                        makeUrsatzPossibilitySet(new short[0], 
                                                                 new short[0], 
                                                                 hpUPs.nSUParents,
                                                                 hpUPs.nSUIParents());
                            } else {
                                ups = hpUPs.clone();
                                ups.add(ups1);
                            }                            
                            h1.ups = ups;

                            ((ReductionChildPairMap)s.childPairMap).add(h1, rr);

                            hp.incParents();

                            newReduction = true;
                        } // else, ignore the harmonies
                    }
                }

                if (newReduction) {
                    // A record is reported only if it added something to s. Records whose
                    // harmonies were all rejected are not reported.
                    reducer.reportReductionFound(s, rr);
                    resultantSegment = true;
                }
            }

            // If s was a new segment, and we found something to put
            // in it, add it to the segment list.
            if (newSegment && s.childPairMap.size() != 0) {
                // Add the segments up to the insertion marker
                // (not including)
                int n = i - k;
                System.arraycopy(segments, k, newSegments, j, n);
                j += n;
                k = i;

                // Add the new segment.
                newSegments[j++] = s;
            }

            if (resultantSegment) {
                // A segment can be reported even if it was new and has since been pruned, since
                // found is filled independently of the list.
                found.add(s);
            }
        }

        // Add any unchecked segments remaining in the old segments list
        if (j > 0) {
            int n = segments.length - k;
            System.arraycopy(segments, k, newSegments, j, n);
            segments = Arrays.copyOf(newSegments, j + n);
        }

        // Reporting happens after segments has been rebuilt, so the reducer sees the updated list.
        if (!found.isEmpty()) {
            for (Segment s: found) {
                reducer.reportSegmentFound(s);
            }
        }
    }


    public boolean remove(Object o) {
        // This search uses the elements' natural ordering (compareTo), not the mixed comparator,
        // so o must be comparable with Segment.
        int i = Arrays.binarySearch(segments, o);

        if (i >= 0) {
            Segment[] newSegments = new Segment[segments.length - 1];
            System.arraycopy(segments, 0, newSegments, 0, i);
            // The tail after i is shifted left by one. The new length is one less, so
            // newSegments.length - i elements are copied.
            System.arraycopy(segments, i + 1, newSegments, i, 
                             newSegments.length - i);
            segments = newSegments;
            return true;
        } else 
            return false;
    }


    public boolean containsAll(Collection<?> c) {
        for (Object o: c)
            if (!contains(o))
                return false;
        return true;
    }


    public boolean addAll(Collection<? extends Segment> c) {
        boolean result = false;

        for (Segment s: c)
            if (add(s))
                result = true;
        return result;
    }


    public boolean removeAll(Collection<?> c) {
        boolean result = false;

        for (Object o: c)
            if (remove(o))
                result = true;

        return result;
    }


    public boolean retainAll(Collection<?> c) {
        // This is a single pass that keeps the surviving segments in their sorted order. It
        // returns true only if at least one segment was dropped.
        Segment[] newSegments = new Segment[segments.length];
        int j = 0;
        for (Segment s: segments)
            if (c.contains(s))
                newSegments[j++] = s;
        if (j!=segments.length) {
            segments = Arrays.copyOf(newSegments, j);
            return true;
        } else {
            return false;
        }
    }


    public void clear() {
        this.segments = new Segment[0];
    }


    public boolean equals(Object obj) {
        if (obj instanceof SegmentSet)
            return Arrays.equals(this.segments, ((SegmentSet)obj).segments);
        else if (obj instanceof Set) {
            Set<Object> s = (Set<Object>) obj;
            return size() == s.size() && containsAll(s);
        } else {
            return false;
        }
    }


    public int hashCode() {
        // The sum of element hashes does not depend on order, which matches the hashing used by
        // Set.
        int result = 0;
        for (Segment s: segments)
            result += s.hashCode();
        return result;
    }


    SNote[] allSNotes() {
        // Collecting into an SNoteSet merges notes shared by several segments.
        SNoteSet result = new SNoteSet();
        for (Segment s: segments)
            result.addAll(s.sNotes);
        return result.toArray();
    }


    public void print() {
        Iterator<Segment> i = iterator();
        while (i.hasNext()) {
            i.next().print();
        }
    }

    /** Returns the first element of the set regardless.
     * returns null if there are no segments.
     */
    public Segment first() {
        if (isEmpty())
            return null;
        else
            return segments[0];
    }

    public Segment last() {
        if (isEmpty())
            return null;
        else
            return segments[segments.length - 1];
    }


    public Segment get(int i) {
        // A negative index returns null, so a failed indexOf result can be passed straight in.
        // Indexes past the end still throw.
        if (i < 0)
            return null;
        else 
            return segments[i];
    }


    public Segment get(SNoteSet sns) {
        // This lookup matches by sNotes only. Other fields of the segment are ignored.
        int i = indexOf(sns);
        if (i >= 0)
            return segments[i];
        else
            return null;
    }


    /**
     * @param sns the sNotes of the segment to index.
     * @return the position where there is a Segment with this set of sNotes,
     * or a negative value.
     */
    public int indexOf(SNoteSet sns) {
        // binarySearch may land on any of several segments with equal sNotes. The loop walks back
        // to the first of them.
        int i = Arrays.binarySearch(segments, sns, comparator);
        // With i equal to 0 there is nothing before it. A negative i is a miss and is returned
        // unchanged as -(insertion point) - 1.
        if (i > 0)
            for (;i > 0 && segments[i - 1].sNotes.equals(sns); i--)
                ;
        return i;
    }
    

    public int indexOf(Segment s) {
        // This search compares whole segments with compareTo, so it can miss a segment whose
        // sNotes match but whose other fields differ.
        return Arrays.binarySearch(segments, s, comparator);
    }


}
