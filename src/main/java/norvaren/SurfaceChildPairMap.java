/*
 * Presents a surface node's single harmony as a one-entry sorted map whose value is always an
 * empty ReductionRecordSet. Mutating calls either throw UnsupportedOperationException or leave the
 * map unchanged. The key set and entry set are inner views that read the field h at query time, so
 * they follow any later change to h. The notes-based constructor sets up the harmony's scores and
 * Ursatz possibilities. read() rebuilds the map from a stream and rejects any stored form other
 * than one harmony with an empty record set.
 */
package norvaren;

import java.io.DataInputStream;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Map;
import java.util.NavigableSet;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeSet;

/** Dummy valued map used when the node is a surface node.  The single key is its unique harmony.  No actual child pairs can be stored. */
public class SurfaceChildPairMap extends ChildPairMap {
	/**
	 * The only key. Every key query compares against it with equals or compareTo, so it must be
	 * non-null before the map is used.
	 */
	Harmony h;

	/**
	 * Starts from Harmony.anyHarmony(), zeroes its two scores, and gives it an Ursatz possibility
	 * set. That set holds the single possibility from UrsatzPossibility1.get, or is the set made
	 * by makeUrsatzPossibilitySet(true) when get returns null.
	 */
	SurfaceChildPairMap(SNoteSet notes, MatrixCell c) {
		this.h = Harmony.anyHarmony();
		// Fix up bestOverallScore and harmonyScore, since the dummy harmony is used as a node in the
		// final result.
		h.bestOverallScore = 0.0;
		h.harmonyScore = 0.0;

		UrsatzPossibility ups1 = UrsatzPossibility1.get(notes, c);
		// Stop right away if there's no interpretation for this single note
		if (ups1 == null)
			this.h.ups = UrsatzPossibilitySet.makeUrsatzPossibilitySet(true);
		else
			this.h.ups = UrsatzPossibilitySet.makeUrsatzPossibilitySet(new short[]{ups1.toShort()},
					new short[] {0}, (short) 0, (short) 0);
	}
	
	/**
	 * Wraps an existing harmony as given, without touching its scores or its ups.
	 */
	SurfaceChildPairMap(Harmony h) {
		this.h = h;
	}
	
	/**
	 * Used by read(), which replaces h right after construction.
	 */
	SurfaceChildPairMap() {
		h = Harmony.anyHarmony();
	}


	/**
	 * Returns null and keeps h, so the map never drops its key.
	 */
	@Override
	public ReductionRecordSet remove(Object key) {
		// Not implemented
		return null;
	}
	
	public void clear() { }

	@Override
	void removeHarmony(Segment s, Harmony h2) {
		// Can't remove single interpretation of surface
	}

	@Override
	void parentDeleted() {
		// Don't do anything
	}

	/**
	 * Gives a fresh empty set for any argument, even a harmony that is not h.
	 */
	@Override
	public ReductionRecordSet getReductionRecords(Harmony h1) {
		return new ReductionRecordSet();
	}

	@Override
	public void pruneHarmonies(Segment s) {
		// Only the notes-based constructor assigns ups in this class, so the guard covers
		// harmonies that arrive without one.
		if (h.ups != null)
			h.ups.prune(s, h);
	}

	/**
	 * A new empty set on each call, so a caller that adds to it does not change the map.
	 */
	@Override
	public NavigableSet<Segment> childSegments1() {
		return new TreeSet<Segment>();
	}

	@Override
	public NavigableSet<Segment> childSegments2() {
		return new TreeSet<Segment>();
	}


	@Override
	SortedSet<Harmony> harmonies() {
		return keySet();
	}

	@Override
	ReductionRecordSet reductionRecords() {
		return new ReductionRecordSet();
	}

	@Override
	Harmony getHarmony(PitchClassSet pcs) {
		// Returns the stored h rather than pcs, and uses pcs's own equals for the test.
		if (pcs.equals(h))
				return h;
		else
			return null;
	}

	// Now everything for SortedMap
	
	public Comparator<? super Harmony> comparator() {
		// There is a single harmony in this map (unique for the surface), so comparison
		// doesn't make sense.
		// Return null, as does, e.g., Collections.emptySortedSet
		return null;
	}
	/**
	 * Uses the half-open range [fromKey, toKey). If fromKey equals h and toKey sorts above h, the
	 * result is this map. If toKey equals h, the result is empty.
	 */
	public SortedMap<Harmony, ReductionRecordSet> subMap(Harmony fromKey, Harmony toKey) {
		if (fromKey.compareTo(h) <= 0 && toKey.compareTo(h) > 0)
			return this;
		else
			return new EmptyMap();
	}

