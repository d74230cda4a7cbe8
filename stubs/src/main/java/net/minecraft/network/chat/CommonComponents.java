// Stand-in for net.minecraft.network.chat.CommonComponents (written from the mod's calls).
package net.minecraft.network.chat;

public class CommonComponents {
    public static final Component GUI_DONE = Component.translatable("gui.done");
    public static final Component f_130655_ = GUI_DONE; // GUI_DONE
}
