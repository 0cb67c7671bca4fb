package norvaren;

import java.util.Iterator;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * A MinimalContextSet is a set of Contexts that are minimal under the contains
 * partial order on Contexts.
 */
public class MinimalContextSet extends TreeSet<Context> {
  
  /**
   * Adds c to this and returns true if c does not contain any context in this.
   * @param c the context to add
   * @return true if it was successfully added, false if c was not minimal
   */
  @Override
  public boolean add(Context c) {
    Iterator<Context> i = iterator();
    Context c2 = null;
    boolean b = true;
    while (b && i.hasNext()) {
      c2 = i.next();
      // Any existing looser or equal context makes c non-minimal, so nothing is added.
      if (c2.looserOrEqual(c)) {
        return false;
      }
      b = c2.compareTo(c) < 0;
    }
    // c2 is the first member not ordered below c; it is removed if c is looser than or equal to
    // it.
    if (!b && c.looserOrEqual(c2)) {
      i.remove();
    }
    while (i.hasNext()) {
      if (c.looserOrEqual((c2 = i.next()))) {
        i.remove();
      }
    }
    return super.add(c);
  }

  /**
   * Tests if a context that's looser or equal to c is in this.
   * @param c the Context to test for
   * @return true if a looser or equal context is in this
   */
  boolean containsLooserOrEqual(Context c) {
    // Only members ordered at or before c are searched, which assumes a looser context never sorts
    // after the context it loosens.
    SortedSet<Context> cs = headSet(c, true);
    if (cs.isEmpty()) {
      return false;
    }
    if (cs.last().equals(c)) {
      return true;
    }
    for (Context c2 : cs) {
        if (c2.looserOrEqual(c)) {
          return true;
        }
    }
    return false;
  }
}
