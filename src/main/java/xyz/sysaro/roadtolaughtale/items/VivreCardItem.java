/*
 * Vivre cards that bind to a living entity and then track it. Using a card on an entity takes one
 * card from the stack and stores the target's UUID, display name and dimension in its NBT. Using a
 * bound card looks the UUID up among online players and then in the user's level, and checks that
 * the target is alive and in the same dimension. It then shows the distance and an 8-point bearing
 * from compassOf in the action bar, coloured red if the target is on fire or below half health.
 * The tooltip reads the stored name.
 */
package xyz.sysaro.roadtolaughtale.items;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

/**
 * Vivre Card. Use a card on a living entity to bind one card to it. Using a
 * bound card points toward its target: compass bearing + horizontal distance
 * in the action bar. If the target is on fire or below half health, the card
 * burns.
 */
public class VivreCardItem extends Item {

    /**
     * Target UUID, stored as its string form and parsed again on each use.
     */
    private static final String TAG_TARGET_UUID = "TargetUUID";
    /**
     * Display name taken at bind time, so messages and the tooltip keep it even when the target
     * cannot be found.
     */
    private static final String TAG_TARGET_NAME = "TargetName";
    /**
     * Dimension id written at bind time; the use check compares the live target's dimension, not
     * this value.
     */
    private static final String TAG_TARGET_DIM = "TargetDim";

    public VivreCardItem() {
        super(new Properties().m_41487_(16).m_41497_(Rarity.RARE));
    }

