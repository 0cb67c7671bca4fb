/*
 * Holds part of an earliest-first event tree as two sides. Each side is headed by a TreeEvent
 * whose child is null, one more event, or a nested branch point, and no event precedes the event
 * above it. leftNum and rightNum count the events on each side. insert adds to the smaller side
 * and splits a two-event chain into a new branch point when needed. sort pops the earlier head and
 * returns it with the remaining events hung below it; delete and delay use it to replace a removed
 * or moved head.
 */
package timer;

public class TreeBranchPoint implements TreeItem {

    /**
     * Head of the left side; leftNum counts every event on that side, the head included.
     */
    TreeEvent   left;
    int         leftNum;
    /**
     * Head of the right side; rightNum counts every event on that side, the head included.
     */
    TreeEvent   right;
    int         rightNum;

    /**
     * Starts with one event per side; insert adjusts the counts after construction when a side
     * holds more.
     */
    public TreeBranchPoint(TreeEvent l, TreeEvent r) {

        left = l;
        right = r;
        leftNum = 1;
        rightNum = 1;
    }

    /**
     * Removes the earlier head and returns it, with this branch point, or the single chain left
     * over, as its child. Left is chosen unless right precedes it.
     */
    public synchronized TreeEvent sort() {

        TreeEvent result;

        if (right.precedes(left)) {                     // right < left ?
            if ((result = right).child instanceof TreeBranchPoint) {
                right = ((TreeBranchPoint)right.child).sort();
                rightNum--;
                result.child = this;
            } else if (right.child instanceof TreeEvent) {
                right = (TreeEvent)right.child;
                rightNum--;
                result.child = this;
            } else if (left.child instanceof TreeEvent) {
                right = left;
                left = (TreeEvent)left.child;
                right.child = null;
                rightNum = 1;
                leftNum--;
                result.child = this;
            } else {
                result.child = left;
            }
        } else if (left.child instanceof TreeBranchPoint) {
            result = left;
            left = ((TreeBranchPoint)left.child).sort();
            leftNum--;
            result.child = this;
        } else if (left.child instanceof TreeEvent) {
            result = left;
            left = (TreeEvent)left.child;
            leftNum--;
            result.child = this;
        } else if (right.child instanceof TreeEvent) {
            result = left;
            left = right;
            right = (TreeEvent)right.child;
            left.child = null;
            leftNum = 1;
            rightNum--;
            result.child = this;
        } else {
            result = left;
            result.child = right;
        }
        return result;
    }

    /**
     * Adds to the side with fewer events, left on a tie; for example, leftNum 2 and rightNum 1
     * sends the event right. The side's count rises by one in every case.
     */
    public synchronized void insert(TreeEvent event) {

        TreeBranchPoint newBP;

        if (leftNum <= rightNum) {
            if (left.child instanceof TreeEvent) {
                if (event.precedes(left)) {
                    // A two-event chain becomes event, then a new branch point with the old head
                    // alone on its left and the rest (leftNum - 1 events) on its right.
                    newBP = new TreeBranchPoint(left, (TreeEvent) left.child);
                    left.child = null;
                    newBP.rightNum = leftNum - 1;
                    event.child = newBP;
                    left = event;
                } else {
                    // The event comes after the head, so the head keeps its place over a new
                    // branch point holding its follower's chain (leftNum - 1 events) on the left
                    // and the event alone on the right.
                    newBP = new TreeBranchPoint((TreeEvent) left.child, event);
                    left.child = newBP;
                    newBP.leftNum = leftNum - 1;
                    event.child = null;
                }
            } else if (event.precedes(left)) {
                // A head with no follower, or with a branch point below, takes the earlier event
                // on top as a two-event chain.
                event.child = left;
                left = event;
            } else if (left.child == null) {
                left.child = event;
                event.child = null;
            } else {
                ((TreeBranchPoint) left.child).insert(event);
            }
            leftNum++;
        } else {
            // Mirrors the left-side cases on the right side.
            if (right.child instanceof TreeEvent) {
                if (event.precedes(right)) {
                    newBP = new TreeBranchPoint(right, (TreeEvent)right.child);
                    right.child = null;
                    newBP.rightNum = rightNum - 1;
                    event.child = newBP;
                    right = event;
                } else {
                    newBP = new TreeBranchPoint((TreeEvent)right.child, event);
                    right.child = newBP;
                    newBP.leftNum = rightNum - 1;
                    event.child = null;
                }
            } else if (event.precedes(right)) {
                event.child = right;
                right = event;
            } else if (right.child == null) {
                right.child = event;
                event.child = null;
            } else {
                ((TreeBranchPoint)right.child).insert(event);
            }
            rightNum++;
        }
    }

