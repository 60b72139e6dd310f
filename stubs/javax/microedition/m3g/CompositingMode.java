package javax.microedition.m3g;

/** Stand-in for the JSR-184 (M3G) CompositingMode: holds its settings. */
public class CompositingMode extends Object3D {
    private int blending = 68;
    private boolean depthWrite = true;
    private boolean depthTest = true;

    public void setBlending(int mode) {
        blending = mode;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWrite = enable;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTest = enable;
    }
}
