/*
 * Builds a dive site at sea level: a round deck with a mast, a top light and an anchor chain at
 * its centre, plus buoy posts on a ring further out. The dock spot from design sits one block
 * above sea level, and terrain places blocks column by column, returning Integer.MIN_VALUE for
 * every column.
 */
package xyz.sysaro.roadtolaughtale.world.features;

import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChainBlock;
import net.minecraft.world.level.block.state.BlockState;

final class DiveSiteTheme extends StoryTheme {
    /**
     * Deck radius in plan units; columns at or within it get deck blocks.
     */
    private static final double DECK = 7.5;
    private static final double BUOYS = 40;

    DiveSiteTheme() {
    }

    @Override
    double rawGround(StoryPlan p, int u, int v) {
        return Double.NaN;
    }   // skip fill

    @Override
    void design(StoryPlan p) {
        p.spot("dock", 5, p.sea + 1, 0);
    }

    @Override
    int terrain(WorldGenLevel level, RandomSource r, StoryPlan p, int x, int z, int u, int v) {
        int sea = p.sea;
        double dist = Math.sqrt((double) u * u + (double) v * v);
        if (dist <= DECK) {   // dive deck + rigging + anchor chain at the origin
            // Rim is the outer band about 1.2 wide, so dist 7.0 counts as rim and 6.2 does not.
            boolean rim = dist > DECK - 1.2;
            set(level, x, sea, z, (rim ? Blocks.f_220835_ : Blocks.f_220865_).m_49966_());
            if (u == 0 && v == 0) {    // mast with a light on top, anchor chain down to the floor
                fill(level, x, z, sea + 1, sea + 6, Blocks.f_220832_.m_49966_());
                set(level, x, sea + 7, z, Blocks.f_50386_.m_49966_());
                BlockState chain = Blocks.f_50184_.m_49966_().m_61124_(ChainBlock.f_51446_, true);
                // The chain hangs from one block above the floor found under sea - 1 up to just
                // below the deck.
                fill(level, x, z, floorBelow(level, x, z, sea - 1) + 1, sea - 1, chain);
            } else if (rim && Math.abs(u) > 1 && Math.abs(v) > 1) {
                set(level, x, sea + 1, z, Blocks.f_220852_.m_49966_());
            } else if (Math.abs(u) == 3 && Math.abs(v) == 3) {
                set(level, x, sea + 1, z, Blocks.f_50681_.m_49966_());
            }
            if (u == 2 && v == 0) {
                standingSign(level, x, sea + 1, z, p.dir(1, 0),
                        sign("fishman_island"), sign("fishman_entrance"));
            }
            return Integer.MIN_VALUE;
        }
        // buoy posts on eight points of a ring around the deck
        for (int k = 0; k < 8; k++) {
            double a = k * Math.PI / 4;
            // Angles step by 45 degrees, so for k = 1, round(cos(a) * 40) = 28 and the post lands
            // at (28, 28).
            if (u == (int) Math.round(Math.cos(a) * BUOYS) && v == (int) Math.round(Math.sin(a) * BUOYS)) {
                set(level, x, sea, z, Blocks.f_50108_.m_49966_());
                set(level, x, sea + 1, z, Blocks.f_50041_.m_49966_());
                set(level, x, sea + 2, z, Blocks.f_50386_.m_49966_());
            }
        }
        return Integer.MIN_VALUE;
    }
}
