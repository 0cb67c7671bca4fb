package norvaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.SortedSet;

/**
 * A <code>ReductionRecordSet</code> holds <code>ReductionRecord</code>s for
 * one to several segments.  This implementation assures that there is only
 * one <code>ReductionRecord</code> that generates any given reduction.
 *<P>
 * This class implements the
 * {@link java.util.SortedSet SortedSet<ReductionRecord>} interface.  It also
 * implements the {@link Writeable Writeable} interface to permit writing its
 * member {@link ReductionRecord ReductionRecord}s to disk.
 * @see ReductionRecord
 */
public class ReductionRecordSet implements 
  SortedSet<ReductionRecord>, Comparable<ReductionRecordSet>, Writeable
{
  
  /**
   * Kept sorted by ReductionRecord.compareTo with no two equal records; binarySearch in add,
   * remove, contains and the subsets depends on this order.
   */
  ReductionRecord[] reductionRecords;
  
  /** Creates a new empty <code>ReductionRecordSet</code>. */
  ReductionRecordSet(){
    reductionRecords = new ReductionRecord[0];
  }
  
  /**
   * Creates a new set containing the same <code>ReductionRecord</code>s as
 <code>ss</code>.  Does not duplicate the <code>ReductionRecord</code>s.
   * @param ss the <code>SortedSet</code> to copy.
   */
  ReductionRecordSet(SortedSet<? extends ReductionRecord> ss){
    reductionRecords = ss.toArray(new ReductionRecord[ss.size()]);
  }
  
  /**
   * Creates a new set containing the same <code>ReductionRecord</code>s as
 <code>c</code>.  Does not duplicate the <code>ReductionRecord</code>s.
   * @param c the <code>Collection</code> to duplicate in the new set.
   * */
  ReductionRecordSet(Collection<? extends ReductionRecord> c){
    this();
    addAll(c);
  }
  
  protected ReductionRecordSet(int size){
    reductionRecords = new ReductionRecord[size];
  }
  
  /**
   * Adds <code>rr</code> to the set unless the set already holds a
   * <code>ReductionRecord</code> that is looser than or equal to
   * <code>rr</code>.  When <code>rr</code> is added, every record that
   * <code>rr</code> is looser than or equal to is dropped from the set.
   * @param rr the <code>ReductionRecord</code> to add.
   * @return <code>true</code> if <code>rr</code> is
   * added to the set; <code>false</code> otherwise.
   */
  public boolean addKeepingLoosest(ReductionRecord rr){
    // One pass merges rr into the sorted array. Records before rr's slot are kept unless one is
    // looser or equal to rr, which rejects rr; from the first record greater than rr on, records
    // that rr is looser or equal to are dropped.
    int j = 0;
    int i = 0;
    // Sized for the case where nothing is dropped; the array is trimmed afterwards if records were
    // dropped.
    ReductionRecord[] newReductionRecords = 
            new ReductionRecord[reductionRecords.length+1];
    ReductionRecord rr2 = null;
    boolean b = true;
    while (b && i < reductionRecords.length){
     rr2 = reductionRecords[i++];
     if (rr2.looserOrEqual(rr)) return false;
     else if (rr.compareTo(rr2) < 0) b = false;
     else newReductionRecords[j++] = rr2;
    }
    newReductionRecords[j++] = rr;
    // rr2 is the record that stopped the first loop. It was read but not yet copied, so it is kept
    // here unless rr covers it. When b is still true every record has already been copied.
    if (b || rr.looserOrEqual(rr2))
     ; // do nothing
    else newReductionRecords[j++] = rr2;
    while (i < reductionRecords.length) {
     rr2 = reductionRecords[i++];
     if (! rr.looserOrEqual(rr2)) newReductionRecords[j++] = rr2;
    }
    // Example: with 4 records and 2 dropped, j is 3 against a length of 5, so the array is cut to
    // 3 slots.
    if (j == newReductionRecords.length)
     reductionRecords = newReductionRecords;
    else
     reductionRecords = Arrays.copyOf(newReductionRecords, j);
    return true;
  }
  
  //<editor-fold defaultstate="collapsed" desc=" Writeable Interface ">
  /**
   * Writes the set to an open <code>DataOutputStream</code> in the form of
   * an integer giving the number of <code>ReductionRecord</code>s in the set,
   * followed by the <code>ReductionRecord</code>s themselves.
   * @param output the open <code>DataOutputStream</code> to which 
   * to write the set.
   * @throws IOException if an error happens in realizing the output.
   */
  public void write(DataOutputStream output) throws IOException{
    // The count is written first so that read can size its array before it reads any record.
    output.writeInt(size());
    for (ReductionRecord rr:this)
      rr.write(output);
  }
  
  /**
   * Reads a set from a <code>DataInputStream</code>, assuming that the first
   * integer is a count of the # of <code>ReductionRecord</code>s in the
   * remainder of the set.  Each record is read with
   * <code>ReductionRecord.read</code>.  A record that is already a key in
   * <code>rrMap</code> is replaced by the map's value for it; otherwise
   * the record is added to the map keyed on itself.
   * @param input the open <code>DataInputStream</code> from which to read.
   * @param cell the <code>MatrixCell</code> by which to initialize
   * the <code>ReductionRecord</code>s in the set.
   * @param rrMap the <code>Map</code> where <code>ReductionRecord</code>s
   * not in that map should be added keyed on themselves, and
   * <code>ReductionRecord</code>s in that map
   * should be replaced by their corresponding values.
   * @return the new set of reduction records.
   * @throws IOException if an error happens in reading the input.
   */
  public static ReductionRecordSet 
          read(DataInputStream input, MatrixCell cell,
                  Map<ReductionRecord,ReductionRecord> rrMap)
          throws IOException{
    // The records are put in the order they were written. This relies on the stream coming from
    // write, so that the array is already sorted without duplicates. A negative count makes the
    // array allocation throw.
    int size = input.readInt();
    int i = 0;
    ReductionRecordSet result = new ReductionRecordSet(size);
    while (size-->0){
      ReductionRecord rr = ReductionRecord.read(input, cell);
      // Equal records read from different sets end up as one shared object through rrMap, so later
      // identity checks such as segmentPair == compare the same instance.
      ReductionRecord rr2 = rrMap.get(rr);
      if (rr2 == null) {
        rrMap.put(rr,rr);
        result.reductionRecords[i++] = rr;
      }
      else result.reductionRecords[i++] = rr2;
    }
    return result;
  }
  //</editor-fold>
 
  //<editor-fold defaultstate="collapsed" desc=" SortedSet<ReductionRecord> Interface ">
  
  /**
   * Adds a <code>ReductionRecord</code> <code>rr</code>.
   * @param rr the <code>ReductionRecord</code> to add.
   * @return <code>true</code> iff the <code>ReductionRecord</code> has been
   * added.
   */
  public boolean add(ReductionRecord rr){
    // A negative result encodes the insertion point p as -(p+1). For example -3 means rr goes at
    // index 2, and records from 2 on shift right by one.
    int i = Arrays.binarySearch(reductionRecords, rr);
    if (i < 0){
      i = -(i+1);
      ReductionRecord[] newReductionRecords = 
              new ReductionRecord[reductionRecords.length + 1];
      System.arraycopy(reductionRecords,0,newReductionRecords,0,i);
      newReductionRecords[i] = rr;
      System.arraycopy(reductionRecords,
              i,
              newReductionRecords,
              i+1,
              reductionRecords.length - i);
      reductionRecords = newReductionRecords;
      return true;
    }
    else return false;
  }
  
  /**
   * @return the size of the set.
   */
  public int size(){ return reductionRecords.length; }
  
  /**
   * @return <code>true</code> iff the set is empty.
   */
  public boolean isEmpty(){ return size() == 0; }
  
  /**
   * Checks whether a <code>ReductionRecord</code> <code>o</code> is in
   * the set.
   * @param o the <code>ReductionRecord</code> to check.
   * @return <code>true</code> if <code>o</code> is in the set.
   */
  public boolean contains(Object o){
    // o must be comparable with the stored records, or binarySearch throws ClassCastException.
    return Arrays.binarySearch(reductionRecords,o) >= 0;
  }

  /**
   * Like {@link #contains contains}, but returns <code>true</code>
   * when <code>o</code> is a {@link ReductionRecord ReductionRecord} such
   * that there is a {@link ReductionRecord ReductionRecord} <code>rr</code>
   * in the set such that:
  * <ul>
   * <li><code>o</code> and <code>rr</code> are children of
   * the same <code>SegmentPair</code>.
   * <li> <code>o</code> and <code>rr</code> have the same 
   * <code>Inheritance</code> value.
   * <li> <code>o</code> and <code>rr</code> have the same
   * pre- and post-contexts.
   * <li><code>o</code> and <code>rr</code> have the same harmony
   * pitch classes.
   * </ul>.
   * @param o the <code>Object</code> to check for
   * @return <code>true</code> when <code>o</code> is a
   * {@link ReductionRecord ReductionRecord} satisfying the
   * conditions above.  Otherwise, returns <code>false</code>.
   */ 
  public boolean looseContains(Object o){
    if (!(o instanceof ReductionRecord)) return false;
    ReductionRecord rr1 = (ReductionRecord)o;
    Inheritance rr1I = rr1.inheritance();
    PitchSet rr1Pre = rr1.precontext();
    PitchSet rr1Post = rr1.postcontext();
    PitchClassSet rr1Harm = rr1.harmonyPCs();
    SegmentPair rr1SP = rr1.segmentPair;
    // rr0 is a probe that sorts at or before the first record of rr1's SegmentPair, so the search
    // lands at the start of that pair's run. The scan then stops at the first record of another
    // pair, which assumes each pair's records are contiguous in sort order.
    ReductionRecord rr0 = ReductionRecord.makeReductionRecord(
            rr1I,
            Harmony.emptySet(),
            rr1SP,
            rr1Pre,
            rr1Post,
            Double.POSITIVE_INFINITY);
    // The probe may match a stored record; in that case i already points at it and the scan starts
    // there.
    int i = Arrays.binarySearch(reductionRecords, rr0);
    if (i < 0) i = -(i+1);
    while (i < reductionRecords.length && reductionRecords[i].segmentPair == rr1SP){
      rr0 = reductionRecords[i++];
      if (rr1I.equals(rr0.inheritance()) &&
              rr1Pre.equals(rr0.precontext()) &&
              rr1Post.equals(rr0.postcontext()) &&
              rr1Harm.equals(rr0.harmonyPCs()) )
        return true;
    }
    return false;
  }
  
  public Iterator<ReductionRecord> iterator(){
    return new Iterator<ReductionRecord>(){
      int i = 0;
      int j = 0;
      // Removal is lazy. Live records are compacted into newReductionRecords at offset j, and [k,
      // i) is the pending run of kept records not yet copied.
      int k = 0; // removed [j,k); current position is i
      ReductionRecord[] newReductionRecords = null;
      public boolean hasNext(){
        // The compacted array is installed only once hasNext reports the end. A caller that stops
        // iterating early after a remove leaves the set unchanged.
        if (i >= reductionRecords.length){
          if (newReductionRecords != null){
            // Copies the tail after the last removal. Example: length 5 with index 1 removed gives
            // j=1, k=2, n=3, and the new length is 4.
            int n = i - k;
            System.arraycopy(
                    reductionRecords,
                    k,
                    newReductionRecords,
                    j,
                    n);
            // Copying to j+n trims the extra slots when more than one record was removed.
            reductionRecords = Arrays.copyOf(newReductionRecords, j+n);
            newReductionRecords = null;
          }
          return false;
        }
        else return true;
      }
      public ReductionRecord next(){
        if (i >= reductionRecords.length) throw new NoSuchElementException();
        return reductionRecords[i++];
      }
      public void remove(){
        // This guard does not catch two remove calls after a single next; callers must alternate
        // next and remove.
        if (i==0) throw new IllegalStateException("No previous next()");
        else if (k == i-1){ // extend [j,k)
          if (newReductionRecords == null) 
            newReductionRecords = new ReductionRecord[reductionRecords.length-1];
          k++;
        }
        else if (newReductionRecords == null){ // start [j,k)
          newReductionRecords = new ReductionRecord[reductionRecords.length-1];
          System.arraycopy(reductionRecords,0,newReductionRecords,0,i-1);
          j = i-1;
          k = i;
        }
        else{ // empty [j,k) and start a new one
          // Flushes the kept records [k, i-1) to position j and then starts a new removed block at
          // i-1.
          int n = i - k - 1;
          System.arraycopy(
                  reductionRecords,
                  k,
                  newReductionRecords,
                  j,
                  n);
          j = j+n;
          k = i;
        }
        return;
      }
    };
  }
  
  public Object[] toArray(){
    return Arrays.copyOf(reductionRecords,reductionRecords.length);
  }
  
  public <T> T[] toArray(T[] a){
    // Follows the Collection contract by padding every slot after the elements with null, not only
    // the first.
    if (a.length >= reductionRecords.length){
      System.arraycopy(reductionRecords,0,a,0,reductionRecords.length);
      Arrays.fill(a,reductionRecords.length,a.length,null);
      return a;
    }
    else
     return (T[])Arrays.copyOf(reductionRecords,reductionRecords.length,a.getClass());
  }
  
  /**
   * Removes the <code>ReductionRecord</code> <code>o</code>.
   * @param o the <code>ReductionRecord</code> to remove.
   * @return <code>true</code> iff that record was in the set.
   */
  public boolean remove(Object o){
    int i = Arrays.binarySearch(reductionRecords, o);
    if (i >= 0) {
      ReductionRecord[] newReductionRecords = 
              new ReductionRecord[reductionRecords.length - 1];
      System.arraycopy(reductionRecords,0,newReductionRecords,0,i);
      // The length is newReductionRecords.length-i, which is the count of records after index i.
      System.arraycopy(reductionRecords,i+1,newReductionRecords,i,newReductionRecords.length-i);
      reductionRecords = newReductionRecords;
      return true;
    }
    else return false;
  }
  
  /**
   * Check whether all of the elements of <code>c</code> are in the set.
   * @param c the <code>Collection</code> to check.
   * @return <code>true</code> iff all elements of <code>c</code> are in
   * the set.
   */
  public boolean containsAll(Collection<?> c){
    for (Object o:c) if (! contains(o)) return false;
    return true;
  }
  
  /**
   * Adds all the <code>ReductionRecord</code>s in <code>c</code>.
   * @param c the <code>Collection</code> of elements to add.
   * @return <code>true</code> if some new element was added.
   */
  public boolean addAll(Collection<? extends ReductionRecord> c){
    boolean result = false;
    for (ReductionRecord rr:c) if (add(rr)) result = true;
    return result;
  }
  
  /**
   * Removes all elements of the set that are not elements of <code>c</code>.
   * @param c the <code>Collection</code> of elements to keep.
   * @return <code>true</code> iff an element not in <code>c</code> was removed.
   */
  public boolean retainAll(Collection<?> c){
    boolean result = false;
    // Goes through the iterator so that all removals are done in one compaction, and hasNext at
    // the end installs it.
    Iterator<ReductionRecord> rrI = iterator();
    while (rrI.hasNext()) {
      ReductionRecord rr = rrI.next();
      if (! c.contains(rr)){
        rrI.remove();
        result= true;
      }
    }
    return result;
  }
  
  /**
   * Removes all of the elements in <code>c</code> from the set
   * @param c the <code>Collection</code> of elements to be removed.
   * @return <code>true</code> iff an element was removed.
   */
  public boolean removeAll(Collection<?> c){
    boolean result = false;
    for (Object o:c) if (remove(o)) result = true;
    return result;
  }
  
  /**
   * Removes all elements from the set.
   */
  public void clear(){ reductionRecords = new ReductionRecord[0]; }
  
  /**
   * @return the first element of the set, or <code>null</code> if the set
   * is empty.
   */
  public ReductionRecord first(){
    if (isEmpty()) return null;
    else return reductionRecords[0];
  }
  
  /**
   * Like {@link #read read}, but reads each record with
   * <code>ReductionRecord.readFromUnweighted</code>.
   * @param input the open <code>DataInputStream</code> from which to read.
   * @param cell the <code>MatrixCell</code> by which to initialize
   * the <code>ReductionRecord</code>s in the set.
   * @param rrMap the <code>Map</code> where <code>ReductionRecord</code>s
   * not in that map should be added keyed on themselves, and
   * <code>ReductionRecord</code>s in that map
   * should be replaced by their corresponding values.
   * @return the new set of reduction records.
   * @throws IOException if an error happens in reading the input.
   */
  public static ReductionRecordSet 
          readFromUnweighted(DataInputStream input, MatrixCell cell,
                  Map<ReductionRecord,ReductionRecord> rrMap)
          throws IOException{
    int size = input.readInt();
    int i = 0;
    ReductionRecordSet result = new ReductionRecordSet(size);
    while (size-->0){
      ReductionRecord rr = ReductionRecord.readFromUnweighted(input, cell);
      ReductionRecord rr2 = rrMap.get(rr);
      if (rr2 == null) {
        rrMap.put(rr,rr);
        result.reductionRecords[i++] = rr;
      }
      else result.reductionRecords[i++] = rr2;
    }
    return result;
  }
  
  /**
   * A live view of the index range [start, end) of the enclosing array. Any change to the outer
   * set leaves the bounds stale, and the view itself is read-only except through its iterator.
   */
  public class ReductionRecordSubSet implements SortedSet<ReductionRecord>{
    
    int start; // First element, unless the set is empty
    int end; // One beyond last element, even if the set is empty.
    
    ReductionRecordSubSet(SegmentPair sp){
      // These probes are chosen to sort before and after every record of sp, bracketing that
      // pair's records. An exact hit on the upper probe means the record belongs inside, so end
      // steps past it.
      start = Arrays.binarySearch(reductionRecords, 
              ReductionRecord.makeReductionRecord(
                Inheritance.EITHER, PitchClassSet.emptySet(),
                sp, null,null, Double.POSITIVE_INFINITY));
      end = Arrays.binarySearch(reductionRecords, 
              ReductionRecord.makeReductionRecord(
                Inheritance.BOTH, PitchClassSet.universalSet(),
                sp, 
                PitchSet.universalSet(), 
                PitchSet.universalSet(), 
                Double.NEGATIVE_INFINITY));
      if (start < 0) start = -(start+1);
      if (end < 0) end = -(end+1);
      else end++;
    }
    
    ReductionRecordSubSet(ReductionRecord from, ReductionRecord to){
      start = Arrays.binarySearch(reductionRecords, from);
      end = Arrays.binarySearch(reductionRecords, to);
      if (start < 0) start = -(start+1);
      if (end < 0) end = -(end+1);
    }
    
    ReductionRecordSubSet(int from, ReductionRecord to) {
      start = from;
      end = Arrays.binarySearch(reductionRecords, to);
      if (end < 0) end = -(end+1);
    }
    
    ReductionRecordSubSet(ReductionRecord from, int to) {
      start = Arrays.binarySearch(reductionRecords,from);
      end = to;
      if (start < 0) start = -(start+1);
    }
    
    public boolean add(ReductionRecord rr){
      throw new UnsupportedOperationException("Cannot add to this subset");
    }
    
    public int size(){ return end - start; }
    
    public boolean isEmpty(){ return size() == 0; }

    public void clear(){
      throw new UnsupportedOperationException("Cannot clear this subset"); 
    }

    public ReductionRecord first(){
      if (isEmpty()) return null;
      else return reductionRecords[start];
    }

    public Iterator<ReductionRecord> iterator(){
      return new Iterator<ReductionRecord>(){
        int i = start;
        int j = 0;
        int k = 0; // removed [j,k); current position is i
        ReductionRecord[] newReductionRecords = null;
        public boolean hasNext(){
          if (i >= end){
            if (newReductionRecords != null){
              // The copy runs to the end of the whole array, not just end, so that records beyond
              // the subset are kept. end shrinks by the number of records removed.
              int n = reductionRecords.length - k;
              int newLength = j+n;
              end -= reductionRecords.length - newLength;
              System.arraycopy(
                      reductionRecords,
                      k,
                      newReductionRecords,
                      j,
                      n);
              reductionRecords = Arrays.copyOf(newReductionRecords, newLength);
              newReductionRecords = null;
            }
            return false;
          }
          else return true;
        }
        public ReductionRecord next(){
          if (i >= end) throw new NoSuchElementException();
          return reductionRecords[i++];
        }
        public void remove(){
          // Compares to start, not 0, because this iterator begins partway into the array.
          if (i==start) throw new IllegalStateException("No previous next()");
          else if (k == i-1){ // extend [j,k)
            if (newReductionRecords == null) 
              newReductionRecords = new ReductionRecord[reductionRecords.length-1];
            k++;
          }
          else if (newReductionRecords == null){ // start [j,k)
            newReductionRecords = new ReductionRecord[reductionRecords.length-1];
            // Everything before index i-1 is copied, including records ahead of start.
            System.arraycopy(reductionRecords,0,newReductionRecords,0,i-1);
            j = i-1;
            k = i;
          }
          else{ // empty [j,k) and start a new one
            int n = i - k - 1;
            System.arraycopy(
                    reductionRecords,
                    k,
                    newReductionRecords,
                    j,
                    n);
            j = j+n;
            k = i;
          }
          return;
        }
      };
    }

    public Object[] toArray(){
      return Arrays.copyOfRange(reductionRecords,start,end);
    }

    public <T> T[] toArray(T[] a){
      if (a.length >= size()){
        System.arraycopy(reductionRecords,start,a,0,size());
        Arrays.fill(a,size(),a.length,null);
        return a;
      }
      else
       return (T[])Arrays.copyOfRange(
               reductionRecords,start,end,a.getClass());
    }

    public boolean remove(Object o){
      throw new UnsupportedOperationException("Cannot remove from this subset");
    }

    public ReductionRecordSubSet subSet(ReductionRecord from, ReductionRecord to){
      ReductionRecordSubSet result = 
              new ReductionRecordSubSet(
                      from,to);
      // The new bounds are searched across the whole array, so they are checked against this
      // view's range.
      if (result.start < start || result.end > end)
        throw new IllegalArgumentException("Outside subset range");
      return result;
    }

    public SortedSet<ReductionRecord> headSet(ReductionRecord to){
      ReductionRecordSubSet result = 
              new ReductionRecordSubSet(start,to);
      if (result.end > end) 
        throw new IllegalArgumentException("Outside subset range");
      else return result;
    }

    public SortedSet<ReductionRecord> tailSet(ReductionRecord from){
      ReductionRecordSubSet result = 
              new ReductionRecordSubSet(from,end);
      if (result.start < start) 
        throw new IllegalArgumentException("Outside subset range");
      else return result;
    }
    
    public ReductionRecord last(){
      if (isEmpty()) return null;
      else return reductionRecords[end-1];
    }

    public boolean containsAll(Collection<?> c){
      for (Object o:c) if (! contains(o)) return false;
      return true;
    }

    public boolean addAll(Collection<? extends ReductionRecord> c){
      throw new UnsupportedOperationException("Cannot add to this subset");
    }

    public boolean retainAll(Collection<?> c){
      throw new UnsupportedOperationException("Cannot remove from this subset");
    }

    public boolean removeAll(Collection<?> c){
      throw new UnsupportedOperationException("Cannot remove from this subset");
    }
    
    public Comparator<? super ReductionRecord> comparator(){
      return ReductionRecordSet.this.comparator();
    }
    public boolean contains(Object o){
      int i = Arrays.binarySearch(reductionRecords,o);
      // An index in range means o is both present and inside the view.
      return i>=start && i<end;
    }   
  }
  
  /**
   * Orders by size first, then compares records one by one. This is consistent with the sorted
   * storage, since equal sets iterate in the same order.
   */
  public int compareTo(ReductionRecordSet rrs){
	  int thisSize = size();
	  int cpmSize = rrs.size();
	  if (thisSize < cpmSize) return -1;
	  else if (cpmSize < thisSize) return 1;
	  Iterator<ReductionRecord> thisI = iterator();
	  Iterator<ReductionRecord> rrsI = rrs.iterator();
	  int i;
	  while (thisI.hasNext()){
		  i = thisI.next().compareTo(rrsI.next());
		  if (i != 0) return i;
	  }
	  return 0;
  }
  
  public Comparator<? super ReductionRecord> comparator(){
    return new Comparator<ReductionRecord>(){
      public int compare(ReductionRecord a, ReductionRecord b){
        return a.compareTo(b);
      }
    };
  }
  
  public ReductionRecordSubSet subSet(ReductionRecord from, 
          ReductionRecord to){
    return new ReductionRecordSubSet(from,to);
  }
  
  ReductionRecordSubSet subset(SegmentPair sp){
    return new ReductionRecordSubSet(sp);
  }
  
  public SortedSet<ReductionRecord> headSet(ReductionRecord to){
    return new ReductionRecordSubSet(0,to);
  }
  
  public SortedSet<ReductionRecord> tailSet(ReductionRecord from){
    return new ReductionRecordSubSet(from,reductionRecords.length);
  }
  
  public ReductionRecord last(){
    if (isEmpty()) return null;
    else return reductionRecords[reductionRecords.length-1];
  }
  
  //</editor-fold>
}
