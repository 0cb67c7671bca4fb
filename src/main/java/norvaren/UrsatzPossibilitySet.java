package norvaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/* Sets of Ursatz possibilities.
 * To conserve space,
 * the details of UrsatzPossibilitySet object
 * are quite different, depending on the
 * number of possibilities.
 * This is the abstract superclass for those details.
 */
public abstract class UrsatzPossibilitySet 
	implements Set<UrsatzPossibility>, Cloneable {

	/**
	 * Count of super Ursatz parents; a set with no spans may still be kept alive by this count.
	 */
	short nSUParents = 0;

	static UrsatzPossibilitySet
	makeUrsatzPossibilitySet(short[] ps, short[] nps,
	 short nsups, short nsuIps) {
		// With no spans, a negative nsuIps means not-all-I; such a set with no super parents
		// either is represented by null.
		if (ps==null || ps.length==0) {
			if (nsuIps<0) {
				if (nsups>0) return new UrsatzPossibilitySet1NotI(nsups);
				else return null;
			} else return new UrsatzPossibilitySet1I(nsups, nsuIps);
		} else {
			if (nsuIps<0)
				return new UrsatzPossibilitySet2NotI(ps, nps, nsups);
			else return new UrsatzPossibilitySet2I(ps, nps, nsups, nsuIps);
		}
	}

	static UrsatzPossibilitySet
	makeUrsatzPossibilitySet(boolean allI) {
		// allI is coded as nSUIParents 0 rather than -1; negative means an assumption of some
		// harmony has been made.
		return makeUrsatzPossibilitySet(null, null, (short) 0, allI ? (short) 0 : (short) -1);
	}

	static UrsatzPossibilitySet
	emptySet(short nsuIps) {
		if (nsuIps<0)
			return new UrsatzPossibilitySet2NotI(new short[0], new short[0], (short) 0);
		else return new UrsatzPossibilitySet2I(new short[0], new short[0], (short) 0, nsuIps);
	}

	UrsatzPossibilitySet(short nsups) {
		this.nSUParents = nsups;
	}

	abstract short[] possibilities();
	abstract short[] nParents();
	/* Number of parents assuming that the Harmony is a super Ursatz
	 * and has no specific dominant support preceding.
	 * If this is negative, then an assumption of any specific Harmony
	 * has already been made.
	 * Then we cannot assume anything about future support.
	 */
	abstract short nSUIParents();
	/* If no assumption has been made, it must allow all Harmonies! */
	abstract boolean allI();
	abstract void markNotAllI();
	abstract int indexOf(UrsatzPossibility up);
	abstract int indexOf(short sup);

	boolean containsSingle() {
		Iterator<UrsatzPossibility> i = iterator();
		while (i.hasNext()) {
			UrsatzPossibility up = i.next();
			if (up.isSingle()) {
				return true;
			}
		}
		return false;
	}

	/* Join each possibility of this set with each possibility
	 * of the given set, and return the results in a new set
	 * with all nParents 0.
	 * If the given set is null, returns null.
	 */
	UrsatzPossibilitySet join(UrsatzPossibilitySet ups2) {
		if (ups2 == null) return null;
		// Upper bound on joins; the array is trimmed to the i spans that actually joined.
		int i = 0, sz = size()*ups2.size();
		short[] ps = new short[sz];
		for (UrsatzPossibility up1 : this) {
			for (UrsatzPossibility up2 : ups2) {
				UrsatzPossibility up = up1.join(up2);
				if (up != null) ps[i++] = up.toShort();
			}
		}
		short[] nps = new short[i];
		Arrays.fill(nps, (short) 0);
		return makeUrsatzPossibilitySet
		(Arrays.copyOf(ps, i), nps, (short) 0,
		 (allI() && ups2.allI()) ? (short) 0 : (short) -1);
	}

	/* Same as addAll, except
	 * resets nSUIparents as appropriate.
	 */
	UrsatzPossibilitySet combine(UrsatzPossibilitySet ups2) {
		short nsuIps1 = nSUIParents();
		short nsuIps2 = ups2.nSUIParents();
		// A negative count means not-all-I; if either side is all-I the result keeps the sum of
		// non-negative counts.
		if (nsuIps1<0) {
			if (nsuIps2>=0) nsuIps1 = nsuIps2;
		} else if (nsuIps2>=0) nsuIps1 += nsuIps2;
		if (isEmpty() && ups2.isEmpty()) {
			return makeUrsatzPossibilitySet(null, null, (short) (nSUParents+ups2.nSUParents), nsuIps1);
		} else {
			UrsatzPossibilitySet combined = emptySet(nsuIps1);
			combined.nSUParents = (short) (nSUParents+ups2.nSUParents);
			for (UrsatzPossibility up : this) {
				combined.add(up);
			}
			for (UrsatzPossibility up : ups2) {
				combined.add(up);
			}
			return combined;
		}
	}

	/* Decrement number of super Ursatz parents of all Harmonies
	 * in the UPs of all children of the given parent Segment-Harmony pair.
	 * If the total number of super Ursatz parents in the set is 0,
	 * remove this set from the corresponding Harmonies, and (recursively)
	 * decrement number of Ursatz parents of all corresponding parent Harmonies.
	 * Return true if done.
	 */
	boolean decSUParents(Segment s, Harmony h) {
		// The nSUParents>0 guard keeps the counter from going below zero on an extra decrement.
		if (nSUParents>0 && --nSUParents==0) {
			ReductionRecordSet rrs = s.childPairMap.getReductionRecords(h);
			if (rrs!=null) {
				for (ReductionRecord rr : rrs) {
					SegmentPair sp = rr.segmentPair;
					Iterator<HarmonyPair> hpI =
						rr.childHarmonyPairIterator(h);
					while (hpI.hasNext()) {
						HarmonyPair hp = hpI.next();
						UrsatzPossibilitySet ups = hp.ups();
						if (ups!=null) {
							ups.decSUParents(sp, hp);
							if (ups.isCompletelyEmpty())
								hp.removeUPs();
						}
					}
				}
			}
			// A URSATZPRUNED cell keeps a harmony only while something still needs it; the segment
			// goes once no harmony is left.
			if (s.cell.status.contains(MatrixCell.Status.URSATZPRUNED)
			&& isCompletelyEmpty()) {
				ChildPairMap cpm = s.childPairMap;
				cpm.removeHarmony(s, h);
				if (cpm.isEmpty()) s.deleteNoUpdate();
				else s.cell.checkRequiredContext();
			}
			return true;
		} else return false;
	}

	/* Decrement number of super Ursatz parents
	 * of the Harmonies of the given Segment-Harmony pair.
	 * If number of super Ursatz parents of any of these Harmonies is 0,
	 * remove this set from those Harmonies, and (recursively)
	 * decrement number of Ursatz parents of all corresponding parent Harmonies.
	 * Return true if done.
	 */
	boolean decSUParents(SegmentPair sp, HarmonyPair hp) {
		if (nSUParents>0 && --nSUParents==0) {
			UrsatzPossibilitySet ups1 = hp.firstHarmony.ups;
			if (ups1!=null) {
				ups1.decSUParents(sp.firstSegment, hp.firstHarmony);
			}
			ups1 = hp.secondHarmony.ups;
			if (ups1!=null) {
				ups1.decSUParents(sp.secondSegment, hp.secondHarmony);
			}
			return true;
		} else return false;
	}

	/* Increment number of super Ursatz parents.
	 * If total number of super Ursatz parents goes from 0 to 1,
	 * (recursively) increment number of super Ursatz parents of
	 * all child Harmony pairs of the given Segment and Harmony.
	 * Return true if done, otw false.
	 */
	boolean incSUParents(Segment s, Harmony h) {
		// Only the first parent propagates downward; later increments just count. A missing rrs
		// means there are no children to propagate to.
		if (++nSUParents==1) {
			ReductionRecordSet rrs = s.childPairMap.getReductionRecords(h);
			if (rrs!=null) for (ReductionRecord rr : rrs) {
				SegmentPair sp = rr.segmentPair;
				Iterator<HarmonyPair> hpI = rr.childHarmonyPairIterator(h);
				while (hpI.hasNext()) {
					HarmonyPair hp = hpI.next();
					hp.incSUParents(sp);
				}
			}
			return true;
		} else return false;
	}

	/* Increment number of super Ursatz parents
	 * of the Harmonies of the given Segment-Harmony pair.
	 * If total number of super Ursatz parents goes from 0 to 1,
	 * (recursively) increment number of super Ursatz parents of
	 * both Harmonies in the pair,
	 * creating and setting UPs for Harmonies that are null.
	 * Return true if done.
	 */
	boolean incSUParents(SegmentPair sp, HarmonyPair hp) {
		if (++nSUParents==1) {
			Harmony h = hp.firstHarmony;
			if (h.ups==null) {
				// Children without a set get an empty not-all-I set so the counter can be raised.
				h.ups = new UrsatzPossibilitySet1NotI((short) 0);
			}
			h.ups.incSUParents
			(sp.firstSegment, h);
			h = hp.secondHarmony;
			if (h.ups==null) {
				h.ups = new UrsatzPossibilitySet1NotI((short) 0);
			}
			h.ups.incSUParents
			(sp.secondSegment, h);
			return true;
		} else return false;
	}

	abstract boolean decSUIParents(Segment s, Harmony h);
	abstract boolean decSUIParents(SegmentPair sp, HarmonyPair hp);
	abstract boolean incSUIParents(Segment s, Harmony h);
	abstract boolean incSUIParents(SegmentPair sp, HarmonyPair hp);

	/* Prune all UPs that have become obsolete (nParents==0),
	 * propagating the decrement to their children.
	 * Does not try to remove this set (if it is in a Harmony),
	 * even if it becomes empty.
	 */
	void prune(Segment s, Harmony h) {
		Iterator<UrsatzPossibility> upI = iterator();
		while (upI.hasNext()) {
			UrsatzPossibility up = upI.next();
			// Children are decremented before removal so their own counts stay consistent.
			if (up.nParents()==0) {
				up.propagateDecParent(s, h);
				upI.remove();
			}
		}
	}

	/* Prune all UPs that have become obsolete (nParents==0).
	 * Does not try to remove Harmonies.
	 * Does not try to remove this set (if it is in a Harmony),
	 * even if it becomes empty.
	 */
	void prune() {
		Iterator<UrsatzPossibility> upI = iterator();
		while (upI.hasNext()) {
			UrsatzPossibility up = upI.next();
			if (up.nParents()==0)
				upI.remove();
		}
	}

	/* Whether this set contains no more UPs
	 * and no parents that are super Ursatzes.
	 * Used for determination of URSATZPRUNED status.
	 */
	abstract boolean isCompletelyEmpty();

	public abstract int size();
	public boolean isEmpty() { return size() == 0; }
	public abstract boolean contains(Object o);
	public abstract Iterator<UrsatzPossibility> iterator();
	public abstract UrsatzPossibility[] toArray();
	public abstract <T> T[] toArray(T[] a);

	public abstract boolean add(UrsatzPossibility up);

	public abstract boolean remove(Object o);

	public boolean containsAll(Collection<?> c) {
		for (Object o : c)
			if (!contains(o))
				return false;
		return true;
	}

	public boolean addAll(Collection<? extends UrsatzPossibility> c) {
		boolean result = false;
		for (UrsatzPossibility up : c)
			if (add(up))
				result = true;
		return result;
	}

	public boolean retainAll(Collection<?> c) {
		boolean result = false;
		Iterator<UrsatzPossibility> upI = iterator();
		while (upI.hasNext()) {
			UrsatzPossibility up = upI.next();
			if (!c.contains(up)) {
				upI.remove();
				result = true;
			}
		}
		return result;
	}

	public boolean removeAll(Collection<?> c) {
		boolean result = false;
		for (Object o : c)
			if (remove(o))
				result = true;
		return result;
	}


	public abstract void clear();

	public abstract UrsatzPossibilitySet clone();
	public abstract boolean equals(Object o);
	public abstract int hashCode();


	/**
	 * Layout: size, then a (span short, nParents) pair per span, then nSUParents and nSUIParents;
	 * read expects the same order.
	 */
	public void write(DataOutputStream output) throws IOException {
		output.writeInt(size());
		for (UrsatzPossibility up : this) {
			output.writeShort(up.toShort());
			output.writeShort(up.nParents());
		}
		output.writeShort(nSUParents);
		output.writeShort(nSUIParents());
	}

	public static UrsatzPossibilitySet read(DataInputStream input) throws IOException {
		int i = input.readInt();
		short ps[] = new short[i];
		short nps[] = new short[i];
		for (int j=0; j<i; j++) {
			ps[j] = input.readShort();
			nps[j] = input.readShort();
		}
		short nsups = input.readShort();
		short nsuips = input.readShort();
		return makeUrsatzPossibilitySet(ps, nps, nsups, nsuips);
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(nSUParents + " " + nSUIParents() + " ");
		for (UrsatzPossibility up : this) sb.append(up + " ");
		return sb.toString();
	}

}
