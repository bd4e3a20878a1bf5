// Stand-in for Minecraft's MutableComponent: own text and style plus appended siblings.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

import net.minecraft.ChatFormatting;

public class MutableComponent implements Component {
    private final Supplier<String> contents;
    /** What the own text is made of (the literal text, or the key and its arguments), for equality. */
    private final Object source;
    private final List<Component> siblings = new ArrayList<>();
    private Style style = Style.EMPTY;

    MutableComponent(Supplier<String> contents, Object source) {
        this.contents = contents;
        this.source = source;
    }

    public MutableComponent append(Component sibling) {
        siblings.add(sibling);
        return this;
    }

    public MutableComponent append(String text) {
        return append(Component.literal(text));
    }

    public MutableComponent withStyle(UnaryOperator<Style> change) {
        style = change.apply(style);
        return this;
    }

    public MutableComponent withStyle(ChatFormatting format) {
        return withStyle(s -> s.applyFormat(format));
    }

    public MutableComponent withColor(int rgb) {
        return withStyle(s -> s.withColor(rgb));
    }

    /** The own text without the siblings. */
    public String contents() {
        return contents.get();
    }

    @Override
    public Style getStyle() {
        return style;
    }

    @Override
    public String getString() {
        StringBuilder out = new StringBuilder(contents.get());
        for (Component sibling : siblings) out.append(sibling.getString());
        return out.toString();
    }

    @Override
    public List<Component> getSiblings() {
        return siblings;
    }

    @Override
    public MutableComponent copy() {
        MutableComponent copy = new MutableComponent(contents, source);
        copy.siblings.addAll(siblings);
        copy.style = style;
        return copy;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MutableComponent c && c.source.equals(source) && c.style.equals(style) && c.siblings.equals(siblings);
    }

    /**
     * Unlike the game's hash, the style takes no part here.
     */
    @Override
    public int hashCode() {
        return source.hashCode() * 31 + siblings.hashCode();
    }

    /**
     * The game's toString gives a debug form with contents, style and siblings; this stub gives
     * only the plain text.
     */
    @Override
    public String toString() {
        return getString();
    }
}
