/*
 * Turns a right-click with the cannonball into a thrown projectile. A sound plays, a
 * KairosekiCannonballEntity carrying the held stack is aimed from the player's rotation and added
 * to the level. The item then goes on a 30-tick cooldown, and one ball is used up unless the
 * player's f_35937_ ability flag is set. A single gray translated line is added to the tooltip.
 */
package xyz.sysaro.roadtolaughtale.items;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import xyz.sysaro.roadtolaughtale.ship.KairosekiCannonballEntity;

/**
 * Kairoseki cannonball: premium ship ammunition (broadsides fire it before plain balls). It can
 * also be hurled by hand, heavily and not far.
 */
public class KairosekiCannonballItem extends Item {

    /**
     * Ticks the item stays unusable after each throw; at 20 ticks a second this is 1.5 seconds.
     */
    private static final int COOLDOWN_TICKS = 30;

    public KairosekiCannonballItem() {
        super(new Properties().m_41487_(16).m_41497_(Rarity.UNCOMMON));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                SoundEvents.f_11913_, SoundSource.PLAYERS, 0.4F, 1.4F);
        if (!level.f_46443_) {
            // Only the branch where f_46443_ is false creates the entity, so each throw spawns one
            // ball; the sound, cooldown and stack change run on both branches.
            KairosekiCannonballEntity ball = new KairosekiCannonballEntity(level, player);
            ball.m_37446_(stack);
            ball.m_37251_(player, player.m_146909_(), player.m_146908_(), 0.0F, 0.9F, 1.5F);
            level.m_7967_(ball);
        }
        player.m_36335_().m_41524_(this, COOLDOWN_TICKS);
        if (!player.m_150110_().f_35937_)
            stack.m_41774_(1);
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.roadtolaughtale.kairoseki_cannonball.tooltip").m_130940_(ChatFormatting.GRAY));
    }
}
