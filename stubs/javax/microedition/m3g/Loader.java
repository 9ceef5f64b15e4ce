// Stand-in for JSR-184 (M3G), which no registry serves: keeps the state callers read back, draws nothing.
package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

/** Checks that the named model exists and gives an empty World as its placeholder scene. */
public class Loader {
    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null) throw new IOException("no resource " + name);
        in.close();
        return new Object3D[] { new World() };
    }
}
