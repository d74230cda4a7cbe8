// Stand-in for net.minecraftforge.client.event.RegisterGuiOverlaysEvent (written from the mod's calls): mod HUD overlays,
// kept in drawing order among the vanilla ones. OVERLAYS (id -> overlay, in drawing order) is what the host draws.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.Event;

public class RegisterGuiOverlaysEvent extends Event {
    /** The mod overlays by the id they were registered under, in drawing order. */
    public static final Map<String, IGuiOverlay> OVERLAYS = new LinkedHashMap<>();
    /** Drawing order of every overlay, vanilla ids ("minecraft:hotbar") and mod ids ("ship_hud"). */
    private static final List<String> ORDER = new ArrayList<>();

    static {
        for (VanillaGuiOverlay overlay : VanillaGuiOverlay.values()) ORDER.add(overlay.id().toString());
    }

    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) {
        int at = ORDER.indexOf(other.toString());
        place(at < 0 ? ORDER.size() : at + 1, id, overlay);
    }

    public void registerAboveAll(String id, IGuiOverlay overlay) {
        place(ORDER.size(), id, overlay);
    }

    public void registerBelowAll(String id, IGuiOverlay overlay) {
        place(0, id, overlay);
    }

    /** Puts the overlay at that place in the order; an id registered again (a second boot) is replaced. */
    private static void place(int index, String id, IGuiOverlay overlay) {
        int old = ORDER.indexOf(id);
        if (old >= 0) {
            ORDER.remove(old);
            if (old < index) index--;
        }
        ORDER.add(Math.min(index, ORDER.size()), id);
        Map<String, IGuiOverlay> all = new LinkedHashMap<>(OVERLAYS);
        all.put(id, overlay);
        OVERLAYS.clear();
        for (String key : ORDER) {
            if (all.containsKey(key)) OVERLAYS.put(key, all.get(key));
        }
    }

    /** Every overlay id, vanilla and mod, in drawing order. */
    public static List<String> order() {
        return Collections.unmodifiableList(ORDER);
    }

    /** Host helper: draws every mod overlay in order. */
    public static void renderAll(ForgeGui gui, GuiGraphics graphics, float partialTick, int width, int height) {
        for (IGuiOverlay overlay : List.copyOf(OVERLAYS.values())) {
            overlay.render(gui, graphics, partialTick, width, height);
        }
    }
}
