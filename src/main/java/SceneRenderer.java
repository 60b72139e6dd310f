import javax.microedition.lcdui.Graphics;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

/*
 * Scene renderer
 */
public final class SceneRenderer
{
    private Graphics3D      graphics3D     = Graphics3D.getInstance();
    private Background      background;
    private Camera          camera         = null;
    public TransformHelper  placement      = null;
    public float[]          right          = {0.0f, 0.0f, 0.0f};
    public float[]          up             = {0.0f, 0.0f, 0.0f};
    public float[]          forward        = {0.0f, 0.0f, 0.0f};
    private Transform       projection     = new Transform();
    private float           cameraHeight   = 0.0f;
    private float[]         position       = {0.0f, 0.0f, 0.0f};
    private int             width          = 0;
    private int             offsetY        = 0;
    private int             height         = 0;
    private int             halfHeight     = 0;
    private int             halfWidth      = 0;

    /**
     * A 240x320 screen gives halfWidth 120 and halfHeight 160.
     */
    public SceneRenderer(int iWidth, int iHeight, int iOffsetY)
    {
        // Instantiates
        halfWidth  = (width  = iWidth ) / 2;
        halfHeight = (height = iHeight) / 2;
        offsetY    = iOffsetY;
    }

    /*
     * Sets the background color
     */
    public final void setBackgroundColor(int iColor)
    {
        // Instantiates
        background = new Background();
        // Each call replaces the Background that clearFrame uses.
        background.setColor(iColor);
    }

    /*
     * Sets the camera on a perspective projection
     */
    public final void setPerspective(float fFovy, float fAspect, float fZNear, float fZFar)
    {
        // Instantiates
        camera           = new Camera();
        // setCameraPose, beginFrame and projectToScreen all dereference camera and placement, so
        // this method must run before them.
        placement        = new TransformHelper();
        
        // Sets the camera perspective and reads back its projection
        camera.setPerspective(fFovy, fAspect, fZNear, fZFar);
        camera.getProjection(projection);
    }

    /*
     * Sets the cameras position on the 3D scene
     */
    public final void setCameraPose(float[] position, float[] lookAt, float[] up)
    {
        // Instantiates
        Transform baseAxis  = new Transform();
        float[]   altTransf = new float[16];

        // Creates the camera plane vectors
        VectorMath.copy(this.up, up);

        this.forward[0] = lookAt[0];
        // lookAt is taken as a direction lowered by cameraHeight, not as a point relative to
        // position. A later setCameraHeight only takes effect on the next call here.
        this.forward[1] = lookAt[1] - cameraHeight;
        this.forward[2] = lookAt[2];

        VectorMath.normalize(this.forward);

        this.position[0] = position[0];
        this.position[1] = position[1];
        this.position[2] = position[2];

        // Recomputing up from forward and right makes the three axes orthogonal. If up is parallel
        // to forward, right becomes zero.
        VectorMath.cross(this.right, this.up, this.forward);
        VectorMath.cross(this.up, this.forward, this.right);

        VectorMath.normalize(this.right);
        VectorMath.normalize(this.up);

        // x-axis
        altTransf[0 ] = this.right[0];
        // Transform.set is row-major, so right, up and forward become the columns: camera-local x,
        // y and z map onto them.
        altTransf[1 ] = this.up[0];
        altTransf[2 ] = this.forward[0];

        // y-axis
        altTransf[4 ] = this.right[1];
        altTransf[5 ] = this.up[1];
        altTransf[6 ] = this.forward[1];

        // z-axis
        altTransf[8 ] = this.right[2];
        altTransf[9 ] = this.up[2];
        altTransf[10] = this.forward[2];

        // w-axis
        altTransf[15] = 1.0f;

        // Places the camera at position, oriented along the computed axes
        baseAxis.set(altTransf);
        placement.transform.setIdentity();
        placement.transform.postTranslate(this.position[0], this.position[1], this.position[2]);
        // Translation times rotation: the camera is oriented by baseAxis, then placed at position.
        placement.transform.postMultiply(baseAxis);

        camera.setTransform(placement.transform);
    }

    /*
     * Sets the height of the camera
     */
    public final void setCameraHeight(float fHeight)
    {
        cameraHeight = fHeight;
    }

    /*
     * Clears the frame
     */
    public final void clearFrame(Graphics graphics)
    {
        // Clears the z and color buffers
        graphics3D.bindTarget(graphics);
        // bindTarget while already bound throws, so this must not run between beginFrame and
        // endFrame.
        graphics3D.clear(background);
        graphics3D.releaseTarget();
    }

