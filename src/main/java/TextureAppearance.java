/*
 * Assembles one M3G Appearance from an optional texture name and a bit set of render options, all
 * in the constructor; appearance is the result, and the other fields are the parts it may
 * reference.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Material;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;

public final class TextureAppearance
{
    public Appearance appearance = new Appearance();
    Material material = new Material();
    CompositingMode compositingMode = new CompositingMode();
    PolygonMode polygonMode = new PolygonMode();
    
    public TextureAppearance(final String textureName, final int flags) {
        // 0x1 wins over 0x2, so setting both gives MODULATE; the compositing mode is always
        // attached, but the material and polygon mode only when their bits are set.
        if ((flags & 0x1) != 0x0) {
            this.compositingMode.setBlending(CompositingMode.MODULATE);
        }
        else if ((flags & 0x2) != 0x0) {
            this.compositingMode.setBlending(CompositingMode.ALPHA);
        }
        if ((flags & 0x4) != 0x0) {
            this.compositingMode.setDepthWriteEnable(false);
            this.compositingMode.setDepthTestEnable(false);
        }
        if ((flags & 0x8) != 0x0) {
            this.material.setVertexColorTrackingEnable(true);
            this.appearance.setMaterial(this.material);
        }
        if (textureName != null) {
            try {
                // Loads the resource "/" + name + ".png" onto texture unit 0; if loading throws,
                // the appearance stays untextured.
                this.appearance.setTexture(0, new Texture2D(new Image2D(Image2D.RGBA, Image.createImage(new StringBuffer().append("/").append(textureName).append(".png").toString()))));
            }
            catch (Exception ex) {}
        }
        this.appearance.setCompositingMode(this.compositingMode);
        if ((flags & 0x20) != 0x0) {
            this.polygonMode.setPerspectiveCorrectionEnable(true);
            this.appearance.setPolygonMode(this.polygonMode);
        }
    }
}
