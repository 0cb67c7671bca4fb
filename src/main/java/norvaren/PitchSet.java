package norvaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.TreeSet;

/**
 * Set of Pitches stored as one 64-bit mask over midi 29..92, with a cached element count kept in
 * step with the mask by every mutator.
 */
public class PitchSet implements Set<Pitch>, Comparable<PitchSet>, Cloneable, Writeable  {
    /**
     * Interning table: equal sets map to one shared instance, keyed by value because equals and
     * hashCode use only the mask.
     */
    private static Map<PitchSet,PitchSet> exemplarMap = new HashMap<>();
    
    /** Constructor of empty set. */
    public static PitchSet emptySet() {
        return new PitchSet();
    }
    
    /**
     * Constructor of universal set.
     * 
     * @return a PitchSet containing all Pitches from minPitch() to maxPitch().
     */
    public static PitchSet universalSet() {
        PitchSet ps = new PitchSet();
        // All 64 bits set covers midi 29 through 92; size is set directly rather than counted.
        ps.value = 0xFFFFFFFFFFFFFFFFL;
        ps.size = 64;
        return ps;
    }        
    
    /**
     * Find an exemplar of this PitchSet.
     * 
     * @param ps PitchSet that may be cloned to obtain exemplar of this PitchSet.
     * @return exemplar of PitchSet equal to 'ps'.
     */
    public static PitchSet getExemplar(PitchSet ps) {
//<editor-fold defaultstate="collapsed" desc="getExemplar">
        PitchSet result = exemplarMap.get(ps);
        if (result == null) {
            // Clone before storing so later changes to the caller's set cannot alter the interned
            // key.
            result = ps.clone();
            exemplarMap.put(result, result);
        }
        return result;
//</editor-fold>
    }        

    // Pitch sets are represented as 64-bit longs named 'value'.  A pitch is
    // in this set iff its bit is 1.  The Pitch with midi code m is
    // represented as bit (m-29) -- that is, starting with the low bit and
    // counting up.    
    protected static long bitsetFromMidi(int midi) {
        // No range check: Java masks a long shift count to six bits, so midi 93 wraps to bit 0 and
        // midi 28 to bit 63, silently aliasing other pitches. Example: midi 60 gives 1L << 31.
        return 1L << (midi-29);
    }        

    /** True for midi 29..92, the pitches that have a bit of their own. */
    protected static boolean representable(int midi) {
        return midi >= 29 && midi <= 92;
    }

    long value;
    short size;

    /** Lowest representable Pitch.
     * 
     * @return the lowest representable Pitch.
     */
    public static Pitch minPitch() {
        return new Pitch(29);
    }
    
    /** Highest representable Pitch.
     * 
     * @return the highest representable Pitch.
     */
    public static Pitch maxPitch() {
        return new Pitch(92);
    }
           
    /**
     * Default (0-arg) constructor.
     * 
     * Initialize 'value' and 'size'.
     */
    public PitchSet() {
//<editor-fold defaultstate="collapsed" desc="norvaren.PitchSet.PitchSet()">
        value = 0L; size = 0;
//</editor-fold>
    }        

    /**
     * Empty set.
     * 
     * @param r Rest, used only to distinguish this from PitchSet(Pitch).
     */
    public PitchSet(Rest r) { this(); }
    
    /**
     * PitchSet containing a single pitch.
     * 
     * @param p Pitch to put in new PitchSet.
     */
    public PitchSet(Pitch p) {
//<editor-fold defaultstate="collapsed" desc="norvaren.PitchSet.PitchSet(Pitch)">
        if (p == null || !representable(p.toMidi())) {
            value = 0L;
            size = 0;
        } else {
            value = bitsetFromMidi(p.toMidi());
            size = 1;
        }
//</editor-fold>
    }        
    
    /**
     * Size is recomputed from the mask, so any 64-bit pattern, including one read from a stream,
     * gives a consistent size.
     */
    PitchSet(long l) { 
//<editor-fold defaultstate="collapsed" desc="norvaren.PitchSet.PitchSet(long)">
        value = l; calculateSize(); 
//</editor-fold>
    }    

    @Override
    public int size() { return size; }

