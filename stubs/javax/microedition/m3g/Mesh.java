package javax.microedition.m3g;

/** Stand-in for the JSR-184 (M3G) Mesh: holds its vertices, strips and appearance. */
public class Mesh extends Node {
    private VertexBuffer vertices;
    private IndexBuffer triangles;
    private Appearance appearance;

    public Mesh(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance) {
        this.vertices = vertices;
        this.triangles = triangles;
        this.appearance = appearance;
    }
}
