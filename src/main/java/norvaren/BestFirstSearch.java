/*
 * Runs a best-first search over the reduction matrix with one ordered agenda. The agenda is seeded
 * with pairs of adjacent row-0 segments whose row-1 cell is within limits. The search then keeps
 * removing the least item, returns it if it is a SolutionItem, and otherwise adds that item's
 * expansions.
 */
package norvaren;

import java.util.Collection;
import java.util.NavigableSet;
import java.util.TreeSet;

public class BestFirstSearch {
    NavigableSet<AgendaItem> agenda;
    ReductionMatrix reductionMatrix;

    BestFirstSearch(ReductionMatrix rm)  {
        this.reductionMatrix = rm;
        // TreeSet ordering yields the best item first and drops items that compare equal to one
        // already queued.
        agenda = new TreeSet<AgendaItem>();
        MatrixCell cell;
        MatrixCell[][] matrix = reductionMatrix.matrix;
        for (int c = 0 ; c < matrix.length - 1 ; c++) {
            cell = matrix[c][1];
            if (cell.status.contains(MatrixCell.Status.WITHIN_LIMITS)) {
                agenda.add(
                      new SegmentPairAgendaItem(
                            cell.makePair2(matrix[c][0].segments.first(),
                                           matrix[c+1][0].segments.first())));
            }
        }
    }

    SolutionItem findSolution() {
        SolutionItem solution = null;
        AgendaItem item1;
        int nExpansions = 0;
        // Null results once the agenda empties without a solution.
        while (solution == null && !agenda.isEmpty()) {
            item1 = agenda.pollFirst();
            if (item1 instanceof SolutionItem) {
                solution = (SolutionItem) item1;
            } else {
                Collection<AgendaItem> newItems = item1.expand();
                if (newItems != null)
                    agenda.addAll(newItems);
                nExpansions++;
                System.out.println(nExpansions + " exapsions; agenda " + agenda.size() + " items.");
            }
        }
        if (solution == null)
            return null;
        return solution;
    }

    void stop() {
        reductionMatrix.reducing = false;
        reductionMatrix.reduced = true;
    }
}
