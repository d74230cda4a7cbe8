/*
 * An item whose use handler turns coins into belly through Berries.give, at Berries.COIN per coin.
 * On the server it deposits one coin, or the whole stack count when m_6144_ is true. It removes
 * the coins only after the deposit succeeds, and then reports the amount and the new balance. The
 * tooltip override appends two translated lines.
 */
package xyz.sysaro.roadtolaughtale.life;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

/**
 * The Berry coin: right-click deposits its value (1000 belly each) into the
 * player's belly; sneaking deposits the whole stack at once.
 */
public class BerryCoinItem extends Item {

    public BerryCoinItem() {
        super(new Properties().m_41487_(64));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The client level, and any player that is not a ServerPlayer, leave belly untouched; the
        // returned holder is built from the unchanged stack and the f_46443_ flag.
        if (level.f_46443_ || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }
        // The count is an int, but multiplying by the long COIN widens it, so a 64-coin stack
        // yields 64 * 1000 = 64,000 belly with no int overflow.
        int coins = player.m_6144_() ? stack.m_41613_() : 1;
        long value = coins * Berries.COIN;
        // Berries.give fails only when the stats capability is absent or alterBelly refuses the
        // change; the coins then stay in the stack and the red message is shown.
        if (!Berries.give(serverPlayer, value)) {
            serverPlayer.m_5661_(Component.m_237115_("roadtolaughtale.life.coin.full")
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResultHolder.m_19100_(stack);
        }
        // Shrinking happens after the successful deposit, so a failed deposit never consumes
        // coins; with f_35937_ set the stack is kept whole.
        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(coins);
        }
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11871_, SoundSource.PLAYERS, 0.6F, 1.4F);
        // The balance is read back through Berries.get after the deposit, and both numbers use
        // grouping separators from the default locale, e.g. 64000 prints as 64,000 in English.
        serverPlayer.m_5661_(Component.m_237110_("roadtolaughtale.life.coin.deposit",
                String.format("%,d", value), String.format("%,d", Berries.get(serverPlayer)))
                .m_130940_(ChatFormatting.GOLD), true);
        return InteractionResultHolder.m_19096_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.roadtolaughtale.berry_coin.tooltip").m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("item.roadtolaughtale.berry_coin.hint").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
