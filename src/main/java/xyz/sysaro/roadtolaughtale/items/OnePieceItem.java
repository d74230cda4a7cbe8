/*
 * Turns a single treasure item into a crowning event when a server player uses it. Use plays a
 * chime and a voice line, runs the celebration effects, grants three long effects and sets a
 * 1200-tick cooldown. It then raises the bounty in the external stats capability, syncs that to
 * the player, releases a wave that buffs allies and hurts hostile mobs, and posts a crowned
 * message through the server. celebrate is public and static and is shared with the inventory
 * tick, which runs it once per stack, guarded by an NBT flag, the first time the stack sits in a
 * server player's inventory.
 */
package xyz.sysaro.roadtolaughtale.items;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

import xyz.sysaro.roadtolaughtale.cinematic.ScreenFx;
import xyz.sysaro.roadtolaughtale.init.RTLSounds;
import xyz.sysaro.roadtolaughtale.story.VoiceLine;
import xyz.sysaro.roadtolaughtale.story.Voices;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.pixelatedw.mineminenomi.data.entity.stats.IEntityStats;
import xyz.pixelatedw.mineminenomi.init.ModNetwork;
import xyz.pixelatedw.mineminenomi.packets.server.SSyncEntityStatsPacket;

public class OnePieceItem extends Item {

    /**
     * NBT key set to true on a stack once its first celebration has run; m_6883_ reads it so later
     * ticks return early.
     */
    private static final String TAG_REVEALED = "RTLRevealed";

    /**
     * Gold dust with colour 1.0/0.82/0.1 at scale 1.6, reused for the cloud around the player and
     * for every firework burst in celebrate.
     */
    private static final DustParticleOptions GOLD_DUST =
            new DustParticleOptions(new Vector3f(1.0F, 0.82F, 0.1F), 1.6F);

