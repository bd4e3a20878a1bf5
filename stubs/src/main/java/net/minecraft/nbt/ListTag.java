// Stand-in for Minecraft's NBT: a list of tags of one kind.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list = new ArrayList<>();

    @Override
    public Tag get(int index) { return list.get(index); }

    @Override
    public int size() { return list.size(); }

    @Override
    public void add(int index, Tag tag) { list.add(index, tag); }

    @Override
    public Tag set(int index, Tag tag) { return list.set(index, tag); }

    @Override
    public Tag remove(int index) { return list.remove(index); }

    public CompoundTag getCompoundOrEmpty(int index) {
        return index >= 0 && index < size() && get(index) instanceof CompoundTag t ? t : new CompoundTag();
    }

    public String getStringOr(int index, String fallback) {
        return index >= 0 && index < size() && get(index) instanceof StringTag s ? s.value() : fallback;
    }

    @Override
    public byte id() { return 9; }

    @Override
    public void write(DataOutput out) throws IOException {
        // The first element's id becomes the list type, with no check that the rest match;
        // Minecraft never writes a list whose elements differ from that type.
        out.writeByte(list.isEmpty() ? 0 : list.get(0).id());
        out.writeInt(list.size());
        for (Tag t : list) t.write(out);
    }

    @Override
    public ListTag copy() {
        ListTag copy = new ListTag();
        for (Tag t : list) copy.add(t.copy());
        return copy;
    }
}
