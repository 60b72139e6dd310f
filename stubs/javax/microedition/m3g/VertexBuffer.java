package javax.microedition.m3g;

/** Stand-in for the JSR-184 (M3G) VertexBuffer: holds the arrays it is given. */
public class VertexBuffer extends Object3D {
    private VertexArray positions;
    private VertexArray normals;
    private VertexArray colors;
    private VertexArray[] texCoords = new VertexArray[2];

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
    }

    public void setNormals(VertexArray normals) {
        this.normals = normals;
    }

    public void setColors(VertexArray colors) {
        this.colors = colors;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
    }
}
