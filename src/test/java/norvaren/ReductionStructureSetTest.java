/*
 * Builds small single-reduction sets, resolves them into a ReductionStructureSet under a notes
 * limit and an AvailablePostcontexts, and checks which combinations survive. The limit, the
 * harmonies, the inheritances and the availability of a postcontext can each empty the result, and
 * an EITHER structure yields records of both FIRST and SECOND inheritance.
 */
package norvaren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Map;
import java.util.Scanner;
import java.util.TreeMap;
import java.util.TreeSet;

import org.junit.Test;

public class ReductionStructureSetTest {

    /**
     * MIDI numbers 60, 62 and 64.
     */
    static final Pitch C4 = new Pitch(60), D4 = new Pitch(62), E4 = new Pitch(64);

    static SingleReductionSet set(SingleReduction sr) {
        SingleReductionSet srs = new SingleReductionSet();
        srs.add(sr);
        return srs;
    }

    /**
     * Wraps the note in a Note and passes null for the fourth constructor argument.
     */
    static SingleReduction sr(Pitch note, Pitch sub, PitchClassSet harmony, Pitch post, Inheritance i) {
        return new SingleReduction(new Note(note), sub, harmony, (Pitch) null, post, i);
    }

    /**
     * Resolves with an empty MinimalContextSet; resolve must run before the set is read.
     */
    static ReductionStructureSet resolve(int notesLimit, AvailablePostcontexts apc, SingleReductionSet... srss) {
        ReductionStructureSet rss = new ReductionStructureSet(srss, new MinimalContextSet(), notesLimit, apc);
        rss.resolve();
        return rss;
    }

    @Test
    public void notesLimitDropsCombination() {
        SingleReductionSet a = set(sr(D4, C4, new PitchClassSet(C4), null, Inheritance.FIRST));
        SingleReductionSet b = set(sr(C4, E4, new PitchClassSet(E4), null, Inheritance.FIRST));
        // Combining a and b gives two definite notes, C4 and E4, so a limit of 1 leaves nothing
        // and a limit of 2 keeps one structure.
        assertTrue(resolve(1, AvailablePostcontexts.emptyContext(), a, b).isEmpty());
        ReductionStructureSet rss = resolve(2, AvailablePostcontexts.emptyContext(), a, b);
        assertEquals(1, rss.size());
        assertEquals("[C4 E4]", rss.first().definiteNotes.toString());
        assertEquals(Inheritance.FIRST, rss.first().inheritance);
    }

    @Test
    public void badHarmonyAndNoneInheritanceDropCombination() {
        SingleReductionSet a = set(sr(D4, C4, new PitchClassSet(C4, new Pitch(61)), null, Inheritance.EITHER));
        SingleReductionSet b = set(sr(C4, null, new PitchClassSet(D4), null, Inheritance.EITHER));
        // Two EITHER reductions with these harmonies leave no structure even under a limit of 4.
        assertTrue(resolve(4, AvailablePostcontexts.emptyContext(), a, b).isEmpty());
        SingleReductionSet iv = set(sr(D4, C4, new PitchClassSet(C4), null, Inheritance.IV));
        SingleReductionSet second = set(sr(C4, null, new PitchClassSet(C4), null, Inheritance.SECOND));
        // IV paired with SECOND also leaves nothing.
        assertTrue(resolve(4, AvailablePostcontexts.emptyContext(), iv, second).isEmpty());
    }

    @Test
    public void unavailablePostcontextDropsCombination() {
        SingleReductionSet a = set(sr(D4, C4, new PitchClassSet(C4), E4, Inheritance.FIRST));
        // A postcontext of E4 survives only once E4 has been added to the available postcontexts.
        assertTrue(resolve(4, AvailablePostcontexts.emptyContext(), a).isEmpty());
        AvailablePostcontexts apc = AvailablePostcontexts.emptyContext();
        apc.add(new PitchSet(E4));
        ReductionStructureSet rss = resolve(4, apc, a);
        assertEquals(1, rss.size());
        assertEquals(new PitchSet(E4), rss.first().context.postcontext);
    }

    @Test
    public void eitherStructureGivesFirstAndSecondRecords() throws Exception {
        ReductionMatrix rm = ReductionMatrix.fromVText(new Scanner("Two\nmetre: 2 / 1\n1 E4 C4\n1 D4 C4\n"));
        // Pairs the first segments of cells [0][0] and [1][0] of the two-line piece.
        SegmentPair sp = new SegmentPair(rm.matrix[0][0].segments.first(), rm.matrix[1][0].segments.first());
        ReductionStructureSet rss = resolve(4, AvailablePostcontexts.emptyContext(),
                set(sr(E4, E4, new PitchClassSet(E4), null, Inheritance.EITHER)));
        Map<SNoteSet, ReductionRecordSet> segs = new TreeMap<>();
        rss.addNewSegs(sp, new IndexPairList(new IndexPair[] {new IndexPair(1, 1)}, 0, 0, 0), segs);
        assertEquals(1, segs.size());
        TreeSet<Inheritance> kinds = new TreeSet<>();
        for (ReductionRecord rr : segs.values().iterator().next())
            kinds.add(rr.inheritance());
        // One SNoteSet key holds records of both inheritances, FIRST and SECOND, from a single
        // EITHER structure.
        assertEquals("[FIRST, SECOND]", kinds.toString());
    }
}
