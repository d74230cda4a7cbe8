// Stand-in for net.minecraft.server.level.ServerPlayerGameMode (written for the host's right-click and block break):
// a player's game mode and the item use / block use / block break paths, each posting Forge's event first.
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;

public class ServerPlayerGameMode {
    protected final ServerPlayer f_9245_; // player
    private GameType gameModeForPlayer = GameType.SURVIVAL;

    public ServerPlayerGameMode(ServerPlayer player) { this.f_9245_ = player; }

    public GameType m_9290_() { return gameModeForPlayer; } // getGameModeForPlayer
    public boolean m_9295_() { return gameModeForPlayer == GameType.CREATIVE; } // isCreative

    /** Sets the mode and the matching abilities; false if it already was that mode. */
    public boolean m_143473_(GameType type) { // changeGameModeForPlayer
        if (type == gameModeForPlayer) return false;
        gameModeForPlayer = type;
        var a = f_9245_.m_150110_();
        a.f_35937_ = type == GameType.CREATIVE;
        a.f_35934_ = type == GameType.CREATIVE || type == GameType.SPECTATOR;
        a.f_35936_ = a.f_35934_;
        if (!a.f_35936_) a.f_35935_ = false;
        a.f_35938_ = !type.m_46407_();
        return true;
    }

    /** Right-click with an item in the air: RightClickItem first (cancelable), then the item's use. */
    public InteractionResult m_6261_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) { // useItem
        if (gameModeForPlayer == GameType.SPECTATOR || stack.m_41619_()) return InteractionResult.PASS;
        if (player.m_36335_().m_41519_(stack.m_41720_())) return InteractionResult.PASS;
        PlayerInteractEvent.RightClickItem event = new PlayerInteractEvent.RightClickItem(player, hand);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return event.getCancellationResult();
        int count = stack.m_41613_();
        InteractionResultHolder<ItemStack> holder = stack.m_41682_(level, player, hand);
        ItemStack result = holder.m_19095_();
        if (result == stack && result.m_41613_() == count) return holder.m_19089_();
        if (holder.m_19089_() == InteractionResult.FAIL) return holder.m_19089_();
        if (m_9295_() && result != ItemStack.EMPTY) result.m_41764_(Math.max(count, result.m_41613_()));
        player.m_21008_(hand, result.m_41619_() ? ItemStack.EMPTY : result);
        return holder.m_19089_();
    }

    /**
     * Right-click on a block: RightClickBlock first (cancelable), then the block's use (unless sneaking with
     * something in hand), then the item's useOn.
     */
    public InteractionResult m_7179_(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) { // useItemOn
        BlockPos pos = hit.m_82425_();
        PlayerInteractEvent.RightClickBlock event = new PlayerInteractEvent.RightClickBlock(player, hand, pos, hit);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return event.getCancellationResult();
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        boolean holding = !player.m_21205_().m_41619_() || !player.m_21206_().m_41619_();
        if (!(player.m_36341_() && holding)) {
            BlockState state = level.m_8055_(pos);
            InteractionResult used = state.m_60734_().m_6227_(state, level, pos, player, hand, hit);
            if (used.m_19077_()) return used;
        }
        if (stack.m_41619_() || player.m_36335_().m_41519_(stack.m_41720_())) return InteractionResult.PASS;
        int count = stack.m_41613_();
        InteractionResult result = stack.m_41661_(new UseOnContext(player, hand, hit));
        if (m_9295_()) stack.m_41764_(count);
        return result;
    }

    /** Breaks the block as the player: BreakEvent first (cancelable), then the block is removed (dropping in survival). */
    public boolean m_9280_(BlockPos pos) { // destroyBlock
        Level level = f_9245_.m_9236_();
        BlockState state = level.m_8055_(pos);
        if (state.m_60795_()) return false;
        BlockEvent.BreakEvent event = new BlockEvent.BreakEvent(level, pos, state, f_9245_);
        MinecraftForge.EVENT_BUS.post(event);
        if (event.isCanceled()) return false;
        return level.m_46961_(pos, !m_9295_());
    }
}
