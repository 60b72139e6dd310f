package javax.microedition.m3g;

/** Stand-in for the JSR-184 (M3G) Image2D: holds its format and image. */
public class Image2D extends Object3D {
    private int format;
    private Object image;

    public Image2D(int format, Object image) {
        this.format = format;
        this.image = image;
    }
}
