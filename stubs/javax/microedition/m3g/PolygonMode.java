package javax.microedition.m3g;

/** Stand-in for the JSR-184 (M3G) PolygonMode: holds its setting. */
public class PolygonMode extends Object3D {
    private boolean perspectiveCorrection;

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrection = enable;
    }
}
