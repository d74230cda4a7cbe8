/*
 * Places one lore poneglyph monolith at a feature origin when the config allows it and a random
 * roll passes. The surface height at the origin column is checked against world-height margins and
 * local flatness, and only then are a random horizontal facing and a lore entry chosen and the
 * monolith built through Monolith.place. The lore choice leans toward entries that
 * StoryIslandLayout reports no story island hosting.
 */
package xyz.sysaro.roadtolaughtale.world.features;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

import xyz.sysaro.roadtolaughtale.blocks.LorePoneglyphBlock;
import xyz.sysaro.roadtolaughtale.config.RTLConfig;
import xyz.sysaro.roadtolaughtale.init.RTLBlocks;
import xyz.sysaro.roadtolaughtale.story.LorePoneglyph;

/** Scattered lore poneglyph monoliths on flat enough ground. */
public class LorePoneglyphFeature extends Feature<NoneFeatureConfiguration> {

    public LorePoneglyphFeature() {
        super(NoneFeatureConfiguration.f_67815_);
    }

    @Override
    public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
        if (!RTLConfig.scatteredLorePoneglyphs()) return false;
        WorldGenLevel level = context.m_159774_();
        RandomSource random = context.m_225041_();
        // The roll is a double in [0, 1), so a chance of 0.25 lets about one attempt in four
        // through, and a chance of 1 or more always passes.
        if (random.m_188500_() >= RTLConfig.lorePoneglyphChance()) return false;

        BlockPos origin = context.m_159777_();
        int y = FeatureTerrain.surfaceY(level, origin.m_123341_(), origin.m_123343_(), origin.m_123342_());
        // Integer.MIN_VALUE means no surface was found; the margins keep the base at least 7
        // blocks above the world bottom and 16 below its top.
        if (y == Integer.MIN_VALUE || y <= level.m_141937_() + 6 || y >= level.m_151558_() - 16) return false;

        BlockPos base = new BlockPos(origin.m_123341_(), y, origin.m_123343_());
        if (!FeatureTerrain.isFlatEnough(level, base.m_123341_(), base.m_123343_(), y, CHECK_HALF, 2)) return false;

        Direction front = Direction.Plane.HORIZONTAL.m_235690_(random);
        LorePoneglyph lore = pick(random);
        BlockState stele = RTLBlocks.LORE_PONEGLYPH.get().m_49966_()
                .m_61124_(LorePoneglyphBlock.LORE, lore.ordinal());
        Monolith.place(level, base, Monolith.Spec.lore(stele, front));
        return true;
    }

    private static final int CHECK_HALF = 3;

    /** Half the time prefers lore that no story island hosts; otherwise any lore. */
    private static LorePoneglyph pick(RandomSource random) {
        Set<LorePoneglyph> hosted = StoryIslandLayout.hostedLore();
        List<LorePoneglyph> missing = new ArrayList<>();
        for (LorePoneglyph entry : LorePoneglyph.ALL) if (!hosted.contains(entry)) missing.add(entry);
        // When some entries are missing, a coin flip picks one of them uniformly; otherwise any
        // entry by index.
        if (!missing.isEmpty() && random.m_188499_()) return missing.get(random.m_188503_(missing.size()));
        return LorePoneglyph.byIndex(random.m_188503_(LorePoneglyph.ALL.length));
    }
}
