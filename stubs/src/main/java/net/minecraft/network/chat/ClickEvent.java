// Stand-in for net.minecraft.network.chat.ClickEvent (written from the mod's calls).
package net.minecraft.network.chat;

public class ClickEvent {
}
