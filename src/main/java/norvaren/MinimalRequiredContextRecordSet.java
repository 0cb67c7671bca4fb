/*
 * Keeps RequiredContextRecords in a TreeSet whose add discards records subsumed under
 * looserOrEqual. The two factory methods build a set from a RequiredContextSet, making one pre- or
 * postcontext record per MinimalPitchSetSet through add1, which skips that filtering.
 * checkContext, failsToSupplyContext and clearRedundantCells pass a segment or cell to each record
 * in set order.
 */
package norvaren;

import java.util.Iterator;
import java.util.TreeSet;

public class MinimalRequiredContextRecordSet extends TreeSet<RequiredContextRecord> {

    static MinimalRequiredContextRecordSet PrecontextRecordSet(RequiredContextSet mpsss) {
        MinimalRequiredContextRecordSet result = new MinimalRequiredContextRecordSet();
        for (MinimalPitchSetSet mpss : mpsss) {
            result.add1(new RequiredPrecontextRecord(mpss));
        }
        return result;
    }

    static MinimalRequiredContextRecordSet PostcontextRecordSet(RequiredContextSet mpsss) {
        MinimalRequiredContextRecordSet result = new MinimalRequiredContextRecordSet();
        for (MinimalPitchSetSet mpss : mpsss) {
            result.add1(new RequiredPostcontextRecord(mpss));
        }
        return result;
    }

    /**
     * Plain TreeSet insertion, so the factories keep every record they build, even one that
     * another record subsumes.
     */
    private void add1(RequiredContextRecord rcr) {
        super.add(rcr);
    }

    @Override
    public boolean add(RequiredContextRecord rcr) {

        // Find the place for rcr in sorted order
        Iterator<RequiredContextRecord> i = iterator();
        RequiredContextRecord rcr2 = null;
        boolean b = true;
        // Removes each record for which rcr2.looserOrEqual(rcr) holds. It stops at the first
        // remaining record that does not compare below rcr. These removals stay in place even if
        // rcr is refused below.
        while (b && i.hasNext()) {
            rcr2 = i.next();
            if (rcr2.looserOrEqual(rcr)) {
                // remove subsumed element
                i.remove();
            } else {
                // stop once rcr2 does not come before rcr
                b = rcr2.compareTo(rcr) < 0;
            }
        }

        // rcr is subsumed by rcr2
        if (!b && rcr.looserOrEqual(rcr2)) {
            // Only the record where the scan stopped is tested in this direction; if the scan ran
            // to the end, this test is skipped.
            return false;
        }

        // Check the remaining elements
        while (i.hasNext()) {
            // Later records are only tested with rcr.looserOrEqual; none is removed, and a single
            // hit refuses rcr.
            if (rcr.looserOrEqual(i.next())) {
                // new element subsumed by existing element
                return false;
            }
        }

        return super.add(rcr);
    }

    void checkContext(Segment s) {

        for (RequiredContextRecord rcr : this) {
            rcr.checkContext(s);
        }
    }

    boolean failsToSupplyContext(Segment s) {
        for (RequiredContextRecord rcr : this) {
            // Returns at the first record that fails; an empty set gives false.
            if (rcr.failsToSupplyContext(s)) {
                return true;
            }
        }
        return false;
    }

    void clearRedundantCells(MatrixCell cell) {
        for (RequiredContextRecord rcr : this) {
            rcr.clearRedundantCells(cell);
        }
    }
}
