// Stand-in for net.minecraft.commands.SharedSuggestionProvider (written from the mod's calls).
package net.minecraft.commands;

public interface SharedSuggestionProvider {
}