    /**
     * Returns false when the event is not found. A side is searched only if the event does not
     * precede its head, which heap order requires; every level on the path to the event lowers
     * that side's count by one.
     */
    public synchronized boolean delete(TreeEvent event) {

        TreeEvent te;
        TreeBranchPoint tbp;

        if (!event.precedes(left)) {
            // A removed head is replaced by its follower, or by the earliest event of a nested
            // branch point via sort.
            if (event == left) {
                left = left.child instanceof TreeBranchPoint ?
                        ((TreeBranchPoint)left.child).sort() :
                        (TreeEvent)left.child;
                leftNum--;
                return true;
            } else if (left.child instanceof TreeEvent) {
                if ((te = (TreeEvent)left.child) == event) {        // left.child == event ?
                    // For the second event of a chain, its own child takes its place.
                    left.child = te.child;
                    leftNum--;
                    return true;
                } else if (te.child != null) {                      // left.child.child is bp
                    tbp = (TreeBranchPoint)te.child;
                    // A one-event side that is being removed is replaced by te, which leaves its
                    // place above the sub-branch point.
                    if (tbp.leftNum == 1 && tbp.left == event) {
                        tbp.left = te;
                        te.child = null;
                        left.child = tbp;
                        leftNum--;
                        return true;
                    } else if (tbp.rightNum == 1 && tbp.right == event) {
                        // Removing a one-event right side: the left side moves right and te fills
                        // the left side alone.
                        tbp.right = tbp.left;
                        tbp.rightNum = tbp.leftNum;
                        tbp.left = te;
                        te.child = null;
                        tbp.leftNum = 1;
                        left.child = tbp;
                        leftNum--;
                        return true;
                    } else if (tbp.delete(event)) {
                        leftNum--;
                        return true;
                    }
                }
            } else if (left.child instanceof TreeBranchPoint) {
                // For a head followed by a branch point, removing a one-event side either splits
                // the other side's follower off to take its place, or drops the branch point so
                // the other side's chain follows the head directly.
                tbp = (TreeBranchPoint) left.child;
                if (tbp.leftNum == 1 && tbp.left == event) {
                    if (tbp.right.child instanceof TreeEvent) {
                        tbp.left = tbp.right;
                        tbp.right = (TreeEvent) tbp.right.child;
                        tbp.left.child = null;
                        tbp.rightNum--;
                    } else {
                        left.child = tbp.right;
                    }
                    leftNum--;
                    return true;
                } else if (tbp.rightNum == 1 && tbp.right == event) {
                    // When the left head has a follower, that follower's chain becomes the right
                    // side with leftNum - 1 events, and the left head stays alone.
                    if (tbp.left.child instanceof TreeEvent) {
                        tbp.right = (TreeEvent) tbp.left.child;
                        tbp.rightNum = tbp.leftNum - 1;
                        tbp.left.child = null;
                        tbp.leftNum = 1;
                    } else {
                        left.child = tbp.left;
                    }
                    leftNum--;
                    return true;
                } else if (tbp.delete(event)) {
                    leftNum--;
                    return true;
                }
            }
        }
        // The right side is searched with the same cases as the left.
        if (!event.precedes(right)) {
            if (event == right) {                               // right == event ?
                right = right.child instanceof TreeBranchPoint ?
                        ((TreeBranchPoint)right.child).sort() :
                        (TreeEvent) right.child;
                rightNum--;
                return true;
            } else if (right.child instanceof TreeEvent) {
                if ((te = (TreeEvent)right.child) == event) {
                    right.child = te.child;                     // remove from branchpoint
                    rightNum--;
                    return true;
                } else if (te.child != null) {                      // right.child.child is bp
                    tbp = (TreeBranchPoint)te.child;
                    if (tbp.leftNum == 1 && tbp.left == event) {
                        tbp.left = te;                          // remove branchpoint
                        te.child = null;
                        right.child = tbp;
                        rightNum--;
                        return true;
                    } else if (tbp.rightNum == 1 && tbp.right == event) {
                        tbp.right = tbp.left;                       // shift branchpoint and remove
                        tbp.rightNum = tbp.leftNum;
                        tbp.left = te;
                        te.child = null;
                        tbp.leftNum = 1;
                        right.child = tbp;
                        rightNum--;
                        return true;
                    } else if (tbp.delete(event)) {
                        rightNum--;
                        return true;
                    }
                }
            } else if (right.child instanceof TreeBranchPoint) {
                tbp = (TreeBranchPoint)right.child;
                if (tbp.leftNum == 1 && tbp.left == event) {
                    if (tbp.right.child instanceof TreeEvent) {
                        tbp.left = tbp.right;
                        tbp.right = (TreeEvent)tbp.right.child;
                        tbp.left.child = null;
                        tbp.rightNum--;
                    } else {
                        right.child = tbp.right;
                    }
                    rightNum--;
                    return true;
                } else if (tbp.rightNum == 1 && tbp.right == event) {
                    if (tbp.left.child instanceof TreeEvent) {
                        tbp.right = (TreeEvent)tbp.left.child;
                        tbp.rightNum = tbp.leftNum - 1;
                        tbp.left.child = null;
                        tbp.leftNum = 1;
                    } else {
                        right.child = tbp.left;
                    }
                    rightNum--;
                    return true;
                } else if (tbp.delete(event)) {
                    rightNum--;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Once the event is found, it gets newTime and is moved down if it now follows what is below
     * it. The search runs on the old time, and false means no change was made. Events only move
     * downward, so order with ancestors holds only when newTime is not earlier. The total count is
     * unchanged.
     */
    public synchronized boolean delay(TreeEvent event, long newTime) {

        if (!event.precedes(left)) {
            if (event == left) {                                // delay left ?
                event.time = newTime;
                // In a two-event chain, the head changes only if the event no longer precedes its
                // follower; insert then puts the event on whichever side is smaller.
                if (left.child instanceof TreeEvent) {          // only two branches
                    if (!event.precedes((TreeEvent)left.child)) {
                        left = (TreeEvent)left.child;
                        leftNum--;
                        insert(event);
                    }                                           // otherwise, no effect
                } else if (left.child instanceof TreeBranchPoint) {
// sort()
                    left = ((TreeBranchPoint)left.child).sort();
                    leftNum--;
// insert()
                    insert(event);
                }                                               // otherwise, no effect
                return true;
            } else if (left.child instanceof TreeEvent) {       // exactly two branches?
                // The second event of a chain is reinserted into the branch point below it,
                // staying on this side, so leftNum is unchanged; without a branch point it simply
                // stays last.
                if (event == left.child) {                      // delay left.child ?
                    event.time = newTime;
                    if (((TreeEvent)left.child).child instanceof TreeBranchPoint) {
                        left.child = ((TreeEvent)left.child).child;
                        ((TreeBranchPoint)left.child).insert(event);
                    }                                           // otherwise, no effect
                    return true;
                } else if (((TreeEvent) left.child).child != null &&        // delay inside bp?
                            ((TreeBranchPoint)((TreeEvent)left.child).child).delay(event, newTime)) {
                    return true;
                }
            } else if (left.child != null && ((TreeBranchPoint)left.child).delay(event, newTime)) {
                return true;
            }
        }
        // The right side uses the same cases as the left.
        if (!event.precedes(right)) {
            if (event == right) {                               // delay right?
                event.time = newTime;
                if (right.child instanceof TreeEvent) {
                    if (!event.precedes((TreeEvent)right.child)) {
                        right = (TreeEvent)right.child;
                        rightNum--;
                        insert(event);
                    }                                           // otherwise, no effect
                } else if (right.child instanceof TreeBranchPoint) {
// sort()
                    right = ((TreeBranchPoint)right.child).sort();
                    rightNum--;
// insert()
                    insert(event);
                }                                               // otherwise, no effect
                return true;
            } else if (right.child instanceof TreeEvent) {      // exactly two branches?
                if (event == right.child) {                     // delay right.child ?
                    event.time = newTime;
                    if (((TreeEvent)right.child).child instanceof TreeBranchPoint) {
                        right.child = ((TreeEvent)right.child).child;
                        ((TreeBranchPoint)right.child).insert(event);
                    }                                           // otherwise, no effect
                    return true;
                } else if (((TreeEvent)right.child).child != null &&
                            ((TreeBranchPoint)((TreeEvent)right.child).child).delay(event, newTime)) {
                    return true;
                }
            } else if (right.child != null && ((TreeBranchPoint)right.child).delay(event, newTime)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prints a left and a right label, four spaces per indent level, each followed by that side's
     * head printed one level deeper.
     */
    public void indentPrint(int indent) {

        int i;

        for (i = indent; i > 0; i--) {
            System.out.print("    ");
        }
        System.out.println("left");
        left.indentPrint(indent + 1);
        for (i = indent; i > 0; i--) {
            System.out.print("    ");
        }
        System.out.println("right");
        right.indentPrint(indent + 1);
    }
}
