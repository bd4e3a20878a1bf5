// Stand-in for Minecraft's EntityRenderState: what a renderer needs of an entity for one frame.
package net.minecraft.client.renderer.entity.state;

public class EntityRenderState {
    public float boundingBoxWidth;
    public float boundingBoxHeight;
    public boolean isInvisible;
    public boolean isInWater;
}
