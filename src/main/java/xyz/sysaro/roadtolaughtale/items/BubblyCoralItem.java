/*
 * Wraps the user in a bubble by passing a fixed duration to FishmanRealm.bubble, then plays a
 * sound, starts a 40-tick cooldown, may consume one coral and shows a translated message. All of
 * this runs only on the server with a ServerPlayer; any other call falls through to the generic
 * result at the end without changing the stack.
 */
package xyz.sysaro.roadtolaughtale.items;

import java.util.List;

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

import xyz.sysaro.roadtolaughtale.world.FishmanRealm;

/**
 * バブリーコーラル — 使用すると {@link FishmanRealm} 経由で使用者を泡で包む。
 */
public class BubblyCoralItem extends Item {

    /**
     * 6000 ticks, passed unchanged to FishmanRealm.bubble on every use.
     */
    private static final int DURATION = 20 * 300; // 5分の膨らみ

    public BubblyCoralItem() {
        super(new Item.Properties().m_41487_(16));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.f_46443_ && player instanceof ServerPlayer user) {
            FishmanRealm.bubble(user, DURATION);
            level.m_5594_(null, user.m_20183_(), SoundEvents.f_11775_,
                    SoundSource.PLAYERS, 1.0f, 1.3f);

            user.m_36335_().m_41524_(this, 40);
            // One item is removed from the held stack unless the ability flag tested here is set
            // on the user.
            if (!user.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
            user.m_5661_(Component.m_237115_("item.roadtolaughtale.bubbly_coral.used")
                    .m_130940_(ChatFormatting.AQUA), true);
            return InteractionResultHolder.m_19090_(stack);
        }
        // Reached on the client, or on the server when the player is not a ServerPlayer; nothing
        // happens in either case.
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.roadtolaughtale.bubbly_coral.tooltip")
                .m_130940_(ChatFormatting.GRAY));
    }
}
