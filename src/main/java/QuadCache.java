/*
 * Pools quad vertex buffers for M3G rendering. allocate must run first; it builds size slots, each
 * with a four-vertex position array and texture-coordinate array. acquire marks a slot in use and
 * returns its index, or -1 when every slot is taken. setQuad fills the slot's positions and
 * optionally its texture coordinates from a PooledModel. render draws the slot with one shared
 * triangle strip. free returns a slot. releaseAll frees every used slot and drops the arrays, so
 * allocate is needed again.
 */
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class QuadCache {

    public static TriangleStripArray stripShape;
    /**
     * One strip of four indices draws the triangles (1,0,2) and (0,2,3) over a slot's four
     * corners.
     */
    private static final int[] stripIndices = {1, 0, 2, 3};
    private static final int[] stripLengths = {4};

    public static VertexBuffer[] vertexBuffers;
    public static VertexArray[] positionArrays;
    public static short[][] texCoordData;
    public static VertexArray[] texArrays;
    public static boolean[] inUse;

    /**
     * Index of the most recently acquired slot; searches start there, so it is usually in use.
     */
    public static int nextFree = 0;

    static {
        stripShape = new TriangleStripArray(stripIndices, stripLengths);
    }

    public static void allocate(int size){
        vertexBuffers = new VertexBuffer[size];
        positionArrays = new VertexArray[size];
        texCoordData = new short[size][];
        texArrays = new VertexArray[size];
        inUse = new boolean[size];

        for (int i = 0; i < size; i++) {
            vertexBuffers[i] = new VertexBuffer();
            positionArrays[i] = new VertexArray(4, 3, 2); // numVertices, componentCount, bytesPerComponent
            texCoordData[i] = new short[4 * 2]; // s,t per vertex
            texArrays[i] = new VertexArray(4, 2, 2); // numVertices, componentCount, bytesPerComponent
        }

        nextFree = 0;
    }

    public static void releaseAll(){
        for (int i = 0; i < inUse.length; i++) {
            if (inUse[i])
                free(i);
        }

        nextFree = 0;
        vertexBuffers = null;
        positionArrays = null;
        texCoordData = null;
        texArrays = null;
        inUse = null;
    }

    private static int findFreeSlot(){
        // Search from the last used slot onward, then wrap around
        for (int i = nextFree; i < inUse.length; i++) {
            if (!inUse[i])
                return i;
        }
        // Reaches here only when no slot from nextFree to the end is free; -1 means the pool is
        // full.
        for (int i = 0; i < nextFree; i++) {
            if (!inUse[i])
                return i;
        }
        return -1;
    }

    public static int getMinIndex(){
        return 0;
    }
    
    public static int acquire() {
        int i = findFreeSlot();
        if (i != -1) {
            inUse[i] = true;
            nextFree = i;
            return i;
        }
        System.err.println("Out of Quad.VB cache entries");
        return -1;
    }

    public static VertexBuffer getBuffer(int index) {
        if (index == -1)
            return null;
        return vertexBuffers[index];
    }

    private static IndexBuffer getStripShape() {
        return stripShape;
    }

    public static void free(int index) {
        // A second free of the same slot only prints a message and leaves it free.
        if (!inUse[index])
            System.out.println("already free'd " + index);
        inUse[index] = false;
    }

    public static void setQuad(int index, PooledModel md, int textureIndex, short[] positions) {
        VertexBuffer vb = getBuffer(index);
        // Load positions from short array
        positionArrays[index].set(0, positions.length / 3, positions);
        vb.setPositions(positionArrays[index], 1.0f, null);

        if (md != null) {
            md.copyIndices(textureIndex, texCoordData[index], 0);

            int meshIndex = md.getMeshIndex();

            // Load texture coordinates from short array
            texArrays[index].set(0, texCoordData[index].length / 2, texCoordData[index]);
            // Texture coordinates are copied from the model's data for textureIndex and scaled by
            // 1 over the mesh index.
            vb.setTexCoords(0, texArrays[index], 1f / meshIndex, null);
        }
    }

    public static void render(int index, int index2, AppearanceHelper ah, TransformHolder transHolder) {
        // A null transform holder passes a null transform to the render call.
        Renderer.graphics3D.render(getBuffer(index), getStripShape(), ah.appearance, (transHolder == null ? null : transHolder.transform));
    }


}
