package norvaren;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;

/**
 * A <code>ReductionRecord</code> is the abstract base class of the reduction
 * records.  The concrete subclass is chosen by {@link #makeReductionRecord}
 * from the inheritance and from whether the precontext and the postcontext
 * are present.
 * <p>
 * <code>ReductionRecord</code> implements the <code>Comparable</code>
 * interface on the basis of the segment pair, score, contexts, inheritance
 * and harmony.  See the documentation on {@link #compareTo(ReductionRecord)}
 * for details.
 */
public abstract class ReductionRecord
implements Comparable<ReductionRecord>, Writeable {
	static PitchSet emptySet = PitchSet.emptySet();
	/**
	 * The inherited harmony, stored as a pitch-class set.
	 */
	short harmonyPCs;
	/**
	 * The children defined by this reduction record.
	 */
	SegmentPair segmentPair;
	/**
	 * The score of the reduction record.
	 */
	double score = Double.NEGATIVE_INFINITY;

	/**
	 * <code>makeReductionRecord</code> creates the subclass needed for a
	 * reduction record from the inheritance parameter and whether the
	 * <code>pre</code> and <code>post</code> parameters are null or empty.
	 *
	 * @param	inheritance the inheritance of the reduction record.
	 * @param	harmPCs the harmony of the reduction record.
	 * @param	sp the <code>SegmentPair</code> of the reduction record.
	 * @param	pre the context on the left, or <code>null</code>.
	 * @param	post the context on the right, or <code>null</code>.
	 * @param	score the score of the reduction record.
	 * @see	Inheritance
	 */
	static ReductionRecord makeReductionRecord
			(Inheritance inheritance, PitchClassSet harmPCs, SegmentPair sp, PitchSet pre, PitchSet post, double score) {
		ReductionRecord result;
		// A null context and an empty one select the same subclass, so an empty pre or post is
		// never kept in the record.
		if (pre == null || pre.isEmpty()) {
			if (post == null || post.isEmpty()) {
				switch (inheritance) {
				case FIRST:
					result = new NoFirstReductionRecord();
					break;
				case IV:
					result = new NoIVReductionRecord();
					break;
				case SECOND:
					result = new NoSecondReductionRecord();
					break;
				// Any inheritance other than FIRST, IV or SECOND falls through to the Both
				// variant.
				default:
					result = new NoBothReductionRecord();
				}
			} else {
				switch (inheritance) {
				case FIRST:
					result = new PostFirstReductionRecord(post);
					break;
				case IV:
					result = new PostIVReductionRecord(post);
					break;
				case SECOND:
					result = new PostSecondReductionRecord(post);
					break;
				default:
					result = new PostBothReductionRecord(post);
				}
			}
		} else {
			if (post == null || post.isEmpty()) {
				switch (inheritance) {
				case FIRST:
					result = new PreFirstReductionRecord(pre);
					break;
				case IV:
					result = new PreIVReductionRecord(pre);
					break;
				case SECOND:
					result = new PreSecondReductionRecord(pre);
					break;
				default:
					result = new PreBothReductionRecord(pre);
				}
			} else {
				switch (inheritance) {
				case FIRST:
					result = new BothFirstReductionRecord(pre, post);
					break;
				case IV:
					result = new BothIVReductionRecord(pre, post);
					break;
				case SECOND:
					result = new BothSecondReductionRecord(pre, post);
					break;
				default:
					result = new BothBothReductionRecord(pre, post);
					
				}
			}
		}
		// Fields are set after construction so that every subclass constructor only needs the
		// contexts; the harmony is stored in its packed short form.
		result.harmonyPCs = harmPCs.asShort();
		result.segmentPair = sp;
		result.score = score;
		return result;
	}

	/**
	 * Scores the given pairing of the notes of the two segments of
	 * <code>sp</code>.
	 */
	static double computeScore (SegmentPair sp, IndexPairList pairs) {
		//find pitches
		SNoteSet sns = sp.firstSegment.sNotes;
		int[] pitches1 = new int[sns.size()];
		int i = 0;
		for (SNote sn : sns) {
			pitches1[i++] = sn.getMidi();
		}
		sns = sp.secondSegment.sNotes;
		int[] pitches2 = new int[sns.size()];
		i = 0;
		for (SNote sn : sns) {
			pitches2[i++] = sn.getMidi();
		}
		int intervalSum = 0;
		int numIntervals = 0;
		for (IndexPair ip : pairs) {
			// Row or column 0 marks a pair with no note on one side; such pairs add no interval
			// but still count through the list's split, delay and shortening totals.
			if (ip.row > 0 && ip.column > 0) {
				// Indexes are 1-based into the pitch arrays, so index k reads pitches1[k-1]; the
				// arrays follow the iteration order of the segment's note set.
				int n = pitches1[ip.row-1] - pitches2[ip.column-1];
				intervalSum += n<0? -n : n;
				++numIntervals;
			}
		}
		// With no matched pairs the interval term is 0.0 rather than a division by zero. Example:
		// intervals 3 and 7 give ave 5.0, contributing 5.0 * -6.087725041, about -30.44.
		double ave = numIntervals>0? (double)intervalSum/(double)numIntervals : 0.0;
		// Every term is zero or negative, so the best possible score is 0.0 and larger counts
		// always lower it.
		return
				ave * -6.087725041 +
				pairs.voiceSplitJoinCount * -30.072125052 +
				pairs.delayCount * -1.9483345 +
				pairs.shorteningCount * -5.477063518;
	}

	ReductionRecord() {
	}

	/**
	 * Returns the harmony.
	 */
	PitchClassSet harmonyPCs() { return new PitchClassSet(harmonyPCs); }

	/**
	 * @return the context on the left of the reduction record.
	 */
	abstract PitchSet precontext();
	
	/**
	 * @return the context on the right of the reduction record.
	 */
	abstract PitchSet postcontext();
	
	/**
	 * @return the inheritance of the reduction record.
	 */
	abstract Inheritance inheritance();
	
	abstract PitchClassSet resultantHarmony (HarmonyPair hp);
	
	Segment firstSegment() { return segmentPair.firstSegment;}
	Segment secondSegment() { return segmentPair.secondSegment;}
	
	/**
	 * Returns an <code>Iterator</code> over the valid
	 * <code>HarmonyPair</code>s of the segment pair that <code>h</code>
	 * considers children of this <code>ReductionRecord</code>.
	 */
	Iterator<HarmonyPair> childHarmonyPairIterator (Harmony h) {
		return new Iterator<HarmonyPair> () {
			// The first matching pair is fetched when the iterator is built, so hasNext can simply
			// test for a pending element.
			Iterator<HarmonyPair> i = segmentPair.validHarmonyPairIterator2();
			HarmonyPair hp = getNext();
			private HarmonyPair getNext() {
				while (i.hasNext()) {
					HarmonyPair hp2 = i.next();
					if (h.isChildRRHP(ReductionRecord.this, hp2)) return hp2;
				}
				return null;
			}
			public boolean hasNext() {return hp != null;}
			public HarmonyPair next() {
				HarmonyPair result = hp;
				hp = getNext();
				return result;
			}
			public void remove() {
				throw new UnsupportedOperationException();
			}
		};
	}

	public boolean equals (Object obj) {
		if (obj == null) return false;
		// Exact class equality makes records with different context presence or inheritance
		// unequal even when every field matches.
		if (getClass() != obj.getClass()) return false;
		ReductionRecord rr = (ReductionRecord)obj;
        return
            score == rr.score &&
                    harmonyPCs == rr.harmonyPCs &&
                    segmentPair.equals(rr.segmentPair) &&
                    postcontext().equals(rr.postcontext()) &&
                    precontext().equals(rr.precontext());
	}
		
	/**
	 * Unlike equals, this ignores score, so two records differing only in score are weakly equal.
	 */
	public boolean weakEquals(ReductionRecord rr) {
		return  inheritance().equals(rr.inheritance()) &&
			segmentPair.equals(rr.segmentPair) &&
			precontext().equals(rr.precontext()) &&
			postcontext().equals(rr.postcontext()) &&
			rr.harmonyPCs().equals(harmonyPCs()); 
	}
		
	public int hashCode() {
		// The score is scaled by 1000 and truncated; equal records have equal scores, so they
		// still hash alike.
		return segmentPair.hashCode() + inheritance().hashCode() + harmonyPCs + (int)(score*1000);
	}

	/**
	 * The comparison order is: segmentPair, then score (higher first),
	 * then precontext, then postcontext, then inheritance, then harmony.
	 */
	public int compareTo (ReductionRecord rr) {
		int i = segmentPair.compareTo(rr.segmentPair);
		if (i != 0) return i;
		// Arguments are swapped so that a higher score sorts first.
		i = Double.compare(rr.score, score);
		if (i != 0) return i;
		PitchSet p1 = precontext();
		PitchSet p2 = rr.precontext();
		i = p1.compareTo(p2);
		if (i != 0) return i;
		p1 = postcontext();
		p2 = rr.postcontext();
		i = p1.compareTo(p2);
		if (i != 0) return i;
		i = inheritance().compareTo(rr.inheritance());
		if (i != 0) return i;
		return harmonyPCs().compareTo(rr.harmonyPCs());
	}

	/**
	 * Tells each child <code>HarmonyPair</code> of <code>h</code> that
	 * <code>h</code> has been removed as a parent.
	 * @return true if the best-scoring <code>HarmonyPair</code> of
	 * <code>h</code> was among them
	 */
	boolean noLongerValid (Harmony h) {
		Iterator<HarmonyPair> iHP = childHarmonyPairIterator(h);
		boolean result = false;
		while (iHP.hasNext()) {
			HarmonyPair hp = iHP.next();
			hp.parentRemoved(h, segmentPair);
			// Compared by identity, so only the very object held as best scoring sets the result.
			if (h.bestScoringHP == hp) result = true;
		}
		return result;
	}

	/**
	 * Returns true if this record has the same segment pair as
	 * <code>rr</code>, a score at least as high, a looser or equal
	 * inheritance, contexts (if present) contained in those of
	 * <code>rr</code>, and a harmony contained in that of <code>rr</code>.
	 */
	boolean looserOrEqual(ReductionRecord rr) {
		Inheritance thisInheritance = inheritance();
		Inheritance rrInheritance = rr.inheritance();
		// Cheap field checks run before the context set tests.
		if (!segmentPair.equals(rr.segmentPair) ||
			score < rr.score ||
			!thisInheritance.looserOrEqual(rrInheritance)) return false;
		PitchSet ps1 = precontext();
			if (ps1 != null) {
				PitchSet ps2 = rr.precontext();
				if (ps2 == null || !ps2.containsAll(ps1)) return false;
		}
		ps1 = postcontext();
		if (ps1 != null) {
			PitchSet ps2 = rr.postcontext();
			if (ps2 == null || !ps2.containsAll(ps1)) return false;
		}
		// Subset test on the bit masks: every pitch class of this harmony must also be in rr's
		// harmony.
		return (rr.harmonyPCs & harmonyPCs) == harmonyPCs;
	}

	/**
	 * Field order here must match read and readFromUnweighted, which take inheritance, harmony,
	 * segment pair, pre, post and then the score.
	 */
	public void write (DataOutputStream output) throws IOException{
        inheritance().write(output);
        harmonyPCs().write(output);
        segmentPair.writeBrief(output);
        precontext().write(output);
        postcontext().write(output);
		output.writeDouble(score);
	}

/**
 * The segment pair is rebuilt against cell, so records must be read back in the context of the
 * matrix cell they belong to.
 */
public static ReductionRecord read (DataInputStream input, MatrixCell cell)
			throws IOException {
		return
			makeReductionRecord(
				Inheritance.read(input),		//inheritance type
				PitchClassSet.read(input),		//harmony
				SegmentPair.readBrief(input, cell),
                PitchSet.read(input),          //pre
				PitchSet.read(input),			//post
				input.readDouble());
	}
	
	/**
	 * Sets the score to the best score over the pairings of the segment
	 * pair reduction filtered by <code>parent</code>.
	 */
	void computeScore(Segment parent) {
		// Reset first so the loop keeps the maximum; if the filtered reduction yields no pairings
		// the score stays negative infinity.
		score = Double.NEGATIVE_INFINITY;
		SegmentPair sp = segmentPair;
		//find pitches
		SNoteSet sns = sp.firstSegment.sNotes;
		int[] pitches1 = new int[sns.size()];
		int i = 0;
		for (SNote sn : sns) {
			pitches1[i++] = sn.getMidi();
		}
		sns = sp.secondSegment.sNotes;
		int[] pitches2 = new int[sns.size()];
		i = 0;
		for (SNote sn : sns) {
			pitches2[i++] = sn.getMidi();
		}
		SegmentPairReduction spr = new SegmentPairReduction(sp);
		// Filtering uses this record, so the pairings scored depend on its inheritance, contexts
		// and harmony.
		spr.filter(parent, this);
		for (IndexPairList pairs : spr.indexPairs()) {
			int intervalSum = 0;
			int numIntervals = 0;
			for (IndexPair ip : pairs) {
				if (ip.row > 0 && ip.column > 0) {
					int n = pitches1[ip.row-1] - pitches2[ip.column-1];
					intervalSum += n<0? -n : n;
					++numIntervals;
				}
			}
			double ave = numIntervals>0? (double)intervalSum/(double)numIntervals : 0.0;
			// Same weights as the static computeScore; a change to one should be made in both.
			double score1 =
					ave * -6.087725041 +
					pairs.voiceSplitJoinCount * -30.072125052 +
					pairs.delayCount * -1.9483345 +
					pairs.shorteningCount * -5.477063518;
			if (score1 > score) score = score1;
		}
	}

	/**
	 * Reads a reduction record that was written without a score; the
	 * score is set to negative infinity.
	 */
	public static ReductionRecord readFromUnweighted (DataInputStream input, MatrixCell cell)
			throws IOException {
		// Reads the same layout as write minus the trailing double, so a stream from write cannot
		// be read by this method without misalignment.
		return
			makeReductionRecord(
				Inheritance.read(input),		//inheritance type
				PitchClassSet.read(input),		//harmony
				SegmentPair.readBrief(input, cell),
				PitchSet.read(input),		//pre
				PitchSet.read(input),		//post
				Double.NEGATIVE_INFINITY);
	}
	
	public String toString() {
		return  "<" + precontext() + " " +
				new PitchClassSet(harmonyPCs) + " " +
				postcontext() + " " +
				 inheritance() + ">";
	}
}
