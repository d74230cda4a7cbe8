/*
 * Sells treasure stacks for belly and counts them toward the Poneglyph checklist, all on the
 * server side. A crouching use multiplies the per-item value by the stack size, empties the stack,
 * credits the player's belly through the stats capability, syncs it to that player, and then plays
 * sounds, particles and a chat message. The inventory tick marks each stack with a boolean tag the
 * first time it is seen, so PoneglyphHandler hears about that stack once. The tooltip shows the
 * per-item value kept in the constructor, and the id picks the description key.
 */
package xyz.sysaro.roadtolaughtale.items;

import java.util.List;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.joml.Vector3f;

import xyz.sysaro.roadtolaughtale.handlers.PoneglyphHandler;
import xyz.sysaro.roadtolaughtale.init.RTLSounds;
import xyz.pixelatedw.mineminenomi.api.enums.StatChangeSource;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.pixelatedw.mineminenomi.init.ModNetwork;
import xyz.pixelatedw.mineminenomi.packets.server.SSyncEntityStatsPacket;

/**
 * A sellable treasure good. Each type carries a belly value; using one while
 * crouching sells the whole stack into your belly pool (gold particle burst +
 * sound).
 *
 * The first time a stack is ticked in your inventory it counts toward the
 * Poneglyph checklist (tag-guarded so it only happens once per stack).
 */
public class TreasureItem extends Item {

    /**
     * Boolean NBT key set on a stack once it has been reported to PoneglyphHandler; while it reads
     * true, the inventory tick does nothing more for that stack.
     */
    public static final String TAG_COUNTED = "RTLCounted";

    /**
     * Shared gold dust for the sale burst: RGB 1.0/0.8/0.15 at scale 1.2.
     */
    private static final DustParticleOptions GOLD_DUST =
            new DustParticleOptions(new Vector3f(1.0F, 0.8F, 0.15F), 1.2F);

    /**
     * Builds the tooltip translation key "item.roadtolaughtale.<id>.tooltip".
     */
    private final String id;
    /**
     * Belly paid per single item, so a sale pays this times the stack count.
     */
    private final long bellyValue;

    public TreasureItem(String id, long bellyValue, Rarity rarity) {
        super(new Properties().m_41487_(16).m_41497_(rarity).m_41486_());
        this.id = id;
        this.bellyValue = bellyValue;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // The client only gets a sided result, and the sale, capability change and packet happen
        // on the server with a ServerPlayer.
        if (level.f_46443_ || !(player instanceof ServerPlayer sp)) {
            return InteractionResultHolder.m_19092_(stack, level.f_46443_);
        }

        // A plain use only sends a grey hint and leaves the stack as it is, so an accidental click
        // never sells anything.
        if (!player.m_6144_()) {
            sp.m_213846_(Component.m_237115_("roadtolaughtale.message.treasure_hint")
                    .m_130940_(ChatFormatting.DARK_GRAY));
            return InteractionResultHolder.m_19098_(stack);
        }

        // Total and count are read before the stack is emptied, because afterwards its count is 0;
        // for example a value of 5000 with 3 items gives 15000.
        long total = bellyValue * stack.m_41613_();
        int sold = stack.m_41613_();
        stack.m_41764_(0); // consume the whole stack

        // The belly change is applied and synced only if the capability is present; the stack has
        // already been consumed either way.
        EntityStatsCapability.getLazy(sp).ifPresent(props -> {
            props.alterBelly(total, StatChangeSource.NATURAL);
            ModNetwork.sendTo(new SSyncEntityStatsPacket(sp), sp);
        });

        // Sale feedback: chime + second sound, with a gold dust burst
        level.m_5594_(null, player.m_20183_(), RTLSounds.TREASURE_CHIME.get(), SoundSource.PLAYERS, 1.0F, 1.2F);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_11871_, SoundSource.PLAYERS, 0.6F, 0.8F);
        if (level instanceof ServerLevel server) {
            // The particle count grows by 3 per item sold and is capped at 60, so 3 items give 21
            // and 16 items give exactly 60.
            int burst = Math.min(12 + sold * 3, 60);
            server.m_8767_(GOLD_DUST, player.m_20185_(), player.m_20186_() + 1.2, player.m_20189_(), burst,
                    0.45, 0.5, 0.45, 0.02);
            server.m_8767_(ParticleTypes.f_123748_, player.m_20185_(), player.m_20186_() + 1.0, player.m_20189_(), 10,
                    0.5, 0.6, 0.5, 0);
        }

        sp.m_213846_(
                Component.m_237110_("roadtolaughtale.message.treasure_sold", sold, total)
                        .m_130940_(ChatFormatting.GOLD));
        return InteractionResultHolder.m_19090_(stack);
    }

    @Override
    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Runs only on the server, for a ServerPlayer holder, with a non-empty stack.
        if (level.f_46443_ || !(entity instanceof ServerPlayer sp) || stack.m_41619_()) {
            return;
        }
        CompoundTag tag = stack.m_41783_();
        if (tag != null && tag.m_128471_(TAG_COUNTED)) {
            return;
        }
        // The tag is written before the handler is called, and it stays on the stack, so later
        // ticks return early; the count reported is the stack size at that first tick.
        stack.m_41784_().m_128379_(TAG_COUNTED, true);
        PoneglyphHandler.onTreasureFound(sp, stack.m_41613_());
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.roadtolaughtale." + id + ".tooltip").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237110_("roadtolaughtale.tooltip.belly_value", bellyValue)
                .m_130940_(ChatFormatting.GOLD));
        tooltip.add(Component.m_237115_("roadtolaughtale.tooltip.shift_to_sell")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
