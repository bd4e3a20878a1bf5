// Stand-in for Minecraft's FormattedCharSequence: a line of styled characters handed out one by one.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

@FunctionalInterface
public interface FormattedCharSequence {
    /** Hands each character to the sink in order; stops and returns false as soon as the sink does. */
    boolean accept(Sink sink);

    /** Receives one character: its index in the sequence, its style and its code point. */
    @FunctionalInterface
    interface Sink {
        boolean accept(int index, Style style, int codePoint);
    }
}
