// Stand-in for Minecraft's TextureAtlasSprite: where a sprite's picture sits in its atlas, as UVs.
package net.minecraft.client.renderer.texture;

public class TextureAtlasSprite {
    private final SpriteContents contents;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    /** A sprite placed at (x, y) in an atlas of the given size. */
    public TextureAtlasSprite(SpriteContents contents, int atlasWidth, int atlasHeight, int x, int y) {
        this.contents = contents;
        this.u0 = x / (float) atlasWidth;
        this.u1 = (x + contents.width()) / (float) atlasWidth;
        this.v0 = y / (float) atlasHeight;
        this.v1 = (y + contents.height()) / (float) atlasHeight;
    }

    public SpriteContents contents() {
        return contents;
    }

    public float getU0() {
        return u0;
    }

    public float getU1() {
        return u1;
    }

    public float getV0() {
        return v0;
    }

    public float getV1() {
        return v1;
    }

    @Override
    public String toString() {
        return "TextureAtlasSprite{" + contents.name() + "}";
    }
}
