// Stand-in for net.minecraft.client.Screenshot (written from the mod's calls): there is no framebuffer to save, so
// nothing is written; the callback is told so.
package net.minecraft.client;

import java.io.File;
import java.util.function.Consumer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.network.chat.Component;

public class Screenshot {
    public static void grab(File gameDirectory, String name, RenderTarget target, Consumer<Component> messages) {
        // Always reports failure here; Minecraft writes a PNG file.
        messages.accept(Component.m_237110_("screenshot.failure", "no framebuffer: " + name));
    }
}
