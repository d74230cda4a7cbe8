/*
 * Handles an item deed that binds itself to the first player who uses it and then, on the server,
 * does one of three things: it recalls the ship if that ship is still afloat, it refuses while a
 * sunk ship's cooldown runs, or it launches a new ship entity at a water spot chosen by
 * ShipLaunch. The stack's tag holds the owner UUID, the owner's name and the UUID of the last
 * launched ship. ShipRegistry keeps the server-wide record of ships, keyed by that ship UUID. The
 * tooltip and the glint read the same tags.
 */
package xyz.sysaro.roadtolaughtale.ship;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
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
import net.minecraft.world.phys.Vec3;

/**
 * L'acte de propriété d'un bateau. L'utiliser en visant l'eau lance le navire, ou le rappelle s'il est encore à flot.
 * Un navire coulé ne peut être relancé qu'après un délai.
 */
public class ShipDeedItem extends Item {

    public static final String TAG_OWNER = "Owner";
    public static final String TAG_OWNER_NAME = "OwnerName";
    /**
     * Holds the UUID of the ship most recently launched from this deed. Its presence switches the
     * glint on and changes the tooltip hint from launch to recall.
     */
    public static final String TAG_SHIP = "Ship";

    private final ShipType type;

    public ShipDeedItem(ShipType type) {
        // Rarity is EPIC for ships that require ROGER_DEFEATED, then RARE when belly is at least
        // 20,000,000, otherwise UNCOMMON. For example, belly 20,000,000 with any other requirement
        // gives RARE.
        super(new Properties()
                // Un acte de propriété ne s'empile pas : chacun porte son propre navire.
                .m_41487_(1)
                .m_41486_()
                .m_41497_(type.requirement() == ShipType.Requirement.ROGER_DEFEATED ? Rarity.EPIC
                        : type.belly() >= 20_000_000 ? Rarity.RARE : Rarity.UNCOMMON));
        this.type = type;
    }

    public ShipType getShipType() {
        return type;
    }

    /**
     * Inscrit qui possède ce deed.
     */
    public static void bind(ItemStack deed, Player owner) {
        // Any previous owner and name are overwritten, so calling this on a bound deed rebinds it.
        CompoundTag tag = deed.m_41784_();
        tag.m_128362_(TAG_OWNER, owner.m_20148_());
        tag.m_128359_(TAG_OWNER_NAME, owner.m_36316_().getName());
    }

    @Nullable
    public static UUID getOwner(ItemStack deed) {
        CompoundTag tag = deed.m_41783_();
        // Returns null when the stack has no tag or no UUID stored under Owner.
        return tag != null && tag.m_128403_(TAG_OWNER) ? tag.m_128342_(TAG_OWNER) : null;
    }

    @Nullable
    public static UUID getShip(ItemStack deed) {
        CompoundTag tag = deed.m_41783_();
        return tag != null && tag.m_128403_(TAG_SHIP) ? tag.m_128342_(TAG_SHIP) : null;
    }

