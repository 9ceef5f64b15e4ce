/*
 * Static pool of M3G buffers for drawing quads in batches. Each slot has a vertex buffer, a
 * triangle-strip index buffer, position and texture-coordinate arrays and scratch short arrays,
 * all addressed by the same batch index. allocate must run before any slot is used. releaseAll
 * clears the inUse and pendingRelease flags and drops every array, so allocate must run again
 * after it.
 */
import javax.microedition.m3g.IndexBuffer;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class SpriteBatch {

	public static VertexBuffer[] vertexBuffers;

	public static IndexBuffer[] indexBuffers;

	public static VertexArray[] positionArrays;

	public static VertexArray[] texCoordArrays;

	public static short[][] transformBuffers;

	public static boolean[] inUse;

	public static boolean[] pendingRelease;

	public static short[][] vertexCoords;

	/**
	 * All arrays are parallel and indexed by batch, with 4 vertices per quad. quadsPerBatch 16
	 * gives 64 vertices, 128 shorts in the transform buffer and 192 in vertexCoords.
	 */
	public static void allocate(final int initialBatches, final int quadsPerBatch) {

		SpriteBatch.vertexBuffers = new VertexBuffer[initialBatches];
		SpriteBatch.indexBuffers = new IndexBuffer[initialBatches];
		SpriteBatch.positionArrays = new VertexArray[initialBatches];
		SpriteBatch.texCoordArrays = new VertexArray[initialBatches];
		SpriteBatch.transformBuffers = new short[initialBatches][];
		SpriteBatch.inUse = new boolean[initialBatches];
		SpriteBatch.pendingRelease = new boolean[initialBatches];
		SpriteBatch.vertexCoords = new short[initialBatches][];

		final int vertexCount = quadsPerBatch * 4;

		for (int i = 0; i < initialBatches; i++) {

			SpriteBatch.vertexBuffers[i] = SpriteBatch.createVertexBuffer();
			SpriteBatch.indexBuffers[i] = SpriteBatch.createStripIndices(quadsPerBatch);

			// Positions use 3 components and texture coordinates 2, each stored as a 2-byte short.
			SpriteBatch.positionArrays[i] = new VertexArray(vertexCount, 3, 2);
			SpriteBatch.texCoordArrays[i] = new VertexArray(vertexCount, 2, 2);

			SpriteBatch.transformBuffers[i] = new short[vertexCount * 2];

			SpriteBatch.vertexCoords[i] = SpriteBatch.createVertexCoords(quadsPerBatch);
		}
		return;
	}

	/**
	 * Must follow allocate, because the flag arrays are read before they are nulled.
	 */
	public static void releaseAll() {
		for (int i = 0; i < SpriteBatch.inUse.length; ++i) {
			if (SpriteBatch.inUse[i] == true) {
				SpriteBatch.free(i);
			}
		}
		for (int i = 0; i < SpriteBatch.pendingRelease.length; ++i) {
			if (SpriteBatch.pendingRelease[i] == true) {
				SpriteBatch.markReleased(i);
			}
		}
		SpriteBatch.vertexBuffers = null;
		SpriteBatch.indexBuffers = null;
		SpriteBatch.positionArrays = null;
		SpriteBatch.texCoordArrays = null;
		SpriteBatch.transformBuffers = null;
		SpriteBatch.inUse = null;
		SpriteBatch.pendingRelease = null;
		SpriteBatch.vertexCoords = null;
		return;
	}

	private static IndexBuffer createStripIndices(final int quadCount) {
		final int[] stripLengths = new int[quadCount];
		final int[] indexData = new int[quadCount * 4];

		// Each quad is its own 4-index strip in the order 1, 2, 0, 3: the quad at i=4 gives 5, 6,
		// 4, 7, which draws triangles 5-6-4 and 6-4-7.
		for (int i = 0; i < indexData.length; i += 4) {
			indexData[i + 0] = i + 1;
			indexData[i + 1] = i + 2;
			indexData[i + 2] = i + 0;
			indexData[i + 3] = i + 3;
		}
		for (int i = 0; i < stripLengths.length; ++i) {
			stripLengths[i] = 4;
		}
		return new TriangleStripArray(indexData, stripLengths);
	}

	private static VertexBuffer createVertexBuffer() {
		// Starts empty; no arrays are attached here.
		final VertexBuffer buffer = new VertexBuffer();
		return buffer;
	}

	private static short[] createVertexCoords(final int quadCount) {
		return new short[quadCount * 4 * 3];
	}

	private static void free(final int index) {
		// Freeing a slot twice only prints a message, and the flag is still cleared.
		if (SpriteBatch.inUse[index] == false) {
			System.out.println("already free'd " + index);
		}
		SpriteBatch.inUse[index] = false;
		return;
	}

	private static void markReleased(final int index) {
		SpriteBatch.pendingRelease[index] = false;
		return;
	}

}
