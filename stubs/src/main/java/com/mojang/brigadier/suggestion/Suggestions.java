// Stand-in for com.mojang.brigadier.suggestion.Suggestions: the completions offered for an argument.
package com.mojang.brigadier.suggestion;

import java.util.List;

/**
 * Holds plain strings, unlike Brigadier's Suggestions, which keeps a StringRange and Suggestion
 * objects.
 */
public class Suggestions {
    private final List<String> list;

    public Suggestions(List<String> list) { this.list = List.copyOf(list); }

    public static Suggestions empty() { return new Suggestions(List.of()); }

    public boolean isEmpty() { return list.isEmpty(); }

    @Override public String toString() { return "Suggestions" + list; }
}
