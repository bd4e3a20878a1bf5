// Stand-in for Minecraft's LevelHeightAccessor: the vertical extent and its 16-block sections.
package net.minecraft.world.level;

public interface LevelHeightAccessor {
    int getMinY();

    int getHeight();

    default int getMaxY() {
        return getMinY() + getHeight() - 1;
    }

    default int getSectionsCount() {
        return getHeight() >> 4;
    }

    default int getSectionIndex(int y) {
        return (y >> 4) - (getMinY() >> 4);
    }

    default int getSectionYFromSectionIndex(int index) {
        return index + (getMinY() >> 4);
    }

    default boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y > getMaxY();
    }
}
