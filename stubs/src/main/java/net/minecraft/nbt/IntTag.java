// Stand-in for Minecraft's NBT: a int value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class IntTag extends NumericTag {
    private final int value;

    public IntTag(int value) {
        this.value = value;
    }

    /**
     * Always a new tag here; Minecraft caches small values.
     */
    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }

    @Override
    public Number box() { return value; }

    @Override
    public byte id() { return 3; }

    @Override
    public void write(DataOutput out) throws IOException { writeNumber(out, value, id()); }
}
