/*
 * Keeps MinimalPitchSetSet values in an array sorted by compareTo, so contains can binary-search,
 * and prunes entries by looserOrEqual as each one is added. Each successful add replaces the array
 * rather than changing it. Removal is refused except through clear, and clone copies every
 * element.
 */
package norvaren;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class RequiredContextSet implements Set<MinimalPitchSetSet>, Serializable, Cloneable {

  private static final long serialVersionUID = 7L;
  
  /**
   * Sorted ascending by compareTo; starts empty and is never null.
   */
  MinimalPitchSetSet[] pitchSetSets = new MinimalPitchSetSet[0];

  RequiredContextSet() {
  }

  RequiredContextSet(Collection<? extends MinimalPitchSetSet> c) {
    this();
    addAll(c);
  }

  @Override
  public boolean add(MinimalPitchSetSet mpss) {
    // Scans from the end and shifts larger elements to the back of an array one slot longer. It
    // rejects mpss if mpss is looserOrEqual any element met up to and including the first smaller
    // one, then copies the smaller ones, dropping those that are looserOrEqual mpss. E.g. adding B
    // to [A,C], with A<B<C and no looseness, puts C at 2, B at 1 and A at 0, leaving j=-1.
    int j = pitchSetSets.length;
    int i = j-1;
    MinimalPitchSetSet[] newPitchSetSets = new MinimalPitchSetSet[j+1];
    MinimalPitchSetSet mpss2 = null;
    boolean b = true; // mpss still *after* last known element of newPitchSetSets?
    while (b && i >= 0) {
      mpss2 = pitchSetSets[i--];
      if (mpss.looserOrEqual(mpss2)) {
        return false;
      }
      if (mpss.compareTo(mpss2) > 0) {
        b = false;
      }
      else {
        newPitchSetSets[j--] = mpss2;
      }
    }
    newPitchSetSets[j--] = mpss;
    if (!b && !mpss2.looserOrEqual(mpss)) {
      newPitchSetSets[j--] = mpss2;
    }
    while (i >= 0) {
      mpss2 = pitchSetSets[i--];
      if (!mpss2.looserOrEqual(mpss)) {
        newPitchSetSets[j--] = mpss2;
      }
    }
    // j is -1 only when nothing was dropped; otherwise the unused front slots are cut off.
    if (j == -1) {
      pitchSetSets = newPitchSetSets;
    }
    else {
      pitchSetSets = Arrays.copyOfRange(newPitchSetSets, j+1, newPitchSetSets.length);
    }
    return true;
  }

  @Override
  public int size() {return pitchSetSets.length;}

  @Override
  public boolean isEmpty() {return size() == 0;}

  /**
   * Correct only because add keeps the array sorted by compareTo.
   */
  @Override
  public boolean contains(Object o) {return Arrays.binarySearch(pitchSetSets, o) >= 0;}

  @Override
  public Iterator<MinimalPitchSetSet> iterator() {
    return new Iterator<MinimalPitchSetSet>() {
      // Reads the pitchSetSets field on each call, so an add during iteration moves the iterator
      // onto the new array at the same index.
      int i = 0;

      @Override
      public boolean hasNext() {return i < pitchSetSets.length;}

      @Override
      public MinimalPitchSetSet next() {
        return pitchSetSets[i++];
      }

      @Override
      public void remove() {throw new UnsupportedOperationException("Not supported.");}
    };
  }

  @Override
  public Object[] toArray() {return Arrays.copyOf(pitchSetSets, pitchSetSets.length);}

  @Override
  public <T> T[] toArray(T[] a) {
    if (a.length >= pitchSetSets.length) {
      System.arraycopy(pitchSetSets, 0, a, 0, pitchSetSets.length);
      Arrays.fill(a, pitchSetSets.length, a.length, null);
      return a;
    }
    else {
      return (T[]) Arrays.copyOf(pitchSetSets, pitchSetSets.length, a.getClass());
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
  public boolean addAll(Collection<? extends MinimalPitchSetSet> c) {
    boolean result = false;
    for (MinimalPitchSetSet ps : c) {
      if (add(ps)) {
        result = true;
      }
    }
    return result;
  }

  @Override
  public boolean retainAll(Collection<?> c) {throw new UnsupportedOperationException("Not supported.");}

  @Override
  public boolean removeAll(Collection<?> c) {throw new UnsupportedOperationException("Not supported.");}

  @Override
  public void clear() {
    pitchSetSets = new MinimalPitchSetSet[0];
  }

  // shallow copy not allowed:
  @Override
  public RequiredContextSet clone() {
    RequiredContextSet result;
    try {
      result = (RequiredContextSet) super.clone();
    }
    catch (CloneNotSupportedException ex) {
      throw new RuntimeException("Unexpected CloneNotSupportedException", ex);
    }
    // Each element is cloned, so changes to one set's MinimalPitchSetSet objects do not reach the
    // copy.
    result.pitchSetSets = new MinimalPitchSetSet[pitchSetSets.length];
    for (int i=0; i<pitchSetSets.length; i++) {
      result.pitchSetSets[i] = pitchSetSets[i].clone();
    }
    return result;
  }

}
