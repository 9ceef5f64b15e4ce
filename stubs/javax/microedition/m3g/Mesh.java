// Stand-in for JSR-184 (M3G), which no registry serves: keeps the state callers read back, draws nothing.
package javax.microedition.m3g;

public class Mesh extends Node {
    private Appearance[] appearances = new Appearance[0];

    /**
     * Always 0 here; a real Mesh has at least one.
     */
    public int getSubmeshCount() { return appearances.length; }

    public Appearance getAppearance(int index) { return appearances[index]; }
}
