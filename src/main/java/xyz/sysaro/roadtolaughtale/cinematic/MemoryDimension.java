/*
 * Holds the resource key of the memories level and tests whether a given level carries it; the
 * class cannot be instantiated.
 */
package xyz.sysaro.roadtolaughtale.cinematic;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;

/**
 * La dimension des souvenirs.
 */
public final class MemoryDimension {

    public static final ResourceKey<Level> LEVEL = ResourceKey.m_135785_(Registries.f_256858_,
            RoadToLaughTale.id("memories"));

    private MemoryDimension() {
    }

    /**
     * Compares the level's key with LEVEL using equals.
     */
    public static boolean is(Level level) {
        return level.m_46472_().equals(LEVEL);
    }
}
