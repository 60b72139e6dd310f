package javax.microedition.m3g;

/** Stand-in for the JSR-184 (M3G) Sprite3D; Graphics3D draws nothing, so it keeps no data. */
public class Sprite3D extends Node {
    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
    }
}
