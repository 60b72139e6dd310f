package javax.microedition.m3g;

/** Stand-in for the JSR-184 (M3G) Material: holds its setting. */
public class Material extends Object3D {
    private boolean vertexColorTracking;

    public void setVertexColorTrackingEnable(boolean enable) {
        vertexColorTracking = enable;
    }
}
