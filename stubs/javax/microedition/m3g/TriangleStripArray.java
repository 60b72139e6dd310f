package javax.microedition.m3g;

/** Stand-in for the JSR-184 (M3G) TriangleStripArray: holds its first index and strip lengths. */
public class TriangleStripArray extends IndexBuffer {
    private int firstIndex;
    private int[] stripLengths;

    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        this.firstIndex = firstIndex;
        this.stripLengths = stripLengths;
    }
}
