package javax.microedition.m3g;

/** Stand-in for the JSR-184 (M3G) Camera: the perspective projection as JSR-184 defines it. */
public class Camera extends Node {
    public static final int PERSPECTIVE = 49;

    private Transform projection = new Transform();

    /**
     * Accepts any arguments; JSR-184 throws IllegalArgumentException for an invalid fovy, aspect,
     * near or far.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        float h = (float)(1.0 / Math.tan(Math.toRadians(fovy) / 2.0));
        float w = h / aspectRatio;
        projection.set(new float[] {
            w, 0.0f, 0.0f, 0.0f,
            0.0f, h, 0.0f, 0.0f,
            0.0f, 0.0f, -(near + far) / (far - near), -2.0f * near * far / (far - near),
            0.0f, 0.0f, -1.0f, 0.0f
        });
    }

    public int getProjection(Transform transform) {
        if (transform != null)
            transform.set(projection);
        return PERSPECTIVE;
    }
}
