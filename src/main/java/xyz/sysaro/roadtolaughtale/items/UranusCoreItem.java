/*
 * Uranus raid weapon that strikes the spot the user is looking at, on the server only. It casts a
 * 64-block ray from the eye and uses the block hit, or the ray's end point if nothing is hit, as
 * the strike centre. Around that point it plays sounds, draws a particle ring and spawns visual
 * lightning. It then damages and ignites every living entity in range that WeaponTargets.canHarm
 * accepts, and finally starts the item cooldown.
 */
package xyz.sysaro.roadtolaughtale.items;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Pandora's Box Core / Uranus Strike raid weapon.
 * Calls down a lightning storm where the user is looking.
 */
public class UranusCoreItem extends Item {

    /**
     * 500 ticks, which is 25 seconds at the normal 20 ticks per second.
     */
    private static final int COOLDOWN_TICKS = 500;

    public UranusCoreItem() {
        super(new Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // Client calls return a sided result at once, so damage and lightning are never applied
        // twice.
        if (level.f_46443_ || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }

        ServerLevel sl = serverPlayer.m_284548_();

        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        double range = 64.0;
        // The ray end is 64 blocks along the look vector, and it is also the strike point when the
        // ray hits no block.
        Vec3 end = eye.m_82549_(look.m_82490_(range));

        // Locate ground hit coordinates or fallback to long range
        BlockHitResult hit = sl.m_45547_(new ClipContext(eye, end, ClipContext.Block.COLLIDER,
                ClipContext.Fluid.ANY, player));
        // The fluid mode ANY makes water and lava surfaces stop the ray as well as solid
        // colliders.
        Vec3 strikeCenter = hit.m_6662_() == HitResult.Type.BLOCK ? hit.m_82450_() : end;

        sl.m_5594_(null, player.m_20183_(), SoundEvents.f_11736_, SoundSource.PLAYERS, 3.0F, 1.4F);
        sl.m_5594_(null, BlockPos.m_274446_(strikeCenter), SoundEvents.f_215772_, SoundSource.WEATHER, 3.0F, 1.2F);

        // Particle ring around the strike point
        for (int i = 0; i < 36; i++) {
            // 36 steps of 10 degrees each make a full circle of radius 6; for example i=9 gives 90
            // degrees, so dx=0 and dz=6.
            double angle = i * 10 * Math.PI / 180.0;
            double dx = Math.cos(angle) * 6.0;
            double dz = Math.sin(angle) * 6.0;
            sl.m_8767_(ParticleTypes.f_123810_, strikeCenter.f_82479_ + dx, strikeCenter.f_82480_ + 0.3, strikeCenter.f_82481_ + dz, 3, 0.05, 0.2, 0.05, 0.05);
            sl.m_8767_(ParticleTypes.f_123745_, strikeCenter.f_82479_ + dx, strikeCenter.f_82480_ + 0.2, strikeCenter.f_82481_ + dz, 2, 0.05, 0.1, 0.05, 0.02);
        }

        // Spawn scattered visual-only lightning bolts
        for (int i = 0; i < 6; i++) {
            // Each bolt lands at a random offset of up to 5 blocks on X and Z from the centre, at
            // the centre's height.
            double lx = strikeCenter.f_82479_ + (sl.m_213780_().m_188500_() - 0.5) * 10;
            double lz = strikeCenter.f_82481_ + (sl.m_213780_().m_188500_() - 0.5) * 10;
            LightningBolt lb = EntityType.f_20465_.m_20615_(sl);
            if (lb != null) {
                lb.m_6027_(lx, strikeCenter.f_82480_, lz);
                lb.m_20874_(true);
                sl.m_7967_(lb);
            }
        }

        // Damage AOE entities
        AABB box = new AABB(strikeCenter, strikeCenter).m_82400_(10.0);
        // The box is the centre inflated by 10 in every direction, a 20-block cube; canHarm leaves
        // out the user, dead entities, spectators, allies, creative players, same-crew players and
        // players when PvP is off.
        List<LivingEntity> nearby = sl.m_6443_(LivingEntity.class, box, e -> WeaponTargets.canHarm(serverPlayer, e));
        for (LivingEntity target : nearby) {
            // Each accepted target takes 75 damage and burns for 8 seconds.
            target.m_6469_(sl.m_269111_().m_269425_(), 75.0F);
            target.m_20254_(8);
        }

        // The cooldown is applied to this item, so every Uranus core the player holds is blocked
        // for the same 500 ticks.
        serverPlayer.m_36335_().m_41524_(this, COOLDOWN_TICKS);
        serverPlayer.m_5661_(Component.m_237115_("roadtolaughtale.weapon.uranus_strike")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), true);

        return InteractionResultHolder.m_19090_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.roadtolaughtale.uranus_core.tooltip1")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        tooltip.add(Component.m_237115_("item.roadtolaughtale.uranus_core.tooltip2")
                .m_130940_(ChatFormatting.YELLOW));
        tooltip.add(Component.m_237115_("item.roadtolaughtale.uranus_core.tooltip3")
                .m_130940_(ChatFormatting.GRAY));
    }
}
