// Stand-in for com.mojang.brigadier.suggestion.SuggestionProvider (written from the mod's calls).
package com.mojang.brigadier.suggestion;

public interface SuggestionProvider<S> {
}
