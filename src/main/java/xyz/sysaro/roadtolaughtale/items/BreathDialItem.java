/*
 * Pushes the user forward with a burst of wind or, when the user rides a ShipEntity, pushes the
 * ship instead, then knocks back living entities ahead of where the user looks. The use handler
 * works in one pass: first velocity, then two sounds on either side, then particles and knockback
 * on the server only, and last a 25-tick cooldown. The tooltip adds two translated lines.
 */
package xyz.sysaro.roadtolaughtale.items;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import xyz.sysaro.roadtolaughtale.ship.ShipEntity;

/**
 * 呼吸ダイヤル — 使用者（乗船中なら船）を風で押し出し、前方の者を吹き飛ばす。
 */
public class BreathDialItem extends Item {

    public BreathDialItem() {
        super(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        Vec3 look = player.m_20154_();

        // 落下距離をリセットする
        player.f_19789_ = 0;

        // 乗船中なら船を前方へ押し、そうでなければ視線方向へ飛ぶ
        Entity vehicle = player.m_20201_();
        if (vehicle instanceof ShipEntity ship) {
            // The push comes from the ship's own yaw with zero pitch, scaled to 1.2, so it stays
            // horizontal wherever the rider looks. The next line adds only a small 0.05 lift.
            Vec3 fwd = Vec3.m_82498_(0, ship.m_146908_()).m_82490_(1.2);
            ship.m_20256_(ship.m_20184_().m_82520_(fwd.f_82479_, 0.05, fwd.f_82481_));
            ship.f_19812_ = true;
        } else {
            // Horizontal look components are scaled by 1.4 and the vertical one by 1.1, plus a
            // flat 0.25. A perfectly level look therefore still gives (1.4·x, 0.25, 1.4·z) and
            // lifts the player slightly.
            player.m_20256_(player.m_20184_().m_82520_(
                    look.f_82479_ * 1.4, look.f_82480_ * 1.1 + 0.25, look.f_82481_ * 1.4));
            player.f_19864_ = true;
            player.f_19812_ = true;
        }
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11932_,
                SoundSource.PLAYERS, 1.4f, 0.8f);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11886_,
                SoundSource.PLAYERS, 1.2f, 1.3f);

        if (level instanceof ServerLevel server) {
            // 使用者の後方に風の粒子を残す
            for (int i = 1; i <= 6; i++) {
                // The trail steps 0.6 blocks backward along the look vector for i = 1..6, so it
                // spans 0.6 to 3.6 blocks behind the user, raised 0.5.
                Vec3 p = player.m_20182_().m_82549_(look.m_82490_(0.6 * -i)).m_82520_(0, 0.5, 0);
                server.m_8767_(ParticleTypes.f_123796_,
                        p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.2, 0.2, 0.2, 0.02);
                server.m_8767_(ParticleTypes.f_123759_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.1, 0.1, 0.1, 0.01);
            }

            // 前方の者を吹き飛ばす（使用者自身と味方は除外）
            AABB blastBox = player.m_20191_()
                    .m_82369_(look.m_82490_(4)).m_82400_(1.5);
            // The search box is the user's bounding box stretched 4 blocks along the look vector
            // and grown by 1.5 on every side, so entities beside and slightly behind the path are
            // also caught.
            List<LivingEntity> nearby = server.m_6443_(
                    LivingEntity.class, blastBox,
                    e -> e != player && e.m_6084_() && !player.m_7307_(e));
            for (LivingEntity e : nearby) {
                // Knockback takes only the horizontal look components, scaled by 1.5, with a fixed
                // 0.4 upward. Looking up or down does not change how high targets fly.
                e.m_5997_(look.f_82479_ * 1.5, 0.4, look.f_82481_ * 1.5);
                e.f_19864_ = true;
            }

        }

        // The cooldown is set on both client and server, since it sits outside the server-only
        // block.
        player.m_36335_().m_41524_(this, 25);
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.roadtolaughtale.breath_dial.tooltip1")
                .m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("item.roadtolaughtale.breath_dial.tooltip2")
                .m_130940_(ChatFormatting.GRAY));
    }
}
