package javax.microedition.m3g;

/** Stand-in for the JSR-184 (M3G) Node: anything Graphics3D can render. */
public abstract class Node extends Transformable {
}