    @Override
    public Pitch[] toArray() {
//<editor-fold defaultstate="collapsed" desc="norvaren.PitchSet.toArray()">
        Pitch[] result = new Pitch[size];
        int i = 0;
        for (Pitch p: this) { result[i++] = p; }
        return result;
//</editor-fold>
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T[] toArray(T[] a) {
//<editor-fold defaultstate="collapsed" desc="norvaren.PitchSet.toArray(T[])">
        if (a.length < size) {
                // A larger array is allocated with the caller's component type when the given one
                // is too short, as the Set contract requires.
                a = (T[])java.lang.reflect.Array.
                    newInstance(a.getClass().getComponentType(), size);
        }
        int i=0;
        for (Pitch p: this) { a[i++] = (T) p; }
        // Every slot after the last pitch is nulled, not just the first.
        for (; i < a.length; i++) { a[i] = null; }
        return a;
//</editor-fold>
    }

    /**
     * Counts set bits sixteen at a time using a per-nibble table. Example: value 0x13 gives
     * sizes[3] + sizes[1] = 2 + 1 = 3.
     */
    private void calculateSize() {
//<editor-fold defaultstate="collapsed" desc="calculateSize()">
        // Bit counts of each 4-bit nibble value
        int[] sizes = {0,1,1,2,1,2,2,3,1,2,2,3,2,3,3,4};
        size = 0;
        for (int i = 0; i < 64; i+=16) {
            // The unsigned shift and narrowing to short keep just the 16 bits being counted; the
            // nibble masks then drop sign extension.
            short v = (short)(value >>> i);
            if (v != 0) {
                size += sizes[v & 0xF] + sizes[(v >>> 4) & 0xF] + 
                        sizes[(v >>> 8) & 0xF] + sizes[(v >>> 12) & 0xF];
            }
        }
//</editor-fold>
    }
    
    public boolean isEmpty() { return value == 0L; }
    public boolean isUniversal() { return size == 64; }
    public boolean contains(Object o) {
//<editor-fold defaultstate="collapsed" desc="norvaren.PitchSet.contains(Object)">
        if (o instanceof Pitch) {
            int midi = ((Pitch) o).toMidi();
            // Out-of-range pitches are rejected here because bitsetFromMidi would otherwise wrap
            // onto a different bit.
            if (!representable(midi))
                return false;
            return (bitsetFromMidi(midi) & value) != 0L;
        } else { return false; }
//</editor-fold>
    }

    @Override    
    public Iterator<Pitch> iterator() {
//<editor-fold defaultstate="collapsed" desc="norvaren.PitchSet.iterator()">
        return new Iterator<Pitch>() {
            int midi = 29;
            // Iterates over a copy of the mask, so removals through this iterator do not disturb
            // the walk.
            long v = value;
            int lastmidi = -1;

            @Override public boolean hasNext() { return v != 0L; }

            @Override
            public Pitch next() { 
                if (hasNext()) {
                    // Skips clear bits up to the next member; hasNext has already ensured one
                    // exists, so this loop ends.
                    while ((v & 1L) == 0L) { v >>>= 1; midi++; }
                    lastmidi = midi;
                    v >>>= 1; midi++;
                    return new Pitch(lastmidi);
                } else {
                    lastmidi = -1;
                    throw new NoSuchElementException();
                }        
            }

            @Override
            public void remove() {
                // lastmidi is reset after each remove, so a second remove without next fails as
                // the Iterator contract requires.
                if (lastmidi == -1) { throw new IllegalStateException(); }
                value &= ~bitsetFromMidi(lastmidi);
                size--;
                lastmidi = -1;
            }
        };
//</editor-fold>
    }
    
    public Pitch lowest() {
//<editor-fold defaultstate="collapsed" desc="norvaren.PitchSet.lowest()">
        if (value == 0L) { return null; }
        else {
            int midi = 29;
            long v = value;
            while ((v & 1L) == 0L) { v >>= 1; midi++; }
            return new Pitch(midi);
        }
//</editor-fold>
    }

    public Pitch highest() {
//<editor-fold defaultstate="collapsed" desc="norvaren.PitchSet.highest()">
        if (value == 0L) { return null; }
        else {
            int midi = 92;
            long v = value;
            // Scans down from the top bit, which corresponds to midi 92.
            while ((v & 0x8000000000000000L) == 0L) { v <<= 1; midi--; }
            return new Pitch(midi);
        }
//</editor-fold>
    }

    @Override
    public boolean add(Pitch p) {
//<editor-fold defaultstate="collapsed" desc="norvaren.PitchSet.add(Pitch)">
        if (p == null) { return false; }
        int midi = p.toMidi();
        if (!representable(midi)) { return false; }
        long pcv = bitsetFromMidi(midi);
        // An already-present pitch leaves the set and size unchanged and returns false.
        if ((value & pcv) != 0L) { return false; }
        else { 
            value |= pcv; 
            size++; 
            return true; 
        }
//</editor-fold>
    }    

    @Override
    public boolean remove(Object o) {
//<editor-fold defaultstate="collapsed" desc="norvaren.PitchSet.remove(Object)">
        if (o instanceof Pitch) {
            int midi = ((Pitch) o).toMidi();
            if (!representable(midi)) { return false; }
            long pcv = bitsetFromMidi(midi);
            if ((value & pcv) == 0L) { return false; }
            else { value &= ~pcv; size--; return true; }
        } else { return false; }
//</editor-fold>
    }

    @Override
    public boolean containsAll(Collection<?> c) {
//<editor-fold defaultstate="collapsed" desc="norvaren.PitchSet.containsAll(Collection<?>)">
        if (c instanceof PitchSet) {
            PitchSet pset = (PitchSet) c;
            // Subset test in one mask operation: every bit of the argument must also be set here.
            return ((pset.value & value) == pset.value);
        } else {
            for (Object o: c) {
                if (!contains(o)) return false;
            }
            return true;
        }
//</editor-fold>
    }

    @Override
    public boolean addAll(Collection<? extends Pitch> c) {
//<editor-fold defaultstate="collapsed" desc="norvaren.PitchSet.addAll(Collection<? extends Pitch>)">
        if (c instanceof PitchSet) {
            long oldval = value;
            // Bulk union by OR; size is recounted only when the mask actually changed.
            value |= ((PitchSet)c).value;
            if (oldval != value) { 
                calculateSize();
                return true;
            } else {
                return false;
            }
        } else {
            boolean result = false;
            // add is called first so the || does not short-circuit it once result is true.
            for (Pitch p: c) { result = add(p) || result; }
            return result;
        }
//</editor-fold>
    }

    /** Faster when the argument is a PitchSet. */
    @Override
    public boolean removeAll(Collection<?> c) {
//<editor-fold defaultstate="collapsed" desc="norvaren.PitchSet.removeAll(Collection<?>)">
        if (c instanceof PitchSet) {
            long oldval = value;
            // Bulk difference clears the argument's bits; size is recounted only on change.
            value &= ~((PitchSet)c).value;
            if (oldval != value) { 
                calculateSize();
                return true;
            } else {
                return false;
            }
        } else {
            boolean result = false;
            for (Object o: c) { result = remove(o) || result; }
            return result;
        }
//</editor-fold>
    }

    /**
     * Remove from this PitchSet the elements that are not in the argument.
     * 
     * @param c PitchSet will be intersected with c.
     * @return true if PitchSet has changed; false otherwise.
     */
    @Override
    public boolean retainAll(Collection<?> c) {
//<editor-fold defaultstate="collapsed" desc="norvaren.PitchSet.retainAll(Collection)">
        if (c instanceof PitchSet) {
            long oldval = value;
            value &= ((PitchSet)c).value;
            if (oldval != value) { 
                calculateSize();
                return true;
            } else {
                return false;
            }
        } else {
            boolean result = false;
            // Removal here goes through remove, not the iterator, which walks its own copy of the
            // mask, so the loop still visits each original member.
            for (Pitch p: this) { 
                if (!c.contains(p)) result = remove(p) || result; 
            }
            return result;
        }
//</editor-fold>
    }

    @Override
    public void clear() { value = 0L; size = 0; }
    
    @Override
    public PitchSet clone() { 
//<editor-fold defaultstate="collapsed" desc="norvaren.PitchSet.clone()">
        try {
            // A shallow copy is complete because the state is just two primitives.
            return (PitchSet) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException("Unexpected CloneNoteSupportedException", ex);
        }
//</editor-fold>
    }
    
    @Override    
    public boolean equals(Object obj) {
//<editor-fold defaultstate="collapsed" desc="norvaren.PitchSet.equals(Object)">
        if (obj instanceof PitchSet) {
            return ((PitchSet)obj).value == this.value;
        } else if (obj instanceof Set) {
            // Compares with any other Set by size and membership, so a HashSet of the same Pitches
            // is equal.
            Set<Object> s = (Set<Object>) obj;
            if (s.size() != size()) { return false; }
            else {
                for (Object o: s) {
                    if (!((o instanceof Pitch) && contains((Pitch)o))) { return false; }
                }
                return true;
            }
        } else { return false; }
//</editor-fold>
    }
    
    @Override
    public int hashCode() { return (int) ((value >> 32) + (value & ~0L)); }

    /**
     * Comparison ordering PitchSets.  
     * 
     * First, set with lower size comes first.  In identical-size sets compare 
     * value of long bitset.
     * 
     * @param ps New PitchSet.
     * @return  -1, 0, or 1 depending on whether this PitchSet precedes, equals, 
     * or follows the argument. 
     */    
  @Override
  public int compareTo(PitchSet ps) {
//<editor-fold defaultstate="collapsed" desc="norvaren.PitchSet.compareTo(PitchSet)">
        return (this.size < ps.size ? -1 : this.size > ps.size ? 1 : 
                this.value < ps.value ? -1 : this.value > ps.value ? 1 : 0);
//</editor-fold>
    }
  
  @Override 
  public String toString() {
//<editor-fold defaultstate="collapsed" desc="norvaren.PitchSet.toString()">
          Iterator<Pitch> i = iterator();

          if (i.hasNext()) {
              StringBuffer sb = new StringBuffer("[");
              while (true) {
                  sb.append(i.next().toString());
                  if (! i.hasNext()) { break; }
                  sb.append(",");
              }
              sb.append("]");
              return sb.toString();
          }
          return "[]";
//</editor-fold>
    }
  
  /**
   * Intersection as a new PitchSet (does not change the arg).
   * 
   * @param ps2 PitchSet to intersect with this PitchSet.
   * @return intersection of this and arg.
   */
  public PitchSet intersection(PitchSet ps2) {
//<editor-fold defaultstate="collapsed" desc="norvaren.PitchSet.intersection(PitchSet)">
        PitchSet result = clone(); 
        result.retainAll(ps2); 
        return result;
//</editor-fold>
    }
  
  /**
   * Union as a new PitchSet (does not change the arg).
   * 
   * @param ps2 PitchSet to union with this PitchSet.
   * @return union of this and arg.
   */
  public PitchSet union(PitchSet ps2) {
//<editor-fold defaultstate="collapsed" desc="norvaren.PitchSet.union(PitchSet)">
        PitchSet result = clone(); 
        result.addAll(ps2); 
        return result;
//</editor-fold>
    }
  
  /** All non-empty subsets of this PitchSet. */
  Set<PitchSet> powerSet() {
//<editor-fold defaultstate="collapsed" desc="norvaren.PitchSet.powerSet()">
        if (size > 0) {
            // A set of n pitches has 2^n - 1 non-empty subsets. Example: 3 pitches give 7 slots.
            PitchSet pss[] = new PitchSet[(1 << size)-1];
            addPowerSet(pss,toArray(),size-1);
            return new TreeSet<>(Arrays.asList(pss));
        } else {
            return new TreeSet<>();
        }
//</editor-fold>
    }
    /**
     * Fills slots 0..2^(i+1)-2 with the non-empty subsets of pitches[0..i] and returns the next
     * free index. Each level copies the earlier subsets with pitches[i] added, then adds the
     * singleton.
     */
    private int addPowerSet(PitchSet[] powerSet, Pitch[] pitches, int i) {
//<editor-fold defaultstate="collapsed" desc="addPowerSet(PitchSet[],Pitch[],int)">
        Pitch p = pitches[i];
        int j;
        if (i > 0) {
            int k = addPowerSet(powerSet,pitches,i-1);
            j = k;
            // Writes slots k..2k-1 from slots 0..k-1; the singleton then goes in slot 2k - 1 + 1 =
            // 2k. Example: k = 1 fills slot 1 from slot 0, then slot 2 gets {p}.
            while (j < k*2) {
                powerSet[j] = powerSet[j-k].clone();
                powerSet[j].add(p);
                j++;
            }
        } else {
            j = 0;
        }
        powerSet[j] = new PitchSet(p);
        return j+1;
//</editor-fold>
    }

    @Override
    public void write(DataOutputStream output) throws IOException {
        // Only the mask is written; read rebuilds the size from it.
        output.writeLong(value);
    }
    
    public static PitchSet read(DataInputStream input) throws IOException {
        return new PitchSet(input.readLong());
    }
}
