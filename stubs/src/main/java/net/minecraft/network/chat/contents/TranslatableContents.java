// Stand-in for net.minecraft.network.chat.contents.TranslatableContents (written from the mod's calls).
package net.minecraft.network.chat.contents;

public class TranslatableContents {
}
