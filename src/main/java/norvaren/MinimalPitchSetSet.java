/*
 * Holds PitchSets in an array kept in PitchSet.compareTo order, and uses add to keep only minimal
 * sets. A new set is refused if it contains a stored set it is checked against, and stored sets
 * from its position onward that contain it are dropped. add and clear replace the array instead of
 * editing it, and the removal methods throw. containsEqualOrSub and looserOrEqual test whether one
 * set of sets is at least as loose as another, and compareTo orders by that test before comparing
 * element by element.
 */
package norvaren;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

public class MinimalPitchSetSet implements Set<PitchSet>, Serializable, Comparable<MinimalPitchSetSet>, Cloneable {
    private static final long serialVersionUID = 7L;

    /**
     * Kept sorted by add, because contains runs a binary search over it; it is never edited in
     * place, only replaced.
     */
    PitchSet[] pitchSets = new PitchSet[0];

    MinimalPitchSetSet() {
    }

    /**
     * Each element goes through add, so the input is reduced to its minimal sets rather than
     * copied as given.
     */
    MinimalPitchSetSet(Collection<? extends PitchSet> c) {
        this();
        addAll(c);
    }

    /**
     * Copies the old elements into a fresh array in one pass: those before ps's position, then ps,
     * then the rest. It returns false, and leaves the array as it was, if ps contains any stored
     * set met before its position.
     */
    public boolean add(PitchSet ps) {
        int j = 0, i = 0;
        // One slot more than the old size, enough for every old set plus ps; j counts the slots
        // used, and dropped sets leave the tail unused.
        PitchSet[] newPitchSets = new PitchSet[pitchSets.length + 1];
        PitchSet ps2 = null;
        boolean b = true;

        // Find the place for ps
        while (b && i < pitchSets.length) {
            ps2 = pitchSets[i++];
            if (ps.containsAll(ps2)) {
                // already subsumed
                return false;
            }
            if (ps.compareTo(ps2) < 0) {
                // ps goes before ps2
                b = false;
            } else {

                // add ps2, since it's not subsumed by ps
                newPitchSets[j++] = ps2;
            }
        }

        // add ps
        newPitchSets[j++] = ps;

        // if necessary, add ps2, as it must fail to be
        // subsumed by ps
        if (!b && !ps2.containsAll(ps)) {
            // Reached only if the scan stopped early. Testing !b first keeps an empty array, where
            // ps2 is still null, from calling containsAll.
            newPitchSets[j++] = ps2;
        }

        // now add everything else that isn't subsumed
        while (i < pitchSets.length) {
            ps2 = pitchSets[i++];
            // From here on a stored set is dropped if it contains ps, so with stored {a} and
            // {a,b}, adding {a} at that position removes {a,b}.
            if (!ps2.containsAll(ps)) {
                newPitchSets[j++] = ps2;
            }
        }

        if (j == newPitchSets.length) {
            pitchSets = newPitchSets;
        } else {
            // Trims the unused slots left when supersets were dropped.
            pitchSets = Arrays.copyOf(newPitchSets, j);
        }

        return true;
    }

    @SuppressWarnings("element-type-mismatch")
    boolean containsEmptySet() {
        // Looks only at element 0, so this is true only if an empty set sorts first.
        return !isEmpty() && pitchSets[0].isEmpty();
    }

