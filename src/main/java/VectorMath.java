/**
 * Static helpers for three-component float vectors held in arrays, where the first argument is
 * usually the destination array; the XZ variants read and write only indices 0 and 2.
 */
public final class VectorMath
{
    public static final int sign(float v)
    {
        if (v > 0.0F) return 1;
        else if (v < 0.0F) return -1;
        else return 0;
    }

    public static final float length(float v[])
    {
        return (float)Math.sqrt(v[0]*v[0] + v[1]*v[1] + v[2]*v[2]);
    }

    public static final float lengthXZ(float v[])
    {
        return (float)Math.sqrt(v[0]*v[0] + v[2]*v[2]);
    }

    public static final float squaredLengthXZ(float v[])
    {
        return v[0]*v[0] + v[2]*v[2];
    }

    /**
     * A length below 1e-10 yields the zero vector instead of dividing; for example, (3,0,4)
     * becomes (0.6,0,0.8).
     */
    public static final void normalize(float v[])
    {
        float f = length(v);
        f = f < 1E-10F ? 0.0F : 1.0F / f;
        v[0] *= f;
        v[1] *= f;
        v[2] *= f;
    }

    /**
     * Leaves v[1] unchanged and scales only x and z.
     */
    public static final void normalizeXZ(float v[])
    {
        float f = lengthXZ(v);
        f = f < 1E-10F ? 0.0F : 1.0F / f;
        v[0] *= f;
        v[2] *= f;
    }

    public static final void copy(float v[], float u[])
    {
        v[0] = u[0];
        v[1] = u[1];
        v[2] = u[2];
    }

    /**
     * v must not be the same array as u or w, because its components are overwritten while they
     * are still being read.
     */
    public static final void cross(float v[], float u[], float w[])
    {
        v[0] = u[1]*w[2] - u[2]*w[1];
        v[1] = u[2]*w[0] - u[0]*w[2];
        v[2] = u[0]*w[1] - u[1]*w[0];
    }

    public static final float dot(float v[], float w[])
    {
        return v[0]*w[0] + v[1]*w[1] + v[2]*w[2];
    }

    public static final void addInPlace(float v[], float w[])
    {
        v[0] += w[0];
        v[1] += w[1];
        v[2] += w[2];
    }

    public static final void add(float v[], float u[], float w[])
    {
        v[0] = u[0] + w[0];
        v[1] = u[1] + w[1];
        v[2] = u[2] + w[2];
    }

    public static final void subtractInPlace(float v[], float w[])
    {
        v[0] -= w[0];
        v[1] -= w[1];
        v[2] -= w[2];
    }

    public static final void subtract(float v[], float u[], float w[])
    {
        v[0] = u[0] - w[0];
        v[1] = u[1] - w[1];
        v[2] = u[2] - w[2];
    }

    /**
     * Leaves v[1] unchanged.
     */
    public static final void subtractXZ(float v[], float u[], float w[])
    {
        v[0] = u[0] - w[0];
        v[2] = u[2] - w[2];
    }

    public static final void scaleInPlace(float v[], float f)
    {
        v[0] *= f;
        v[1] *= f;
        v[2] *= f;
    }

    public static final void scale(float v[], float w[], float f)
    {
        v[0] = w[0] * f;
        v[1] = w[1] * f;
        v[2] = w[2] * f;
    }

    /**
     * Arguments are swapped then negated; for example, normal (0,1,0) with dir (0,-2,0) gives 2.
     */
    public static final float negatedDot(float normal[], float dir[])
    {
        return -dot(dir, normal);
    }

    /**
     * For example, normal (0,1,0), offset -5 and v (1,7,2) give 7 - 5 = 2.
     */
    public static final float dotOffset(float normal[], float offset, float v[])
    {
        return dot(normal, v) + offset;
    }
}
