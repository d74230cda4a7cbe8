package xyz.sysaro.roadtolaughtale.items;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;

import xyz.sysaro.roadtolaughtale.campaign.EniesLobby;

/**
 * Puffing Tom ticket, handed out by Iceburg. Used at the Water 7 or Enies Lobby station it starts
 * the Sea Train ride to the other one. The ticket is kept: it serves for the way back too.
 */
public class SeaTrainTicketItem extends Item {

    private static final int COOLDOWN_TICKS = 40;

    public SeaTrainTicketItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_)
            return InteractionResultHolder.m_19090_(stack);
        if (!(player instanceof ServerPlayer rider) || !EniesLobby.useTicket(rider))
            return InteractionResultHolder.m_19100_(stack);
        rider.m_36335_().m_41524_(this, COOLDOWN_TICKS);
        return InteractionResultHolder.m_19096_(stack);
    }
}
