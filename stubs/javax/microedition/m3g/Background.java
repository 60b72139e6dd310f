package javax.microedition.m3g;

/** Stand-in for the JSR-184 (M3G) Background: holds its colour. */
public class Background extends Object3D {
    private int color;

    public void setColor(int color) {
        this.color = color;
    }
}
