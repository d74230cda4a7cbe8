// Stand-in for net.minecraftforge.client.gui.overlay.VanillaGuiOverlay (written from the mod's calls): the vanilla HUD
// layers, in drawing order, that mod overlays are placed around.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

/**
 * Only six layers here, while Forge's enum lists every vanilla HUD layer.
 */
public enum VanillaGuiOverlay {
    VIGNETTE("vignette"), CROSSHAIR("crosshair"), HOTBAR("hotbar"), PLAYER_HEALTH("player_health"),
    CHAT_PANEL("chat_panel"), PLAYER_LIST("player_list");

    private final ResourceLocation id;

    VanillaGuiOverlay(String id) {
        this.id = new ResourceLocation("minecraft", id);
    }

    public ResourceLocation id() {
        return id;
    }
}
