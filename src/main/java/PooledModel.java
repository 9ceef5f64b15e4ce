/*
 * Keeps a fixed pool of reusable model slots whose parts array holds either an M3G node loaded
 * from a .m3g resource, or other render objects (an index buffer with its vertex buffer and
 * appearance, a sprite, or a texture) that renderPart chooses between by the type in slot 0.
 * initPool must run before obtain, which hands out slots marked inUse until release frees them,
 * and releasePool drops the whole array. Loaded roots are shared through a path-keyed table, so
 * two slots that load the same path point at one scene graph. Calling collectAppearances and then
 * flushAppearances applies texture filtering and blending flags once to each distinct appearance
 * of every in-use model.
 */
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.m3g.World;

// Pooled container for loaded M3G models and render parts
public final class PooledModel {

    /**
     * Slot 0 decides what the entry is (Node, Mesh, IndexBuffer, Sprite3D or Texture2D); load
     * fills slot 1 with the first Mesh under the root, and renderPart reads slots 4 and 5 when
     * slot 0 is an IndexBuffer.
     */
    public Object[]    parts;
    /**
     * QuadCache handle that freeParts returns to QuadCache when slot 0 is a Mesh and this is not
     * -1; getMeshIndex exposes it only for textured entries.
     */
    public  int    meshIndex;
    /**
     * Accumulated animation clock passed to Node.animate; resetAnim and a nonzero animate result
     * both put it back to 0.
     */
    public  int    animTime;

    public boolean     inUse = false;

    private static PooledModel[]  pool;
    /**
     * Where the next obtain starts searching, so slots that were just handed out are not rescanned
     * first.
     */
    private static int       poolCursor;
    /**
     * Filled by collectAppearances, then consumed and nulled by flushAppearances, so the two must
     * be called in that order.
     */
    private static Appearance[] pendingAppearances;

    /**
     * Maps a resource path to its loaded root Object3D; nothing in this class removes entries, so
     * cached roots outlive releasePool.
     */
    public static  Hashtable      loadedNodes = new Hashtable();

// init pool
    public static void initPool(int size) {
        pool = new PooledModel[size];
        for (int i = 0; i < pool.length; i++) {
            pool[i] = new PooledModel();
        }
        poolCursor = 0;
    }

// obtain a free pooled model instance
    public static PooledModel obtain() {
        // The search runs from the cursor to the end, then wraps to the start. Example with four
        // slots and cursor 2: if slot 2 is busy and slot 3 is free, slot 3 is returned and the
        // cursor becomes 4, so the next call goes straight to the wrap-around loop.
        for (int i = poolCursor; i < pool.length; i++) {
            if (!pool[i].inUse) {
                pool[i].inUse = true;
                poolCursor = i + 1;
                return pool[i];
            }
        }
        for (int i = 0; i < poolCursor; i++) {
            if (!pool[i].inUse) {
                pool[i].inUse = true;
                poolCursor = i;
                return pool[i];
            }
        }
        // Every slot is in use; callers get null rather than a new instance, because the pool size
        // is fixed by initPool.
        return null;
    }

    public static void releasePool() {
        for (int i = 0; i < pool.length; i++) {
            pool[i].parts = null;
            pool[i].inUse = false;
        }
        // After this, obtain and collectAppearances need another initPool before they can be used.
        pool = null;
        poolCursor = 0;
    }

    public final void release() {
        clear();
    }

// free owned parts back to cache
    private void freeParts() {
        if (parts != null) {
            // Only Mesh entries with a real handle give their index back to QuadCache; other kinds
            // leave meshIndex untouched.
            if (parts[0] instanceof Mesh && meshIndex != -1) {
                QuadCache.free(meshIndex);
            }
            for (int i = 0; i < parts.length; i++) {
                parts[i] = null;
            }
            parts = null;
        }
        // Cleared even when parts was already null, so a slot that never loaded anything still
        // returns to the pool.
        inUse = false;
    }

    private void clear() {
        freeParts();
    }

// copy triangle indices for a quad
    public final void copyIndices(int quadIndex, short[] dest, int destOffset) {
        // Does nothing unless slot 0 is a Texture2D, in which case slot 1 must be a short array
        // holding four indices per quad.
        if (isTextured()) {
            short[] src = (short[])parts[1];
            int srcOffset = quadIndex * 4;
            // For quad 2 the source is src[8..11] = a, b, c, d, and eight entries are written
            // starting at destOffset: a, b, c, b, c, d, a, d.
            short v = src[srcOffset++];
            dest[destOffset++] = v;
            short v1 = src[srcOffset++];
            dest[destOffset++] = v1;
            short v2 = src[srcOffset++];
            dest[destOffset++] = v2;
            dest[destOffset++] = v1;
            dest[destOffset++] = v2;
            short v3 = src[srcOffset];
            dest[destOffset++] = v3;
            dest[destOffset++] = v;
            dest[destOffset] = v3;
        }
    }

