/*
 * Models one set of notes placed in a cell of a reduction matrix, together with a child pair map
 * that links each candidate Harmony of the segment to the ReductionRecords built from pairs of
 * child segments. Row-0 segments are surface segments backed by a SurfaceChildPairMap; segments on
 * higher rows are reduction segments backed by a ReductionChildPairMap, and each new segment draws
 * its id from the matrix counter. Selection, up restriction and deletion go through the owning
 * MatrixCell; the variants without NoUpdate then call the matrix's doUpdates, so several changes
 * can be batched with the NoUpdate forms and settled with one doUpdates call. Random sampling
 * walks down the matrix, picking child pairs weighted by size annotations. Debug methods rebuild
 * parent links from neighbouring cells and compare them with recorded counts, and write/read
 * serialize the id, notes, child map and an optional size annotation.
 */
package norvaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Ordering and equality both start from the cell position. compareTo goes on to compare notes and
 * then the child pair map, while equals and hashCode look only at position and notes.
 */
public class Segment implements Comparable<Segment>, Writeable
{
    /**
     * The notes of this segment; equals, hashCode, compareTo and toString all depend on them.
     */
    SNoteSet sNotes;
    /**
     * Maps each Harmony of this segment to its ReductionRecordSet. Entries are removed as
     * harmonies are pruned or restricted, and an empty map leads selectUP to delete the segment.
     */
    ChildPairMap childPairMap;
    /**
     * Owning cell. Its row is 0 for surface segments, and the printed span of the segment runs
     * from column to column+row.
     */
    MatrixCell cell;
    /**
     * Set from the matrix counter on construction; the read methods overwrite it with the stored
     * value.
     */
    int id;
    /**
     * Null unless set elsewhere. The sampling methods cast it to SegmentSizeAnnotation or
     * SegmentSizeAnnotationUS, so it must hold the matching type before they run.
     */
    SegmentAnnotation annotation = null;
    
    /**
     * Factory method
     * Creates a surface segment (i.e. one on row 0 of the reduction matrix).
     */
    public static Segment surfaceSegment(SNoteSet notes, MatrixCell c)
    {
        // The surface child pair map is built from the same notes and cell as the segment itself.
        return new Segment(notes, new SurfaceChildPairMap(notes,c), c);
    }
    
    /**
     * Second factory method, to take a collection as an argument
     */
    public static Segment surfaceSegment(Collection<? extends SNote> notes, MatrixCell c)
    {
        // Wraps the collection in an SNoteSet and defers to the SNoteSet overload.
        return surfaceSegment(new SNoteSet(notes),c);
    }
    
    /**
     * Third factory method, to take an array as an argument
     */
    public static Segment surfaceSegment(SNote[] notes,MatrixCell c)
    {
        // Arrays.asList gives a fixed-size list view over the array, which is then handed to the
        // collection overload.
        return surfaceSegment(Arrays.asList(notes),c);
    }
    
    /**
     * Fourth factory method: constructs a reduction segment
     */
    public static Segment reductionSegment(SNoteSet notes,MatrixCell c)
    {
        // Unlike the surface factory, no notes or cell are passed to the child pair map here; it
        // is created with its no-argument constructor.
        return new Segment(notes, new ReductionChildPairMap(),c);
    }
    
    /**
     * Uses the given id as is and does not touch the matrix counter.
     */
    Segment(SNoteSet notes, ChildPairMap cpm, MatrixCell c, int id)
    {
        sNotes = notes;
        childPairMap = cpm;
        cell = c;
        this.id = id;
    }
    
    Segment(SNoteSet notes, ChildPairMap cpm, MatrixCell c)
    {
        // Each call consumes one id from the matrix, even when a reader overwrites the id
        // afterwards; c and its reductionMatrix must be non-null.
        this(notes,cpm,c,c.reductionMatrix.getNextSegID());
    }
    
    public boolean isSurface()
    {
        // Row 0 of the reduction matrix holds the surface; every higher row holds reductions.
        return cell.row == 0;
    }
    
    boolean isFinal()
    {
        return cell.isFinal();
    }
    
    @Override
    public boolean equals(Object o)
    {
        // Identity shortcut before the field comparisons.
        if (o == this) return true;
        if (o instanceof Segment)
        {
            Segment s = (Segment)o;
            // Only position and notes count here; the id and the child pair map are ignored.
            return s.cell.row == cell.row && s.cell.column == cell.column && s.sNotes.equals(sNotes);
        }
        return false;
    }
    
    @Override
    public int hashCode()
    {
        int hash = 7;
        // Only the notes feed the hash, which is enough because equal segments have equal notes. A
        // null sNotes contributes 0.
        hash = 97 * hash + (this.sNotes != null ? this.sNotes.hashCode() : 0);
        return hash;
    }
    
    public int compareTo(Segment s)
    {
        if (this == s) return 0;
        // Order is row first, then column, then notes, then child pair map. For example, a segment
        // at row 1, column 3 sorts before one at row 2, column 0.
        if (cell.row < s.cell.row) return -1;
        if (cell.row > s.cell.row) return 1;
        if (cell.column < s.cell.column) return -1;
        if (cell.column > s.cell.column) return 1;
        int i = sNotes.compareTo(s.sNotes);
        if (i != 0) return i;
        return childPairMap.compareTo(s.childPairMap);
    }
    
    public void print()
    {
        // Prints the id and notes, then one line per harmony listing each record's inheritance,
        // contexts and the ids of its two child segments.
        System.out.print("    Seg "+id+": ");
        for (SNote sn:sNotes) System.out.print(sn+" ");
        System.out.println();
        for (Map.Entry<Harmony,ReductionRecordSet> me:childPairMap.childMappings())
        {
            Harmony c = me.getKey();
            System.out.print("      "+c.toString()+" ");
            // Entries with a null record set print only the harmony.
            if (me.getValue() != null)
                for (ReductionRecord rr:me.getValue())
                    System.out.print(rr.inheritance()+" "+rr.precontext()+" "+rr.postcontext()+": "+rr.segmentPair.firstSegment.id+","+rr.segmentPair.secondSegment.id+" ");
            System.out.println();
        }
    }
    
