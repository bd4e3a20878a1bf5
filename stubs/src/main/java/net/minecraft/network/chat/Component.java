// Stand-in for Minecraft's text component: literal or translated text with siblings.
package net.minecraft.network.chat;

import java.util.List;

/** A piece of chat text; getString() gives the plain text a player would read. */
public interface Component {
    String getString();

    List<Component> getSiblings();

    MutableComponent copy();

    static MutableComponent empty() {
        return new MutableComponent(() -> "");
    }

    static MutableComponent literal(String text) {
        return new MutableComponent(() -> text);
    }

    static MutableComponent translatable(String key, Object... args) {
        return translatableWithFallback(key, null, args);
    }

    /** The text of the key from the lang files on the class path, else the fallback, else the key. */
    static MutableComponent translatableWithFallback(String key, String fallback, Object... args) {
        return new MutableComponent(() -> Language.format(key, fallback, args));
    }
}
