package norvaren;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * This abstract base class implements most of the mandatory Collection methods
 * for a set of UrsatzPossibilities kept in a sorted array, along with
 * a parallel array of parent counts.
 */
public abstract class UrsatzPossibilitySet2 extends UrsatzPossibilitySet {

	short[] possibilities;
	short[] nParents;

	UrsatzPossibilitySet2(short[] ps, short[] nps, short nsups) {
		super(nsups);
		possibilities = ps;
		nParents = nps;
	}

	@Override	short[] possibilities() { return possibilities; }
	@Override	short[] nParents() { return nParents; }

	@Override
	public int size() {
		return possibilities.length;
	}

	@Override
	public boolean contains(Object o) {
		if (o instanceof UrsatzPossibility) {
			short s = ((UrsatzPossibility) o).toShort();
			return (Arrays.binarySearch(possibilities, s) >= 0);
		} else
			return false;
	}

	@Override
	int indexOf(UrsatzPossibility up) {
		short s = up.toShort();
		// Returns binarySearch's result: negative (-(insertion point) - 1) when absent.
		return  (Arrays.binarySearch(possibilities, s));
	}

	@Override
	int indexOf(short s) {
		return (Arrays.binarySearch(possibilities, s));
	}

	@Override
	public Iterator<UrsatzPossibility> iterator() {
		// Removing through this iterator copies survivors into a scratch array shorter by one, and
		// only replaces the arrays when hasNext reaches the end; stopping early leaves the set
		// unchanged.
		return new Iterator<UrsatzPossibility>() {
			// i is index of the next element to return from the iterator.
			int i = 0;
			// j is index of the next available free space in the new array
			int j = 0;
			// while the array is being shrunk, k is the index of the first
			// ursatz that has not yet been copied to the new array.
			// k is not otherwise used.
			int k = 0;
			// newPossibilities is set to a new array when the array
			// is being shrunk
			short[] newPossibilities = null;
			// newNParents similarly along with possibilities.
			short[] newNParents = null;

			@Override
			public boolean hasNext() {
				if ( i >= possibilities.length ) {
					// Just reached the end of the array
					if (newPossibilities != null) {
						// The array was being shrunk. Copy the remaining
						// elements to the new array.
						int n = i - k;
						// Copies the tail from k to the end, then trims to the real length j+n,
						// since the scratch array was sized for a single removal.
						System.arraycopy(possibilities, k, newPossibilities,
								j, n);
						possibilities =
								Arrays.copyOf(newPossibilities, j+n);
						newPossibilities = null;
						System.arraycopy(nParents, k, newNParents,
								j, n);
						nParents =
								Arrays.copyOf(newNParents, j+n);
						newNParents = null;
					}
					return false;
				}
				return true;
			}

			@Override
			public UrsatzPossibility next() {
				// Elements are views by index (UrsatzPossibility2), so they read the set's arrays
				// when used.
				if (i <= possibilities.length)
					return new UrsatzPossibility2(UrsatzPossibilitySet2.this, i++);
				else
					throw new NoSuchElementException();
			}

			@Override
			public void remove() {
				if (i == 0)
					throw new IllegalStateException("No previous next()");
				// The removed element directly follows the last removed or copied one, so nothing
				// before it needs copying.
				if (k == i-1) {
					// No element remains to be copied before this one, so it
					// is simply skipped. Create the new scratch arrays if the
					// array is not yet being shrunk.
					if (newPossibilities == null) {
						newPossibilities = new short[possibilities.length -1];
						newNParents = new short[nParents.length -1];
					}
					++k;
				} else {
					// Copy the remaining items before this one that have not
					// yet been copied back to the new array
					if (newPossibilities == null) {
						// First removal: copy everything before the removed element. E.g. removing
						// index 2 (i=3) copies 2 items, j=2, k=3.
						newPossibilities = new short[possibilities.length -1];
						System.arraycopy(possibilities, 0, newPossibilities, 0,
								i-1);
						newNParents = new short[nParents.length -1];
						System.arraycopy(nParents, 0, newNParents, 0,
								i-1);
						j = i - 1;
						k = i;
					} else {
						// Copies the run between the previous skip and this element; e.g. k=3, i=6
						// copies 2 items.
						int n = i - k - 1;
						System.arraycopy(possibilities, k, newPossibilities,
								j, n);
						System.arraycopy(nParents, k, newNParents,
								j, n);
						j += n;
						k = i;
					}
				}
			}
		};
	}

	@Override
	public UrsatzPossibility[] toArray() {
		UrsatzPossibility[] result = new UrsatzPossibility[possibilities.length];
		int i = 0;
		// Iteration order is the sorted order of the shorts.
		for (UrsatzPossibility up : this) {
			result[i++] = up;
		}
		return result;
	}

	@Override
	public <T> T[] toArray(T[] a) {
		int size = size();
		if (a.length < size) {
			// Need to allocate a new array of the same type
			a = (T[]) (Array.newInstance(a.getClass().getComponentType(), size));
		}
		int i = 0;
		for (UrsatzPossibility up : this) {
			a[i++] = (T) up;
		}
		// Nulls out every trailing slot, not just one past the end.
		while (i < a.length)
			a[i++] = null;
		return a;
	}

