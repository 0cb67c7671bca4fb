package norvaren;

import java.util.Map;
import java.util.TreeSet;

/**
 * The <code>ReductionStructure</code>s that one table-completion pattern
 * gives: every way of choosing one <code>SingleReduction</code> from each
 * of the pattern's <code>SingleReductionSet</code>s, folded into one
 * structure for the parent segment.
 */
public class ReductionStructureSet extends TreeSet<ReductionStructure> {

    private final SingleReductionSet[] singleReductionSets;
    private final MinimalContextSet simpleHarmonyContexts;
    private final int notesLimit;
    private final AvailablePostcontexts availablePostcontexts;

    /**
     * The array is copied, because callers reuse it for the next table.
     */
    ReductionStructureSet(SingleReductionSet[] srss, MinimalContextSet simpleHarmonyContexts,
            int notesLimit, AvailablePostcontexts apc) {
        singleReductionSets = srss.clone();
        this.simpleHarmonyContexts = simpleHarmonyContexts;
        this.notesLimit = notesLimit;
        availablePostcontexts = apc;
    }

    /**
     * Combines the single reductions, one from each set, dropping a combination as soon as its
     * inheritance is NONE, its harmony is not a harmony, its postcontext is not available or it
     * has more notes than the limit. Equal partial structures are merged as they are built.
     */
    void resolve() {
        // Seeded with one neutral structure: empty harmony, free context, EITHER and no notes. The
        // first set's reductions combine with it unchanged, and with no sets at all this lone
        // structure reaches the final test.
        TreeSet<ReductionStructure> partial = new TreeSet<>();
        partial.add(new ReductionStructure(PitchClassSet.emptySet(), Context.freeContext(),
                Inheritance.EITHER, new ReductionStructure2(new SNoteSet())));
        for (SingleReductionSet srs : singleReductionSets) {
            TreeSet<ReductionStructure> next = new TreeSet<>();
            for (ReductionStructure rs : partial) {
                for (SingleReduction sr : srs) {
                    Inheritance inheritance = rs.inheritance.and(sr.inheritance);
                    if (inheritance == Inheritance.NONE) continue;
                    PitchClassSet harmony = rs.harmony.union(sr.harmony);
                    if (!Tonality.harmony(harmony)) continue;
                    // Cloned because rs is combined with every reduction in srs; adding in place
                    // would carry one reduction's context into the next combination.
                    Context context = rs.context.clone();
                    context.add(new Context(sr.precontext, sr.postcontext));
                    if (!availablePostcontexts.contextAvailable(context.postcontext)) continue;
                    // Shared with rs unless a note is added, so the notes limit is checked only
                    // when the set grows.
                    SNoteSet notes = rs.definiteNotes;
                    if (sr.subPitch != null) {
                        notes = notes.clone();
                        // The note's flag is true when its pitch is also in the precontext.
                        notes.add(new Note(sr.subPitch, sr.precontext.contains(sr.subPitch)));
                        if (notes.size() > notesLimit) continue;
                    }
                    next.add(new ReductionStructure(harmony, context, inheritance,
                            new ReductionStructure2(notes)));
                }
            }
            // If no combination survived, next is empty, every later set adds nothing and the
            // result stays empty.
            partial = next;
        }
        for (ReductionStructure rs : partial) {
            // && binds tighter than ||: a simple harmony is always kept, and a complex one only
            // when no simple-harmony context is looser than or equal to its context.
            if (Tonality.simpleHarmony(rs.harmony) || Tonality.complexHarmony(rs.harmony)
                    && !simpleHarmonyContexts.containsLooserOrEqual(rs.context))
                add(rs);
        }
    }

    /**
     * Adds a reduction record for each structure to the record set of its notes in segs; an
     * EITHER structure gives a FIRST and a SECOND record.
     */
    void addNewSegs(SegmentPair sp, IndexPairList pairs, Map<SNoteSet, ReductionRecordSet> segs) {
        // One score for every structure of this segment pair.
        double score = ReductionRecord.computeScore(sp, pairs);
        for (ReductionStructure rs : this) {
            ReductionRecordSet rrs = segs.get(rs.definiteNotes);
            // Records are grouped by note set; a group is made the first time its notes appear.
            if (rrs == null) {
                rrs = new ReductionRecordSet();
                segs.put(rs.definiteNotes, rrs);
            }
            PitchSet pre = rs.context.precontext;
            PitchSet post = rs.context.postcontext;
            if (rs.inheritance == Inheritance.EITHER) {
                rrs.addKeepingLoosest(ReductionRecord.makeReductionRecord(Inheritance.FIRST, rs.harmony, sp, pre, post, score));
                rrs.addKeepingLoosest(ReductionRecord.makeReductionRecord(Inheritance.SECOND, rs.harmony, sp, pre, post, score));
            } else {
                rrs.addKeepingLoosest(ReductionRecord.makeReductionRecord(rs.inheritance, rs.harmony, sp, pre, post, score));
            }
        }
    }
}
