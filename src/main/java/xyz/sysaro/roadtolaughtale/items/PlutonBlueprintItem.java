/*
 * Turns use into a straight beam from the player's m_146892_ point along m_20154_. The beam is
 * walked in 160 steps over 80 blocks, drawing particles, and stops at the first block whose state
 * passes m_280296_ or at the first entity WeaponTargets.canHarm allows, else at full range. A
 * 7-block box around that point then damages and pushes every harmable living entity and damages
 * ships the player cannot command. Use sets the 300-tick cooldown after firing, while m_6880_
 * returns PASS, so the item adds nothing of its own when that hook fires on a living target.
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
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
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

public class PlutonBlueprintItem extends Item {

    /**
     * 20 * 15 = 300 ticks, fifteen seconds.
     */
    private static final int COOLDOWN_TICKS = 20 * 15;

    public PlutonBlueprintItem() {
        super(new Properties()
                .m_41487_(1)
                .m_41497_(Rarity.EPIC)
                .m_41486_());
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The beam and cooldown run only on the server; other calls fall through to the last
        // return.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            firePlutonCannon(serverPlayer);
            serverPlayer.m_36335_().m_41524_(this, COOLDOWN_TICKS);
            return InteractionResultHolder.m_19090_(stack);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    private void firePlutonCannon(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        Vec3 start = player.m_146892_();
        Vec3 look = player.m_20154_();
        double maxRange = 80.0D;
        Vec3 end = start.m_82549_(look.m_82490_(maxRange));
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 3.0F, 0.6F);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_215771_, SoundSource.PLAYERS, 2.5F, 0.7F);
        // 160 steps over 80 blocks places one sample every 0.5 blocks; for example i = 40 lies 20
        // blocks along look. hitPos stays at the 80-block end if nothing stops the walk.
        int steps = 160;
        Vec3 hitPos = end;
        for (int i = 1; i <= steps; i++) {
            double d = (double) i / steps * maxRange;
            Vec3 current = start.m_82549_(look.m_82490_(d));
            level.m_8767_(ParticleTypes.f_235898_, current.f_82479_, current.f_82480_, current.f_82481_, 2, 0.1, 0.1, 0.1, 0.02);
            level.m_8767_(ParticleTypes.f_123799_, current.f_82479_, current.f_82480_, current.f_82481_, 1, 0.05, 0.05, 0.05, 0.01);
            // The block test comes before the entity test at each sample, so a wall just in front
            // of a mob ends the beam at the wall.
            if (level.m_8055_(BlockPos.m_274446_(current)).m_280296_()) {
                hitPos = current;
                break;
            }
            // A box grown by 1.2 blocks around the sample, 2.4 blocks wide, catches entities near
            // the line; only entities canHarm accepts stop the beam, so others do not block it.
            AABB check = new AABB(current, current).m_82400_(1.2D);
            List<LivingEntity> targets = level.m_6443_(LivingEntity.class, check,
                    e -> WeaponTargets.canHarm(player, e));
            if (!targets.isEmpty()) {
                hitPos = current;
                break;
            }
        }
        level.m_8767_(ParticleTypes.f_123812_, hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_, 2, 0.5, 0.5, 0.5, 0);
        level.m_6263_(null, hitPos.f_82479_, hitPos.f_82480_, hitPos.f_82481_, SoundEvents.f_11913_, SoundSource.PLAYERS, 4.0F, 0.5F);
        // The blast uses a box, not a sphere, so its corners reach about 12 blocks (7 times the
        // square root of 3) from hitPos.
        double blastRadius = 7.0D;
        AABB blastBox = new AABB(hitPos, hitPos).m_82400_(blastRadius);
        for (LivingEntity victim : level.m_6443_(LivingEntity.class, blastBox,
                e -> WeaponTargets.canHarm(player, e))) {
            // Each victim takes 110, with the damage source built from the player through
            // m_269075_.
            victim.m_6469_(level.m_269111_().m_269075_(player), 110.0F);
            // The push points from hitPos to the victim, normalised and scaled to 2.2, with 0.6
            // added upward, and is passed to m_20256_ before f_19864_ is set.
            Vec3 push = victim.m_20182_().m_82546_(hitPos).m_82541_().m_82490_(2.2D).m_82520_(0, 0.6, 0);
            victim.m_20256_(push);
            victim.f_19864_ = true;
        }
        // Ships are filtered by canCommand instead of canHarm: any ship in the box the player
        // cannot command takes 150, and ships the player can command are spared.
        for (ShipEntity ship : level.m_6443_(ShipEntity.class, blastBox, s -> !s.canCommand(player))) {
            ship.m_6469_(level.m_269111_().m_269075_(player), 150.0F);
        }
        // The message is sent after every shot, even when the beam reached full range and hit
        // nothing.
        player.m_5661_(Component.m_237115_("roadtolaughtale.weapon.pluton_blast")
                .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.roadtolaughtale.pluton_blueprint.tooltip1")
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        tooltip.add(Component.m_237115_("item.roadtolaughtale.pluton_blueprint.tooltip2")
                .m_130940_(ChatFormatting.DARK_RED));
        tooltip.add(Component.m_237115_("item.roadtolaughtale.pluton_blueprint.tooltip3")
                .m_130940_(ChatFormatting.GRAY));
    }
}
