package javax.microedition.m3g;

/** Stand-in for the JSR-184 (M3G) VertexArray: holds the values it is given. */
public class VertexArray extends Object3D {
    private Object values;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        this.values = values;
    }

    public void set(int firstVertex, int numVertices, byte[] values) {
        this.values = values;
    }
}