    @Override
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target,
                                     InteractionHand hand) {
        // Binding happens only on the server, but the client still returns SUCCESS so the
        // interaction counts.
        if (player.m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }

        // Bind one card out of the stack and give it to the player
        ItemStack bound = stack.m_41777_();
        // The copy keeps any existing NBT, so binding an already bound card overwrites its three
        // target tags.
        bound.m_41764_(1);
        CompoundTag tag = bound.m_41784_();
        tag.m_128359_(TAG_TARGET_UUID, target.m_20148_().toString());
        tag.m_128359_(TAG_TARGET_NAME, target.m_7755_().getString());
        tag.m_128359_(TAG_TARGET_DIM, target.m_9236_().m_46472_().m_135782_().toString());

        // With more than one card, one card is split off into the inventory, or dropped if the
        // inventory is full. A single card is replaced in the hand by the bound copy.
        if (stack.m_41613_() > 1) {
            // Creative players keep the full stack while still gaining a bound copy.
            if (!player.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
            if (!player.m_150109_().m_36054_(bound)) {
                player.m_36176_(bound, false);
            }
        } else {
            // The last card is swapped in place, even in creative mode.
            player.m_21008_(hand, bound);
        }

        player.m_9236_().m_5594_(null, player.m_20183_(), SoundEvents.f_11713_,
                SoundSource.PLAYERS, 1.2F, 1.0F);
        player.m_5661_(
                Component.m_237110_("roadtolaughtale.vivre_card.bound", target.m_7755_().getString())
                        .m_130940_(ChatFormatting.GREEN), true);
        return InteractionResult.SUCCESS;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        if (level.f_46443_) {
            return InteractionResultHolder.m_19092_(stack, true);
        }

        CompoundTag tag = stack.m_41783_();
        // A card without a UUID tag has never been bound, so using it only prints the unbound
        // hint.
        if (tag == null || !tag.m_128441_(TAG_TARGET_UUID)) {
            player.m_5661_(Component.m_237115_("roadtolaughtale.vivre_card.unbound")
                    .m_130940_(ChatFormatting.YELLOW), true);
            return InteractionResultHolder.m_19090_(stack);
        }

        String targetUuid = tag.m_128461_(TAG_TARGET_UUID);
        String targetName = tag.m_128461_(TAG_TARGET_NAME);
        ServerLevel server = (ServerLevel) level;

        // Look up the target: online players first, then any entity in this level
        LivingEntity targetEntity = null;
        try {
            UUID uuid = UUID.fromString(targetUuid);
            // Online players are looked up across the whole server. The fallback entity lookup
            // only searches the user's current level, so a non-player target in another level
            // shows up as offline.
            targetEntity = server.m_7654_().m_6846_().m_11259_(uuid);
            if (targetEntity == null) {
                Entity ent = server.m_8791_(uuid);
                if (ent instanceof LivingEntity living) {
                    targetEntity = living;
                }
            }
        } catch (Exception e) {
            // Invalid UUID
        }

        // A malformed UUID string is caught and also leaves the target null, so it gets the same
        // offline message as a missing or dead target.
        if (targetEntity == null || !targetEntity.m_6084_()) {
            player.m_5661_(
                    Component.m_237110_("roadtolaughtale.vivre_card.offline", targetName)
                            .m_130940_(ChatFormatting.GRAY), true);
            return InteractionResultHolder.m_19090_(stack);
        }

        // Dimensions are compared by their resource-location strings; a mismatch shows particles
        // and a message but gives no bearing.
        if (!targetEntity.m_9236_().m_46472_().m_135782_().toString().equals(level.m_46472_().m_135782_().toString())) {
            server.m_8767_(ParticleTypes.f_123760_, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 10, 0.3, 0.3, 0.3, 0.2);
            player.m_5661_(
                    Component.m_237110_("roadtolaughtale.vivre_card.other_dimension", targetName)
                            .m_130940_(ChatFormatting.LIGHT_PURPLE), true);
            return InteractionResultHolder.m_19090_(stack);
        }

        // Bearing and horizontal distance to the target
        Vec3 toTarget = targetEntity.m_20182_().m_82546_(player.m_20182_());
        // Only the horizontal X/Z distance is measured, rounded to whole blocks, so height
        // difference is ignored.
        int distance = (int) Math.round(toTarget.m_165924_());
        String direction = compassOf(toTarget.f_82479_, toTarget.f_82481_);
        Component dirName = Component.m_237115_("roadtolaughtale.compass." + direction);

        // A few particles spawn 0.8 blocks from the player toward the target as a direction hint.
        Vec3 step = toTarget.m_82541_().m_82490_(0.8);
        server.m_8767_(ParticleTypes.f_123796_,
                player.m_20185_() + step.f_82479_, player.m_20186_() + 1.2, player.m_20189_() + step.f_82481_,
                3, 0.1, 0.1, 0.1, 0.02);

        // If they're in danger, show fire particles and color the message red
        boolean inDanger = targetEntity.m_6060_() || targetEntity.m_21223_() < targetEntity.m_21233_() * 0.5F;
        // Danger means the target is on fire or has less than half its max health; with a max of
        // 20, a health of 9.5 counts but 10 does not.
        if (inDanger) {
            server.m_8767_(ParticleTypes.f_123744_, player.m_20185_(), player.m_20186_() + 1.2, player.m_20189_(), 4, 0.15, 0.2, 0.15, 0.01);
            server.m_8767_(ParticleTypes.f_123762_, player.m_20185_(), player.m_20186_() + 1.3, player.m_20189_(), 3, 0.1, 0.15, 0.1, 0.01);
            player.m_5661_(
                    Component.m_237110_("roadtolaughtale.vivre_card.burning", targetName, distance, dirName)
                            .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD), true);
        } else {
            player.m_5661_(
                    Component.m_237110_("roadtolaughtale.vivre_card.pointing", targetName, distance, dirName)
                            .m_130940_(ChatFormatting.AQUA), true);
        }

        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12591_,
                SoundSource.PLAYERS, 0.8F, 1.4F);
        return InteractionResultHolder.m_19090_(stack);
    }

    /** 8-point compass key (component "roadtolaughtale.compass.&lt;key&gt;"). */
    public static String compassOf(double dx, double dz) {
        // Minecraft: -Z is north, +X is east
        double angle = Math.toDegrees(Math.atan2(dx, -dz)); // 0 = north, 90 = east
        // atan2 returns -180 to 180, so negative bearings are shifted into 0 to 360.
        if (angle < 0) {
            angle += 360;
        }
        String[] points = {"north", "north_east", "east", "south_east",
                "south", "south_west", "west", "north_west"};
        // Each point covers 45 degrees centred on its heading, and the modulo turns a rounded 8
        // back into north. For example dx=10, dz=10 gives 135 degrees, index 3, south_east; 350
        // degrees rounds to 8, which becomes 0, north.
        return points[(int) Math.round(angle / 45.0) % 8];
    }

    @Override
    public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
        CompoundTag tag = stack.m_41783_();
        // The name tag alone decides the linked text, so it does not check the UUID.
        if (tag != null && tag.m_128441_(TAG_TARGET_NAME)) {
            tooltip.add(Component.m_237110_("item.roadtolaughtale.vivre_card.linked", tag.m_128461_(TAG_TARGET_NAME))
                    .m_130940_(ChatFormatting.GOLD));
        } else {
            tooltip.add(Component.m_237115_("item.roadtolaughtale.vivre_card.unlinked")
                    .m_130940_(ChatFormatting.GRAY));
        }
        tooltip.add(Component.m_237115_("item.roadtolaughtale.vivre_card.hint")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