    @Override
    public String toString()
    {
        return sNotes.toString();
    }
    
    /**
     * Selects this segment in its cell and then runs the pending matrix updates. The final
     * contains check reports whether those updates left this segment in place.
     */
    boolean select()
    {
        selectNoUpdate();
        cell.reductionMatrix.doUpdates();
        return cell.segments.contains(this);        //true if the segment survived
    }
    
    /* Selects this segment in its cell without running the matrix updates.
     */
    boolean selectNoUpdate()
    {
        // Leaves the matrix updates pending, so the survival result reflects only the cell's own
        // selection.
        cell.selectSegmentNoUpdate(this);
        return cell.segments.contains(this);        //true if the segment survived
    }
    
    /**
     * Restricts this segment's harmonies to those that can carry the given up and reports whether
     * the segment survives. A null up keeps the harmonies whose up set has parents, counted by
     * nSUIParents() when finalI is true and by nSUParents otherwise. A non-null up keeps the
     * harmonies whose up set contains it. Surface segments are tested without any change.
     */
    boolean selectUP(UrsatzPossibility up, boolean finalI)
    {
        if (isSurface())
        {
            //surface segments only have one harmony: either all propagate the up or none do
            UrsatzPossibilitySet ups = ((Harmony)childPairMap.harmonies().first()).ups;
            if (up == null)
                if (finalI)
                    return ups.nSUIParents() > 0;
                else
                    return ups.nSUParents > 0;
            else
                return ups.contains(up);
        }
        /*
         * For each Harmony in the childPairMap, only let its list of ups include the required up
         */
        if (up == null)
        {
            // Removal goes through the iterator so the map can be edited while it is being walked.
            Iterator<Map.Entry<Harmony,ReductionRecordSet>> i = childPairMap.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<Harmony,ReductionRecordSet> me = i.next();
                Harmony h = me.getKey();
                ReductionRecordSet rrs = me.getValue();
                UrsatzPossibilitySet ups = h.ups;
                // finalI picks which parent count decides whether a harmony is kept.
                if (finalI? ups.nSUIParents() > 0 : ups.nSUParents > 0) {
                //Does this Harmony have any good ups?
                    for (UrsatzPossibility up1:ups)
                        up1.propagateDecParent(this, h);
                    // Every up of a surviving harmony is told to decrement its parent link first,
                    // and then the set is emptied.
                    ups.clear();
                    continue;
                }
                /* Otherwise, no ups mean that we delete this link to the harmony
                 */
                i.remove();
                // The removed harmony's records are marked invalid for that harmony; a null record
                // set is skipped.
                if (rrs != null)
                {
                    for (ReductionRecord rr:rrs) rr.noLongerValid(h);
                }
                // The cell is told about each removed harmony so it can adjust its own
                // bookkeeping.
                cell.harmonyDeleted(this, h);
            }
        }
        else
        {
            Iterator<Map.Entry<Harmony,ReductionRecordSet>> i = childPairMap.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry<Harmony,ReductionRecordSet> me = i.next();
                Harmony h = me.getKey();
                ReductionRecordSet rrs = me.getValue();
                UrsatzPossibilitySet ups = h.ups;
                // A harmony is kept when its up set contains the requested up; every other up in
                // the set is decremented and then removed.
                if (ups.contains(up))
                {
                    Iterator<UrsatzPossibility> upI = ups.iterator();
                    while (upI.hasNext())
                    {
                        UrsatzPossibility up1 = upI.next();
                        if (!up1.equals(up))
                        {
                            // The parent decrement is propagated before the up leaves the set,
                            // while it is still reachable.
                            up1.propagateDecParent(this, h);
                            upI.remove();
                        }
                    }
                    continue;
                }
                i.remove();
                if (rrs != null)
                {
                    for (ReductionRecord rr:rrs) rr.noLongerValid(h);
                }
                cell.harmonyDeleted(this, h);
            }
        }
        // With no harmonies left the segment is deleted. The NoUpdate form is used so the single
        // doUpdates below settles both the harmony removals and the deletion.
        if (childPairMap.isEmpty())
            deleteNoUpdate();
        cell.reductionMatrix.doUpdates();
        return cell.segments.contains(this);
    }
    
    /**
     * Deletes this segment from its cell and then runs the pending matrix updates.
     */
    void delete()            
    {
        deleteNoUpdate();
        cell.reductionMatrix.doUpdates();
    }
    
    void deleteNoUpdate()
    {
        // Removes the segment through its cell without running the matrix updates.
        cell.deleteSegmentNoUpdate(this);
    }
    
    void pruneHarmonies()
    {
        // Delegates to the child pair map, passing this segment as the owner.
        childPairMap.pruneHarmonies(this);
    }
    
    void pruneHarmonies(Reducer reporter)
    {
        // The reporter is notified before and after the same pruning that the overload without a
        // reporter performs.
        reporter.reportSegmentPruningStarted(this);
        childPairMap.pruneHarmonies(this);
        reporter.reportSegmentPruningFinished(this);
    }
    
    NavigableSet<Segment> childSegments1()
    {
        // Passes through to the child pair map, which computes the result; 2 and childSegmentPairs
        // below do the same.
        return childPairMap.childSegments1();
    }
    
    NavigableSet<Segment> childSegments2()
    {
        return childPairMap.childSegments2();
    }
    
    NavigableSet<SegmentPair> childSegmentPairs()
    {
        return childPairMap.childSegmentPairs();
    }
    
    /**
     * Prints out a list of all ReductionRecords with this segment as a child:
     * <ul>
     * <li>with the Harmony organized in the natural order</li>
     * <li>each list of ReductionRecords for the given Harmony organized by segment pair, also in natural order</li>
     * <li>and each list of ReductionRecords for a given segment pair organized by its harmony pair.</li>
     * </ul>
     * This is for debugging. For each harmony, the number of parents found is printed
     * against the harmony's recorded nParents value; the higher the level, the more detail is printed.
     */
    void printParents(int level)
    {
        // Three levels deep: the harmony of this segment, then the parent's segment pair, then the
        // harmony pair, each holding ParentRecords. Raw TreeMaps and TreeSets are used, so every
        // key and record type must be Comparable.
        Map<Harmony,Map<SegmentPair,Map<HarmonyPair,Set<ParentRecord>>>> results = new TreeMap();
        int column = cell.column;          //horizontal position of this segment on the reduction grid
        int row = cell.row;
        /*
         * First iterate over all segments containing this as a second segment
         * in an upwards diagonal: they will be below-left of this segment
         * and get all their RRs in order by harmony
         */
        for (int c = 0; c < column; c++)
        {
            // Takes cells whose span ends where this segment ends, because c+r equals column+row.
            // For this segment at column 2, row 1 (span 2-3), c=0 gives r=3 (span 0-3) and c=1
            // gives r=2 (span 1-3). In those parents this segment can be the second child.
            int r = row + column - c;
            MatrixCell cell2 = cell.reductionMatrix.matrix[c][r];
            // Cells with no segment set are skipped.
            if (cell2.segments != null)
            {
                for (Segment s2:cell2.segments)
                {
                    for (Map.Entry<Harmony,ReductionRecordSet> me:s2.childPairMap.childMappings())
                    {
                        Harmony h2 = me.getKey();
                        for (ReductionRecord rr:me.getValue())
                        {
                            SegmentPair sp = rr.segmentPair;
                            // Only records whose second child is this exact object count, since
                            // the comparison is by identity.
                            if (sp.secondSegment != this) continue;
                            //Have found a parent segment with this segment as a child
                            // Now find all harmony pairs in this segment pair
                            Iterator<HarmonyPair> hpI = sp.validHarmonyPairIterator2();
                            while (hpI.hasNext())
                            {
                                HarmonyPair hp = hpI.next();
                                if (h2.isChildRRHP(rr, hp))       //Does hp include h2?
                                {
                                    ParentRecord pr = new ParentRecord(s2,h2,rr);
                                    // This segment is the second child, so the parent is filed
                                    // under the pair's second harmony, which belongs to this
                                    // segment.
                                    Map<SegmentPair,Map<HarmonyPair,Set<ParentRecord>>> m = results.get(hp.secondHarmony);
                                    // Creates the missing map level and seeds it with the first
                                    // record. The continue skips the plain add at the end of the
                                    // block.
                                    if (m == null)
                                    {
                                        m = new TreeMap();
                                        Map<HarmonyPair,Set<ParentRecord>> m2 = new TreeMap();
                                        Set<ParentRecord> prs = new TreeSet();
                                        prs.add(pr);
                                        m2.put(hp,prs);
                                        m.put(sp,m2);
                                        results.put(hp.secondHarmony, m);
                                        continue;
                                    }
                                    // The harmony level exists; a missing segment-pair level is
                                    // created the same way.
                                    Map<HarmonyPair,Set<ParentRecord>> m2 = m.get(sp);
                                    if (m2 == null)
                                    {
                                        m2 = new TreeMap();
                                        Set<ParentRecord> prs = new TreeSet();
                                        prs.add(pr);
                                        m2.put(hp,prs);
                                        m.put(sp, m2);
                                        continue;
                                    }
                                    // The lowest level: the record is added to an existing set, or
                                    // a new set is started for this harmony pair.
                                    Set<ParentRecord> prs = m2.get(hp);
                                    if (prs == null)
                                    {
                                        prs = new TreeSet();
                                        prs.add(pr);
                                        m2.put(hp, prs);
                                        continue;
                                    }
                                    prs.add(pr);
                                }
                            }
                        }
                    }
                }
            }
        }
        /*
         * Now get all parents of this segment below it in column, starting at row+1
         */
        for (int r = row + 1; r < cell.reductionMatrix.matrix.length - column; r++)
        {
            // Cells in this column on higher rows share this segment's start and span further, so
            // this segment can be their first child. The bound keeps column+r below matrix.length;
            // for example, length 6, column 2, row 1 visits r=2 and r=3.
            MatrixCell cell2 = cell.reductionMatrix.matrix[column][r];
            if (cell2.segments != null)
            {
                for (Segment s2:cell2.segments)
                {
                    for (Map.Entry<Harmony,ReductionRecordSet> me:s2.childPairMap.childMappings())
                    {
                        Harmony h2 = me.getKey();
                        for (ReductionRecord rr:me.getValue())
                        {
                            SegmentPair sp = rr.segmentPair;
                            // Here only records whose first child is this segment are kept.
                            if (sp.firstSegment != this) continue;
                            //Have found a parent segment with this segment as a child
                            // Now find all harmony pairs in this segment pair
                            Iterator<HarmonyPair> hpI = sp.validHarmonyPairIterator2();
                            while (hpI.hasNext())
                            {
                                HarmonyPair hp = hpI.next();
                                if (h2.isChildRRHP(rr, hp))       //Does hp include h2?
                                {
                                    ParentRecord pr = new ParentRecord(s2,h2,rr);
                                    // This segment is the first child, so the parent is filed
                                    // under the pair's first harmony.
                                    Map<SegmentPair,Map<HarmonyPair,Set<ParentRecord>>> m = results.get(hp.firstHarmony);
                                    if (m == null)
                                    {
                                        m = new TreeMap();
                                        Map<HarmonyPair,Set<ParentRecord>> m2 = new TreeMap();
                                        Set<ParentRecord> prs = new TreeSet();
                                        prs.add(pr);
                                        m2.put(hp,prs);
                                        m.put(sp,m2);
                                        results.put(hp.firstHarmony, m);
                                        continue;
                                    }
                                    Map<HarmonyPair,Set<ParentRecord>> m2 = m.get(sp);
                                    if (m2 == null)
                                    {
                                        m2 = new TreeMap();
                                        Set<ParentRecord> prs = new TreeSet();
                                        prs.add(pr);
                                        m2.put(hp,prs);
                                        m.put(sp, m2);
                                        continue;
                                    }
                                    Set<ParentRecord> prs = m2.get(hp);
                                    if (prs == null)
                                    {
                                        prs = new TreeSet();
                                        prs.add(pr);
                                        m2.put(hp, prs);
                                        continue;
                                    }
                                    prs.add(pr);
                                }
                            }
                        }
                    }
                }
            }
        }
        /*
         * Now nicely print out what we have found
         */
        System.out.println("Parents of segment "+id+toString());
        // A segment with no harmonies reports that instead of printing any counts.
        if (childPairMap.isEmpty())
            System.out.println("None: segment has no harmonies");
        else
        {
            for (Harmony h:childPairMap.harmonies())
            {
                // Parents recorded against harmony h by the scan above; null means none were
                // found.
                Map<SegmentPair,Map<HarmonyPair,Set<ParentRecord>>> m1 = results.get(h);
                /*
                 * m1 should be the list of parents for this harmony
                 */
                if (m1 == null || m1.isEmpty())
                    System.out.println("0/"+h.nParents+" parents found/recorded for harmony "+h);
                else
                {
                    // ih counts distinct harmony pairs across all segment pairs, not records, and
                    // that count is what is compared with h.nParents. ihp counts records within
                    // one harmony pair.
                    int ih = 0;
                    // Level 1 prints only the per-harmony summary, level 2 adds the segment-pair
                    // and harmony-pair summaries, and level 3 also lists each parent record.
                    if (level > 1)
                        System.out.println("Parents of "+h+" nParents "+h.nParents);
                    for (Map.Entry<SegmentPair,Map<HarmonyPair,Set<ParentRecord>>> me2:m1.entrySet())
                    {
                        SegmentPair sp = me2.getKey();
                        if (level > 1)
                            System.out.println("From "+sp.firstSegment.id+sp.firstSegment+"-"+sp.secondSegment.id+sp.secondSegment);
                        for (Map.Entry<HarmonyPair,Set<ParentRecord>> me3:me2.getValue().entrySet())
                        {
                            HarmonyPair hp = me3.getKey();
                            int ihp = 0;
                            if (level > 2)
                                System.out.println("From "+hp.firstHarmony+" / "+hp.secondHarmony);
                            for (ParentRecord pr:me3.getValue())
                            {
                                if (level > 2)
                                    System.out.println(pr.reductionRecord.inheritance()+" "+pr.segment.id+" "+pr.segment+" harmony "+pr.harmony);
                                ihp++;
                            }
                            if (level > 1)
                                System.out.println(ihp+"/"+hp.nParents()+" parents found/recorded for harmony pair "+hp.firstHarmony+" / "+hp.secondHarmony);
                            ih++;
                        }
                    }
                    System.out.println(ih+"/"+h.nParents+" parents found/recorded for harmony "+h);
                }
            }
        }
    }
    
    /**
     * Repeats the parent scan of printParents and returns false at the first count that differs
     * from the recorded value. A segment with no harmonies passes only when no parents were found.
     */
    boolean checkParents()
    {
        Map<Harmony,Map<SegmentPair,Map<HarmonyPair,Set<ParentRecord>>>> results = new TreeMap();
        int column = cell.column;          //horizontal position of this segment on the reduction grid
        int row = cell.row;
        /*
         * First iterate over all segments containing this as a second segment
         * in an upwards diagonal: they will be below-left of this segment
         * and get all their RRs in order by harmony
         */
        for (int c = 0; c < column; c++)
        {
            int r = row + column - c;
            MatrixCell cell2 = cell.reductionMatrix.matrix[c][r];
            if (cell2.segments != null)
            {
                for (Segment s2:cell2.segments)
                {
                    for (Map.Entry<Harmony,ReductionRecordSet> me:s2.childPairMap.childMappings())
                    {
                        Harmony h2 = me.getKey();
                        for (ReductionRecord rr:me.getValue())
                        {
                            SegmentPair sp = rr.segmentPair;
                            if (sp.secondSegment != this) continue;
                            //Have found a parent segment with this segment as a child
                            // Now find all harmony pairs in this segment pair
                            Iterator<HarmonyPair> hpI = sp.validHarmonyPairIterator2();
                            while (hpI.hasNext())
                            {
                                HarmonyPair hp = hpI.next();
                                if (h2.isChildRRHP(rr, hp))       //Does hp include h2?
                                {
                                    ParentRecord pr = new ParentRecord(s2,h2,rr);
                                    Map<SegmentPair,Map<HarmonyPair,Set<ParentRecord>>> m = results.get(hp.secondHarmony);
                                    if (m == null)
                                    {
                                        m = new TreeMap();
                                        Map<HarmonyPair,Set<ParentRecord>> m2 = new TreeMap();
                                        Set<ParentRecord> prs = new TreeSet();
                                        prs.add(pr);
                                        m2.put(hp,prs);
                                        m.put(sp,m2);
                                        results.put(hp.secondHarmony, m);
                                        continue;
                                    }
                                    Map<HarmonyPair,Set<ParentRecord>> m2 = m.get(sp);
                                    if (m2 == null)
                                    {
                                        m2 = new TreeMap();
                                        Set<ParentRecord> prs = new TreeSet();
                                        prs.add(pr);
                                        m2.put(hp,prs);
                                        m.put(sp, m2);
                                        continue;
                                    }
                                    Set<ParentRecord> prs = m2.get(hp);
                                    if (prs == null)
                                    {
                                        prs = new TreeSet();
                                        prs.add(pr);
                                        m2.put(hp, prs);
                                        continue;
                                    }
                                    prs.add(pr);
                                }
                            }
                        }
                    }
                }
            }
        }
        /*
         * Now get all parents of this segment below it in column, starting at row+1
         */
        for (int r = row + 1; r < cell.reductionMatrix.matrix.length - column; r++)
        {
            MatrixCell cell2 = cell.reductionMatrix.matrix[column][r];
            if (cell2.segments != null)
            {
                for (Segment s2:cell2.segments)
                {
                    for (Map.Entry<Harmony,ReductionRecordSet> me:s2.childPairMap.childMappings())
                    {
                        Harmony h2 = me.getKey();
                        for (ReductionRecord rr:me.getValue())
                        {
                            SegmentPair sp = rr.segmentPair;
                            if (sp.firstSegment != this) continue;
                            //Have found a parent segment with this segment as a child
                            // Now find all harmony pairs in this segment pair
                            Iterator<HarmonyPair> hpI = sp.validHarmonyPairIterator2();
                            while (hpI.hasNext())
                            {
                                HarmonyPair hp = hpI.next();
                                if (h2.isChildRRHP(rr, hp))       //Does hp include h2?
                                {
                                    ParentRecord pr = new ParentRecord(s2,h2,rr);
                                    Map<SegmentPair,Map<HarmonyPair,Set<ParentRecord>>> m = results.get(hp.firstHarmony);
                                    if (m == null)
                                    {
                                        m = new TreeMap();
                                        Map<HarmonyPair,Set<ParentRecord>> m2 = new TreeMap();
                                        Set<ParentRecord> prs = new TreeSet();
                                        prs.add(pr);
                                        m2.put(hp,prs);
                                        m.put(sp,m2);
                                        results.put(hp.firstHarmony, m);
                                        continue;
                                    }
                                    Map<HarmonyPair,Set<ParentRecord>> m2 = m.get(sp);
                                    if (m2 == null)
                                    {
                                        m2 = new TreeMap();
                                        Set<ParentRecord> prs = new TreeSet();
                                        prs.add(pr);
                                        m2.put(hp,prs);
                                        m.put(sp, m2);
                                        continue;
                                    }
                                    Set<ParentRecord> prs = m2.get(hp);
                                    if (prs == null)
                                    {
                                        prs = new TreeSet();
                                        prs.add(pr);
                                        m2.put(hp, prs);
                                        continue;
                                    }
                                    prs.add(pr);
                                }
                            }
                        }
                    }
                }
            }
        }
        /*
         * Now check the parent counts found against those recorded
         */
        if (childPairMap.isEmpty())
            return results.isEmpty();
        else
        {
            for (Harmony h:childPairMap.harmonies())
            {
                Map<SegmentPair,Map<HarmonyPair,Set<ParentRecord>>> m1 = results.get(h);
                /*
                 * m1 should be the list of parents for this harmony
                 */
                if (m1 == null || m1.isEmpty())
                {
                    // Finding no parents is consistent only when the harmony records zero parents.
                    if (h.nParents != 0) return false;
                }
                else
                {
                    int ic = 0;
                    for (Map.Entry<SegmentPair,Map<HarmonyPair,Set<ParentRecord>>> me2:m1.entrySet())
                    {
                        SegmentPair sp = me2.getKey();
                        for (Map.Entry<HarmonyPair,Set<ParentRecord>> me3:me2.getValue().entrySet())
                        {
                            HarmonyPair hp = me3.getKey();
                            int ihp = 0;
                            for (ParentRecord pr:me3.getValue())
                            {
                                ihp++;
                            }
                            // The number of parent records under a harmony pair must equal that
                            // pair's nParents().
                            if (ihp != hp.nParents()) return false;
                            ic++;
                        }
                    }
                    // The number of harmony pairs found for the harmony must equal its nParents.
                    if (ic != h.nParents) return false;
                }
            }
        }
        return true;
    }
    
    /**
     * Method to print out all children for a segment, to check all parent records are sensible
     */
    void printChildren()
    {
        // For each record of each harmony, prints every valid harmony pair of its segment pair
        // that yields the harmony, with the parent counts of the pair and of both harmonies. A
        // record that no pair yields is reported as ineffective, together with the length of
        // validHarmonyPairs or "null".
        System.out.println("Children of segment "+id+" "+toString());
        for (Map.Entry<Harmony,ReductionRecordSet> me:childPairMap.childMappings())
        {
            Harmony h = me.getKey();
            for (ReductionRecord rr:me.getValue())
            {
                SegmentPair sp = rr.segmentPair;
                boolean effective = false;
                Iterator<HarmonyPair> hpI = sp.validHarmonyPairIterator2();
                while (hpI.hasNext())
                {
                    HarmonyPair hp = hpI.next();
                    if (h.isChildRRHP(rr, hp))
                    {
                        effective = true;
                        System.out.println(hp.nParents()+"; "+hp.firstHarmony.nParents+", "+hp.secondHarmony.nParents+" "+h+" from "+sp.firstSegment.id+"-"+sp.secondSegment.id+" "+sp.firstSegment+"-"+sp.secondSegment+" "+hp.firstHarmony+" / "+hp.secondHarmony);
                    }
                }
                if (!effective)
                    System.out.println("Ineffective RR for "+h+" "+" from "+sp.firstSegment.id+"-"+sp.secondSegment.id+" "+sp.firstSegment+"-"+sp.secondSegment+" "+(sp.validHarmonyPairs==null?"null":sp.validHarmonyPairs.length)+" harmony pairs");
            }
        }
        
    }
    /** Selects a pair of child segments at random, each pair weighted by the product of the
     * sizes of its two segments, then recursively selects their children.
     * The return value is only meaningful if this Segment is selected at its MatrixCell
     * @return the probability score / the probability score before selection of this Segment
     */
    double selectChildrenAtRandom(Random r)
    {
        // Surface segments score 1 so they act as the identity factor in the parent's ratio.
        if (isSurface()) return 1.0;    //surface segments have no children to select
        //Segments that did not exist at the start of this selection are ignored
        if (!(cell.segments.contains(this))) return 0.0;
        // The size before recalculation is kept as the denominator of the returned ratio.
        double oldSize = ((SegmentSizeAnnotation)annotation).size;
        ((SegmentSizeAnnotation)annotation).recalculateSize(cell);      //need to recalculate at each level down
        double newSize = ((SegmentSizeAnnotation)annotation).size;
        if (newSize > 0)
        {
            // Weighted pick: s is an integer in 0..newSize-1, and each pair's product of child
            // sizes is subtracted until s goes negative. For example, with products 2 and 3 and
            // newSize 5, s=0 or 1 picks the first pair and s=2, 3 or 4 picks the second.
            double s = Math.floor(r.nextDouble() * newSize);    //range 0 to newSize - 1
            Iterator<SegmentPair> spI = childSegmentPairs().iterator();
            SegmentPair sp = null;
            while (s >= 0.0)
            {
                sp = spI.next();            //assigns the last when cut-off is reached
                s -= ((SegmentSizeAnnotation)sp.firstSegment.annotation).size * ((SegmentSizeAnnotation)sp.secondSegment.annotation).size;
            }
            //to avoid confusion with sp.first/second.cell
            Segment s1 = sp.firstSegment;
            Segment s2 = sp.secondSegment;
            ((CellSelectionAnnotation)s1.cell.annotation).recordSelection(s1);
            ((CellSelectionAnnotation)s2.cell.annotation).recordSelection(s2);
            // The child sizes are read before their cells are selected, because selection and the
            // recursive recalculation change them.
            double s1OldSize = ((SegmentSizeAnnotation)s1.annotation).size;
            double s2OldSize = ((SegmentSizeAnnotation)s2.annotation).size;
            // Each child's cell is selected before the child itself, and both children must
            // survive for the recursion to go on; otherwise the result is 0.
            s1.cell.select();
            s2.cell.select();
            if (s1.select() && s2.select())
            {
                double s1Reduction = s1.selectChildrenAtRandom(r);
                double s2Reduction = s2.selectChildrenAtRandom(r);
                if (s1Reduction > 0 && s2Reduction > 0)
                {
                    // The children's ratios are averaged with their old sizes as weights and then
                    // scaled by newSize/oldSize. For example, newSize 6, oldSize 10, s1 ratio 0.5
                    // with size 2 and s2 ratio 1 with size 3 give (1+3)/5 = 0.8, and 6*0.8/10 =
                    // 0.48.
                    return newSize * (s1Reduction * s1OldSize + s2Reduction * s2OldSize) / (s1OldSize + s2OldSize) / oldSize;
                }
                return 0.0;
            }
            return 0.0;
        }
        return 0.0;
    }
    
    /** Random child selection restricted to the given up.
     * If this Segment has an ambiguous up, only child pairs whose ups join to it are counted.
     * Otherwise, child occurrences are chosen according to their sizes
     * The return value is only meaningful if this Segment is selected at its MatrixCell
     * @return the probability score / the probability score before selection of this Segment
     */
    double selectChildrenAtRandomUS(Random r, UrsatzPossibility up, boolean finalI)
    {
        // Same scheme as selectChildrenAtRandom, but sizes come from SegmentSizeAnnotationUS and
        // harmonies are first narrowed by selectUP.
        if (isSurface()) return 1.0;    //surface segments have no children to select
        //Segments that did not exist at the start of this selection are ignored
        if (!(cell.segments.contains(this))) return 0.0;
        // If restricting to the up removes the segment, nothing below it is sampled.
        if (selectUP(up, finalI))
        {
            SegmentSizeAnnotationUS a = (SegmentSizeAnnotationUS)annotation;
            double s;
            double oldSize;
            double newSize;
            // With no up or a single up, the whole-segment size is used, as in the unrestricted
            // version.
            if (up == null || up.isSingle())
            {
                oldSize = a.size;
                a.recalculateSize(cell);      //need to recalculate at each level down
                newSize = a.size;
                if (newSize > 0)
                {
                    s = Math.floor(r.nextDouble() * newSize);    //range 0 to newSize - 1
                    Iterator<SegmentPair> spI = childSegmentPairs().iterator();
                    SegmentPair sp = null;
                    while (s >= 0.0)
                    {
                        sp = spI.next();            //assigns the last when cut-off is reached
                        s -= ((SegmentSizeAnnotationUS)sp.firstSegment.annotation).size * ((SegmentSizeAnnotationUS)sp.secondSegment.annotation).size;
                    }
                    //to avoid confusion with sp.first/second.cell
                    Segment s1 = sp.firstSegment;
                    Segment s2 = sp.secondSegment;
                    ((CellSelectionAnnotation)s1.cell.annotation).recordSelection(s1);
                    ((CellSelectionAnnotation)s2.cell.annotation).recordSelection(s2);
                    double s1OldSize = ((SegmentSizeAnnotationUS)s1.annotation).size;
                    double s2OldSize = ((SegmentSizeAnnotationUS)s2.annotation).size;
                    s1.cell.select();
                    s2.cell.select();
                    if (s1.select() && s2.select())
                    {
                        // Both children are sampled with no up restriction and inherit finalI.
                        double s1Reduction = s1.selectChildrenAtRandomUS(r,null,finalI);
                        double s2Reduction = s2.selectChildrenAtRandomUS(r,null,finalI);
                        if (s1Reduction > 0 && s2Reduction > 0)
                            return newSize * (s1Reduction * s1OldSize + s2Reduction * s2OldSize) / (s1OldSize + s2OldSize) / oldSize;
                        return 0.0;
                    }
                    return 0.0;
                }
                return 0.0;
            }
            else
            {
                // An ambiguous up uses the per-up size array, indexed by the up's position in the
                // annotation's list.
                int index = a.ups.indexOf(up);
                oldSize = a.upSizes[index];
                a.recalculateSize(cell);      //need to recalculate at each level down
                // The index is looked up again after recalculation; an up that is no longer listed
                // gives a result of 0.
                index = a.ups.indexOf(up);
                if (index >= 0)
                {
                    newSize = a.upSizes[index];
                    if (newSize > 0)
                    {
                        s = Math.floor(r.nextDouble() * newSize);    //range 0 to newSize - 1
                        Iterator<SegmentPair> spI = childSegmentPairs().iterator();
                        SegmentPair sp = null;
                        Segment s1 = null;
                        Segment s2 = null;
                        SegmentSizeAnnotationUS a1 = null;
                        SegmentSizeAnnotationUS a2 = null;
                        UrsatzPossibility up1 = null;
                        UrsatzPossibility up2 = null;
                        double s1OldSize = 0;
                        double s2OldSize = 0;
                        // The walk covers each pair and, within it, every combination of the two
                        // children's ups whose join equals the requested up, subtracting the
                        // product of their per-up sizes. It stops at the combination that drives s
                        // negative, leaving s1, s2, up1, up2 and their old sizes set.
                        while (s >= 0.0)
                        {
                            sp = spI.next();            //assigns the last when cut-off is reached
                            s1 = sp.firstSegment;
                            s2 = sp.secondSegment;
                            a1 = (SegmentSizeAnnotationUS)s1.annotation;
                            a2 = (SegmentSizeAnnotationUS)s2.annotation;
                            Iterator<UrsatzPossibility> up1I = a1.ups.iterator();
                            for (int i = 0; s >= 0.0 && i < a1.upSizes.length; i++)
                            {
                                up1 = up1I.next();
                                s1OldSize = a1.upSizes[i];
                                Iterator<UrsatzPossibility> up2I = a2.ups.iterator();
                                for (int j = 0; s >= 0.0 && j < a2.upSizes.length; j++)
                                {
                                    up2 = up2I.next();
                                    UrsatzPossibility upj = up1.join(up2);
                                    if (up.equals(upj))
                                    {
                                        s2OldSize = a2.upSizes[j];
                                        s -= s1OldSize*s2OldSize;
                                    }
                                }
                            }
                        }
                        ((CellSelectionAnnotation)s1.cell.annotation).recordSelection(s1);
                        ((CellSelectionAnnotation)s2.cell.annotation).recordSelection(s2);
                    
                        s1.cell.select();
                        s2.cell.select();
                        if (s1.select() && s2.select())
                        {
                            // The first child is restricted to up1 with finalI false; only the
                            // second child is passed the caller's finalI, together with up2.
                            double s1Reduction = s1.selectChildrenAtRandomUS(r,up1,false);
                            double s2Reduction = s2.selectChildrenAtRandomUS(r,up2,finalI);
                            if (s1Reduction > 0 && s2Reduction > 0)
                            {
                                // The same weighted ratio as above, built from the per-up sizes of
                                // the chosen combination.
                                return newSize * (s1Reduction * s1OldSize + s2Reduction * s2OldSize) / (s1OldSize + s2OldSize) / oldSize;
                            }
                            return 0.0;
                        }
                        return 0.0;
                    }
                    return 0.0;
                }
                return 0.0;
            }
        }
        return 0.0;
    }
    
    Harmony getHarmony(PitchClassSet pcs)
    {
        // Looks up the harmony for a pitch-class set through the child pair map.
        return childPairMap.getHarmony(pcs);
    }

    public void write(DataOutputStream output) throws IOException
    {
        // Writes the id, the notes, the child map, a flag, and the size annotation when one is
        // present. read and readFromUnweighted consume the fields in this order.
        output.writeInt(id);
        sNotes.write(output);
        childPairMap.write(output);
        // instanceof also matches subclasses of SegmentSizeAnnotation; any other annotation is
        // recorded as absent.
        if (annotation instanceof SegmentSizeAnnotation)
        {
            output.writeBoolean(true);
            ((SegmentSizeAnnotation)annotation).write(output);
        }
        else
            output.writeBoolean(false);
    }
    
    public static Segment read(DataInputStream input, MatrixCell cell, Map<ReductionRecord,ReductionRecord> rrMap) throws IOException
    {
        // The row of the destination cell decides which child map format follows the notes.
        int id = input.readInt();
        SNoteSet sns = SNoteSet.read(input);
        Segment result;
        if (cell.row == 0)
        {
            // The factory builds a fresh child map and draws a new id from the counter; both are
            // then replaced by the stored values.
            result = surfaceSegment(sns, cell);
            result.childPairMap = SurfaceChildPairMap.read(input,cell);
        }
        else
        {
            result = reductionSegment(sns, cell);
            result.childPairMap = ReductionChildPairMap.read(input,cell,rrMap);
        }
        result.id = id;
        if (input.readBoolean())
            result.annotation = SegmentSizeAnnotation.read(input);
        return result;
    }

    /**
     * Returns the highest bestOverallScore of this segment's harmonies.
     * Surface segments score 0.
     */
    double getBestOverallScore()
    {
        // Returns the highest bestOverallScore over the harmonies; a reduction segment with no
        // harmonies yields negative infinity.
        if (isSurface()) return 0.0;
        double result = Double.NEGATIVE_INFINITY;
        for (Harmony h:childPairMap.harmonies())
            if (h.bestOverallScore > result)
                result = h.bestOverallScore;
        return result;
    }
    
    /**
     * Reads a segment in the unweighted format; for surface segments no child pair map is read.
     */
    public static Segment readFromUnweighted(DataInputStream input, MatrixCell cell, Map<ReductionRecord,ReductionRecord> rrMap) throws IOException
    {
        // Reads the same leading fields as read, but for surface segments the child map built by
        // the factory is kept and nothing is read for it.
        int id = input.readInt();
        SNoteSet sns = SNoteSet.read(input);
        Segment result;
        if (cell.row == 0)
            result = surfaceSegment(sns, cell);
        else
        {
            result = reductionSegment(sns, cell);
            result.childPairMap = ReductionChildPairMap.readFromUnweighted(input,cell,rrMap);
        }
        result.id = id;
        if (input.readBoolean())
            result.annotation = SegmentSizeAnnotation.read(input);
        return result;
    }
    
    void printScore()
    {
        // Prints the best score twice with the span, id and first harmony. For a reduction segment
        // it then recurses into both children of the first record of that first harmony.
        double sc = getBestOverallScore();
        Harmony h = childPairMap.firstKey();
        ReductionRecordSet rrs = childPairMap.get(h);
        if (isSurface())
            System.out.print(sc+", "+sc+" "+"["+cell.column+"-"+(cell.column+cell.row)+" "+id+" "+h+" sp0] ");
        else
        {
            System.out.print(sc+", "+sc+" "+"["+cell.column+"-"+(cell.column+cell.row)+" "+id+" "+h+"] ");
            SegmentPair sp = rrs.first().segmentPair;
            sp.firstSegment.printScore();
            sp.secondSegment.printScore();
        }
    }
    
    void printDetailedScore()
    {
        double sc = getBestOverallScore();
        if (isSurface())
            System.out.println("["+cell.column+"-"+(cell.column+cell.row)+" "+id+" "+(Harmony)childPairMap.firstKey()+" sp0] "+sc);
        else
        {
            // sp ends up as the segment pair of the first record encountered; its children supply
            // the cell pair score and the recursion.
            SegmentPair sp = null;
            System.out.println("["+cell.column+"-"+(cell.column+cell.row)+" "+id+" "+"] "+sc);
            // Both best values start at negative infinity so that any real score replaces them.
            double rrSc = Double.NEGATIVE_INFINITY;
            double hsSc = Double.NEGATIVE_INFINITY;
            for (Map.Entry<Harmony,ReductionRecordSet> me:childPairMap.entrySet())
            {
                Harmony h = me.getKey();
                ReductionRecordSet rrs = me.getValue();
                if (h.harmonyScore > hsSc) hsSc = h.harmonyScore;
                System.out.println("Harmony "+h);
                System.out.println("  Support score: "+h.harmonyScore);
                for (ReductionRecord rr:rrs)
                {
                    if (sp == null) sp = rr.segmentPair;
                    if (rr.score > rrSc) rrSc = rr.score;
                    System.out.println("  "+rr+" "+rr.score);
                }
            }
            System.out.println("Best support score: "+hsSc);
            System.out.println("Best reduction record score: "+rrSc);
            System.out.println("Cell pair score: "+cell.reductionMatrix.cellPairScore(sp.firstSegment.cell, sp.secondSegment.cell));
            Segment seg1 = sp.firstSegment;
            Segment seg2 = sp.secondSegment;
            System.out.println("Sum children scores: "+(seg1.getBestOverallScore()+seg2.getBestOverallScore()));
            System.out.println();
            seg1.printDetailedScore();
            seg2.printDetailedScore();
        }
    }
    
    /**
     * Checks that no combination of record and child harmony pair scores more than 1e-6 above the
     * harmony's recorded bestOverallScore. Every failure is printed and the method returns false
     * if any occurs; verbose mode prints the score parts of each combination.
     */
    boolean testHarmonyScores(boolean verbose)
    {
        boolean result = true;
        for (Map.Entry<Harmony,ReductionRecordSet> me:childPairMap.entrySet())
        {
            Harmony h = me.getKey();
            ReductionRecordSet rrs = me.getValue();
            for (ReductionRecord rr:rrs)
            {
                boolean result2 = true;
                Iterator<HarmonyPair> hpI = rr.childHarmonyPairIterator(h);
                while (hpI.hasNext())
                {
                    HarmonyPair hp = hpI.next();
                    double d =  h.overallScore(rr,hp) - h.bestOverallScore;
                    // The 1e-6 tolerance absorbs floating-point rounding between the stored best
                    // score and the recomputed one.
                    if (d > 1e-6)
                    {
                        System.out.println("Harmony score test failed at "+cell.column+"-"+(cell.column+cell.row)+this+" "+h+" "+" "+hp.firstHarmony+"-"+hp.secondHarmony);
                        System.out.println(h.bestOverallScore+" "+h.overallScore(rr,hp));
                        result2 = false;
                        result = false;
                    }
                    if (verbose) System.out.println("rr score "+rr.score+" from sp "+rr.segmentPair.overallScore(hp)+" first h score "+hp.firstHarmony.bestOverallScore+" second h score "+hp.secondHarmony.bestOverallScore+" support score "+h.harmonyScore+" cell pair score "+rr.segmentPair.getCellPairScore());
                }
                if (!result2)
                    System.out.println("Recorded bestOverall score "+h.bestOverallScore+"  From rr "+h.bestOverallScore(rr).score);
            }
        }
        return result;
    }
    
    public String toLongString()
    {
        // The span is printed as start-end, where end is column+row, followed by the notes.
        return cell.column+"-"+(cell.column+cell.row)+sNotes.toString();
    }
}
