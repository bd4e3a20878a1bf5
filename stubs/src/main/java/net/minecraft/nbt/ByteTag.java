// Stand-in for Minecraft's NBT: a byte value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public final class ByteTag extends NumericTag {
    private final byte value;

    public ByteTag(byte value) {
        this.value = value;
    }

    /**
     * Always a new tag in this stub; Minecraft reuses cached ones.
     */
    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }

    @Override
    public Number box() { return value; }

    @Override
    public byte id() { return 1; }

    @Override
    public void write(DataOutput out) throws IOException { writeNumber(out, value, id()); }
}
