/*
 * Node type of the event tree; each node prints itself indented by depth.
 */
package timer;

public interface TreeItem {

    public void indentPrint(int indent);
}
