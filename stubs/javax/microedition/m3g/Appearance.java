package javax.microedition.m3g;

/** Stand-in for the JSR-184 (M3G) Appearance: holds its textures, which ShadowSprite reads back. */
public class Appearance extends Object3D {
    private Texture2D[] textures = new Texture2D[2];

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    public void setCompositingMode(CompositingMode compositingMode) {
    }

    public void setPolygonMode(PolygonMode polygonMode) {
    }

    public void setMaterial(Material material) {
    }
}
