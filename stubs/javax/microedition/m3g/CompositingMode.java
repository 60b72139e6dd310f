package javax.microedition.m3g;

/** Stand-in for the JSR-184 (M3G) CompositingMode; Graphics3D draws nothing, so it keeps no settings. */
public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int MODULATE = 66;

    public void setBlending(int mode) {
    }

    public void setDepthWriteEnable(boolean enable) {
    }

    public void setDepthTestEnable(boolean enable) {
    }
}
