// Stand-in for net.minecraft.network.chat.HoverEvent (written from the mod's calls).
package net.minecraft.network.chat;

public class HoverEvent {
}
