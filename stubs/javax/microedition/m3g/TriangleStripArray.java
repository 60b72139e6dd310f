package javax.microedition.m3g;

/** Stand-in for the JSR-184 (M3G) TriangleStripArray; Graphics3D draws nothing, so it keeps no data. */
public class TriangleStripArray extends IndexBuffer {
    public TriangleStripArray(int firstIndex, int[] stripLengths) {
    }
}
