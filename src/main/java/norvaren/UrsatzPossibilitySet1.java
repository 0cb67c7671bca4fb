/*
 * Base for possibility sets that hold no possibilities, only the super-Ursatz parent count kept by
 * the superclass. Every query answers empty, and each array getter returns a new empty array.
 */
package norvaren;

import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.NoSuchElementException;

public abstract class UrsatzPossibilitySet1 extends UrsatzPossibilitySet {


	UrsatzPossibilitySet1(short nsups) {
		super(nsups);
	}

	short[] possibilities() { return new short[0]; }
	short[] nParents() { return new short[0]; }
	int indexOf(UrsatzPossibility p) { return -1; }
	int indexOf(short sup) { return -1; }

	public int size() { return 0; }

	public boolean contains(Object o) { return false; }

	/**
	 * The iterator is always exhausted; remove throws because next never returns an element.
	 */
	public Iterator<UrsatzPossibility> iterator() {
		return new Iterator<UrsatzPossibility>() {
			public boolean hasNext() {
				return false;
			}
			public UrsatzPossibility next() {
				throw new NoSuchElementException();
			}
			public void remove() {
				throw new IllegalStateException
				("Cannot remove from UrsatzPossibilitySet1");
			}
		};
	}

	public UrsatzPossibility[] toArray() {
		return new UrsatzPossibility[0];
	}

	/**
	 * Returns a new zero-length array of a's component type, never a itself.
	 */
	public <T> T[] toArray(T[] a) {
		return
		(T[]) (Object[]) Array.newInstance(a.getClass().getComponentType(), 0);
	}

	/**
	 * Adding throws, since this kind of set has no storage; combine builds into emptySet instead.
	 */
	public boolean add(UrsatzPossibility up) {
		throw new UnsupportedOperationException
		("Cannot add to UrsatzPossibilitySet1");
	}

	public boolean remove(Object o) {
		throw new UnsupportedOperationException
		("Cannot remove from UrsatzPossibilitySet1");
	}

	/**
	 * Nothing to clear; nSUParents is left unchanged.
	 */
	public void clear() {}

}
