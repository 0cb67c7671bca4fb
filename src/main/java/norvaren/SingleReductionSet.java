package norvaren;

import java.util.Iterator;
import java.util.TreeSet;

public class SingleReductionSet
        extends TreeSet<SingleReduction>
        implements Comparable<SingleReductionSet> {

    /**
     * Adds sr unless an element with the same conditions already has an equal or looser
     * inheritance; returns false in that case, and otherwise drops any elements that sr is looser
     * than or equal to.
     */
    boolean addKeepingLoosest(SingleReduction sr) {
        SingleReduction sr2 = null;
        if (sr.inheritance == Inheritance.FIRST) {
            // sr is FIRST.  Was a SECOND there before? (In that case
            // this one now is EITHER)
            sr2 = new SingleReduction
                    (sr.note, sr.subPitch, sr.harmony,
                            sr.precontext, sr.postcontext,
                            Inheritance.SECOND);
            // A FIRST matched by an existing SECOND is merged into one EITHER element, and no
            // further looseness check is made.
            if (this.remove(sr2)) {
                sr2.inheritance = Inheritance.EITHER;
                return this.add(sr2);
            }
        }
        else if (sr.inheritance == Inheritance.SECOND) {
            // sr is SECOND.  Was a FIRST there before? (In that case
            // this one now is EITHER)
            sr2 = new SingleReduction
                    (sr.note, sr.subPitch, sr.harmony,
                            sr.precontext, sr.postcontext,
                            Inheritance.FIRST);
            if (this.remove(sr2)) {
                sr2.inheritance = Inheritance.EITHER;
                return this.add(sr2);
            }
        }
        // Look through set trying to find one that has the same
        // structural and history conditions, and a looser
        // inheritance.
        Iterator<SingleReduction> i = iterator();
        boolean b = true; // true while the elements are still below sr
        while (b && i.hasNext()) {
            sr2 = i.next();
            // The loop stops at the first element not below sr, which is still tested for
            // looseness before leaving.
            b = sr2.compareTo(sr) < 0;
            if (sr2.looserOrEqual(sr))
                return false;
        }
        // That first element not below sr was read but not removed by the loop, so it is checked
        // here against sr.
        if (!b && sr.looserOrEqual(sr2)) {
            i.remove();
        }
        // Elements after it are checked for being covered by sr as well, since the ordering by
        // itself does not group them.
        while (i.hasNext()) {
            if (sr.looserOrEqual(i.next())) {
                i.remove();
            }
        }
        return this.add(sr);
    }

    /**
     * Orders first by size and then by the elements in iteration order, so sets of equal size
     * compare lexically.
     */
    public int compareTo(SingleReductionSet srs) {
        int thisSize = size();
        int srsSize = srs.size();
        if (thisSize < srsSize) {
            return -1;
        }
        else if (thisSize > srsSize) {
            return 1;
        }
        // Compare element-by-element.
        Iterator<SingleReduction>
                i1 = iterator(),
                i2 = srs.iterator();
        while (i1.hasNext()) {
            // The sizes are equal here, so i2 always has a next element when i1 does.
            int i = i1.next().compareTo(i2.next());
            if (i != 0) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public SingleReductionSet clone() {
        return (SingleReductionSet) super.clone();
    }
}