	/**
	 * toKey is exclusive, so a toKey equal to h gives an empty map.
	 */
	public SortedMap<Harmony, ReductionRecordSet> headMap(Harmony toKey) {
		if (toKey.compareTo(h) > 0)
			return this;
		else
			return new EmptyMap();
	}

	/**
	 * fromKey is inclusive, so a fromKey equal to h keeps the whole map.
	 */
	public SortedMap<Harmony, ReductionRecordSet> tailMap(Harmony fromKey) {
		if (fromKey.compareTo(h) <= 0)
			return this;
		else 
			return new EmptyMap();
	}

	public Harmony firstKey() {
		return h;
	}

	public Harmony lastKey() {
		return h;
	}

	/**
	 * A new view on each call. It reads h when queried, not when created.
	 */
	public SortedSet<Harmony> keySet() {
		return new KeySet();
	}

	/**
	 * Read-only view holding exactly h. Every method that would change it throws.
	 */
	class KeySet implements SortedSet<Harmony> {
	
		public int size() {
			return 1;
		}
	
		public boolean isEmpty() {
			return false;
		}
	
		public boolean contains(Object o) {
			// A null argument throws NullPointerException here instead of returning false.
			return o.equals(h);
		}
	
		public Iterator<Harmony> iterator() {
			return new Iterator<Harmony>() {
				// The first next() returns h and sets this flag. Any later next() throws
				// NoSuchElementException.
				boolean nextCalled = false;
				public boolean hasNext() {
					return !nextCalled;
				}
	
				public Harmony next() {
					if (nextCalled)
						throw new NoSuchElementException();
					else {
						nextCalled = true;
						return h;
					}
				}
	
				public void remove() {
					throw new UnsupportedOperationException();
				}
			};
		}
	
		public Object[] toArray() {
			return new Harmony[]{h};
		}
	
		/**
		 * When a has room, h goes in slot 0 and the remaining slots are nulled, as the Collection
		 * contract asks. Otherwise a new one-slot array of a's component type is made.
		 */
		public <T> T[] toArray(T[] a) {
			if (a.length >= 1) {
				a[0] = (T) h;
				Arrays.fill(a, 1, a.length, null);
				return a;
			} else {
				T[] result = (T[]) Array.newInstance(a.getClass().getComponentType(), 1);
				result[0] = (T) h;
				return result;
			}
		}
	
		public boolean add(Harmony e) {
			throw new UnsupportedOperationException();
		}
	
		public boolean remove(Object o) {
			throw new UnsupportedOperationException();
		}
	
		/**
		 * An empty collection yields true.
		 */
		public boolean containsAll(Collection<?> c) {
			for (Object o : c) {
				if (!contains(o))
					return false;
			}
			return true;
		}
	
		public boolean addAll(Collection<? extends Harmony> c) {
			throw new UnsupportedOperationException();
		}
	
		public boolean retainAll(Collection<?> c) {
			throw new UnsupportedOperationException();
		}
	
		public boolean removeAll(Collection<?> c) {
			throw new UnsupportedOperationException();
		}
	
		public void clear() {
			throw new UnsupportedOperationException();
		}
	
		// Now everything for SortedSet
		// See comment in SurfaceChildPairMap.comparator() for why null works here.
		public Comparator<? super Harmony> comparator() {
			return null;
		}

		/**
		 * Uses the same half-open range rule as subMap.
		 */
		public SortedSet<Harmony> subSet(Harmony fromElement, Harmony toElement) {
			if (fromElement.compareTo(h) <= 0
					&& toElement.compareTo(h) > 0)
				return this;
			else
				return new EmptyHarmonySet();
		}

		public SortedSet<Harmony> headSet(Harmony toElement) {
			if (toElement.compareTo(h) > 0)
				return this;
			else
				return new EmptyHarmonySet();
		}

		public SortedSet<Harmony> tailSet(Harmony fromElement) {
			if (fromElement.compareTo(h) <= 0)
				return this;
			else
				return new EmptyHarmonySet();
		}

		public Harmony first() {
			return h;
		}

		public Harmony last() {
			return h;
		}
	
	}

	/**
	 * Read-only view of the one entry, pairing h with an empty record set.
	 */
	class EntrySet implements Set<Entry<Harmony,ReductionRecordSet>> {
	
		public int size() {
			return 1;
		}
	
		public boolean isEmpty() {
			return false;
		}
	
