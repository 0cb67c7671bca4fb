/*
 * Presents a set of notes as two pitch sets, one of untied pitches and one of pitches tied from
 * the previous cell. Set operations between two SNoteSet objects therefore reduce to PitchSet
 * operations, and Note objects are built only when iterated. Rests are never stored yet are always
 * reported as contained, which equals must allow for. The set also answers whether its pitches
 * cover a required context, and it is written and read as the two pitch sets in a fixed order.
 */
package norvaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

public class SNoteSet implements Set<SNote>, Comparable<SNoteSet>, Cloneable, Writeable {

  PitchSet noTiePitches;    // pitches with no tie before them
  PitchSet beforeTiePitches;// pitches tied *to* cell before

  // constructor for empty set
  public SNoteSet() {
    noTiePitches = new PitchSet();
    beforeTiePitches = new PitchSet();
  }

  /**
   * Rests, and notes with a tie other than NONE or BEFORE, are left out without error.
   */
  public SNoteSet(Collection<? extends SNote> notes) {
    noTiePitches = new PitchSet();
    beforeTiePitches = new PitchSet();
    for (SNote sn : notes) {
      if (sn instanceof Note) {
        Note n = (Note) sn;
        switch (n.getTie()) {
          case NONE:
            noTiePitches.add(n.getPitch());
            break;
          case BEFORE:
            beforeTiePitches.add(n.getPitch());
            break;
        }
      }
    }
  }

  // "internal constructor": from nt and bt
  // NO ERROR CHECK (see constructor above with collection as argument)
  SNoteSet(PitchSet nt, PitchSet bt) {
    // Keeps the given sets themselves, so later changes to them show in this set; clone passes
    // fresh copies.
    noTiePitches = nt;
    beforeTiePitches = bt;
  }

  @Override
  public SNoteSet clone() {
    return new SNoteSet(noTiePitches.clone(), beforeTiePitches.clone());
  }

  @Override
  public int size() {return noTiePitches.size+beforeTiePitches.size;}

  @Override
  public boolean isEmpty() {return noTiePitches.isEmpty() && beforeTiePitches.isEmpty();}

  @Override
  public boolean contains(Object o) {
    if (o instanceof Note) {
      Pitch p = ((Note) o).getPitch();
      switch (((Note) o).getTie()) {
        case NONE:
          return noTiePitches.contains(p);
        case BEFORE:
          return beforeTiePitches.contains(p);
        default:
          return false;
      }
    }
    // Any rest counts as contained, though none is stored or counted by size.
    if (o instanceof Rest) return true;
    else return false;
  }

  @Override
  public Iterator<SNote> iterator() {
    return new Iterator<SNote>() {

      Iterator<Pitch> i1 = noTiePitches.iterator();
      Iterator<Pitch> i2 = beforeTiePitches.iterator();

      // p1 and p2 hold each part's next unreturned pitch and become null once that part is
      // exhausted.
      Pitch p1; {if (i1.hasNext()) p1 = i1.next(); else p1 = null;}

      Pitch p2; {if (i2.hasNext()) p2 = i2.next(); else p2 = null;}

      Pitch lastP = null;

      boolean lastP1 = false;

      @Override
      public boolean hasNext() {
          return p1 != null || p2 != null;
      }

      @Override
      public SNote next() {
        if (p1 == null) {
          if (p2 == null) throw new NoSuchElementException();
          else { return nextP2(); }
        }
        else {
          // Takes the smaller current pitch; on equal pitches the untied one comes first, e.g.
          // untied C4 and tied C4 yield untied C4, then tied C4.
          if (p2 != null && p1.compareTo(p2) > 0) { return nextP2(); }
          else { return nextP1(); }
        }
      }

      @Override
      public void remove() {
        // Removes the last returned pitch from the part it came from; calling before any next, or
        // twice without a next between, throws IllegalStateException.
        if (lastP != null) {
          if (lastP1) noTiePitches.remove(lastP);
          else beforeTiePitches.remove(lastP);
          lastP = null;
        }
        else throw new IllegalStateException();
      }

      private SNote nextP1() {
        lastP = p1; lastP1 = true;
        if (i1.hasNext()) p1 = i1.next(); else p1 = null;
        // The flag marks a note from beforeTiePitches: false here, true in nextP2.
        return new Note(lastP, false);
      }

      private SNote nextP2() {
        lastP = p2; lastP1 = false;
        if (i2.hasNext()) p2 = i2.next(); else p2 = null;
        return new Note(lastP, true);
      }
    };
  }

