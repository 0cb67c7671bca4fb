/*
 * Presents a fixed array of IndexPair as a read-only list and carries three counts supplied by the
 * caller.
 */
package norvaren;

import java.util.AbstractList;

public class IndexPairList extends AbstractList<IndexPair> {

  IndexPair[] pairs;
  int voiceSplitJoinCount;
  int shorteningCount;
  int delayCount;
	
  IndexPairList(IndexPair[] ps, int sj, int s, int d) {
    // The array is stored rather than copied, so later changes to it show through get and size.
    pairs = ps;
    voiceSplitJoinCount = sj;
    shorteningCount = s;
    delayCount = d;
  }

  @Override
  public IndexPair get(int arg0) {
    return(pairs[arg0]);
  }

  @Override
  public int size() {
    return(pairs.length);
  }
	
}
