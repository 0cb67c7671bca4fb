package norvaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/* This class represents a set of pitch classes without additional information.
 * It implements {@link Set}{@code <}{@link PitchClass}{@code >}.
 * Internally, however, it is represented by a {@code short} value, with only the
 * lowest twelve bits considered significant.
 * Each bit represents a pitch class: bit 0 is C, bit 11 is B.
 * All set operations modify the short value accordingly.
 * To get the short value of a PitchClassSet, use {@link #asShort()} */

public class PitchClassSet implements Set<PitchClass>, Comparable<PitchClassSet>,
		Cloneable, Writeable {
	
	/** set bit for given pitch class value */
	protected static short bitsFromPCNum(int pc) {
		// Only pc 0..11 lands in the meaningful twelve bits. Larger values set bits that size()
		// and isUniversal ignore.
		return (short)(1<<pc);
	}
	// number of set bits in each 4-bit value
	private static short[] sizes = {0,1,1,2,1,2,2,3,1,2,2,3,2,3,3,4};
	short value;

	public static PitchClassSet emptySet() {
		return new PitchClassSet((short)0);
	}
	public static PitchClassSet universalSet() {
		return new PitchClassSet((short)0xfff);
	}
		
	/* PitchClassSet Constructors */
	public PitchClassSet() {
		value = 0;
	}
	// interpret a Rest as an empty PitchClassSet
	public PitchClassSet(Rest r) {
		this();
	}
	public PitchClassSet(Pitch p) {
		if (p == null)
			this.value = 0;
		else
			this.value = (short)bitsFromPCNum(p.toPCNum());
	}
	public PitchClassSet(Pitch p1, Pitch p2) {
		if (p1.equals(p2))
			this.value = (short)bitsFromPCNum(p1.toPCNum());
		else {
			this.value = (short)bitsFromPCNum(p1.toPCNum());
			this.value |= bitsFromPCNum(p2.toPCNum());
		}
	}
	public PitchClassSet(PitchClass pc) {
		this.value = (short)bitsFromPCNum(pc.toInt());
	}
	public PitchClassSet(short v) {
		this.value = v;
	}

	/* short conversion */
	public short asShort() {
		return value;
	}

	/** Used by {@link Collection} methods */
	public int size() {
		// Bits 12 to 15 are not counted, matching the twelve-bit layout.
		return sizes[value & 0xf] + sizes[(value >>> 4) & 0xf]
		                                  + sizes[(value >>> 8) & 0xf];
	}

	public boolean isEmpty() {
		return value == 0;
	}
	public boolean isUniversal() {
		return value == 0xfff;
	}

	/** Used by {@link Collection} methods */
	public boolean contains(Object o) {
		if (o instanceof PitchClass)
			return (bitsFromPCNum(((PitchClass)o).toInt()) & value) != 0;
		return false;
	}

	public Iterator<PitchClass> iterator() {
		return new Iterator<PitchClass>() {
			int pc = 0;
			// The iterator works on a snapshot, so the set stays consistent with the remove()
			// calls made through it. Any other change during the loop is not seen.
			int v = value;
			int lastpc = -1;

			public boolean hasNext() {
				return v != 0;
			}

			public PitchClass next() {
				if (hasNext()) {
					// This ends because hasNext guarantees that some bit is set in v.
					while ((v & 1) == 0) {
						v >>>= 1;
						pc ++;
					}
					lastpc = pc;
					v >>>= 1;
					pc ++;
					return new PitchClass(lastpc);
				} else {
					lastpc = -1;
					throw new NoSuchElementException();
				}
			}

			public void remove() {
				if (lastpc == -1)
					throw new IllegalStateException();
				// Clears the bit in the live value. The snapshot v has already moved past that
				// bit.
				value &= ~bitsFromPCNum(lastpc);
				lastpc = -1;
			}
		};
	}

	public PitchClass[] toArray() {
		PitchClass[] result = new PitchClass[size()];
		int i = 0;
		for (PitchClass pc : this)
			result[i++] = pc;
		return result;
	}
	public <T> T[] toArray(T[] a) {
		int size = size();
		if (a.length < size)
			a = (T[])Array.newInstance(a.getClass().getComponentType(), size);
		int i = 0;
		for (PitchClass pc : this)
			a[i++] = (T)pc;
		// Follows the Collection contract of nulling the slots beyond the size; here every extra
		// slot is cleared, not just the first.
		for (; i < a.length; i++) {
			a[i] = null;
		}
		return a;
	}

	public boolean add(PitchClass pc) {
		short pcv = bitsFromPCNum(pc.toInt());
		if ((value & pcv) != 0)
			return false;
		value |= pcv;
		return true;
	}

	/** Used by {@link Collection} methods */
	public boolean remove(Object o) {
		if (o instanceof PitchClass) {
			short pcv = bitsFromPCNum(((PitchClass)o).toInt());
			if ((value & pcv) == 0)
				return false;
			value &= ~pcv;
			return true;
		} else
			return false;
	}

	/** Used by {@link Collection} methods */
	public boolean containsAll(Collection<?> c) {
		if (c instanceof PitchClassSet) {
			PitchClassSet pcset = (PitchClassSet)c;
			// Subset test in a single mask: every bit of the other set must also be set here.
			return (pcset.value & value) == pcset.value;
		} else {
			for (Object o : c) {
				if (!contains(o))
					return false;
			}
		}
		return true;
	}

	/** Used by {@link Collection} methods */
	public boolean addAll(Collection<? extends PitchClass> c) {
		if (c instanceof PitchClassSet) {
			int oldval = value;
			value |= ((PitchClassSet)c).value;
			return (oldval != value);
		} else {
			boolean result = false;
			for (PitchClass pc : c) {
				result = add(pc) || result;
			}
			return result;
		}
	}

	/** Used by {@link Collection} methods */
	public boolean removeAll(Collection<?> c) {
		if (c instanceof PitchClassSet) {
			int oldval = value;
			value &= ~((PitchClassSet)c).value;
			return (oldval != value);
		} else {
			boolean result = false;
			for (Object o : c) {
				result = remove(o) || result;
			}
			return result;
		}
	}

	/** Used by {@link Collection} methods */
	public boolean retainAll(Collection<?> c) {
		if (c instanceof PitchClassSet) {
			int oldval = value;
			value &= ((PitchClassSet)c).value;
			return (oldval != value);
		} else {
			boolean result = false;
			// Removing during this loop is safe, since the iterator reads only its snapshot of the
			// value.
			for (PitchClass pc : this) {
				if (! c.contains(pc))
					result = remove(pc) || result;
			}
			return result;
		}
	}

	/** Used by {@link Collection} methods */
	public void clear() {
		value = 0;
	}

	/**
	 * Overridden to fit the requirement that 2 PitchClassSets are "equal"
	 * iff they contain {@code equal()} pitch classes.
	 * 
	 * <p>{@inheritDoc}
	 * 
	 */
	public boolean equals(Object obj) {
		if (obj instanceof PitchClassSet) {
			return ((PitchClassSet)obj).value == value;
		} else if (obj instanceof Set<?>) {
			Set<?> s = (Set<?>)obj;
			// Comparison with other Set types checks the count, then that each member is a
			// PitchClass contained here.
			if (s.size() != size())
				return false;
			for (Object o : s) {
				if ( (o instanceof PitchClass) &&
						contains((PitchClass)o))
					continue;
				else
					return false;
			}
			return true;
		}
		return false;
	}

	/** Returns the internal bit value.
	 */
	public int hashCode() {
		return value;
	}

	/**
	 * Compares two PitchClassSets.  Since PitchClassSets can theoretically
	 * have any of 0 to 12 pitches, inclusion of one in the other is not
	 * a criterion for computing which is larger.  Instead, an
	 * arbitrary system:
	 * 1. The set with fewer pitch classes is "less".
	 * 2. If the sets have the same number of pitch classes, the one with
	 *    the lower internal value is "less".
	 */
	public int compareTo(PitchClassSet pcs) {
		int thisSize = size(),
		pcsSize = pcs.size();
		// Orders first by size, then by bit value. For example, {C,D} (5) comes before {D,E} (20),
		// and {B} comes before any two-note set.
		return (thisSize < pcsSize) ? -1 :
			((thisSize > pcsSize) ? 1 : 
				((value < pcs.value) ? -1 :
					((value > pcs.value ? 1 : 0))));
	}
	
	public PitchClassSet clone() {
		try {
			return (PitchClassSet)super.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException("Unexpected CloneNotSupportedException", e);
		}
	}

	/**
	 * Adjusts the pitch class values of the {@code PitchClassSet},
	 * wrapping them cyclically at pitch class 0 (C) and pitch class 11 (B).<p>
	 * To leave this object unchanged and return a copy instead, use {@link #transposed(int)}
	 * @param i the number of pitches (half-steps) to transpose
	 */
	public void transpose(int i) {
		// Normalizes i to 0..11. For example, -1 becomes 11 and 13 becomes 1.
		i = (i >= 0) ? (i % 12) : (11 - ((-i - 1) % 12));
		int v = value << i;
		// Rotates the twelve bits, with bits shifted past 11 wrapping to the bottom. For example,
		// {B} (0x800) moved by 1 becomes 0x1000, which wraps to 0x001 = {C}.
		value = (short)((v | (v >>> 12)) & 0xfff);
	}

	/** Prints results in format {@code [pitchClass1,pitchClass2,...]}
	 */
	public String toString() {
		Iterator<PitchClass> i = iterator();
		if (!i.hasNext())
			return "[]";

		StringBuffer sb = new StringBuffer("[");
		while (true) {
			sb.append(i.next().toString());
			if (! i.hasNext())
				break;
			sb.append(",");
		}
		return sb.append("]").toString();
	}


	/**
	 * Returns a transposed Copy of this PitchClassSet.
	 */
	public PitchClassSet transposed(int i) {
		i = (i >= 0) ? (i % 12) : (11 - ((-i - 1) % 12));
		int v = value << i;
		return new PitchClassSet((short)((v | (v >>> 12)) & 0xfff));
	}

	/** Standard set operations; these return new sets and leave this one unchanged.
	 */
	public PitchClassSet intersection(PitchClassSet pcs2) {
		PitchClassSet result = clone();
		result.retainAll(pcs2);
		return result;
	}

	public PitchClassSet union(PitchClassSet pcs2) {
		PitchClassSet result = clone();
		result.addAll(pcs2);
		return result;
	}

	/* Writeable Interface */
	public void write(DataOutputStream output) throws IOException {
		output.writeShort(value);
	}
	public static PitchClassSet read(DataInputStream input) throws IOException {
		return new PitchClassSet(input.readShort());
	}
}
