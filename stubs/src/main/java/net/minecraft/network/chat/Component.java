// Stand-in for Minecraft's text component: literal or translated text with a style and siblings.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

import java.util.List;

/** A piece of chat text; getString() gives the plain text a player would read. */
public interface Component extends Message, FormattedText {
    @Override
    String getString();

    Style getStyle();

    List<Component> getSiblings();

    MutableComponent copy();

    static MutableComponent empty() {
        return literal("");
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(() -> text, text);
    }

    static MutableComponent translatable(String key, Object... args) {
        return translatableWithFallback(key, null, args);
    }

    /** The text of the key from the lang files on the class path, else the fallback, else the key. */
    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(() -> Language.format(key, fallback, args),
                java.util.Arrays.asList(key, fallback, java.util.Arrays.asList(args)));
    }
}
