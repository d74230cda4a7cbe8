package xyz.sysaro.roadtolaughtale.world.features;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/**
 * Looks up the placed homes and markets of a story island from its plan.
 */
public final class IslandHomes {
    private IslandHomes() {}

    /** Placed homes of the island, or an empty list when no plan is available. */
    public static List<BlockPos> homes(ServerLevel level, StoryIsland island) {
        StoryPlan p = plan(level, island);
        // The fallback is an immutable empty list.
        return p == null ? List.of() : p.homes();
    }

    /** Placed markets of the island, or an empty list when no plan is available. */
    public static List<BlockPos> markets(ServerLevel level, StoryIsland island) {
        StoryPlan p = plan(level, island);
        return p == null ? List.of() : p.markets();
    }

    /** The island's plan, built from the overworld's seed and sea level when the server has one. */
    @Nullable
    private static StoryPlan plan(ServerLevel level, StoryIsland island) {
        if (level == null || island == null || !StoryIslandLayout.isAvailable(island)) return null;
        MinecraftServer server = level.m_7654_();
        // The overworld is used when the server has one, so every dimension builds the plan from
        // the same seed and sea level.
        ServerLevel canonical = server != null && server.m_129783_() != null ? server.m_129783_() : level;
        var placed = StoryIslandLayout.placedOf(canonical, island);
        // The plan comes from the level seed, the island's placement and the generator's sea
        // level.
        return StoryPlan.of(canonical.m_7328_(), placed, canonical.m_7726_().m_8481_().m_6337_());
    }
}