  /**
   * Returns null on an empty set; only a strictly lower tied pitch wins, so a pitch held both tied
   * and untied comes back as the untied note.
   */
  public Note lowest() {
    Pitch lnt = noTiePitches.lowest(); Pitch lt = beforeTiePitches.lowest();
    if (lnt == null) {
      if (lt == null) return null; else return new Note(lt, true);
    }
    else if (lt == null) return new Note(lnt, false);
    else if (lt.compareTo(lnt) < 0) return new Note(lt, true);
    else return new Note(lnt, false);
  }

  /**
   * Mirrors lowest: null when empty, and the untied note on equal pitches.
   */
  public Note highest() {
    Pitch hnt = noTiePitches.highest(); Pitch ht = beforeTiePitches.highest();
    if (hnt == null) {
      if (ht == null) return null; else return new Note(ht, true);
    }
    else if (ht == null) return new Note(hnt, false);
    else if (ht.compareTo(hnt) > 0) return new Note(ht, true);
    else return new Note(hnt, false);
  }

  @Override
  public SNote[] toArray() {
    SNote[] result = new SNote[size()];
    int i = 0;
    for (SNote sn : this) result[i++] = sn;
    return result;
  }

  @Override
  public <T> T[] toArray(T[] a) {
    int size = size();
    if (a.length < size) {
      // A too-short array is replaced by a new one of the same component type; slots after the
      // last note are set to null.
      a = (T[]) Array.newInstance(a.getClass().getComponentType(), size);
    }
    int i = 0;
    for (SNote sn : this) {
      a[i++] = (T) sn;
    }
    for (; i < a.length; i++) {
      a[i] = null;
    }
    return a;
  }

  @Override
  public boolean add(SNote sn) {
    // Rests and notes with other ties are refused with false, so the set never gains them.
    if (sn instanceof Note) {
      Pitch p = sn.getPitch();
      switch (((Note) sn).getTie()) {
        case NONE:
          return noTiePitches.add(p);
        case BEFORE:
          return beforeTiePitches.add(p);
        default:
          return false;
      }
    }
    else return false;
  }

  @Override
  public boolean remove(Object o) {
    if (o instanceof Note) {
      Note n = (Note) o;
      switch (n.getTie()) {
        case NONE:
          return noTiePitches.remove(n.getPitch());
        case BEFORE:
          return beforeTiePitches.remove(n.getPitch());
        default:
          return false;
      }
    }
    else return false;
  }

  @Override
  public boolean containsAll(Collection<?> c) {
    // Between two SNoteSet objects the check runs per part: both pitch sets must be subsets.
    if (c instanceof SNoteSet) {
      SNoteSet sns = (SNoteSet) c;
      return noTiePitches.containsAll(sns.noTiePitches) && beforeTiePitches.containsAll(sns.beforeTiePitches);
    }
    else {
      for (Object o : c) {
        if (!contains(o)) return false;
      }
      return true;
    }
  }

  @Override
  public boolean addAll(Collection<? extends SNote> c) {
    boolean result = false;
    if (c instanceof SNoteSet) {
      SNoteSet sns = (SNoteSet) c;
      result |= noTiePitches.addAll(sns.noTiePitches);
      result |= beforeTiePitches.addAll(sns.beforeTiePitches);
    }
    else {
      for (SNote sn : c) result |= add(sn);
    }
    return result;
  }