    /**
     * True if ps contains some stored set, which may be equal to ps.
     */
    boolean containsEqualOrSub(PitchSet ps) {
        int n = ps.size(), i;
        PitchSet ps2;
        // Every stored set is tested, including the last.
        for (i = 0; i < pitchSets.length; i++) {
            ps2 = pitchSets[i];
            // Stops at the first stored set larger than ps and never tests the ones after it, so
            // the answer holds only while sizes do not decrease along the array.
            if (ps2.size() > n) {
                return false;
            }
            if (ps.containsAll(ps2)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True if every set of mpss contains some set of this one. For example, this {{a}} against
     * mpss {{a,b},{a,c}} gives true, and an empty mpss always gives true.
     */
    boolean looserOrEqual(MinimalPitchSetSet mpss) {
        int i;
        PitchSet ps1;

        for (i = 0; i < mpss.pitchSets.length; i++) {
            ps1 = mpss.pitchSets[i];
            boolean notFound = true;

            if (!containsEqualOrSub(ps1)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Orders by looseness first and falls back to element-by-element comparison. Two sets that are
     * each looser than the other compare as 0.
     */
    public int compareTo(MinimalPitchSetSet mpss) {
        if (looserOrEqual(mpss)) {
            return mpss.looserOrEqual(this) ? 0 : -1;
        } else if (mpss.looserOrEqual(this)) {
            return 1;
        } else {
            // Reached when neither side is looser. Pairs are compared in order, and when one side
            // runs out first the shorter side sorts lower: {x} against {x,y} gives -1.
            Iterator<PitchSet> i1 = iterator();
            Iterator<PitchSet> i2 = mpss.iterator();
            while (i1.hasNext() && i2.hasNext()) {
                int i = i1.next().compareTo(i2.next());
                if (i != 0) {
                    return i;
                }
            }
            if (i2.hasNext()) {
                return -1;
            } else if (i1.hasNext()) {
                return 1;
            } else {
                return 0;
            }
        }
    }

// Methods specifying Set interface:
    public int size() {
        return pitchSets.length;
    }

    public boolean isEmpty() {
        return size() == 0;
    }

    @SuppressWarnings("element-type-mismatch")
    public boolean contains(Object o) {
        // Finds only a set equal under compareTo, not a subset, and depends on the array being
        // sorted.
        return Arrays.binarySearch(pitchSets, o) >= 0;
    }

    public Iterator<PitchSet> iterator() {
        // The iterator reads the field on every call, so an add or clear during iteration makes it
        // continue over the new array from the same index.
        return new Iterator<PitchSet>() {
            int i = 0;

            public boolean hasNext() {
                return i < pitchSets.length;
            }

            public PitchSet next() {
                return pitchSets[i++];
            }

            public void remove() {
                throw new UnsupportedOperationException("Not supported.");
            }
        };
    }

    public Object[] toArray() {
        return Arrays.copyOf(pitchSets, pitchSets.length);
    }

    @SuppressWarnings("unchecked")
    public <T> T[] toArray(T[] ts) {
        if (ts.length >= pitchSets.length) {
            System.arraycopy(pitchSets, 0, ts, 0, pitchSets.length);
            // Every slot after the copied sets is set to null, not just the first.
            Arrays.fill(ts, pitchSets.length, ts.length, null);
            return ts;
        } else {
            // Builds a new array with the runtime type of ts, since ts is too short.
            return (T[]) Arrays.copyOf(pitchSets, pitchSets.length, ts.getClass());
        }
    }

    @Override
    public boolean remove(Object o) {
        // Only add and clear change the contents.
        throw new UnsupportedOperationException("Not supported.");
    }

    public boolean containsAll(Collection<?> pss) {
        for (Object o : pss) {
            if (!contains(o)) {
                return false;
            }
        }
        return true;
    }

    /**
     * True if at least one element was inserted; refused elements do not count.
     */
    public boolean addAll(Collection<? extends PitchSet> pss) {
        boolean result = false;
        for (PitchSet ps : pss) {
            if (add(ps)) {
                result = true;
            }
        }

        return result;
    }

    public boolean retainAll(Collection<?> arg0) {
        throw new UnsupportedOperationException("Not supported.");
    }

    public boolean removeAll(Collection<?> arg0) {
        throw new UnsupportedOperationException("Not supported.");
    }

    @Override
    public void clear() {
        pitchSets = new PitchSet[0];
    }

    @Override
    public MinimalPitchSetSet clone() {
        MinimalPitchSetSet result;
        try {
            result = (MinimalPitchSetSet) super.clone();
        } catch (CloneNotSupportedException ex) {
            throw new RuntimeException("Unexpected CloneNotSupportedException", ex);
        }

        // The copy gets its own array, holding clones of each stored PitchSet, instead of sharing
        // this one's array through super.clone.
        result.pitchSets = new PitchSet[ pitchSets.length ];
        for (int i = 0; i < pitchSets.length; i++) {
            result.pitchSets[i] = pitchSets[i].clone();
        }
        
        return result;
    }
}