		/**
		 * Matches an entry whose key equals h and whose value is null or empty. A non-empty value
		 * makes it false.
		 */
		public boolean contains(Object o) {
			if (o instanceof Entry) {
				Entry<Harmony,ReductionRecordSet> me = (Entry<Harmony,ReductionRecordSet>) o;
				if (me.getKey().equals(h)) {
					ReductionRecordSet rrs = me.getValue();
					if (rrs == null || rrs.isEmpty())
						return true;
				}
			}
			return false;
		}
	
		public Iterator<Entry<Harmony,ReductionRecordSet>> iterator() {
			return new Iterator<Entry<Harmony,ReductionRecordSet>>() {
				boolean nextCalled = false;
				public boolean hasNext() {
					return !nextCalled;
				}
	
				public Entry<Harmony,ReductionRecordSet> next() {
					if (nextCalled)
						throw new NoSuchElementException();
					else {
						nextCalled = true;
						// Each call builds a new entry and a new empty set.
						return new MapEntry(h, new ReductionRecordSet());
					}
				}
	
				public void remove() {
					throw new UnsupportedOperationException();
				}
			};
		}
	
		public Object[] toArray() {
			return new MapEntry[]{new MapEntry(h, new ReductionRecordSet())};
		}
	
		/**
		 * Same contract as KeySet.toArray(T[]). Here the short-array case reuses the variable a.
		 */
		public <T> T[] toArray(T[] a) {
			if (a.length >= 1) {
				a[0] = (T) new MapEntry(h, new ReductionRecordSet());
				Arrays.fill(a, 1, a.length, null);
			} else {
				a = (T[]) Array.newInstance(a.getClass().getComponentType(), 1);
				a[0] = (T) new MapEntry(h, new ReductionRecordSet());
			}
			return a;
		}
	
		public boolean add(Entry<Harmony,ReductionRecordSet> e) {
			throw new UnsupportedOperationException();
		}
	
		public boolean remove(Object o) {
			throw new UnsupportedOperationException();
		}
	
		public boolean containsAll(Collection<?> c) {
			for (Object o : c) {
				if (!contains(o))
					return false;
			}
			return true;
		}
	
		public boolean addAll(Collection<? extends Entry<Harmony,ReductionRecordSet>> c) {
			throw new UnsupportedOperationException();
		}
	
		public boolean retainAll(Collection<?> c) {
			throw new UnsupportedOperationException();
		}
	
		public boolean removeAll(Collection<?> c) {
			throw new UnsupportedOperationException();
		}
	
		public void clear() {
			throw new UnsupportedOperationException();
		}
	
		
	}
	/**
	 * A fixed-size list holding one new empty set.
	 */
	public Collection<ReductionRecordSet> values() {
		ReductionRecordSet[] result = new ReductionRecordSet[1];
		result[0] = new ReductionRecordSet();
		return Arrays.asList(result);
	}

	public Set<java.util.Map.Entry<Harmony, ReductionRecordSet>> entrySet() {
		return new EntrySet();
	}

	public int size() {
		return 1;
	}

	public boolean isEmpty() {
		return false;
	}

	public boolean containsKey(Object key) {
		return key.equals(h);
	}

	public boolean containsValue(Object value) {
		// True for any empty ReductionRecordSet, since that is the only value this map ever
		// reports.
		return value instanceof ReductionRecordSet && ((ReductionRecordSet) value).isEmpty();
	}

	/**
	 * The result is new on each call, so filling it stores nothing in the map.
	 */
	public ReductionRecordSet get(Object key) {
		if (key.equals(h))
			return new ReductionRecordSet();
		else
			return null;
	}

	public ReductionRecordSet put(Harmony key, ReductionRecordSet value) {
		throw new UnsupportedOperationException();
	}

	public void putAll(Map<? extends Harmony, ? extends ReductionRecordSet> m) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Read a SurfaceChildPairMap from data stream input.
	 * @throws IOException if the stored map is not a valid surface map
	 */
	public static SurfaceChildPairMap read(DataInputStream input, MatrixCell cell) throws IOException {
		// The stream holds an int size that must be 1, then the harmony, then a record set that
		// must be empty. These reads must follow that order.
		int size = input.readInt();
		if (size != 1)
			throw new IOException("Wrong size of child pair map for surface segment: " + size);
		SurfaceChildPairMap result = new SurfaceChildPairMap();
		// Read harmony
		result.h = Harmony.read(input);
		// Read record set, which should be empty.
		ReductionRecordSet rrs = ReductionRecordSet.read(input, cell, null);
		// A non-empty set would mean child pairs, which a surface map cannot hold.
		if (!rrs.isEmpty())
			throw new IOException("Non-null reduction record set for surface segment: " + rrs);
		return result;
	}
}
