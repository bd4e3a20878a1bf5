// Stand-in for Minecraft's text style: colour, italic, underline and the click and hover events.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

/**
 * Holds only colour (as a plain RGB integer), italic, underline and two events; here applyFormat
 * sets only underline and passes every other format, bold and italic included, to withColor,
 * unlike Minecraft.
 */
public record Style(Integer color, Boolean italic, Boolean underlined, ClickEvent clickEvent, HoverEvent hoverEvent) {
    public static final Style EMPTY = new Style(null, null, null, null, null);

    public Style withColor(ChatFormatting format) {
        return format.isColor() ? withColor(format.getColor()) : applyFormat(format);
    }

    public Style withColor(int rgb) {
        return new Style(rgb, italic, underlined, clickEvent, hoverEvent);
    }

    public Style withItalic(Boolean value) {
        return new Style(color, value, underlined, clickEvent, hoverEvent);
    }

    public Style withUnderlined(Boolean value) {
        return new Style(color, italic, value, clickEvent, hoverEvent);
    }

    public Style withClickEvent(ClickEvent event) {
        return new Style(color, italic, underlined, event, hoverEvent);
    }

    public Style withHoverEvent(HoverEvent event) {
        return new Style(color, italic, underlined, clickEvent, event);
    }

    public Style applyFormat(ChatFormatting format) {
        return format == ChatFormatting.UNDERLINE ? withUnderlined(true) : withColor(format);
    }

    /** This style with every unset part taken from {@code parent}, as a sibling inherits its parent's style. */
    public Style applyTo(Style parent) {
        return new Style(color != null ? color : parent.color, italic != null ? italic : parent.italic,
                underlined != null ? underlined : parent.underlined,
                clickEvent != null ? clickEvent : parent.clickEvent, hoverEvent != null ? hoverEvent : parent.hoverEvent);
    }

    public ClickEvent getClickEvent() {
        return clickEvent;
    }
}
