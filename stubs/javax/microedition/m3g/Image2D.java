package javax.microedition.m3g;

/** Stand-in for the JSR-184 (M3G) Image2D; Graphics3D draws nothing, so it keeps no data. */
public class Image2D extends Object3D {
    public static final int RGBA = 100;

    public Image2D(int format, Object image) {
    }
}
