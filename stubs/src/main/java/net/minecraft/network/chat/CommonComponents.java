// Stand-in for net.minecraft.network.chat.CommonComponents (written from the mod's calls).
package net.minecraft.network.chat;

public class CommonComponents {
}
