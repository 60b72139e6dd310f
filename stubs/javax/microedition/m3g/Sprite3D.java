package javax.microedition.m3g;

/** Stand-in for the JSR-184 (M3G) Sprite3D: holds its image and appearance. */
public class Sprite3D extends Node {
    private boolean scaled;
    private Image2D image;
    private Appearance appearance;

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        this.scaled = scaled;
        this.image = image;
        this.appearance = appearance;
    }
}
