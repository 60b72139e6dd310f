package javax.microedition.m3g;

/**
 * Stand-in for the JSR-184 (M3G) Transform: a 4x4 row-major matrix with the calls the game makes.
 * post* calls multiply on the right; rotations take degrees about an axis.
 */
public class Transform {
    private float[] m = new float[16];

    public Transform() {
        setIdentity();
    }

    public void setIdentity() {
        for (int i = 0; i < 16; i++)
            m[i] = i % 5 == 0 ? 1.0f : 0.0f;
    }

    public void set(float[] matrix) {
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void set(Transform transform) {
        set(transform.m);
    }

    public void get(float[] matrix) {
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    public void postMultiply(Transform transform) {
        float[] r = new float[16];
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                for (int k = 0; k < 4; k++)
                    r[i * 4 + j] += m[i * 4 + k] * transform.m[k * 4 + j];
        m = r;
    }

    /**
     * JSR-184 throws IllegalArgumentException for a zero axis with a nonzero angle; this stub
     * returns with the matrix unchanged.
     */
    public void postRotate(float angle, float ax, float ay, float az) {
        float len = (float)Math.sqrt(ax * ax + ay * ay + az * az);
        if (angle == 0.0f || len == 0.0f)
            return;
        ax /= len;
        ay /= len;
        az /= len;
        double a = Math.toRadians(angle);
        float c = (float)Math.cos(a);
        float s = (float)Math.sin(a);
        float t = 1.0f - c;
        Transform r = new Transform();
        r.set(new float[] {
            t * ax * ax + c, t * ax * ay - s * az, t * ax * az + s * ay, 0.0f,
            t * ax * ay + s * az, t * ay * ay + c, t * ay * az - s * ax, 0.0f,
            t * ax * az - s * ay, t * ay * az + s * ax, t * az * az + c, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f
        });
        postMultiply(r);
    }

    public void postScale(float sx, float sy, float sz) {
        Transform r = new Transform();
        r.m[0] = sx;
        r.m[5] = sy;
        r.m[10] = sz;
        postMultiply(r);
    }

    public void postTranslate(float tx, float ty, float tz) {
        Transform r = new Transform();
        r.m[3] = tx;
        r.m[7] = ty;
        r.m[11] = tz;
        postMultiply(r);
    }

    public void transpose() {
        float[] r = new float[16];
        for (int i = 0; i < 4; i++)
            for (int j = 0; j < 4; j++)
                r[j * 4 + i] = m[i * 4 + j];
        m = r;
    }

    /** Multiplies each (x, y, z, w) quadruplet of the array by this matrix, in place. */
    public void transform(float[] vectors) {
        // JSR-184 throws IllegalArgumentException when the length is not a multiple of 4; this
        // loop skips the trailing values.
        for (int v = 0; v + 3 < vectors.length; v += 4) {
            float[] r = new float[4];
            for (int i = 0; i < 4; i++)
                for (int k = 0; k < 4; k++)
                    r[i] += m[i * 4 + k] * vectors[v + k];
            System.arraycopy(r, 0, vectors, v, 4);
        }
    }
}
