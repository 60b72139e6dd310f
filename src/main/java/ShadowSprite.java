import javax.microedition.m3g.Sprite3D;

public final class ShadowSprite {

    // M3G sprite drawing the shadow
    Sprite3D shadowSprite = null;
    float offsetX;
    float baseY;
    float offsetZ;
    float scale = 1.0f;

    /**
     * Create a shadow sprite from an appearance and set its size and offsets.
     *
     * @param scale       scaled flag passed to the sprite
     * @param appearance  appearance with the sprite texture
     * @param sizeIndex   32 selects the small sprite size
     * @param offset      horizontal offset
     * @param baseY       vertical base offset
     * @param offsetZ     z offset
     */
    public ShadowSprite(boolean scale, TextureAppearance appearance, int sizeIndex, float offset, float baseY, float offsetZ) {

      // The appearance must have a texture with an image at index 0.
      shadowSprite = new Sprite3D(scale, appearance.appearance.getTexture(0).getImage(), appearance.appearance);

      // Any size other than 32 gets scale 6. baseY rises by half the scale, 1.5 or 3.
      if (sizeIndex == 32) {
        this.scale = 3.0f;
        this.baseY = baseY + (this.scale * 0.5f); // raised by half the sprite size
      } else {
        this.scale = 6.0f;
        this.baseY = baseY + (this.scale * 0.5f); // raised by half the sprite size
      }

      this.offsetX = offset;
      this.offsetZ = offsetZ;
    }
}
