package xyz.sysaro.roadtolaughtale.life;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.util.FakePlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.compat.BaseModFactions;
import xyz.sysaro.roadtolaughtale.ship.CrewBoats;
import xyz.sysaro.roadtolaughtale.ship.ShipEntity;
import xyz.sysaro.roadtolaughtale.world.HomeBase;
import xyz.sysaro.roadtolaughtale.world.IslandDeeds;

/**
 * Recruitment + crew command:
 * <ul>
 *   <li>Pirate kinds (and non-merchant Pirate Haven folk) join for {@link #PIRATE_PRICE}; everyone
 *       else costs {@link #CITIZEN_PRICE} and must be recruited on a place where the recruiter is a
 *       friend ({@link IslandDeeds#friend}).</li>
 *   <li>Crew follow and defend their owner and give passives by kind. Cap is {@link #MAX} plus the
 *       home base crew bonus.</li>
 *   <li>Crew can be ordered to follow or guard ({@link #order}), sent foraging ({@link #forage}), or
 *       set to sail the owner's ship to a map point ({@link #sail}).</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class Crew {

    /**
     * Persistent-data keys. Renaming any of them orphans values already saved on entities and
     * players.
     */
    private static final String TAG_OWNER = "RoadToLaughTaleCrewOwner";
    private static final String TAG_SIZE = "RoadToLaughTaleCrewSize";
    private static final String TAG_ORDER = "RoadToLaughTaleCrewOrder";
    /**
     * Holds the guard post as a packed block position, written by order when guarding starts.
     */
    private static final String TAG_POST = "RoadToLaughTaleCrewPost";
    /**
     * Holds an absolute game time, not a duration. Its presence alone marks a member as lent.
     */
    private static final String TAG_LENT = "RoadToLaughTaleCrewLentUntil";
    /* Away-mission shelf stored on the player: list of {Until:long, Entity:CompoundTag}. */
    private static final String TAG_AWAY = "RoadToLaughTaleCrewAway";
    /** An away-mission returns ~3 minutes later (3600 ticks). */
    public static final long FORAGE_TICKS = 3 * 60 * 20;
    /** Pirates join for a lower fee; others must also be recruited where the player is a friend. */
    public static final long PIRATE_PRICE = 25_000L;
    public static final long CITIZEN_PRICE = 60_000L;
    public static final int MAX = 8;

    /** Max crew for this player (grows with the home base crew bonus). */
    public static int max(ServerPlayer owner) {
        // Example: a bonus of 2 gives a cap of 10.
        return MAX + HomeBase.crewBonus(owner);
    }

    /** player → {npc id, gametime} of an open recruit offer (sneak-confirm within 5 s). */
    private static final Map<UUID, long[]> OFFERS = new HashMap<>();

    private Crew() {
    }

    /**
     * Membership means only that the owner key is present, so lent pirates count as members too.
     */
    public static boolean member(TownsfolkEntity npc) {
        return npc.getPersistentData().m_128403_(TAG_OWNER);
    }

    public static boolean of(TownsfolkEntity npc, Player player) {
        return member(npc) && player.m_20148_().equals(npc.getPersistentData().m_128342_(TAG_OWNER));
    }

    /** Pirate-flagged kinds join for the lower fee; everyone else needs friend standing. */
    private static boolean pirateKind(TownsfolkEntity npc) {
        // && binds tighter than ||, so any PIRATE-role kind qualifies, and a Pirate Haven native
        // qualifies only when not a merchant.
        return npc.kind().role() == Kind.Role.PIRATE
                || npc.culture() == Culture.PIRATE_HAVEN && !npc.kind().isMerchant();
    }

    private static boolean recruitable(TownsfolkEntity npc) {
        Kind k = npc.kind();
        return !k.isMerchant() && !k.isGiant() && k != Kind.SLAVE && k != Kind.WORLD_NOBLE
                && k.role() != Kind.Role.MARINE && k.role() != Kind.Role.GUARD;
    }

    private static int size(ServerPlayer player) {
        // Reads from the player's persisted sub-tag. When nothing has been stored yet, this reads
        // 0.
        return player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG).m_128451_(TAG_SIZE);
    }

    private static void resize(ServerPlayer player, int delta) {
        CompoundTag per = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        // Clamped at 0, so extra decrements such as dismiss, death or failed returns never push
        // the count negative.
        per.m_128405_(TAG_SIZE, Math.max(0, per.m_128451_(TAG_SIZE) + delta));
        // Writes the sub-tag back so that a freshly created compound is kept on the player.
        player.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, per);
    }

    /**
     * Interactions (empty-handed or sneaking):
     * <ul>
     *   <li>Recruit: only pirates can recruit. Non-pirate kinds must stand where the player is a
     *       friend. Sneak + right-click names the price; a second sneak-click on the same NPC within
     *       5 s pays and hires. A plain right-click opens the recruitment menu.</li>
     *   <li>Own member: sneak + right-click = dismiss; right-click = crew menu.</li>
     * </ul>
     * Returns true if consumed.
     */
    public static boolean interact(ServerPlayer player, TownsfolkEntity npc) {
        // Only an empty main hand or sneaking is handled. Any other click falls through to normal
        // item use.
        if (!(player.m_21205_().m_41619_() || player.m_6144_())) return false;
        ServerLevel level = player.m_284548_();
        // Own member: sneak → dismiss; plain → crew menu.
        if (member(npc)) {
            // Lent members are never dismissed or given the crew menu here. Another player's
            // member is left unhandled.
            if (player.m_20148_().equals(npc.getPersistentData().m_128342_(TAG_OWNER))
                    && !npc.getPersistentData().m_128441_("RoadToLaughTaleCrewLentUntil")) {
                if (player.m_6144_()) {
                    npc.getPersistentData().m_128473_(TAG_OWNER);
                    npc.m_6593_(null);
                    npc.m_20340_(false);
                    npc.m_8127_();
                    // The NPC is unmounted and untagged before the count drops, so the member is
                    // fully released.
                    resize(player, -1);
                    npc.say(Component.m_237115_("roadtolaughtale.crew.bye"), 80);
                    player.m_5661_(Component.m_237110_("roadtolaughtale.crew.dismissed", size(player), max(player)), true);
                    return true;
                }
                RecruitmentMenu.open(player, npc);
                return true;
            }
            return false;
        }
        if (!recruitable(npc)) return false;
        if (!BaseModFactions.isPirate(player)) {
            player.m_5661_(Component.m_237115_("roadtolaughtale.crew.not_pirate").m_130940_(ChatFormatting.GRAY), true);
            return true;
        }
        // The cap is checked before the friend and price steps, so a full crew never gets an
        // offer.
        if (size(player) >= max(player)) {
            player.m_5661_(Component.m_237110_("roadtolaughtale.crew.full", max(player))
                    .m_130940_(ChatFormatting.RED), true);
            return true;
        }
        /* Non-pirate kinds only join where the player is a friend of the place; a sneaking
           stranger is turned down out loud, a plain click is left unhandled. */
        boolean pirate = pirateKind(npc);
        if (!pirate) {
            Site recruitSite = Sites.at(level, npc.m_20183_());
            // An NPC outside any site, or in a site with no place, is treated like one in a place
            // where the player is not a friend.
            if (recruitSite == null || recruitSite.place == null
                    || !IslandDeeds.friend(player, recruitSite.place)) {
                if (player.m_6144_()) {
                    npc.say(Component.m_237115_("roadtolaughtale.crew.stranger"), 80);
                    return true;
                }
                return false;
            }
        }
        if (player.m_6144_()) {
            long price = pirate ? PIRATE_PRICE : CITIZEN_PRICE;
            // A second sneak-click on the same NPC within 5 s accepts the offer.
            long now = level.m_46467_();
            long[] offer = OFFERS.get(player.m_20148_());
            // 100 ticks is 5 s. The offer has to match the same entity id; an offer for another
            // NPC starts a new one.
            if (offer != null && offer[0] == npc.m_19879_() && now - offer[1] <= 100) {
                // The offer is consumed before payment, so a failed payment needs a fresh pair of
                // sneak-clicks.
                OFFERS.remove(player.m_20148_());
                // Creative players hire without paying.
                if (player.m_7500_() || Berries.take(player, price)) {
                    hire(player, npc);
                } else {
                    npc.say(Component.m_237110_("roadtolaughtale.crew.poor", price), 80);
                }
                return true;
            }
            // At most one open offer per player. A new offer replaces the previous one and
            // restarts the 5 s window.
            OFFERS.put(player.m_20148_(), new long[]{npc.m_19879_(), now});
            npc.say(Component.m_237110_("roadtolaughtale.crew.offer", price), 100);
            player.m_5661_(Component.m_237110_("roadtolaughtale.crew.confirm", price)
                    .m_130940_(ChatFormatting.GOLD), true);
            // Fake players get the offer but no menu.
            if (!(player instanceof FakePlayer))
                RecruitmentMenu.open(player, npc);
            return true;
        }
        RecruitmentMenu.open(player, npc);
        return true;
    }

    public static void hire(ServerPlayer player, TownsfolkEntity npc) {
        ServerLevel level = player.m_284548_();
        npc.getPersistentData().m_128362_(TAG_OWNER, player.m_20148_());
        npc.joinCrew();
        npc.m_6593_(Component.m_237110_("roadtolaughtale.crew.tag", player.m_7755_())
                .m_130940_(ChatFormatting.GOLD));
        npc.m_20340_(true);
        /* Put the recruit on the owner's faction side. */
        BaseModFactions.enlist(npc, BaseModFactions.isMarine(player));
        // The count rises on every call, including hires made through the menu.
        resize(player, 1);
        npc.say(Component.m_237115_("roadtolaughtale.crew.joined." + npc.m_217043_().m_188503_(3)), 100);
        npc.setAction(6, 50);
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12275_, SoundSource.NEUTRAL, 0.8f, 1.2f);
        level.m_8767_(ParticleTypes.f_123748_, npc.m_20185_(), npc.m_20186_() + 1.2, npc.m_20189_(), 16, 0.4, 0.5, 0.4, 0.0);
        player.m_213846_(Component.m_237110_("roadtolaughtale.crew.hired",
                Component.m_237115_("entity.roadtolaughtale.townsfolk." + npc.kind().getId()),
                size(player), max(player)).m_130940_(ChatFormatting.GOLD));
    }

    /** The player's crew members in range, nearest first. */
    public static List<TownsfolkEntity> near(ServerPlayer player, double radius) {
        List<TownsfolkEntity> out = player.m_284548_().m_6443_(TownsfolkEntity.class,
                player.m_20191_().m_82400_(radius), n -> n.m_6084_() && member(n)
                        && player.m_20148_().equals(n.getPersistentData().m_128342_(TAG_OWNER)));
        // Sorting by squared distance gives nearest first. The order decides who forage sends and
        // who boards in sail.
        out.sort(Comparator.comparingDouble(n -> n.m_20280_(player)));
        return out;
    }

    /** The player's stored crew size. */
    public static int count(ServerPlayer player) {
        return size(player);
    }

    /** Teleport every live crew member within 128 blocks to the player, clearing their orders
     *  and targets. Returns how many were recalled. */
    public static int emergencyRecall(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        int count = 0;
        List<TownsfolkEntity> near = level.m_6443_(TownsfolkEntity.class, player.m_20191_().m_82400_(128),
                n -> n.m_6084_() && member(n)
                        && player.m_20148_().equals(n.getPersistentData().m_128342_(TAG_OWNER)));
        // If the player rides a ship, the crew are put aboard it instead of on land.
        ShipEntity ownShip = player.m_20202_() instanceof ShipEntity sE ? sE : null;
        for (TownsfolkEntity npc : near) {
            // A recalled member loses any guard order and follows again.
            npc.getPersistentData().m_128473_(TAG_ORDER);
            npc.setThreat(null);
            if (ownShip != null) {
                npc.m_6021_(ownShip.m_20185_(), ownShip.m_20186_() + 0.5, ownShip.m_20189_()); // appears at the ship, mounts it
                npc.m_20329_(ownShip);
            } else {
                BlockPos pos = Spots.standableAround(level, player.m_20183_(), 2, 4, 3);
                // If no standable spot is found, the member lands exactly on the player.
                if (pos != null) npc.m_6021_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
                else npc.m_6021_(player.m_20185_(), player.m_20186_(), player.m_20189_());
                npc.m_21573_().m_26573_();
            }
            npc.setAction(6, 40);
            level.m_8767_(ParticleTypes.f_123748_, npc.m_20185_(), npc.m_20186_() + 1.2, npc.m_20189_(), 8, 0.3, 0.4, 0.3, 0.0);
            count++;
        }
        return count;
    }

    /** How many crew members are currently away on an errand (pending return). */
    public static int away(ServerPlayer player) {
        // 10 is the NBT compound list type, matching how forage writes entries.
        return player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG)
                .m_128437_(TAG_AWAY, 10).size();
    }

    /**
     * Crew command: {@code guard} orders the crew to hold their current position (they walk back to
     * it in {@link #tick}); anything else clears the order so they follow again. Orders reach members
     * within 48 blocks. Returns how many heard it.
     */
    public static int order(ServerPlayer player, String mode) {
        int n = 0;
        for (TownsfolkEntity npc : near(player, 48)) {
            CompoundTag npcTag = npc.getPersistentData();
            if ("guard".equals(mode)) {
                npcTag.m_128359_(TAG_ORDER, "guard");
                // The post is where the member stands when ordered. Re-issuing guard moves the
                // post.
                npcTag.m_128356_(TAG_POST, npc.m_20183_().m_121878_());
                npc.m_21573_().m_26573_();
            } else {
                // Any mode other than exactly "guard" clears the order.
                npcTag.m_128473_(TAG_ORDER);
            }
            npc.setAction(6, 30); // "aye"
            n++;
        }
        return n;
    }

    /**
     * Away-mission: send ONE nearby crew member off. They vanish (their saved state shelved on the
     * player) and return after {@link #FORAGE_TICKS} with berries and two random supply stacks.
     * Returns whether anyone went.
     */
    public static boolean forage(ServerPlayer player) {
        for (TownsfolkEntity npc : near(player, 48)) {
            CompoundTag t = npc.getPersistentData();
            if (t.m_128441_(TAG_LENT) || npc.m_20159_()) continue; // not lent crew, not while riding
            CompoundTag data = new CompoundTag();
            t.m_128473_(TAG_ORDER); // shelved state comes back without orders
            if (!npc.m_20223_(data)) continue; // could not be saved — keep them here
            CompoundTag per = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
            ListTag away = per.m_128437_(TAG_AWAY, 10);
            CompoundTag entry = new CompoundTag();
            // Until is an absolute time. Example: sent at game time 10 000, due back at 13 600.
            entry.m_128356_("Until", player.m_9236_().m_46467_() + FORAGE_TICKS);
            entry.m_128365_("Entity", data);
            away.add(entry);
            per.m_128365_(TAG_AWAY, away);
            player.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, per);
            player.m_284548_().m_8767_(ParticleTypes.f_123796_, npc.m_20185_(), npc.m_20186_() + 1, npc.m_20189_(), 12, 0.3, 0.5, 0.3, 0.02);
            // The crew count is left unchanged, so a member who is away still takes a slot until
            // they return or fail to.
            npc.m_146870_();
            return true;
        }
        return false;
    }
    /* Two different supply stacks, each at least half of its kind's maximum count. */
    private static List<ItemStack> loot(RandomSource r) {
        Item[] items = {Items.f_42526_, Items.f_41837_, Items.f_42416_, Items.f_42417_, Items.f_42406_, Items.f_42413_, Items.f_42454_,
                Items.f_42616_, Items.f_42527_, Items.f_42403_};
        int[] max = {16, 32, 9, 5, 12, 16, 6, 3, 12, 8};
        List<ItemStack> out = new ArrayList<>();
        int first = r.m_188503_(items.length);
        // The offset runs from 1 to length-1, so the second pick never equals the first. Example:
        // first 9 with offset 1 gives (9+1)%10 = 0.
        int second = (first + 1 + r.m_188503_(items.length - 1)) % items.length;
        for (int pick : new int[]{first, second}) {
            // Count is max/2 plus 0..max/2. For max 16 that is 8..16. For max 5 it is 2..4. For
            // max 3 it is 1..2. Math.max keeps at least 1.
            out.add(new ItemStack(items[pick], Math.max(1, max[pick] / 2 + r.m_188503_(max[pick] / 2 + 1))));
        }
        return out;
    }

    /** Return away-mission crew whose time is up, next to the player. */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END
                || !(event.player instanceof ServerPlayer player)) return;
        // Runs every 40 ticks (2 s) at phase 31. Nothing returns while the player is dead,
        // spectating or riding.
        if (player.f_19797_ % 40 != 31 || !player.m_6084_() || player.m_5833_() || player.m_20159_()) return;
        CompoundTag per = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        ListTag away = per.m_128437_(TAG_AWAY, 10);
        if (away.isEmpty()) return;
        ServerLevel level = player.m_284548_();
        long now = level.m_46467_();
        for (int i = 0; i < away.size(); i++) {
            CompoundTag entry = away.m_128728_(i);
            // An entry returns once due, or right away when Until is more than FORAGE_TICKS ahead,
            // as happens after game time goes back.
            if (now < entry.m_128454_("Until") && entry.m_128454_("Until") - now <= FORAGE_TICKS) continue;
            BlockPos pos = Spots.standableAround(level, player.m_20183_(), 2, 4, 3);
            // The whole pass stops with the list untouched, so every pending entry waits for the
            // next pulse.
            if (pos == null) return; // nowhere to land — try again later
            Entity back = EntityType.m_20645_(entry.m_128469_("Entity"), level,
                    e -> {
                        e.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, level.f_46441_.m_188501_() * 360, 0);
                        return e;
                    });
            // The entry is removed before the add is checked, so a member that cannot be restored
            // is dropped, not retried forever.
            away.remove(i);
            per.m_128365_(TAG_AWAY, away);
            player.getPersistentData().m_128365_(Player.PERSISTED_NBT_TAG, per);
            if (back == null || !level.m_8860_(back)) {
                resize(player, -1); // could not be brought back — drop them from the crew count
                return;
            }
            // Between 8 000 and 30 000 berries, in steps of 1 000.
            long berries = 8_000 + level.f_46441_.m_188503_(23) * 1000;
            Berries.give(player, berries);
            MutableComponent manifest = Component.m_237119_();
            for (ItemStack stack : loot(level.f_46441_)) {
                manifest.m_130946_(stack.m_41613_() + " × ").m_7220_(stack.m_41786_()).m_130946_(", ");
                // Stacks that do not fit in the inventory are dropped at the player.
                if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
            }
            if (back instanceof TownsfolkEntity tf) {
                tf.say(Component.m_237115_("roadtolaughtale.crew.forage.back." + level.f_46441_.m_188503_(3)), 100);
                tf.setAction(6, 40);
            }
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_12019_, SoundSource.PLAYERS, 0.8f, 1.0f);
            player.m_213846_(Component.m_237110_("roadtolaughtale.crew.forage.returned", manifest, berries)
                    .m_130940_(ChatFormatting.GOLD));
            // If several members are due, they come back one per 2 s pulse.
            return; // one return per pulse
        }
    }

    /**
     * Send the player's ship (the one ridden, else the nearest owned one within 64 blocks) to a map
     * point on autopilot, crewed by the player's crew within 64 blocks. Returns 1 on success, 0 if no
     * owned ship, -2 if the player is steering it, -1 if no crew got aboard.
     */
    public static int sail(ServerPlayer player, int x, int z) {
        ShipEntity ship = player.m_20202_() instanceof ShipEntity s ? s : null;
        if (ship == null) {
            for (ShipEntity s : player.m_284548_().m_6443_(ShipEntity.class, player.m_20191_().m_82400_(64),
                    e -> player.m_20148_().equals(e.getOwnerId()) && !e.isSinking())) {
                // Only owned, non-sinking ships within 64 blocks are considered, and the nearest
                // wins.
                if (ship == null || s.m_20280_(player) < ship.m_20280_(player)) ship = s;
            }
        }
        if (ship == null) return 0;
        // Catches a ridden ship owned by someone else.
        if (!player.m_20148_().equals(ship.getOwnerId())) return 0; // not your ship
        if (ship.m_6688_() == player) return -2; // the player is at the helm
        // Crew in range board the ship and take it.
        int manned = 0;
        // Every member within 64 blocks loses their order, even those who fail to board.
        for (TownsfolkEntity npc : near(player, 64)) {
            npc.getPersistentData().m_128473_(TAG_ORDER); // sailing clears standing orders
            if (npc.m_20202_() == ship || npc.m_20329_(ship)) {
                npc.setThreat(null); // stop fighting once aboard
                manned++;
            }
        }
        if (manned == 0) return -1; // nobody aboard
        // The target keeps the ship's current height and the centre of the given block.
        ship.setAutopilot(new Vec3(x + 0.5, ship.m_20186_(), z + 0.5));
        return 1;
    }

    /**
     * Spawn up to {@code count} pirates next to the player as lent crew for {@code durationTicks};
     * they vanish when the time is up. Returns how many came.
     */
    public static int lend(ServerPlayer player, int count, int durationTicks) {
        ServerLevel level = player.m_284548_();
        int sent = 0;
        for (int i = 0; i < count; i++) {
            BlockPos pos = Spots.standableAround(level, player.m_20183_(), 3, 6, 3);
            // With no standable spot that pirate is skipped, so fewer than count may arrive.
            TownsfolkEntity npc = pos == null ? null : LifeRegistry.TOWNSFOLK.get().m_20615_(level);
            if (npc == null) continue;
            npc.setKind(Kind.PIRATE);
            npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, level.f_46441_.m_188501_() * 360, 0);
            npc.getPersistentData().m_128362_(TAG_OWNER, player.m_20148_());
            // Lent crew never change the crew size, and onDeath skips them to match.
            npc.getPersistentData().m_128356_(TAG_LENT, level.m_46467_() + durationTicks);
            npc.joinCrew(); // same as an ordinary hire
            npc.m_6593_(Component.m_237115_("roadtolaughtale.crew.lent").m_130940_(ChatFormatting.GREEN));
            npc.m_20340_(true);
            level.m_7967_(npc);
            level.m_8767_(ParticleTypes.f_123796_, npc.m_20185_(), npc.m_20186_() + 1, npc.m_20189_(), 10, 0.3, 0.5, 0.3, 0.02);
            sent++;
        }
        return sent;
    }

    /** Crew AI for recruited townsfolk: passives, targets, guarding and following. */
    static void tick(ServerLevel level, TownsfolkEntity npc) {
        if (npc.hasRequest()) npc.setRequest(null); // crew make no requests
        CompoundTag tag = npc.getPersistentData();
        // Leaves on the first tick after the end time, because the comparison is strict.
        if (tag.m_128441_(TAG_LENT) && level.m_46467_() > tag.m_128454_(TAG_LENT)) {
            level.m_8767_(ParticleTypes.f_123796_, npc.m_20185_(), npc.m_20186_() + 1, npc.m_20189_(), 10, 0.3, 0.5, 0.3, 0.02);
            npc.m_146870_(); // a lent crew member leaves when the time is up
            return;
        }
        // A ship on autopilot carries its crew — skip ALL player-relative AI
        // (defend/follow/teleport would yank them off the ship to the player).
        if (npc.m_20202_() instanceof ShipEntity own && own.hasAutopilot()) return;
        Player player = level.m_46003_(tag.m_128342_(TAG_OWNER));
        if (player == null || !player.m_6084_() || player.m_5833_()) {
            // Navigation is cleared once every 40 ticks while the owner is missing, dead or
            // spectating.
            if (npc.f_19797_ % 40 == 0) npc.m_21573_().m_26573_(); // owner away: stand fast
            return;
        }
        // Passives run before the boat and guard logic, so they work in every mode.
        applySpecialty(level, npc, player); // crew work whether ordered to follow or guard
        boolean guarding = "guard".equals(tag.m_128461_(TAG_ORDER));
        // Boat handling takes over unless the crew member is guarding a post.
        if (!guarding && CrewBoats.handlePlayerCrew(level, npc, player)) return;
        if (npc.m_20159_() && !(npc.m_20202_() instanceof Boat)) npc.m_8127_(); // dismount anything but a boat
        // Target selection and movement run every 10 ticks, at phase 3.
        if (npc.f_19797_ % 10 != 3) return;
        LivingEntity target = player.m_21188_();
        // The owner's attacker is used first, then the owner's own target. Each is dropped once
        // 200 ticks (10 s) have passed or it is dead.
        if (target == null || !target.m_6084_() || player.f_19797_ - player.m_21213_() > 200) {
            target = player.m_21214_();
            if (target != null && (!target.m_6084_() || player.f_19797_ - player.m_21215_() > 200)) target = null;
        }
        // 24*24 is a squared distance of 24 blocks. A guard ignores the owner's fight beyond that
        // and looks for hostiles not owned by any crew in a 10×4×10 box.
        if (guarding && (target == null || target.m_20280_(npc) > 24 * 24)) {
            target = null; // posted: only intervene for something close by
            for (Mob m : level.m_6443_(Mob.class, npc.m_20191_().m_82377_(10, 4, 10),
                    e -> e.m_6084_() && e instanceof Enemy && !e.getPersistentData().m_128441_(TAG_OWNER))) {
                if (target == null || m.m_20280_(npc) < target.m_20280_(npc)) target = m;
            }
        }
        /* Nothing to fight yet: take the nearest visible enemy of the crew and its owner within
           16 blocks. */
        if (target == null || !target.m_6084_()) {
            LivingEntity self = null;
            // 16 blocks squared. Only enemies the member can see are eligible.
            double best = 16.0 * 16.0;
            for (LivingEntity e : level.m_6443_(LivingEntity.class,
                    npc.m_20191_().m_82377_(16, 6, 16),
                    t -> BaseModFactions.isBaseModEnemy(npc, player, t))) {
                double d = e.m_20280_(npc);
                if (d < best && npc.m_142582_(e)) {
                    best = d;
                    self = e;
                }
            }
            if (self != null) target = self;
        }
        // Never players, itself or fellow crew.
        if (target != null && target != npc && !(target instanceof Player)
                && !(target instanceof TownsfolkEntity f && member(f))) {
            // An existing threat is never replaced. A new target is taken only when the member is
            // idle.
            if (npc.threat() == null) npc.setThreat(target); // engage
        }
        if (guarding) {
            BlockPos post = BlockPos.m_122022_(tag.m_128454_(TAG_POST));
            // 36 is 6 blocks squared. Past that, an idle guard walks back to the post.
            if (npc.threat() == null && npc.m_20183_().m_123331_(post) > 36) { // drifted off-post: walk back, never warp
                npc.m_21573_().m_26519_(post.m_123341_() + 0.5, post.m_123342_(), post.m_123343_() + 0.5, 1.0);
            }
            return;
        }
        double dist = npc.m_20280_(player);
        // 900 is 30 blocks squared. If no standable spot exists, the member stays and tries again
        // on the next pass.
        if (dist > 900) {
            BlockPos pos = Spots.standableAround(level, player.m_20183_(), 2, 4, 3);
            if (pos != null) {
                npc.m_6021_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5);
                npc.m_21573_().m_26573_();
            }
        } else if (npc.threat() == null) {
            // 25 is 5 blocks and 196 is 14 blocks. Between 2.5 blocks (6.25) and 5 blocks nothing
            // changes, which avoids stop-start jitter.
            if (dist > 25) npc.m_21573_().m_5624_(player, dist > 196 ? 1.3 : 1.05);
            else if (dist < 6.25) npc.m_21573_().m_26573_();
        }
    }

    /** Station-specific passives. */
    private static void applySpecialty(ServerLevel level, TownsfolkEntity npc, Player player) {
        // Passives fire every 40 ticks at phase 7, once per member, so several members of one kind
        // stack.
        if (npc.f_19797_ % 40 != 7) return;
        Kind k = npc.kind();
        if ((k == Kind.BASE_COOK || k == Kind.CONFECTIONER || k.isFarmer())
                && (player.m_36324_().m_38721_() || player.m_36324_().m_38702_() < 18)) {
            // Food is restored only when the owner needs it or is below 18.
            player.m_36324_().m_38707_(4, 2.5f);
            player.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 80, 0, false, false, true));
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11912_, SoundSource.PLAYERS, 0.7f, 1.0f);
            level.m_8767_(ParticleTypes.f_123748_, player.m_20185_(), player.m_20186_() + 1, player.m_20189_(), 5, 0.2, 0.3, 0.2, 0);
        }
        // Healing triggers below 80% of max health, or on poison or wither.
        if ((k == Kind.SCIENTIST || k == Kind.LAB_ASSISTANT
                || k == Kind.W7_CITIZEN || k == Kind.TOWNSMAN)
                && (player.m_21223_() < player.m_21233_() * 0.8f
                || player.m_21023_(MobEffects.f_19614_) || player.m_21023_(MobEffects.f_19615_))) {
            player.m_5634_(4);
            // Cure poison, wither and nausea.
            player.m_21195_(MobEffects.f_19614_);
            player.m_21195_(MobEffects.f_19615_);
            player.m_21195_(MobEffects.f_19604_);
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_12275_, SoundSource.PLAYERS, 0.6f, 1.5f);
            level.m_8767_(ParticleTypes.f_123750_, player.m_20185_(), player.m_20186_() + 1.2, player.m_20189_(), 4, 0.3, 0.3, 0.3, 0);
        }
        // Shipwrights patch the hull of the ridden ship, or of an owned ship nearby.
        if ((k.hammers() || k == Kind.SHIPWRIGHT || k == Kind.COATER)) {
            ShipEntity ship = player.m_20202_() instanceof ShipEntity s ? s
                    : npc.m_20202_() instanceof ShipEntity s2 ? s2
                    : findShip(level, npc, player);
            if (ship != null && ship.getHull() < ship.getShipType().maxHull()) {
                // +2 hull per member per pulse, capped at the ship type's max.
                ship.setHull(Math.min(ship.getShipType().maxHull(), ship.getHull() + 2.0f));
                level.m_5594_(null, ship.m_20183_(), SoundEvents.f_11671_, SoundSource.BLOCKS, 0.4f, 1.4f);
                level.m_8767_(ParticleTypes.f_123797_, ship.m_20185_(), ship.m_20186_() + 1, ship.m_20189_(), 6, 0.5, 0.5, 0.5, 0.05);
            }
        }
        /* Fishers/skypieans: speed up the owner's moving ship. */
        if ((k.isFisher() || k == Kind.SKYPIEAN) && player.m_20202_() instanceof ShipEntity trimShip
                && trimShip.m_20184_().m_165925_() > 0.002) {
            // A 4% speed boost every 2 s per member, only while the squared horizontal speed
            // exceeds 0.002, so a stopped ship is never pushed.
            trimShip.m_20256_(trimShip.m_20184_().m_82490_(1.04));
            level.m_8767_(ParticleTypes.f_123769_, trimShip.m_20185_(), trimShip.m_20186_() + 0.2,
                    trimShip.m_20189_(), 4, 0.5, 0.1, 0.5, 0.0);
        }
    }

    private static ShipEntity findShip(ServerLevel level, TownsfolkEntity npc, Player owner) {
        // Returns the first owned ship found within 12 blocks of the member, not the nearest.
        for (ShipEntity s : level.m_6443_(ShipEntity.class, npc.m_20191_().m_82400_(12), s -> !s.isSinking())) {
            if (owner.m_20148_().equals(s.getOwnerId())) return s;
        }
        return null;
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof TownsfolkEntity npc) || !member(npc)) return;
        if (!(npc.m_9236_() instanceof ServerLevel sl)) return;
        // The owner is looked up among online players only. Offline owners keep their count.
        ServerPlayer owner = sl.m_7654_().m_6846_().m_11259_(npc.getPersistentData().m_128342_(TAG_OWNER));
        // Lent crew don't count toward the crew size.
        if (npc.getPersistentData().m_128441_(TAG_LENT)) return;
        if (owner == null) return;
        resize(owner, -1);
        owner.m_213846_(Component.m_237110_("roadtolaughtale.crew.fallen", size(owner), max(owner))
                .m_130940_(ChatFormatting.RED));
    }

    @SubscribeEvent
    public static void onLogout(PlayerEvent.PlayerLoggedOutEvent event) {
        // Clears the open offer so it cannot be confirmed after the player logs back in.
        OFFERS.remove(event.getEntity().m_20148_());
    }
}
