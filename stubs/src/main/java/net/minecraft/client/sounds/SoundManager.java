// Stand-in for Minecraft's SoundManager: the game plays no sound, so it only exists to be handed around.
package net.minecraft.client.sounds;

public class SoundManager {
    public SoundManager() {
    }
}
