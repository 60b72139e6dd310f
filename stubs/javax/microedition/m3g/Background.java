package javax.microedition.m3g;

/** Stand-in for the JSR-184 (M3G) Background; Graphics3D draws nothing, so it keeps no colour. */
public class Background extends Object3D {
    public void setColor(int color) {
    }
}