	/**
	 * Add the given UrsatzPossibility to the set. If the UrsatzPossibility is
	 * already in the set, the set is unchanged.
	 * @param up the UrsatzPossibility to add
	 * @return true if the set is changed
	 */
	@Override
	public boolean add(UrsatzPossibility up) {
		if (up == null)
			return false;
		short s = up.toShort();
		int i = Arrays.binarySearch(possibilities, s);
		if (i < 0) {
			// The UrsatzPossibility is not already in the set
			i = -(i+1);
			short[] newPossibilities = new short[possibilities.length + 1];
			System.arraycopy(possibilities, 0, newPossibilities, 0, i);
			newPossibilities[i] = s;
			System.arraycopy(possibilities, i, newPossibilities, i+1,
					possibilities.length - i);
			possibilities = newPossibilities;
			short[] newNParents = new short[nParents.length + 1];
			System.arraycopy(nParents, 0, newNParents, 0, i);
			// A newly added possibility starts with no parents.
			newNParents[i] = 0;
			System.arraycopy(nParents, i, newNParents, i+1,
					(nParents.length - i));
			nParents = newNParents;
			return true;
		}
		// Already in the set
		return false;
	}

	/**
	 * Remove the given UrsatzPossibility from the set. If the UrsatzPossibility
	 * is not in the set, the set is unchanged.
	 * @param o the UrsatzPossibility to remove. For an UrsatzPossibility2, the
	 * object's index value is set to -1.
	 * @return true if the set changed
	 */
	@Override
	public boolean remove(Object o) {
		if (o instanceof UrsatzPossibility1) {
			short s = ((UrsatzPossibility1) o).toShort();
			int i = Arrays.binarySearch(possibilities, s);
			if (i >= 0) {
				removeAtIndex(i);
				return true;
			}
			return false;
		} else if (o instanceof UrsatzPossibility2) {
			UrsatzPossibility2 up2 = (UrsatzPossibility2) o;
			// Only an index view belonging to this set and still in range is removed; the -1 stops
			// a second removal through the same view.
			if ((up2.ups == this) && (up2.index >= 0)
					&& (up2.index < possibilities.length)) {
				removeAtIndex(up2.index);
				up2.index = -1;
				return true;
			}
			return false;
		} else
			return false;
	}

	private void removeAtIndex(int i) {
		short[] newPossibilities = new short[possibilities.length - 1];
		System.arraycopy(possibilities, 0,
				newPossibilities, 0, i);
		System.arraycopy(possibilities, i + 1,
				newPossibilities, i, (newPossibilities.length - i));
		possibilities = newPossibilities;
		short[] newNParents = new short[nParents.length - 1];
		System.arraycopy(nParents, 0,
				newNParents, 0, i);
		System.arraycopy(nParents, i + 1,
				newNParents, i, (newNParents.length - i));
		nParents = newNParents;
	}

	@Override
	public boolean addAll(Collection<? extends UrsatzPossibility> c) {
		boolean result = false;
		// Merge of two sorted arrays in one pass; duplicates keep this set's parent count and new
		// entries get 0.
		if (c instanceof UrsatzPossibilitySet2) {
			UrsatzPossibilitySet2 ups = (UrsatzPossibilitySet2) c;
			short[] newPossibilities =
					new short[possibilities.length + ups.possibilities.length];
			short[] newNParents =
					new short[nParents.length + ups.nParents.length];
			int i = 0, j = 0, k = 0;
			while ((i < possibilities.length)
					&& (j < ups.possibilities.length)) {
				if (possibilities[i] < ups.possibilities[j]) {
					newPossibilities[k] = possibilities[i];
					newNParents[k++] = nParents[i++];
				} else if (possibilities[i] > ups.possibilities[j]) {
					result = true;
					newPossibilities[k] = ups.possibilities[j++];
					newNParents[k++] = 0;
				} else {
					newPossibilities[k] = possibilities[i];
					newNParents[k++] = nParents[i++];
					j++;
				}
			}
			if (i < possibilities.length) {
				System.arraycopy(possibilities, i, newPossibilities, k,
						possibilities.length - i);
				System.arraycopy(nParents, i, newNParents, k,
						nParents.length - i);
				k += possibilities.length - i;
			}
			if (j < ups.possibilities.length) {
				result = true;
				System.arraycopy(ups.possibilities, j, newPossibilities, k,
						ups.possibilities.length - j);
				Arrays.fill(newNParents, k, k + ups.nParents.length - j, (short) 0);
				k += ups.possibilities.length - j;
			}
			// Trims to k because duplicates make the merged result shorter than the allocated sum.
			possibilities = Arrays.copyOf(newPossibilities, k);
			nParents = Arrays.copyOf(newNParents, k);
		} else {
			// Any other collection goes through add, which keeps the sort order.
			for (UrsatzPossibility up : c)
				if (add(up)) result = true;
		}
		return result;
	}

	@Override
	public void clear() {
		possibilities = new short[0];
		nParents = new short[0];
	}
}
