/*
 * Runs a best-first search whose agenda items are kept in a triangular grid of cells shaped like
 * the reduction matrix rather than in one queue. The constructor seeds row 1 with pairs of
 * adjacent row-0 segments. findSolution then keeps expanding the best item in every cell. New pair
 * items are filed by their own column and row, and all other items go to the top cell [0][size-1].
 * The search stops once that cell's best item is a SolutionItem.
 */
package norvaren;

import java.util.Collection;
import java.util.NavigableSet;
import java.util.TreeSet;

public class BestFirstMatrixSearch {
    BFSCell[][] agendaMatrix;
    ReductionMatrix reductionMatrix;

    BestFirstMatrixSearch(ReductionMatrix rm) {
        reductionMatrix = rm;
        MatrixCell[][] matrix = reductionMatrix.matrix;

        int size = matrix.length;
        // Column i gets size - i slots; row 0 stays null because only rows 1 and up receive a
        // BFSCell.
        agendaMatrix = new BFSCell[size][];
        for  (int i = 0 ; i < agendaMatrix.length ; i++)
            agendaMatrix[i] = new BFSCell[size-i];
        for (int r = 1 ; r < size ; r++)
            for (int c = 0 ; c < size - r ; c++)
                agendaMatrix[c][r] = new BFSCell();

        MatrixCell cell;
        for (int c = 0 ; c < matrix.length - 1 ; c++) {
            cell = matrix[c][1];
            // Only adjacent columns whose row-1 cell has WITHIN_LIMITS status start the search,
            // each from the first segment of both row-0 cells.
            if (cell.status.contains(MatrixCell.Status.WITHIN_LIMITS)) {
                agendaMatrix[c][1].add(
                      new SegmentPairAgendaItem(
                            cell.makePair2(matrix[c][0].segments.first(),
                                           matrix[c+1][0].segments.first())));
            }
        }
    }

    SolutionItem findSolution() {
        AgendaItem item1;
        int nExpansions = 0;
        while (!agendaEmpty()) {
            // first() gives null for an empty top cell, which fails the instanceof test and leads
            // to another round of expansion.
            item1 = agendaMatrix[0][agendaMatrix.length-1].first();
            if (item1 instanceof SolutionItem)
                return (SolutionItem) agendaMatrix[0][agendaMatrix.length-1].pollFirst();
            else {
                // One round expands each cell once, lowest row first.
                for (int r = 1 ; r < agendaMatrix.length ; r++)
                    for (int c = 0 ; c < agendaMatrix.length - r ; c++)
                        agendaMatrix[c][r].expand();
                nExpansions++;
                System.out.println(nExpansions + " expansions; agenda " + agendaSize() + " items.");
            }
        }
        // Reached when every cell is empty, and at once when the matrix has a single column, since
        // no cell then exists above row 0.
        return null;
    }

    void stop() {
        // Marks the reduction matrix as no longer reducing and as reduced.
        reductionMatrix.reducing = false;
        reductionMatrix.reduced = true;
    }
    boolean agendaEmpty() {
        for (int r = 1 ; r < agendaMatrix.length ; r++)
            for (int c = 0 ; c < agendaMatrix.length - r ; c++)
                if (!agendaMatrix[c][r].isEmpty())
                    return false;
        return true;
    }
    int agendaSize() {
        int result = 0;
        for (int r = 1 ; r < agendaMatrix.length ; r++)
            for (int c = 0 ; c < agendaMatrix.length - r ; c++)
                result += agendaMatrix[c][r].size();
        return result;
    }
    class BFSCell {
        /**
         * Ordered by AgendaItem's natural ordering, so first is the best item and an item
         * comparing equal to one already present is not added.
         */
        NavigableSet<AgendaItem> agenda;
        BFSCell() {
            agenda = new TreeSet<AgendaItem>();
        }
        void add(AgendaItem item) {
            agenda.add(item);
        }
        boolean isEmpty() {
            return agenda.isEmpty();
        }
        AgendaItem first() {
            if (agenda.isEmpty())
                return null;
            else
                return agenda.first();
        }
        AgendaItem pollFirst() {
            return agenda.pollFirst();
        }
        void expand() {
            // A cell whose best item is a SolutionItem is left as it is, so that item stays
            // available for findSolution to return.
            if (!agenda.isEmpty() && !(agenda.first() instanceof SolutionItem)) {
                AgendaItem item1 = agenda.pollFirst();
                Collection<AgendaItem> newItems = item1.expand();
                if (newItems != null) {
                    SegmentPairAgendaItem spaItem;
                    for (AgendaItem item : newItems) {
                        if (item instanceof SegmentPairAgendaItem) {
                            spaItem = (SegmentPairAgendaItem) item;
                            agendaMatrix[spaItem.column()][spaItem.row()].agenda.add(item);
                        }
                        else
                            agendaMatrix[0][agendaMatrix.length-1].agenda.add(item);
                    }
                }
            }
        }
        int size() {
            return agenda.size();
        }
    }
}
