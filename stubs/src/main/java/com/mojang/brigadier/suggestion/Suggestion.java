// Stand-in for Brigadier: one tab-completion suggestion.
package com.mojang.brigadier.suggestion;

public class Suggestion {
    private final String text;

    public Suggestion(String text) {
        this.text = text;
    }
}
