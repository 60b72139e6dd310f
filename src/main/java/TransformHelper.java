/*
 * Wraps an M3G Transform with helpers whose rotations, translations and products post-multiply the
 * current matrix, with angles in degrees. setEulerRotation and the setRotation methods start from
 * identity, and setTranslation writes only the translation column, so it must follow any rotation
 * setup.
 */
import javax.microedition.m3g.Transform;

public final class TransformHelper {
	Transform transform = new Transform();

	public final void setIdentity() {
		transform.setIdentity();
	}

	public final void transformPoint(float[] point) {
		float[] p = {
			point[0], point[1], point[2], 1.0F
		};
		transform.transform(p);
		point[0] = p[0];
		point[1] = p[1];
		point[2] = p[2];
	}

	public final void rotateX(float angle) {
		transform.postRotate(angle, 1.0F, 0.0F, 0.0F);
	}

	public final void rotateY(float angle) {
		transform.postRotate(angle, 0.0F, 1.0F, 0.0F);
	}

	public final void rotateZ(float angle) {
		transform.postRotate(angle, 0.0F, 0.0F, 1.0F);
	}

	public final void multiply(TransformHelper other) {
		transform.postMultiply(other.transform);
	}

	public final void translate(float x, float y, float z) {
		transform.postTranslate(x, y, z);
	}

	/**
	 * Writes right, up and forward as the matrix columns; m[12..14] stay zero and m[15] is 1, so
	 * the result carries no translation.
	 */
	public final void setBasis(float[] right, float[] up, float[] forward) {
		float[] m = new float[16];
		m[0] = right[0];
		m[1] = up[0];
		m[2] = forward[0];
		m[3] = 0.0F;
		m[4] = right[1];
		m[5] = up[1];
		m[6] = forward[1];
		m[7] = 0.0F;
		m[8] = right[2];
		m[9] = up[2];
		m[10] = forward[2];
		m[11] = 0.0F;
		m[15] = 1.0F;
		transform.set(m);
	}

	/**
	 * The product is X·Y·Z, so a transformed point is rotated about Z first, then Y, then X.
	 */
	public final void setEulerRotation(float pitch, float yaw, float roll) {
		setIdentity();
		rotateX(pitch);
		rotateY(yaw);
		rotateZ(roll);
	}

	public final void setRotationY(float angle) {
		transform.setIdentity();
		transform.postRotate(angle, 0.0F, 1.0F, 0.0F);
	}

	public final void setRotationZ(float angle) {
		transform.setIdentity();
		transform.postRotate(angle, 0.0F, 0.0F, 1.0F);
	}

	public final void setTranslation(float x, float y, float z) {
		float[] m = new float[16];
		transform.get(m);
		m[3] = x;
		m[7] = y;
		m[11] = z;
		transform.set(m);
	}
}
