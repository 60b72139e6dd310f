package javax.microedition.m3g;

/** Stand-in for the JSR-184 (M3G) Material; Graphics3D draws nothing, so it keeps no setting. */
public class Material extends Object3D {
    public void setVertexColorTrackingEnable(boolean enable) {
    }
}
