package xyz.sysaro.roadtolaughtale.items;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import xyz.sysaro.roadtolaughtale.news.DenDen;

/**
 * Baby Den Den Mushi: the pocket snail phone. Using it opens the Den Den Mushi screen in phone
 * mode; sneak-using it rings every online crewmate first, each told where the other is.
 */
public class BabyDenDenMushiItem extends Item {

    private static final int COOLDOWN_TICKS = 20;

    public BabyDenDenMushiItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.f_46443_ && player instanceof ServerPlayer caller) {
            if (player.m_6144_()) {
                DenDen.act(caller, "ring", ""); // rings the crew, then shows the phone
            } else {
                level.m_5594_(null, player.m_20183_(), SoundEvents.f_12210_.m_203334_(), SoundSource.PLAYERS, 1f, 1.4f);
                DenDen.open(caller, false);
            }
            caller.m_36335_().m_41524_(this, COOLDOWN_TICKS);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    /**
     * Where {@code target} is as seen by {@code viewer}: distance and compass bearing in the same
     * dimension, otherwise the dimension they are in.
     */
    public static Component where(ServerPlayer viewer, ServerPlayer target) {
        if (viewer.m_9236_() != target.m_9236_()) {
            return Component.m_237110_("roadtolaughtale.den_den.where.elsewhere",
                    target.m_9236_().m_46472_().m_135782_().toString());
        }
        Vec3 to = target.m_20182_().m_82546_(viewer.m_20182_());
        int distance = (int) Math.round(to.m_165924_());
        if (distance < 8) {
            return Component.m_237115_("roadtolaughtale.den_den.where.here");
        }
        return Component.m_237110_("roadtolaughtale.den_den.where", distance,
                Component.m_237115_("roadtolaughtale.compass." + VivreCardItem.compassOf(to.f_82479_, to.f_82481_)));
    }
}
