package norvaren;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * A MaximalPitchSetSet is a set of PitchSets that are its
 * maximal elements.
 * The constructors and add method assume that the set is valid.
 * The contains and containsAll methods only work for a single valid
 * PitchSet. 
 */
public class MaximalPitchSetSet implements Set<PitchSet>, Cloneable, Serializable {

  /**
   * Changing this breaks reading of previously serialized instances.
   */
  private static final long serialVersionUID = 7L;
  
  /**
   * The PitchSets in this.
   * They are in ascending order.
   */
  PitchSet[] pitchSets = new PitchSet[0];
  
  /**
   * Constructs an empty set.
   */
  MaximalPitchSetSet() {};
  
  /**
   * Constructs a MaximalPitchSetSet with the given PitchSets inside.
   * All members of <tt>c</tt> must be maximal and distinct.
   * @param c the given PitchSets
   */
  MaximalPitchSetSet(Collection<? extends PitchSet> c) {
    this();
    addAll(c);
  }
  
  @Override
  public boolean equals(Object o) {
    if (o instanceof MaximalPitchSetSet) {
      MaximalPitchSetSet mpss = (MaximalPitchSetSet) o;
      if (pitchSets.length != mpss.pitchSets.length) {
        return false;
      }
      for (int i = 0; i < pitchSets.length; i++) {
        if (!pitchSets[i].equals(mpss.pitchSets[i])) {
          return false;
        }
      }
      return true;
    }
    return false;
  }

  @Override
  public int hashCode() {
    int hash = 7;
    hash = 53 * hash + (this.pitchSets != null ? Arrays.hashCode(this.pitchSets) : 0);
    return hash;
  }

  /**
   * Adds <tt>ps</tt> to this and returns true if <tt>ps</tt> is
   * not a subset of any member of this.
   * @pre this does not contain <tt>ps</tt> or any subset of it.
   * @param ps the PitchSet to add
   * @return true if it was successfully added, false if <tt>ps</tt> was 
   *         not valid to add
   */
  @Override
  public boolean add(PitchSet ps) {
    // j starts at the last slot of a one-longer array; the array is filled from the top down and
    // trimmed afterwards.
    int j = pitchSets.length;
    int i = j - 1;
    PitchSet[] newPitchSets = new PitchSet[j + 1];
    PitchSet ps2 = null;
    // Copy bigger existing pitch sets to newPitchSets, 
    // stopping at the first one that's <= ps.
    boolean b = true;
    // Walking down from the largest, any member containing ps means ps is not maximal and nothing
    // changes.
    while (b && i >= 0) {
      ps2 = pitchSets[i--];
      if (ps2.containsAll(ps)) {
        return false;
      }
      if (ps.compareTo(ps2) > 0) {
        b = false;
      }
      else {
        newPitchSets[j--] = ps2;
      }
    }
    // Put ps into newPitchSets,
    // and put ps2 below it if ps can't contain it.
    newPitchSets[j--] = ps;
    // ps2 is the first member below ps; it is kept only if ps does not swallow it.
    if (!b && !ps.containsAll(ps2)) {
      newPitchSets[j--] = ps2;
    }
    // Copy from i to j only if ps can't contain the pitch set.
    while (i >= 0) {
      ps2 = pitchSets[i--];
      if (!ps.containsAll(ps2)) {
        newPitchSets[j--] = ps2;
      }
    }
    // j is -1 only if nothing was dropped; otherwise the unused low slots are cut off, e.g. 3
    // members with one swallowed leaves slot 0 unused.
    if (j == -1) {
      pitchSets = newPitchSets;
    }
    else {
      pitchSets = Arrays.copyOfRange(newPitchSets, j + 1, newPitchSets.length);
    }
    return true;
  }

  /**
   * Tests if an equal or super set of <tt>ps</tt> is in this.
   * It stops as soon as it finds a surely too small pitch set.
   * @param ps the PitchSet to test for
   * @return true if an equal or super set is in this
   */
  boolean containsEqualOrSuper(PitchSet ps) {
    // The empty set is a subset of everything, so it counts as contained even when this is empty.
    if (ps.isEmpty()) {
      return true;
    }
    int n = ps.size();
    for (int i = pitchSets.length - 1; i >= 0; i--) {
      PitchSet ps2 = pitchSets[i];
      // This early stop assumes the ascending order puts smaller sets lower; a smaller set can
      // never contain ps.
      if (ps2.size() < n) {  // We have passed all possible supersets.
        return false;
      }
      if (ps2.containsAll(ps)) {
        return true;
      }
    }
    return false;
  }
  
  @Override
  public int size() {
    return pitchSets.length;
  }

  @Override
  public boolean isEmpty() {
    return size() == 0;
  }

  @Override
  public boolean contains(Object o) {
    // o had better be a PitchSet, but if it isn't
    // Arrays.binarySearch will throw an exception.
    return Arrays.binarySearch(pitchSets, o) >= 0;
  }

  @Override
  public Iterator<PitchSet> iterator() {
    return new Iterator<PitchSet>() {
      int i = 0;
      @Override
      public boolean hasNext() {
        return i < pitchSets.length;
      }

      @Override
      public PitchSet next() {
        return pitchSets[i++];
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException("Not supported.");
      }

    };
  }

  @Override
  public Object[] toArray() {
    return Arrays.copyOf(pitchSets, pitchSets.length);
  }

  @Override
  public <T> T[] toArray(T[] a) {
    if (a.length >= pitchSets.length) {
      System.arraycopy(pitchSets, 0, a, 0, pitchSets.length);
      // Slots past the copied elements are nulled, unlike the Collection contract, which only
      // requires the one just after them.
      Arrays.fill(a, pitchSets.length, a.length, null);
      return a;
    }
    else {
      return (T[]) Arrays.copyOf(pitchSets, pitchSets.length, a.getClass());
    }
  }

  @Override
  public boolean remove(Object o) {
    throw new UnsupportedOperationException("Not supported.");
  }

  @Override
  public boolean containsAll(Collection<?> c) {
    for (Object o : c) {
      if (!contains(o)) {
        return false;
      }
    }
    return true;
  }

  @Override
  public boolean addAll(Collection<? extends PitchSet> c) {
    boolean result = false;
    for (PitchSet ps : c) {
      if (add(ps)) {
        result = true;
      }
    }
    return result;
  }

  @Override
  public boolean retainAll(Collection<?> c) {
    throw new UnsupportedOperationException("Not supported.");
  }

  @Override
  public boolean removeAll(Collection<?> c) {
    throw new UnsupportedOperationException("Not supported.");
  }

  @Override
  public void clear() {
    pitchSets = new PitchSet[0];
  }

  @Override
  public MaximalPitchSetSet clone () {
    MaximalPitchSetSet result;
    try {
      // The shallow copy shares the array, so it is replaced below with one holding cloned
      // PitchSets.
      result = (MaximalPitchSetSet) super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new RuntimeException("Unexpected CloneNotSupportedException", ex);
    }
    result.pitchSets = new PitchSet[pitchSets.length];
    for (int i = 0; i < pitchSets.length; i++) {
      result.pitchSets[i] = pitchSets[i].clone();
    }
    return result;
  }
}