    /**
     * Effet lumineux : un deed qui pointe vers un navire.
     */
    @Override
    public boolean m_5812_(ItemStack deed) {
        return getShip(deed) != null;
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack deed = player.m_21120_(hand);
        // Everything below needs the server and a ServerPlayer. Every other case returns early
        // without changing the deed.
        if (level.f_46443_ || !(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResultHolder.m_19092_(deed, level.f_46443_);
        }
        MinecraftServer server = serverPlayer.m_20194_();
        if (server == null) {
            return InteractionResultHolder.m_19092_(deed, level.f_46443_);
        }

        UUID owner = getOwner(deed);
        // An unbound deed is bound to whoever uses it first, and that same use carries on as the
        // owner's.
        if (owner == null) {
            bind(deed, player);
            owner = player.m_20148_();
        }
        // Un op en créatif peut se servir du deed d'un autre.
        boolean admin = player.m_150110_().f_35937_ && player.m_20310_(2);
        // A non-owner who is not an admin is refused with the stored owner name.
        if (!owner.equals(player.m_20148_()) && !admin) {
            player.m_5661_(Component.m_237110_("roadtolaughtale.deed.not_yours", deed.m_41784_().m_128461_(TAG_OWNER_NAME))
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResultHolder.m_19100_(deed);
        }

        ShipRegistry registry = ShipRegistry.get(server);
        long now = serverPlayer.m_20194_().m_129783_().m_46467_();
        UUID id = getShip(deed);
        if (id != null) {
            ShipRegistry.Entry entry = registry.find(id);
            // A registered ship that has not sunk is recalled rather than duplicated. A ship id
            // missing from the registry falls through to a fresh launch.
            if (entry != null && !entry.isSunk()) {
                ShipRecall.start(serverPlayer, id, entry, type);
                return InteractionResultHolder.m_19096_(deed);
            }
            if (entry != null) {
                // Coulé : on attend la fin du délai avant de le relancer ; les admins passent outre.
                long left = entry.sunkAt + 6000L - now;
                if (left > 0 && !admin) {
                    player.m_5661_(Component
                            .m_237110_("roadtolaughtale.deed.cooldown", (left + 1199) / 1200) // arrondi à la minute
                            .m_130940_(ChatFormatting.RED), false);
                    return InteractionResultHolder.m_19100_(deed);
                }
            }
        }

        // Null means the player is not aiming at water, or the hull does not fit at any of the
        // tried offsets.
        Vec3 launch = ShipLaunch.findSpot(level, player, type);
        if (launch == null) {
            player.m_5661_(Component.m_237115_("roadtolaughtale.deed.need_water").m_130940_(ChatFormatting.YELLOW), true);
            return InteractionResultHolder.m_19100_(deed);
        }

        ShipEntity ship = type.entityType().m_20615_(level);
        if (ship == null) {
            return InteractionResultHolder.m_19100_(deed);
        }
        // The ship faces the player's yaw, the same yaw findSpot used to check that the hull fits.
        ship.m_7678_(launch.f_82479_, launch.f_82480_, launch.f_82481_, player.m_146908_(), 0.0F);
        // The ship takes the deed's owner, not the user, so an admin launching someone else's deed
        // keeps the original owner.
        ship.setOwner(owner, deed.m_41784_().m_128461_(TAG_OWNER_NAME));
        // Le deed nommé (enclume) nomme le navire.
        if (deed.m_41788_()) {
            ship.m_6593_(deed.m_41786_());
        }
        // The order matters. The new ship is spawned first, the old id is dropped from the
        // registry, and then the deed's Ship tag is replaced and the new ship tracked. This keeps
        // the deed pointing only at a registered ship.
        level.m_7967_(ship);
        if (id != null) {
            // L'ancien navire est retiré du registre avant d'y inscrire le nouveau.
            registry.remove(id);
        }
        // Storing the new UUID means the next use of the deed recalls this ship instead of
        // launching another.
        deed.m_41784_().m_128362_(TAG_SHIP, ship.m_20148_());
        registry.track(ship);

        level.m_6263_(null, launch.f_82479_, launch.f_82480_, launch.f_82481_, SoundEvents.f_11917_, SoundSource.NEUTRAL, 2.0F, 0.6F);
        level.m_5594_(null, player.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 0.6F, 1.3F);
        if (level instanceof ServerLevel serverLevel) {
            // Sends 150 particles spread over half the beam and half the length, just above the
            // waterline given by the draft.
            serverLevel.m_8767_(ParticleTypes.f_123769_,
                    launch.f_82479_, launch.f_82480_ + type.draft() + 0.2D, launch.f_82481_,
                    150, type.beam() / 2.0F, 0.3D, type.length() / 2.0F, 0.2D);
        }
        player.m_5661_(Component.m_237110_("roadtolaughtale.deed.launched", ship.m_5446_())
                .m_130940_(ChatFormatting.GREEN), false);
        player.m_5661_(Component.m_237115_("roadtolaughtale.deed.repair_tip").m_130940_(ChatFormatting.AQUA), false);
        return InteractionResultHolder.m_19090_(deed);
    }

    @Override
    public void m_7373_(ItemStack deed, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(type.displayName().m_6881_().m_130940_(ChatFormatting.GOLD));
        CompoundTag tag = deed.m_41783_();
        // The owner line appears only once the deed is bound.
        if (tag != null && tag.m_128441_(TAG_OWNER_NAME)) {
            tooltip.add(Component.m_237110_("roadtolaughtale.deed.owner", tag.m_128461_(TAG_OWNER_NAME))
                    .m_130940_(ChatFormatting.GRAY));
        }
        tooltip.add(Component.m_237110_("roadtolaughtale.deed.stats",
                type.seats(), type.holdSlots(), type.cannonsPerSide(), type.knots(), type.maxHull())
                .m_130940_(ChatFormatting.DARK_AQUA));
        tooltip.add(Component.m_237115_("roadtolaughtale.deed.repair_hint").m_130940_(ChatFormatting.YELLOW));
        // The hint depends only on the Ship tag, not on whether that ship still exists or has
        // sunk.
        tooltip.add(Component.m_237115_(getShip(deed) == null ? "roadtolaughtale.deed.hint_launch" : "roadtolaughtale.deed.hint_recall")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
