package javax.microedition.m3g;

/** Stand-in for the JSR-184 (M3G) PolygonMode; Graphics3D draws nothing, so it keeps no setting. */
public class PolygonMode extends Object3D {
    public void setPerspectiveCorrectionEnable(boolean enable) {
    }
}
