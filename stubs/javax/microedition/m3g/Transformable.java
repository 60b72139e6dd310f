package javax.microedition.m3g;

/** Stand-in for the JSR-184 (M3G) Transformable: keeps its translation, orientation, scale and matrix. */
public abstract class Transformable extends Object3D {
    private float[] translation = new float[3];
    private Transform orientation = new Transform();
    private float[] scale = {1.0f, 1.0f, 1.0f};
    private Transform transform = new Transform();

    public void setTranslation(float tx, float ty, float tz) {
        translation[0] = tx;
        translation[1] = ty;
        translation[2] = tz;
    }

    /**
     * A zero axis with a nonzero angle leaves identity here; JSR-184 throws
     * IllegalArgumentException.
     */
    public void setOrientation(float angle, float ax, float ay, float az) {
        orientation.setIdentity();
        orientation.postRotate(angle, ax, ay, az);
    }

    public void setScale(float sx, float sy, float sz) {
        scale[0] = sx;
        scale[1] = sy;
        scale[2] = sz;
    }

    public void setTransform(Transform transform) {
        if (transform == null)
            this.transform.setIdentity();
        else
            this.transform.set(transform);
    }
}
