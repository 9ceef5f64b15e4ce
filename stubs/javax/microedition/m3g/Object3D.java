// Stand-in for JSR-184 (M3G), which no registry serves: keeps the state callers read back, draws nothing.
package javax.microedition.m3g;

public abstract class Object3D {
    private int userID;

    public int getUserID() { return userID; }

    /**
     * Checks only this object; M3G also searches referenced objects.
     */
    public Object3D find(int id) { return userID == id ? this : null; }

    public int animate(int time) { return 0; }
}