    public final int getMeshIndex() {
        if (isTextured()) return meshIndex;
        return -1;
    }

// load model from resources, reusing already loaded nodes
    public final void load(String path) throws Exception {
        // Every load replaces parts with a fresh two-slot array: slot 0 gets the root and slot 1
        // its first mesh.
        parts = new Object[2];
        Object node;
        if ((node = loadedNodes.get(path)) == null) {
            // Example: path "car" reads "/car.m3g"; only the first root object returned by the
            // loader is kept and cached.
            Object3D root = Loader.load("/" + path + ".m3g")[0];
            node = parts[0] = root;
            loadedNodes.put(path, node);
        } else {
            parts[0] = node;
        }
        parts[1] = findSubmesh((Node)node, 0);
    }

// set perspective correction config for mesh
    public static void setPerspectiveCorrection(Object obj, int flag) {
        // This is a no-op when perspective is globally off. Otherwise flag -1 leaves the mesh
        // unchanged, flag 0 enables correction on every submesh, and any other flag disables it.
        if (!GameConfig.perspectiveOn) {
            return;
        }
        Mesh mesh;
        if ((mesh = (Mesh)obj) != null) {
            if (flag == -1) return;
            int n = mesh.getSubmeshCount();
            for (int i = 0; i < n; i++) {
                mesh.getAppearance(i).getPolygonMode()
                    .setPerspectiveCorrectionEnable(flag == 0);
            }
        }
    }

    public final void resetAnim() {
        animTime = 0;
    }

// animate node by ticks
    public final void animate(int ticks) {
        Node node = (Node)parts[0];
        animTime += ticks;
        // Whenever animate reports a nonzero value, the clock restarts at 0 for the next call.
        if (node.animate(animTime) != 0) {
            animTime = 0;
        }
    }

    private static void applyRenderFlags(Appearance app, int renderFlags, int texFlags) {
        Texture2D tex;
        // Appearances with no texture in unit 0 are skipped entirely, including their compositing
        // mode.
        if ((tex = app.getTexture(0)) == null) {
            System.out.println("null tex");
            return;
        }
        // Bit 0x200 makes the texture replace the fragment color.
        if ((renderFlags & 0x200) != 0) {
            tex.setBlending(Texture2D.FUNC_REPLACE);
        }
        CompositingMode mode;
        if ((mode = app.getCompositingMode()) == null) return;
        boolean alphaTest;
        // Filtering and alpha-write changes apply only when the compositing mode has no alpha
        // threshold.
        if (!(alphaTest = mode.getAlphaThreshold() > 0.0F)) {
            int filter = Texture2D.FILTER_NEAREST;
            int minFilter = Texture2D.FILTER_BASE_LEVEL;
            // The first setFiltering argument is the mipmap level filter: bit 0x2 picks nearest,
            // otherwise 0x4 picks linear, otherwise base level only. Bit 0x10 makes the image
            // filter linear. Example: renderFlags 0x14 gives linear level and linear image
            // filtering.
            if ((renderFlags & 0x2) != 0) minFilter = Texture2D.FILTER_NEAREST;
            else if ((renderFlags & 0x4) != 0) minFilter = Texture2D.FILTER_LINEAR;
            if ((renderFlags & 0x10) != 0) filter = Texture2D.FILTER_LINEAR;
            tex.setFiltering(minFilter, filter);
        }
        // Texture flag bit 0x1 turns off alpha writes, again only when there is no alpha testing.
        if (!alphaTest && (texFlags & 0x1) != 0) {
            mode.setAlphaWriteEnable(false);
        }
    }

    public static void flushAppearances(int renderFlags, int texFlags, int extra) {
        int i = pendingAppearances.length;
        while (--i >= 0) {
            applyRenderFlags(pendingAppearances[i], renderFlags, texFlags);
            pendingAppearances[i] = null;
        }
        pendingAppearances = null;
    }

// gather the distinct appearances of all meshes in use
    public static void collectAppearances() {
        // The list restarts on each call. Models are visited from the last pool slot down, and
        // only in-use ones with a Node in slot 0 contribute.
        pendingAppearances = new Appearance[0];
        int i = pool.length;
        while (--i >= 0) {
            if (!pool[i].inUse) continue;
            Object part;
            if ((part = pool[i].parts[0]) instanceof Node) {
                Node modelNode = (Node)part;
                // Meshes are addressed by their depth-first index, from countMeshes-1 down to 0.
                int meshCount = countMeshes(modelNode);
                while (--meshCount >= 0) {
                    Mesh mesh;
                    if ((mesh = findSubmesh(modelNode, meshCount)) != null) {
                        int n = mesh.getSubmeshCount();
                        while (--n >= 0) {
                            int found = 0;
                            int j = pendingAppearances.length;
                            while (--j >= 0) {
                                // Comparison is by identity, so an Appearance shared by several
                                // meshes or models is listed once.
                                if (mesh.getAppearance(n) == pendingAppearances[j]) {
                                    found = 1;
                                    break;
                                }
                            }
                            if (found == 0) {
                                // The list grows by exactly one per new appearance, through a
                                // temporary copy and a second copy into a longer array.
                                Appearance[] tmp = new Appearance[pendingAppearances.length];
                                System.arraycopy(pendingAppearances, 0, tmp, 0, pendingAppearances.length);
                                pendingAppearances = new Appearance[tmp.length + 1];
                                System.arraycopy(tmp, 0, pendingAppearances, 0, tmp.length);
                                pendingAppearances[tmp.length] = mesh.getAppearance(n);
                            }
                        }
                    }
                }
            }
        }
    }

