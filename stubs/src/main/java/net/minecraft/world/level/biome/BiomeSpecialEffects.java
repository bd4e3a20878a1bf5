// Stand-in for Minecraft's BiomeSpecialEffects: a biome's plain colours (0xRRGGBB) and its grass colour modifier.
package net.minecraft.world.level.biome;

public record BiomeSpecialEffects(int grassColor, int foliageColor, int waterColor, int skyColor,
                                  GrassColorModifier grassColorModifier) {
    public GrassColorModifier getGrassColorModifier() {
        return grassColorModifier;
    }

    public enum GrassColorModifier {
        NONE,
        /** Grass in two shades that alternate in patches a few blocks wide. */
        SWAMP;

        public int modifyColor(double x, double z, int color) {
            if (this == SWAMP) return Math.sin(x * 0.21) + Math.cos(z * 0.17) > 0 ? 0x6A7039 : 0x4C763C;
            return color;
        }
    }
}
