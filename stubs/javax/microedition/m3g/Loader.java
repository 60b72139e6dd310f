package javax.microedition.m3g;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stand-in for the JSR-184 (M3G) Loader: it reads the named resource, throws IOException when it
 * is missing, and returns one empty Mesh in place of the file's content.
 */
public class Loader {
    public static Object3D[] load(String name) throws IOException {
        InputStream in = Loader.class.getResourceAsStream(name);
        if (in == null)
            throw new IOException(name);
        while (in.read() != -1) {
        }
        in.close();
        return new Object3D[] {new Mesh(new VertexBuffer(), new TriangleStripArray(0, new int[0]), new Appearance())};
    }
}