    public static void renderNode(Object node, TransformHolder transform) {
        if (node != null) {
            // A null holder renders with a null transform, which M3G treats as identity.
            Renderer.graphics3D.render((Node)node, transform == null ? null : transform.transform);
        }
    }

    public final Object findAndLoadMesh(int id) {
        Node root = (Node)parts[0];
        Mesh mesh;
        if ((mesh = (Mesh)root.find(id)) == null) return null;
        int submeshCount;
        // Ids of 100 and above check every submesh and treat a 1-pixel-wide texture with a nonzero
        // user ID as a placeholder; lower ids check only submesh 0 and treat widths under 4 as
        // placeholders.
        if (id >= 100) {
            int i = submeshCount = mesh.getSubmeshCount();
            while (--i >= 0) {
                Appearance app = mesh.getAppearance(i);
                int userId = app.getUserID();
                if (app.getTexture(0).getImage().getWidth() == 1 && userId != 0) {
                    try {
                        // Example: user ID 37 loads "/37.png"; if that image cannot be read, the
                        // placeholder texture stays.
                        Image img = Image.createImage("/" + userId + ".png");
                        app.getTexture(0).setImage(new Image2D(Image2D.RGBA, img));
                    } catch (IOException e) {}
                }
            }
        } else {
            Appearance app;
            if ((app = mesh.getAppearance(0)).getTexture(0).getImage().getWidth() < 4) {
                int userId;
                if ((userId = app.getUserID()) != 0) {
                    try {
                        Image img = Image.createImage("/" + userId + ".png");
                        app.getTexture(0).setImage(new Image2D(Image2D.RGBA, img));
                    } catch (IOException e) {}
                }
                // User ID 100 also turns on perspective correction, whether or not the replacement
                // image loaded.
                if (userId == 100) {
                    app.getPolygonMode().setPerspectiveCorrectionEnable(true);
                }
            }
        }
        return mesh;
    }

    public final void renderPart(TransformHolder transform, Pool pooledAppearance) {
        if (parts == null) return;
        // When slot 0 is an IndexBuffer, slots 4 and 5 must hold its VertexBuffer and default
        // Appearance; a pooled appearance with a non-null item overrides slot 5.
        if (parts[0] instanceof IndexBuffer) {
            if (pooledAppearance != null && pooledAppearance.item != null) {
                Renderer.graphics3D.render((VertexBuffer)parts[4],
                    (IndexBuffer)parts[0],
                    (Appearance)pooledAppearance.item,
                    transform == null ? null : transform.transform);
            } else {
                Renderer.graphics3D.render((VertexBuffer)parts[4],
                    (IndexBuffer)parts[0],
                    (Appearance)parts[5],
                    transform == null ? null : transform.transform);
            }
        } else if (parts[0] instanceof Sprite3D) {
            Renderer.graphics3D.render((Sprite3D)parts[0],
                transform == null ? null : transform.transform);
        } else {
            Renderer.graphics3D.render((Node)parts[0],
                transform == null ? null : transform.transform);
        }
    }

// find mesh at index in hierarchy
    private static Mesh findSubmesh(Node node, int index) {
        // The index counts meshes in depth-first order. Example: a group with children [Mesh A,
        // Group{B, C}] and index 2 skips A (index becomes 1), then inside the inner group B is
        // skipped (index becomes 0), and C is returned.
        if (node == null) return null;
        if (node instanceof Mesh) {
            if (index == 0) return (Mesh)node;
            index--;
        }
        if (node instanceof World || node instanceof Group) {
            Group group = (Group)node;
            for (int i = 0; i < group.getChildCount(); i++) {
                Node child;
                Mesh result;
                if ((result = findSubmesh(child = group.getChild(i), index)) != null)
                    return result;
                // The child's meshes are skipped so that its siblings continue the numbering.
                index -= countMeshes(child);
            }
        }
        return null;
    }

// count meshes in hierarchy
    private static int countMeshes(Node node) {
        // A Mesh counts as one; a group sums its children, and any other node counts as zero.
        if (node instanceof Mesh) return 1;
        int total = 0;
        if (node instanceof World || node instanceof Group) {
            Group group = (Group)node;
            for (int i = 0; i < group.getChildCount(); i++) {
                total += countMeshes(group.getChild(i));
            }
        }
        return total;
    }

    private boolean isTextured() {
        // Textured means slot 0 is a Texture2D; copyIndices and getMeshIndex depend on this.
        if (parts[0] instanceof Texture2D) return true;
        return false;
    }

}
