package javax.microedition.m3g;

/** Stand-in for the JSR-184 (M3G) base class of every scene object. */
public abstract class Object3D {
}