    public OnePieceItem() {
        super(new Properties()
                .m_41487_(1)
                .m_41497_(Rarity.EPIC)
                .m_41486_());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // Everything below runs only when level.f_46443_ is false and the player is a
        // ServerPlayer; any other call falls through to the last return, which passes
        // level.f_46443_ to m_19092_.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            level.m_5594_(null, player.m_20183_(), RTLSounds.TREASURE_CHIME.get(),
                    SoundSource.PLAYERS, 2.0F, 1.0F);
            Voices.play(serverPlayer, VoiceLine.ROGER_LAUGH);
            celebrate(serverPlayer);
            // Each of the three effects lasts 20 * 300 = 6000 ticks, five minutes, and is created
            // with ambient and visible false; the first and third use amplifier 1, the middle one
            // amplifier 0.
            serverPlayer.m_7292_(new MobEffectInstance(MobEffects.f_19621_, 20 * 300, 1, false, false, true));
            serverPlayer.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 20 * 300, 0, false, false, true));
            serverPlayer.m_7292_(new MobEffectInstance(MobEffects.f_19616_, 20 * 300, 1, false, false, true));
            // The same tracker call the other items make with their COOLDOWN_TICKS, here with 20 *
            // 60 = 1200 ticks.
            serverPlayer.m_36335_().m_41524_(this, 20 * 60);
            // Any Throwable from reading or syncing the stats capability is discarded, so the wave
            // and the message below still run.
            try {
                Optional<IEntityStats> statsOpt = EntityStatsCapability.get(serverPlayer);
                statsOpt.ifPresent(stats -> {
                    long current = stats.getBounty();
                    // The new bounty is the old one plus 1.5 billion, but never less than
                    // 5,564,800,000: from 0 it jumps to that floor, from 5,000,000,000 it becomes
                    // 6,500,000,000.
                    long kingBounty = Math.max(current + 1_500_000_000L, 5_564_800_000L);
                    stats.setBounty(kingBounty);
                    // The sync packet is sent only to this player, after the new value is stored.
                    ModNetwork.sendTo(new SSyncEntityStatsPacket(serverPlayer), serverPlayer);
                });
            } catch (Throwable ignored) {
            }
            unleashConquerorWave(serverPlayer);
            // The message goes out only when m_20194_ returns a server.
            if (serverPlayer.m_20194_() != null) {
                serverPlayer.m_20194_().m_6846_().m_240416_(
                        Component.m_237110_("roadtolaughtale.one_piece.crowned",
                                serverPlayer.m_5446_().m_6881_().m_130944_(ChatFormatting.YELLOW, ChatFormatting.BOLD),
                                Component.m_237113_("5 564 800 000").m_130944_(ChatFormatting.RED, ChatFormatting.BOLD)
                        ).m_130940_(ChatFormatting.GOLD), false);
            }
            return InteractionResultHolder.m_19090_(stack);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    /**
     * Works around the player: a box grown by 24 blocks around its bounding box, 70 random
     * particle points, then one pass over every other living entity in the box for which m_6084_
     * is true.
     */
    private static void unleashConquerorWave(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12090_, SoundSource.PLAYERS, 2.0F, 0.8F);
        ScreenFx.haki(level, player.m_20182_().m_82520_(0, 0.1, 0), 24.0F, true, player);
        AABB box = player.m_20191_().m_82400_(24.0D);
        // Each point takes a random angle and a distance of 2 to 14 blocks from the player's x/z,
        // so the ring leaves a 2-block gap around the player.
        for (int i = 0; i < 70; i++) {
            double angle = player.m_217043_().m_188500_() * Math.PI * 2.0D;
            double dist = 2.0D + player.m_217043_().m_188500_() * 12.0D;
            double px = player.m_20185_() + Math.cos(angle) * dist;
            double pz = player.m_20189_() + Math.sin(angle) * dist;
            level.m_8767_(ParticleTypes.f_123784_, px, player.m_20186_() + 0.5 + player.m_217043_().m_188500_() * 2.0,
                    pz, 3, 0.1, 0.2, 0.1, 0.05);
            level.m_8767_(ParticleTypes.f_123762_, px, player.m_20186_() + 0.2, pz, 1, 0.05, 0.1, 0.05, 0.02);
        }
        for (LivingEntity target : level.m_6443_(LivingEntity.class, box,
                e -> e != player && e.m_6084_())) {
            // Another ServerPlayer counts as an ally when the player's m_5647_ is null or m_7307_
            // accepts it; allies get three 2400-tick effects at amplifier 1, and continue keeps
            // them out of the damage branch.
            if (target instanceof ServerPlayer ally
                    && (player.m_5647_() == null || player.m_7307_(ally))) {
                ally.m_7292_(new MobEffectInstance(MobEffects.f_19600_, 20 * 120, 1));
                ally.m_7292_(new MobEffectInstance(MobEffects.f_19596_, 20 * 120, 1));
                ally.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 20 * 120, 1));
                continue;
            }
            // Only Enemy or Monster targets are hurt, so other living entities, including players
            // who are not allies, are left alone. A target whose m_21233_ is 40 or less takes 50;
            // a stronger one takes 25 plus three debuffs lasting 400, 400 and 300 ticks.
            if (target instanceof Enemy || target instanceof Monster) {
                if (target.m_21233_() <= 40.0F) {
                    target.m_6469_(level.m_269111_().m_269425_(), 50.0F);
                } else {
                    target.m_6469_(level.m_269111_().m_269425_(), 25.0F);
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 20 * 20, 4));
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 20 * 20, 4));
                    target.m_7292_(new MobEffectInstance(MobEffects.f_19604_, 20 * 15, 1));
                }
            }
        }
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        if (level.f_46443_) return;
        if (!(entity instanceof ServerPlayer player)) return;
        // A stack without a tag gives null here, so the flag read is guarded; a flag that is
        // already true ends the method.
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128471_(TAG_REVEALED)) return;
        // The flag is written before celebrate runs, so every later tick for this stack returns at
        // the check above.
        stack.m_41784_().m_128379_(TAG_REVEALED, true);
        celebrate(player);
    }

    /**
     * Only spawns particles and plays sounds on the server level, changing no stored state, so it
     * is safe to call from both use and the first inventory tick.
     */
    public static void celebrate(ServerPlayer player) {
        if (!(player.m_9236_() instanceof ServerLevel level)) return;
        double x = player.m_20185_();
        double y = player.m_20186_();
        double z = player.m_20189_();
        level.m_8767_(ParticleTypes.f_123747_, x, y + 1.2, z, 1, 0, 0, 0, 0);
        level.m_8767_(GOLD_DUST, x, y + 1.0, z, 60, 0.7, 0.9, 0.7, 0.0);
        level.m_8767_(ParticleTypes.f_123810_, x, y + 1.0, z, 30, 0.2, 0.4, 0.2, 0.2);
        // Each row gives one firework burst as {x offset, height, z offset} from the player's
        // feet.
        double[][] bursts = {
                {0.0, 6.0, 0.0},
                {2.5, 5.0, 1.5},
                {-2.0, 5.5, -2.0},
        };
        for (double[] burst : bursts) {
            // A trail climbs in half-block steps from height 1 toward the burst, with x and z
            // scaled by h/height so it stays on a straight line. For {2.5, 5, 1.5} the eight
            // points run h = 1 to 4.5, the first at +0.5, +1, +0.3.
            for (double h = 1.0; h < burst[1]; h += 0.5) {
                level.m_8767_(ParticleTypes.f_123815_,
                        x + burst[0] * h / burst[1],
                        y + h,
                        z + burst[2] * h / burst[1],
                        1, 0.0, 0.0, 0.0, 0.0);
            }
            // At the burst point itself: 70 spreading particles plus 30 gold dust in a 1.2-block
            // cloud.
            level.m_8767_(ParticleTypes.f_123815_,
                    x + burst[0], y + burst[1], z + burst[2],
                    70, 0.1, 0.1, 0.1, 0.3);
            level.m_8767_(GOLD_DUST,
                    x + burst[0], y + burst[1], z + burst[2],
                    30, 1.2, 1.2, 1.2, 0.0);
        }
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11930_, SoundSource.PLAYERS, 2.0F, 1.0F);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11934_, SoundSource.PLAYERS, 1.5F, 1.0F);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        // Adds two translated lines, gold then gray.
        tooltip.add(Component.m_237115_("item.roadtolaughtale.one_piece.tooltip1")
                .m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("item.roadtolaughtale.one_piece.tooltip2")
                .m_130940_(ChatFormatting.GRAY));
    }

    /**
     * Returns true for every stack, whatever its data.
     */
    @Override
    public boolean m_5812_(ItemStack stack) {
        return true;
    }
}
