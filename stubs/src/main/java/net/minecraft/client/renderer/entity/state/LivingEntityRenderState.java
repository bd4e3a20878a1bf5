// Stand-in for Minecraft's LivingEntityRenderState: body yaw, and the head's yaw (relative to the body) and pitch.
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
    public float bodyRot;
    public float yRot;
    public float xRot;
}
