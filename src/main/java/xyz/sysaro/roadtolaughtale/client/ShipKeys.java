/*
 * Holds three static key mappings under one shared category, with default keys R, H and F. Anchor
 * and fire use KeyConflictContext.IN_GAME. Hold uses KeyConflictContext.UNIVERSAL, so Forge does
 * not limit it to in-game use the way it does the other two.
 */
package xyz.sysaro.roadtolaughtale.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.client.settings.KeyConflictContext;

import org.lwjgl.glfw.GLFW;

public final class ShipKeys {
    public static final String CATEGORY = "key.categories.roadtolaughtale";

    public static final KeyMapping ANCHOR = new KeyMapping(
            "key.roadtolaughtale.anchor", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_R, CATEGORY);
    public static final KeyMapping HOLD = new KeyMapping(
            "key.roadtolaughtale.hold", KeyConflictContext.UNIVERSAL, InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_H, CATEGORY);
    public static final KeyMapping FIRE = new KeyMapping(
            "key.roadtolaughtale.fire", KeyConflictContext.IN_GAME, InputConstants.Type.KEYSYM,
            GLFW.GLFW_KEY_F, CATEGORY);

    private ShipKeys() {}
}
