package norvaren;

import java.util.Set;
import java.util.TreeSet;

/**
 * Base for measures that look at the possible postcontexts of a segment.
 * <p>
 * Postcontext is from the ReductionRecords of the Segment
 */
public abstract class PostcontextMeasure extends Measure {

	// @param seg a segment, often but not necessarily from the surface
	// @return array of all the postcontexts from segment, eliminating duplicate contexts
	PitchSet[] postcontexts(Segment seg) {
		// A TreeSet drops duplicate contexts and returns them in PitchSet order, so PitchSet must
		// be comparable.
		Set<PitchSet> result = new TreeSet<PitchSet>();
		for (ReductionRecord rr : seg.childPairMap.reductionRecords()) {
			PitchSet ps = rr.postcontext();
			// Records with no postcontext return an empty set, which is skipped, so the array can
			// be empty even when reduction records exist.
			if (!ps.isEmpty()) 
				result.add(ps);
		}
		return result.toArray(new PitchSet[result.size()]);
	}
}
