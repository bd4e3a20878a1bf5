// Stand-in for Minecraft's NBT: a string value.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    @Override
    public byte id() { return 8; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeUTF(value); }

    @Override
    public Tag copy() { return this; }

    @Override
    public String asString() { return value; }

    /**
     * Nothing is escaped here; Minecraft escapes quotes and backslashes in the value.
     */
    @Override
    public String toString() { return '"' + value + '"'; }
}
