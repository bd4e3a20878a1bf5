// Stand-in for Minecraft's Font: fixed plain metrics (lines 9 px high, a space 4 px, every other character 6 px), used to measure, cut and wrap text.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

public class Font {
    public final int lineHeight = 9;

    /** One character with the style it is drawn in. */
    private record Glyph(int codePoint, Style style) {
    }

    public Font() {
    }

    /** The advance of one character, its spacing included. */
    private static int advance(int codePoint) {
        return codePoint == ' ' ? 4 : 6;
    }

    public int width(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            width += advance(codePoint);
            i += Character.charCount(codePoint);
        }
        return width;
    }

    public int width(FormattedText text) {
        return width(text.getString());
    }

    public int width(FormattedCharSequence text) {
        int[] width = {0};
        text.accept((index, style, codePoint) -> {
            width[0] += advance(codePoint);
            return true;
        });
        return width[0];
    }

    /** The longest start of {@code text} no wider than {@code maxWidth}. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int width = 0;
        int i = 0;
        while (i < text.length()) {
            int codePoint = text.codePointAt(i);
            width += advance(codePoint);
            if (width > maxWidth) break;
            i += Character.charCount(codePoint);
        }
        return text.substring(0, i);
    }

    /** The longest start of {@code text} no wider than {@code maxWidth}, keeping its styles. */
    public FormattedText substrByWidth(FormattedText text, int maxWidth) {
        List<Glyph> glyphs = glyphs(text);
        int width = 0;
        int end = 0;
        while (end < glyphs.size() && width + advance(glyphs.get(end).codePoint()) <= maxWidth) {
            width += advance(glyphs.get(end).codePoint());
            end++;
        }
        MutableComponent out = Component.empty();
        int start = 0;
        while (start < end) {
            Style style = glyphs.get(start).style();
            StringBuilder run = new StringBuilder();
            int i = start;
            for (; i < end && glyphs.get(i).style().equals(style); i++) run.appendCodePoint(glyphs.get(i).codePoint());
            out.append(Component.literal(run.toString()).withStyle(s -> style));
            start = i;
        }
        return out;
    }

    /**
     * Wraps {@code text} into lines no wider than {@code maxWidth}, breaking at spaces where it can
     * (the space at a break is dropped), inside a word where it must, and at every line feed.
     */
    public List<FormattedCharSequence> split(FormattedText text, int maxWidth) {
        List<Glyph> glyphs = glyphs(text);
        List<FormattedCharSequence> lines = new ArrayList<>();
        int start = 0;
        int width = 0;
        int lastSpace = -1;
        int i = 0;
        while (i < glyphs.size()) {
            int codePoint = glyphs.get(i).codePoint();
            if (codePoint == '\n') {
                lines.add(line(glyphs, start, i));
                start = ++i;
                width = 0;
                lastSpace = -1;
                continue;
            }
            int advance = advance(codePoint);
            if (width + advance > maxWidth && i > start) {
                if (codePoint == ' ') {
                    lines.add(line(glyphs, start, i));
                    start = ++i;
                } else if (lastSpace >= start) {
                    lines.add(line(glyphs, start, lastSpace));
                    start = lastSpace + 1;
                } else {
                    lines.add(line(glyphs, start, i));
                    start = i;
                }
                lastSpace = -1;
                width = 0;
                for (int j = start; j < i; j++) width += advance(glyphs.get(j).codePoint());
                continue;
            }
            if (codePoint == ' ') lastSpace = i;
            width += advance;
            i++;
        }
        if (start < glyphs.size() || lines.isEmpty()) lines.add(line(glyphs, start, glyphs.size()));
        return lines;
    }

    private static FormattedCharSequence line(List<Glyph> glyphs, int from, int to) {
        List<Glyph> part = List.copyOf(glyphs.subList(from, to));
        return sink -> {
            for (int i = 0; i < part.size(); i++) {
                if (!sink.accept(i, part.get(i).style(), part.get(i).codePoint())) return false;
            }
            return true;
        };
    }

    /** The characters of {@code text} with their styles; a component's siblings inherit its style. */
    private static List<Glyph> glyphs(FormattedText text) {
        List<Glyph> out = new ArrayList<>();
        if (text instanceof Component component) {
            collect(component, Style.EMPTY, out);
        } else {
            text.getString().codePoints().forEach(c -> out.add(new Glyph(c, Style.EMPTY)));
        }
        return out;
    }

    private static void collect(Component component, Style parent, List<Glyph> out) {
        Style style = component.getStyle().applyTo(parent);
        if (component instanceof MutableComponent mutable) {
            mutable.contents().codePoints().forEach(c -> out.add(new Glyph(c, style)));
            for (Component sibling : component.getSiblings()) collect(sibling, style, out);
        } else {
            component.getString().codePoints().forEach(c -> out.add(new Glyph(c, style)));
        }
    }
}
