package norvaren;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/* A partial analysis held as a sequence of Segments, together with a score
for it. */
public class SearchAgendaItem {

    /* The score computed for this item's segments. */
    double score;

    /* A partial segment sequence representing a partial analysis. */
    Segment[] segments;

    SearchAgendaItem(Segment[] segs) {
        this.segments = segs;
        this.score = computeScore();
    }

    /* Walks the pairs of adjacent segments, as long as the segments before
    them are surface segments, and builds the reductions of each pair.  The
    returned list is not filled in. */
    List<Segment[]> expand() {
        List<Segment[]> result = new ArrayList<Segment[]>();
        MatrixCell[][] matrix = segments[0].cell.reductionMatrix.matrix;
        boolean allSurfaceBefore = true;
        int i = 0;
        while (allSurfaceBefore && i < segments.length - 1) {
            Segment s1 = segments[i];
            Segment s2 = segments[i + 1];

            // The cell spanning both segments lies in s1's column at the row s1.row + s2.row + 1.
            // For example, rows 0 and 1 give row 2.
            MatrixCell cell = matrix[s1.cell.column][s1.cell.row + s2.cell.row + 1];
            SegmentPair sp0 = new SegmentPair(s1, s2);
            SegmentPair sp = cell.getPair(sp0);
            // A new pair is built only when the cell has neither cached it nor marked it invalid,
            // so known failures are not rebuilt.
            if (sp == null && !cell.getInvalidPair(sp0)) sp = cell.makePair2(sp0);
            if (sp != null) {
                AvailablePostcontexts apc = AvailablePostcontexts.emptyContext();
                // The postcontext comes from the segment just after the pair, so the last pair
                // keeps an empty context.
                if (i < segments.length - 2) {
                    Segment s = segments[i + 2];
                    if (s != null) apc.add(s.sNotes.noTiePitches);
                }
                MinimalContextSet simpleHarmonyContexts = new MinimalContextSet();
                // This gathers the pre/post contexts of every reduction in the target cell whose
                // harmony is a simple harmony.
                for (Segment s: cell.segments) {
                    for (Map.Entry<Harmony,ReductionRecordSet> me:
                             s.childPairMap.entrySet()) {
                        if (Tonality.simpleHarmony(me.getKey())) {
                            ReductionRecordSet rrs = me.getValue();
                            for (ReductionRecord rr: rrs)
                                simpleHarmonyContexts.add(new Context(rr.precontext(), rr.postcontext()));
                        }
                    }
                }
                SegmentPairReduction spr = new SegmentPairReduction(sp, apc, simpleHarmonyContexts);
                Map<SNoteSet,ReductionRecordSet> segMap = new TreeMap<>();
                ReductionStructureSet[] rsss = spr.ReductionStructureSets;
                IndexPairList[] ipss = spr.indexPairs();
                // Each structure set is paired with the index pair list at the same position, so
                // both arrays must have the same length.
                for (int j = 0; j < rsss.length; j++) {
                    rsss[j].addNewSegs(sp, ipss[j], segMap);
                }
            }
            // This is tested after the pair is handled, so the pair starting at the first
            // non-surface segment is still expanded before the walk stops.
            allSurfaceBefore = s1.isSurface();
            i++;
        }
        return result;
    }

    /* The best possible score of the matrix for each pair of adjacent
    segments, plus the best overall score of every non-surface segment. */
    double computeScore() {
        ReductionMatrix rm = segments[0].cell.reductionMatrix;
        // There is one best-possible term per adjacent pair. For example, 4 segments give 3 times
        // the matrix best, and a single segment gives 0.
        double result = ScoreWeights.bestPossibleScore(rm) * (segments.length - 1);
        for (Segment s: segments)
            if (!s.isSurface()) result += s.getBestOverallScore();
        return result;
    }
}