    /*
     * Begins a new frame
     */
    public final void beginFrame(Graphics graphics)
    {
        // Binds the target and sets the camera for rendering
        graphics3D.bindTarget(graphics);
        graphics3D.setCamera(camera, placement.transform);
    }

    /*
     * Finishes a rendered frame and releases graphics 3D
     */
    public final void endFrame()
    {
        graphics3D.releaseTarget();
    }

    /*
     * Renders a mesh at its current placement
     */
    public final void renderMesh(Model mesh)
    {
        if (mesh == null)
        {
            return;
        }
        
        // Only this render method skips a null model.
        graphics3D.render(mesh.mesh, mesh.placement.transform);
    }
    
    /*
     * Renders a mesh with a different transform
     */
    public final void renderMeshWith(Model mesh, TransformHelper transform)
    {
        graphics3D.render(mesh.mesh, transform.transform);
    }
    
    /*
     * Renders a specified mesh object in the scene
     */
    public final void renderObject(ShadowSprite shadow)
    {
        // Instantiates
        Transform transform = new Transform();

        // Post-multiplying means the scale acts first and the translation after.
        transform.postTranslate(shadow.offsetX, shadow.baseY, shadow.offsetZ);
        transform.postScale(shadow.scale, shadow.scale, shadow.scale);
        
        // Renders the object's sprite
        graphics3D.render(shadow.shadowSprite, transform);
    }
    
    /*
     * Renders a specified mesh with the camera at a given location and rotation about the z-axis
     */
    public final void renderMeshWithCamera(Model model, float fX, float fY, float fZ, float fTheta, float fTheetaDot, float fAngle)
    {
        // Instantiates
        Transform transform = new Transform();

        // Sets the transformation
        transform.postRotate(fAngle, 0f, 0f, 1.0f);
        // Rotation times translation, so the offset is turned about z. fAngle 90 with (1, 0, 0)
        // puts the camera at (0, 1, fZ). This camera stays set for later renders until the next
        // beginFrame.
        transform.postTranslate(fX, fY, fZ);
        
        graphics3D.setCamera(camera, transform);
        // A null transform renders the mesh at identity.
        graphics3D.render(model.mesh, null);
    }
    
    /**
     * Projects a given world-space co-ordinate to screen space co-ordinates
     */
    public final boolean projectToScreen(float[] vertex, float[] screenCoords)
    {
        // Instantiates
        float[]    worldSpace = new float[4];
        float[]    cameraSpace;
        Transform  worldToLocal;
        float      projW;

        // Assembles the vertex's world space position
        worldSpace[0] = vertex[0];
        worldSpace[1] = vertex[1];
        worldSpace[2] = vertex[2];
        worldSpace[3] = 1.0f;

        // Removes the camera transform from the vertex
        cameraSpace = worldSpace;
        VectorMath.subtract(cameraSpace, cameraSpace, position);
        worldToLocal = new Transform();
        worldToLocal.set(placement.transform);
        worldToLocal.transpose();
        worldToLocal.transform(cameraSpace);

        // The M3G camera looks down -Z, so points in front have positive projW. It is read before
        // projection overwrites cameraSpace.
        projW = -cameraSpace[2];

        // Gets the projection transform
        camera.getProjection(projection);
        projection.transform(cameraSpace);

        // Tests if the point falls outside the view pyramid
        if (cameraSpace[0] < -projW || cameraSpace[0] > projW)
        {
            // When projW is negative the accepted range is empty, so points behind the camera are
            // rejected here.
            return false;
        }
        
        if (cameraSpace[1] < -projW || cameraSpace[1] > projW)
        {
            return false;
        }
        
        // Checked after the range tests, which already reject projW 0 unless x and y are both 0.
        // This keeps the division below from being by zero.
        if (projW == 0.0f)
        {
            return false;
        }

        // Gets the screen space location of the point
        cameraSpace[0] /= projW;
        // Negated because screen y grows downward.
        cameraSpace[1] /= -projW;

        // Maps -1..1 to 1..(1 + 2 * halfWidth). With halfWidth 120, x = 0 gives 121.
        screenCoords[0] = 1.0f + (cameraSpace[0] + 1.0f) * halfWidth;
        screenCoords[1] = 1.0f + (cameraSpace[1] + 1.0f) * halfHeight + offsetY;

        return true;
    }
}
