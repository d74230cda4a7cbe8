package xyz.sysaro.roadtolaughtale.blocks;

import static org.junit.jupiter.api.Assertions.*;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.junit.jupiter.api.Test;
import xyz.sysaro.roadtolaughtale.GameTest;
import xyz.sysaro.roadtolaughtale.init.RTLBlocks;
import xyz.sysaro.roadtolaughtale.init.RTLItems;

class PoneglyphJobsTest extends GameTest {
    @Test
    void explore() {
        System.out.println("POS " + player().m_20183_() + " creative=" + player().m_7500_());
        BlockPos pos = player().m_20183_().m_7918_(2, 0, 0);
        level().m_7731_(pos, RTLBlocks.LORE_PONEGLYPH.get().m_49966_(), 3);
        player().m_150109_().m_36054_(new ItemStack(RTLItems.TRACING_PAPER.get(), 4));
        System.out.println("HELD " + player().m_21205_());
        clearOutput();
        var r = player().useItemOn(InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.m_82512_(pos), Direction.WEST, pos, false));
        host.tick(400);
        System.out.println("R " + r + "\n" + said());
        System.out.println(run("/roadtolaughtale progress"));
    }
}
