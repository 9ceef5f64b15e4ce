// Stand-in for JSR-184 (M3G), which no registry serves: keeps the state callers read back, draws nothing.
package javax.microedition.m3g;

// Nothing here adds a child, so every group is empty.
public class Group extends Node {
    public int getChildCount() { return 0; }

    public Node getChild(int index) { throw new IndexOutOfBoundsException(); }
}
