package javax.microedition.m3g;

/** Stand-in for the JSR-184 (M3G) VertexArray; Graphics3D draws nothing, so it keeps no values. */
public class VertexArray extends Object3D {
    public VertexArray(int numVertices, int numComponents, int componentSize) {
    }

    public void set(int firstVertex, int numVertices, short[] values) {
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
    }
}
