package javax.microedition.m3g;

/** Stand-in for the JSR-184 (M3G) VertexBuffer; Graphics3D draws nothing, so it keeps no arrays. */
public class VertexBuffer extends Object3D {
    public void setPositions(VertexArray positions, float scale, float[] bias) {
    }

    public void setNormals(VertexArray normals) {
    }

    public void setColors(VertexArray colors) {
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
    }
}
