package javax.microedition.m3g;

/** Stand-in for the JSR-184 (M3G) IndexBuffer. */
public abstract class IndexBuffer extends Object3D {
}
