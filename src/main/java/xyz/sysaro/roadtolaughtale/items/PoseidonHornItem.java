/*
 * On use, the server summons two sea kings around the player with horn sounds, a splash of
 * particles and a sound at each spawn. Each sea king is placed and set up with
 * setSummonedByPoseidon for the player and 1200 ticks before it is added to the level. The
 * 600-tick cooldown and an action message then follow, whether or not any spawn succeeded. Calls
 * on the client only return the result.
 */
package xyz.sysaro.roadtolaughtale.items;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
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

import xyz.sysaro.roadtolaughtale.entities.SeaKingEntity;
import xyz.sysaro.roadtolaughtale.init.RTLEntities;

public class PoseidonHornItem extends Item {

    /**
     * 20 * 30 = 600 ticks, thirty seconds.
     */
    private static final int COOLDOWN_TICKS = 20 * 30;

    public PoseidonHornItem() {
        super(new Properties()
                .m_41487_(1)
                .m_41497_(Rarity.EPIC)
                .m_41486_());
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            ServerLevel server = serverPlayer.m_284548_();
            server.m_5594_(null, player.m_20183_(), SoundEvents.f_215702_.get(0).get(), SoundSource.PLAYERS, 3.0F, 0.6F);
            server.m_5594_(null, player.m_20183_(), SoundEvents.f_11767_, SoundSource.PLAYERS, 2.5F, 0.8F);
            int spawned = 0;
            for (int i = 0; i < 2; i++) {
                // i * PI puts the two sea kings on opposite sides, each turned by up to 0.8
                // radians more, at 10 to 16 blocks away and one block below m_20186_. For example,
                // i = 1 with a random 0.5 gives an angle of about 3.54 and a distance of 13, so
                // the spawn sits near x -12.0, z -5.1 from the player with a yaw of about 202.9
                // degrees.
                double angle = (i * Math.PI) + server.m_213780_().m_188500_() * 0.8D;
                double dist = 10.0D + server.m_213780_().m_188500_() * 6.0D;
                double spawnX = player.m_20185_() + Math.cos(angle) * dist;
                double spawnZ = player.m_20189_() + Math.sin(angle) * dist;
                double spawnY = player.m_20186_() - 1.0D;
                SeaKingEntity seaKing = RTLEntities.SEA_KING.get().m_20615_(server);
                // When m_20615_ yields null that spawn is skipped and the loop goes on to the
                // next.
                if (seaKing != null) {
                    seaKing.m_7678_(spawnX, spawnY, spawnZ,
                            (float) (angle * 180.0D / Math.PI), 0.0F);
                    // The setup comes before m_7967_ adds the entity, so it enters the level
                    // already tied to the player with 20 * 60 = 1200 ticks.
                    seaKing.setSummonedByPoseidon(player, 20 * 60);
                    server.m_7967_(seaKing);
                    server.m_8767_(ParticleTypes.f_123769_, spawnX, spawnY + 1.0, spawnZ,
                            50, 1.5, 1.0, 1.5, 0.3);
                    server.m_5594_(null, seaKing.m_20183_(), SoundEvents.f_11880_,
                            SoundSource.HOSTILE, 2.0F, 0.8F);
                    spawned++;
                }
            }
            // Cooldown and message run even if neither sea king was created.
            serverPlayer.m_36335_().m_41524_(this, COOLDOWN_TICKS);
            serverPlayer.m_5661_(
                    Component.m_237115_("roadtolaughtale.weapon.poseidon_call")
                            .m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD), true);
            return InteractionResultHolder.m_19090_(stack);
        }
        return InteractionResultHolder.m_19092_(stack, level.f_46443_);
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.roadtolaughtale.poseidon_horn.tooltip1")
                .m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD));
        tooltip.add(Component.m_237115_("item.roadtolaughtale.poseidon_horn.tooltip2")
                .m_130940_(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.m_237115_("item.roadtolaughtale.poseidon_horn.tooltip3")
                .m_130940_(ChatFormatting.GRAY));
    }
}
