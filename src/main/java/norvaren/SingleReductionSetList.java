/*
 * Keeps SingleReductionSet values in a list with a total order. Shorter lists sort first, and
 * lists of equal length compare set by set. addOrdered inserts into an already sorted list by
 * binary search, so the order is kept.
 */
package norvaren;

import java.util.ArrayList;
import java.util.Iterator;

public class SingleReductionSetList
        extends ArrayList<SingleReductionSet>
        implements Comparable<SingleReductionSetList> {

    public int compareTo(SingleReductionSetList srss) {
        int thisSize = size();
        int srsSize = srss.size();
        if (thisSize < srsSize) {
            return -1;
        }
        else if (thisSize > srsSize) {
            return 1;
        }
        // Compare element-by-element, to achieve lexical ordering
        Iterator<SingleReductionSet>
                i1 = iterator(),
                i2 = srss.iterator();
        while (i1.hasNext()) {
            int i = i1.next().compareTo(i2.next());
            if (i != 0) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Requires the list to be sorted already. low and high bracket the insertion point; with three
     * elements, low -1 and high 3 probe index 1 first. On an equal element both bounds jump to it,
     * which ends the loop, so srs goes straight after that element.
     */
    void addOrdered(SingleReductionSet srs) {
        int low = -1, // highest element known to be < srs
                high = this.size(); // lowest element known to be > srs
        int interval = high - low;
        while (interval > 1) {
            int m = (low + (interval / 2));
            switch (this.get(m).compareTo(srs)) {
                case -1:
                    low = m;
                    break;
                case 0:
                    low = m;
                    high = m;
                    break;
                default:
                    high = m;
                    break;
            }
            interval = high - low;
        }
        this.add(low + 1, srs);
    }

    @Override
    public SingleReductionSetList clone() {
        return (SingleReductionSetList) super.clone();
    }
}
