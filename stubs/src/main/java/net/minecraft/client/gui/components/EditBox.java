// Stand-in for Minecraft's EditBox: a one-line text field edited by typed characters, Backspace, Delete and the cursor keys.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;

import org.lwjgl.glfw.GLFW;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    /** The first character shown; moves so that the cursor stays inside the box. */
    private int displayPos;
    private Component hint;
    private Consumer<String> responder;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    /** Shortens the text when it is longer than the new limit. */
    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            onValueChange();
        }
        cursorPos = Math.min(cursorPos, value.length());
    }

    public String getValue() {
        return value;
    }

    /** Replaces the text (cut to the limit), puts the cursor at its end and tells the responder. */
    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        onValueChange();
    }

    /** Types {@code text} at the cursor, as much of it as the limit allows. */
    private void insertText(String text) {
        String allowed = text.chars().filter(EditBox::isAllowed)
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
        int room = maxLength - value.length();
        if (allowed.length() > room) allowed = allowed.substring(0, Math.max(0, room));
        if (allowed.isEmpty()) return;
        value = value.substring(0, cursorPos) + allowed + value.substring(cursorPos);
        cursorPos += allowed.length();
        onValueChange();
    }

    /** Deletes {@code count} characters after the cursor, or before it when negative. */
    private void deleteChars(int count) {
        int from = Math.max(0, Math.min(cursorPos, cursorPos + count));
        int to = Math.min(value.length(), Math.max(cursorPos, cursorPos + count));
        if (from == to) return;
        value = value.substring(0, from) + value.substring(to);
        cursorPos = from;
        onValueChange();
    }

    private void onValueChange() {
        if (responder != null) responder.accept(value);
    }

    private static boolean isAllowed(int c) {
        return c >= ' ' && c != 127 && c != '\u00a7';
    }

    private boolean canConsumeInput() {
        return visible && active && isFocused();
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> deleteChars(-1);
            case GLFW.GLFW_KEY_DELETE -> deleteChars(1);
            case GLFW.GLFW_KEY_LEFT -> cursorPos = Math.max(0, cursorPos - 1);
            case GLFW.GLFW_KEY_RIGHT -> cursorPos = Math.min(value.length(), cursorPos + 1);
            case GLFW.GLFW_KEY_HOME -> cursorPos = 0;
            case GLFW.GLFW_KEY_END -> cursorPos = value.length();
            default -> {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (!canConsumeInput() || !isAllowed(codePoint)) return false;
        insertText(Character.toString(codePoint));
        return true;
    }

    /** A click puts the cursor at the character under the mouse. */
    @Override
    public void onClick(double mouseX, double mouseY) {
        scrollToCursor();
        String shown = value.substring(displayPos);
        cursorPos = displayPos + font.plainSubstrByWidth(shown, (int) Math.round(mouseX - textX())).length();
    }

    private int textX() {
        return getX() + 4;
    }

    private int innerWidth() {
        return width - 8;
    }

    private void scrollToCursor() {
        displayPos = Math.min(displayPos, value.length());
        if (cursorPos < displayPos) displayPos = cursorPos;
        while (font.width(value.substring(displayPos, cursorPos)) > innerWidth()) displayPos++;
    }

    /** A framed dark field with the visible part of the text, the hint when empty, and the cursor when focused. */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(getX(), getY(), getX() + width, getY() + height, isFocused() ? 0xFFFFFFFF : 0xFFA0A0A0);
        graphics.fill(getX() + 1, getY() + 1, getX() + width - 1, getY() + height - 1, 0xFF000000);
        scrollToCursor();
        int textY = getY() + (height - 8) / 2;
        String shown = font.plainSubstrByWidth(value.substring(displayPos), innerWidth());
        graphics.drawString(font, shown, textX(), textY, active ? 0xFFE0E0E0 : 0xFF707070, true);
        if (value.isEmpty() && hint != null && !isFocused()) {
            graphics.drawString(font, hint, textX(), textY, 0xFF707070, true);
        }
        if (isFocused()) {
            int cursorX = textX() + font.width(value.substring(displayPos, cursorPos));
            graphics.fill(cursorX, textY - 1, cursorX + 1, textY + 9, 0xFFD0D0D0);
        }
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {
    }
}
