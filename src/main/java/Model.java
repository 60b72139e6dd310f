import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Pairs one Mesh with its own placement. Copies made with the Model(Model) constructors share the
 * Mesh but get a separate placement.
 */
public final class Model
{
    public Mesh mesh = null;
    public TransformHelper placement = null;
    
    // Obtains a simple mesh based on the parameters given
    public Model(short[] vertices, float fScaleFactor, byte[] normals, byte[] colors, short[] texCoords, TextureAppearance texturedAppearance)
    {
        // Instantiates
        placement = new TransformHelper();
        
        // Creates the vertex buffer
        VertexBuffer vertexBuffer = new VertexBuffer();
        
        // Sets the array of positions
        VertexArray vertexArray   = new VertexArray(vertices.length / 3, 3, 2);
        // Three shorts per vertex, stored as 2-byte components. A trailing value that does not
        // complete a triple is dropped.
        vertexArray.set(0, vertices.length / 3, vertices);
        // Each stored short is multiplied by fScaleFactor to give the position. The null bias adds
        // no offset.
        vertexBuffer.setPositions(vertexArray, fScaleFactor, null);
        
        // Sets the array of normals
        if (normals != null)
        {
            // Normals must hold the same vertex count as the positions, or the VertexBuffer
            // rejects them.
            vertexArray = new VertexArray(normals.length / 3, 3, 1);
            vertexArray.set(0, normals.length / 3, normals);
            vertexBuffer.setNormals(vertexArray);
        }
        
        // Sets the array of colors
        if (colors != null)
        {
            // Three bytes per vertex, so colors carry RGB without alpha.
            vertexArray = new VertexArray(colors.length / 3, 3, 1);
            vertexArray.set(0, colors.length / 3, colors);
            vertexBuffer.setColors(vertexArray);
        }
        
        // Sets the arrays of texture coordinates
        if (texCoords != null)
        {
            vertexArray = new VertexArray(texCoords.length / 2, 2, 2);
            vertexArray.set(0, texCoords.length / 2, texCoords);
            // Scale 1/127 maps a stored 127 to 1.0 and 64 to about 0.504, on texture unit 0.
            vertexBuffer.setTexCoords(0, vertexArray, 1f / 127f, null);
        }
        
        // Creates the array of triangle strips
        int[]              stripLengths    = new int[vertices.length / 12];
        
        // Every 4 vertices (12 shorts) form one quad strip of two triangles. For example, 24
        // shorts give 8 vertices and 2 strips. Vertices past the last full group of 4 are not
        // drawn.
        for (int index = 0; index < vertices.length / 12; index++)
        {
            stripLengths[index] = 4;
        }
        
        // Strips use implicit consecutive indices starting at vertex 0.
        TriangleStripArray triangleStripArray = new TriangleStripArray(0, stripLengths);
        
        // Builds the instance
        if (texturedAppearance != null)
        {
            mesh = new Mesh(vertexBuffer, triangleStripArray, texturedAppearance.appearance);
        }
        else
        {
            mesh = new Mesh(vertexBuffer, triangleStripArray, new Appearance());
        }
        
        // Sets the the transformation of the mesh to an identity transform
        resetTransform();
    }

    // Creates a model sharing the mesh of an existing one
    public Model(Model model)
    {
        // Instantiates
        placement = new TransformHelper();
        // The mesh is shared, so resetting it below also resets the source model's mesh node.
        mesh      = model.mesh;
        
        // Sets the the transformation of the mesh to an identity transform
        resetTransform();
    }

    // Creates a model sharing the mesh of an existing one; the texture parameter is ignored
    public Model(Model model, TextureAppearance texturedAppearance)
    {
        // Instantiates
        placement = new TransformHelper();
        // Appearance comes from the shared mesh, not from texturedAppearance.
        mesh      = model.mesh;
        
        // Sets the the transformation of the mesh to an identity transform
        resetTransform();
    }

    // Obtains a new instance based from a defined mesh object in the game's resource list
    public Model(String sId)
    {
        // Instantiates
        placement      = new TransformHelper();
        Object3D[] o3d = null;
        
        // Loads the mesh object
        try
        {
            // The name "ship" loads "/ship.m3g". The first root object must be a Mesh, or the cast
            // below throws ClassCastException.
            o3d = Loader.load("/" + sId + ".m3g");
        }
        catch (Exception e)
        {
            // Load failures are ignored
        }
        
        // Sets the content
        mesh = (Mesh)(o3d[0]);
        
        // Sets the the transformation of the mesh to an identity transform
        resetTransform();
    }
    
    // Obtains a new instance based from a defined mesh object in the game's resource list; the texture parameter is ignored
    public Model(String sId, TextureAppearance texturedAppearance)
    {
        // texturedAppearance is dropped; the loaded file's own appearance is kept.
        this(sId);
    }

    /*
     * Sets the mesh' transformation to an identity
     */
    public final void resetTransform()
    {
        mesh.setTranslation(0.0f, 0.0f, 0.0f);
        mesh.setOrientation(0.0f, 1.0f, 0.0f, 0.0f);
        mesh.setOrientation(0.0f, 0.0f, 1.0f, 0.0f);
        mesh.setOrientation(0.0f, 0.0f, 0.0f, 1.0f);
        mesh.setScale(1.0f, 1.0f, 1.0f);
        // The mesh node and the placement are reset separately; both end up at identity.
        placement.setIdentity();
    }
}
