/*
 * Wraps an M3G Camera with a look-at view matrix and a matching projection Transform, so the same
 * setup can be set on Graphics3D and used to project world points to screen pixels. The eye
 * position lives in viewMatrix elements 3, 7 and 11. setTarget and translateView only mark dirty,
 * and the rotation is rebuilt lazily in apply or projectToScreen. The aspect ratio comes from the
 * RenderQueue view size, so updatePerspective must run again when that changes.
 */
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

public final class RenderJob {

	public float fieldOfView;

	public float nearPlane;

	public float farPlane;

	public Transform projection;

	public Camera camera;

	public Transform cameraTransform;

	/**
	 * Row-major camera-to-world matrix: columns 0 to 2 hold side, up and -forward, and column 3
	 * holds the eye position.
	 */
	public final float[] viewMatrix = new float[16];

	public final float[] target = { 0.0f, 0.0f, -1.0f };

	public final float[] up = { 0.0f, 1.0f, 0.0f };

	public float[] forward = new float[3];

	public float[] side = new float[3];

	public float[] upVector = new float[3];

	public boolean dirty;

	public RenderJob() {

		this.projection = new Transform();
		this.camera = new Camera();
		this.cameraTransform = new Transform();
		MatrixMath.identity(this.viewMatrix);

		dirty = true;
		// Defaults are a 60-degree field of view with planes at 1 and 9600.
		this.setFrustum(60, 1.f, 9600);
		return;
	}

	private void setFrustum(final float fov, final float zNear, final float zFar) {

		this.fieldOfView = fov;
		this.nearPlane = zNear;
		this.farPlane = zFar;

		this.updatePerspective();

		return;
	}

	public final void setNearPlane(final float nearPlane) {
		this.nearPlane = nearPlane;
		this.updatePerspective();
	}

	public final void updatePerspective() {

		final float aspectRatio = (float)RenderQueue.viewWidth / (float)RenderQueue.viewHeight;

		this.camera.setPerspective(this.fieldOfView, aspectRatio, this.nearPlane, this.farPlane);
		this.updateProjection();

		return;
	}

	public final void apply(final Graphics3D engine) {

		if (this.dirty) {
			this.updateViewMatrix();
			this.dirty = false;
		}

		this.cameraTransform.set(this.viewMatrix);

		engine.setCamera(this.camera, this.cameraTransform);

		return;
	}

	private void updateProjection() {

		final float degrees = this.fieldOfView;
		final float near = this.nearPlane;
		final float far = this.farPlane;

		final float tangent = (float) java.lang.Math.tan(java.lang.Math.toRadians(degrees / 2.0f));
		// At 60 degrees tan(30°) ≈ 0.577, and a 240x320 view gives an aspectTangent of about
		// 0.433.
		final float aspectTangent = (float)RenderQueue.viewWidth / RenderQueue.viewHeight * tangent;

		final float depth;
		// A zero depth would divide by zero in the depth terms below.
		if ((depth = far - near) == 0.0f) {
			throw new ArithmeticException("near == far");
		}

        float[] result = new float[16];
        // Perspective matrix in row-major order; element 14 = -1 copies -z into w so the divide in
        // projectToScreen gives perspective.
        result[0]  = 1.0f / aspectTangent;
        result[5]  = 1.0f / tangent;
        result[10] = -(near + far) / depth;
        result[11] = -2.0f * near * far / depth;
        result[14] = -1.0f;
        
        projection.set(result);
		
	}

	public final void projectToScreen(final float[] data) {

		// The rotation must match the current target before the point is rotated into camera
		// space.
		if (this.dirty) {
			this.updateViewMatrix();
			this.dirty = false;
		}

		// matrix data is not in multiples of four
		if ((data.length % 4) != 0) {
			return;
		}

		// Subtracting the eye position leaves only the rotation to undo.
		data[0] -= this.viewMatrix[3];
		data[1] -= this.viewMatrix[3 + 4];
		data[2] -= this.viewMatrix[3 + 8];

		this.cameraTransform.set(this.viewMatrix);
		// Transposing inverts the orthonormal rotation part, turning world directions into camera
		// space.
		this.cameraTransform.transpose();
		this.cameraTransform.transform(data);

		this.projection.transform(data);

		// Perspective divide to normalized device coordinates.
		data[0] /= data[3];
		data[1] /= data[3];
		data[2] /= data[3];

		// map normalized device coordinates to the viewport

		data[0] *= (RenderQueue.viewWidth / 2);
		// With viewWidth 240, an NDC x of 0.5 maps to 0.5*120 + 120 = 180, plus viewX.
		data[0] += (RenderQueue.viewWidth / 2) + RenderQueue.viewX;

		// Negated because screen y grows downward.
		data[1] *= -(RenderQueue.viewHeight / 2);
		data[1] += (RenderQueue.viewHeight / 2) + RenderQueue.viewY;

		return;
	}

	/**
	 * Each position component is scaled by speed and then offset: speed 1 moves by (x, y, z), and
	 * speed 0 sets an absolute position.
	 */
	public final void translateView(final float x, final float y, final float z, final int speed) {

		this.viewMatrix[3] = (this.viewMatrix[3] * speed) + x;
		this.viewMatrix[3 + 4] = (this.viewMatrix[3 + 4] * speed) + y;
		this.viewMatrix[3 + 8] = (this.viewMatrix[3 + 8] * speed) + z;
		this.dirty = true;

		return;
	}

	public final void getPosition(final float[] v) {
		v[0] = this.viewMatrix[3];
		v[1] = this.viewMatrix[3 + 4];
		v[2] = this.viewMatrix[3 + 8];
		return;
	}

	public final void setTarget(final float x, final float y, final float z) {
		this.target[0] = x;
		this.target[1] = y;
		this.target[2] = z;
		this.dirty = true;
		return;
	}

	/**
	 * Look-at: forward points at the target, side = forward × up, and the true up = side × forward
	 * keeps the three axes perpendicular.
	 */
	private void updateViewMatrix ()
	{
		this.forward[0] = this.target[0] - this.viewMatrix[3];
		this.forward[1] = this.target[1] - this.viewMatrix[3 + 4];
		this.forward[2] = this.target[2] - this.viewMatrix[3 + 8];
		Vector3.normalize(this.forward);

		Vector3.cross(this.forward, this.up, this.side);
		Vector3.normalize(this.side);
		Vector3.cross(this.side, this.forward, this.upVector);

		this.viewMatrix[0] = this.side[0];
		this.viewMatrix[4] = this.side[1];
		this.viewMatrix[8] = this.side[2];
		this.viewMatrix[1] = this.upVector[0];
		this.viewMatrix[4 + 1] = this.upVector[1];
		this.viewMatrix[8 + 1] = this.upVector[2];
		this.viewMatrix[2] = -this.forward[0];
		this.viewMatrix[4 + 2] = -this.forward[1];
		this.viewMatrix[8 + 2] = -this.forward[2];
		return;
	}

}