  @Override
  public boolean retainAll(Collection<?> c) {
    boolean result = false;
    if (c instanceof SNoteSet) {
      SNoteSet sns = (SNoteSet) c;
      result |= noTiePitches.retainAll(sns.noTiePitches);
      result |= beforeTiePitches.retainAll(sns.beforeTiePitches);
    }
    else {
      // The generic path removes each note of this set that c lacks, one at a time.
      for (SNote sn : this) {
        if (!c.contains(sn)) result |= remove(sn);
      }
    }
    return result;
  }

  @Override
  public boolean removeAll(Collection<?> c) {
    boolean result = false;
    if (c instanceof SNoteSet) {
      SNoteSet sns = (SNoteSet) c;
      result |= noTiePitches.removeAll(sns.noTiePitches);
      result |= beforeTiePitches.removeAll(sns.beforeTiePitches);
    }
    else {
      for (Object o : c) result |= remove(o);
    }
    return result;
  }

  @Override
  public void clear() {
    noTiePitches.clear();
    beforeTiePitches.clear();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj == this) return true;
    if (obj instanceof SNoteSet) {
      SNoteSet sns = (SNoteSet) obj;
      return noTiePitches.equals(sns.noTiePitches) && beforeTiePitches.equals(sns.beforeTiePitches);
    }
    // Other Set types are compared note by note. Since contains is true for any rest but size
    // ignores rests, a rest in s adds one to the expected size, e.g. {C4, rest} equals a set
    // holding only untied C4.
    if (obj instanceof Set) {
      Set<Object> s = (Set) obj;
      // a rest in s is not counted by size()
      if (s.contains(new Rest()) ? s.size() != size()+1 : s.size() != size()) {
        return false; 
      }
      for (Object o : s) {
        if (o instanceof SNote && contains((SNote) o)) {
          continue;
        }
        else return false;
      }
      return true;
    }
    return false;
  }
  
  @Override
  public int hashCode() { 
    // Sum of the two parts' hashes, matching the SNoteSet branch of equals.
    return noTiePitches.hashCode() + beforeTiePitches.hashCode();
  }

  @Override
  public int compareTo(SNoteSet sns) {
    // Orders larger sets first, e.g. 3 notes before 2, then compares untied pitches, then tied
    // ones.
    int i = size(); int j = sns.size();
    if (i > j) {
      return -1;
    }
    if (i < j) {
      return 1;
    }
    i = noTiePitches.compareTo(sns.noTiePitches);
    if (i != 0) {
      return i;
    }
    return beforeTiePitches.compareTo(sns.beforeTiePitches);
  }

  public PitchSet asPitchSet() {
    PitchSet result = noTiePitches.clone();
    result.addAll(beforeTiePitches);
    return result;
  }

  // returns true if this provides precontext pc of cell's successor
  // (this is the case if all pitches in pc are contained in noTiePitches or beforeTiePitches):
  public boolean providesPrecontext(PitchSet pc) {
    if (pc.isEmpty()) return true;
    // pc.value is a bitmask, so pc is covered when each of its bits appears in the union of both
    // parts, e.g. pc 101 with untied 100 and tied 001 gives true.
    return (pc.value & (noTiePitches.value | beforeTiePitches.value)) == pc.value;
    
  }

  // returns true if this provides postcontext pc of cell's predecessor
  // (this is the case if all pitches in pc are contained in this noTiePitches member):
  public boolean providesPostcontext(PitchSet pc) {
    if (pc.isEmpty()) return true;
    // Only untied pitches count here, so the same example gives false because bit 001 is tied.
    return (pc.value & noTiePitches.value) == pc.value;
  }
  
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    sb.append("[");
    for (SNote sn : this) {
      if (sb.length() > 1) sb.append(" ");
      sb.append(sn.toString());
    }
    sb.append("]");
    return sb.toString();
  }

  @Override
  public void write(DataOutputStream output) throws IOException {
    // read expects this order: untied first, then tied.
    noTiePitches.write(output);
    beforeTiePitches.write(output);
  }

  public static SNoteSet read(DataInputStream input) throws IOException {
    PitchSet ntp = PitchSet.read(input);
    PitchSet btp = PitchSet.read(input);
    // Uses the internal constructor, so the sets just read are kept without copying.
    return new SNoteSet(ntp, btp);
  }

}
