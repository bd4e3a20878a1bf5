// Stand-in for Minecraft's NBT: the numeric tags share one base.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/** A tag that holds one number. */
public abstract class NumericTag implements Tag {
    public abstract Number box();

    public int intValue() { return box().intValue(); }
    public byte byteValue() { return box().byteValue(); }

    @Override
    public Tag copy() { return this; }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && ((NumericTag) o).box().equals(box());
    }

    @Override
    public int hashCode() { return box().hashCode(); }

    /**
     * Prints the bare number; Minecraft's SNBT adds a type suffix for non-int kinds, as in 3b.
     */
    @Override
    public String toString() { return box().toString(); }

    static void writeNumber(DataOutput out, Number n, byte id) throws IOException {
        if (id == 1) out.writeByte(n.byteValue());
        else out.writeInt(n.intValue());
    }
}
