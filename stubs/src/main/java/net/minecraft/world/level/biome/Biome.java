// Stand-in for Minecraft's Biome: the colours a biome gives grass, foliage, water and sky.
package net.minecraft.world.level.biome;

public final class Biome {
    private final BiomeSpecialEffects specialEffects;

    public Biome(BiomeSpecialEffects specialEffects) {
        this.specialEffects = specialEffects;
    }

    public BiomeSpecialEffects getSpecialEffects() {
        return specialEffects;
    }

    /** The grass colour at a column; the biome's grass modifier may vary it by position. */
    public int getGrassColor(double x, double z) {
        return specialEffects.getGrassColorModifier().modifyColor(x, z, specialEffects.grassColor());
    }

    public int getFoliageColor() {
        return specialEffects.foliageColor();
    }

    public int getWaterColor() {
        return specialEffects.waterColor();
    }

    public int getSkyColor() {
        return specialEffects.skyColor();
    }
}
