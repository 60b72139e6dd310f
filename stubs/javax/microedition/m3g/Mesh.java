package javax.microedition.m3g;

/** Stand-in for the JSR-184 (M3G) Mesh; Graphics3D draws nothing, so it keeps no data. */
public class Mesh extends Node {
    public Mesh(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance) {
    }
}
