package timer;

/**
 * An <code>Event</code> held in a <code>TreeTimer</code>'s tree.
 * @see TreeTimer
 */
public class TreeEvent extends Event implements TreeItem {

    /**
     * The next item in the tree: null, the next <code>TreeEvent</code>,
     * or a <code>TreeBranchPoint</code>.
     */
    TreeItem child = null;

    public TreeEvent(Operation operation, long time, Timer timer) {
        super(operation, time, timer);
    }

    /**
     * Four spaces per indent level. The child prints one level deeper, and recursion depth grows
     * with the length of the chain.
     */
    public void indentPrint(int indent) {

        for (int i = indent; i > 0; i--) {
            System.out.print("    ");
        }
        System.out.println(this);
        if (child != null) {
            child.indentPrint(indent + 1);
        }
    }
}
