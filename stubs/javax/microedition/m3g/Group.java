// Stand-in for JSR-184 (M3G), which no registry serves: keeps the state callers read back, draws nothing.
package javax.microedition.m3g;

import java.util.Vector;

public class Group extends Node {
    private final Vector children = new Vector();

    public int getChildCount() { return children.size(); }

    public Node getChild(int index) { return (Node) children.elementAt(index); }

    public Object3D find(int id) {
        Object3D found = super.find(id);
        for (int i = 0; found == null && i < children.size(); i++) found = getChild(i).find(id);
        return found;
    }
}
