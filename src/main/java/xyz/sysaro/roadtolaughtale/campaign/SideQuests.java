/*
 * Holds a fixed catalogue of side quests, either item deliveries or kill waves, each handed out by
 * one NPC role, and tracks every player's progress in a per-quest tag inside the player's campaign
 * data. Talking to a giver goes through onTalk: a quest already out is reported on or turned in,
 * and otherwise the first unlocked, available quest of that giver is started with the quest hooks.
 * Kills arrive through onKill, which credits only mobs carrying this player's "side:" wave key.
 * onCompleted clears the flags once a quest has paid out, and kill targets and rewards are scaled
 * by config multipliers each time they are read.
 */
package xyz.sysaro.roadtolaughtale.campaign;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import xyz.sysaro.roadtolaughtale.config.RTLConfig;
import xyz.sysaro.roadtolaughtale.init.RTLItems;
import xyz.sysaro.roadtolaughtale.init.RTLQuests;
import xyz.sysaro.roadtolaughtale.quests.RTLQuestHooks;
import xyz.sysaro.roadtolaughtale.quests.SideQuest;
import xyz.sysaro.roadtolaughtale.world.features.StoryIsland;
import xyz.pixelatedw.mineminenomi.api.quests.QuestId;

public final class SideQuests {

    /**
     * Key of the compound inside Campaign.data that holds one child tag per side quest id, each
     * with the active, fulfilled, kills and times entries.
     */
    private static final String K_SIDE = "side";
    /**
     * Entity ids used in pairs as a kill quest's wave: the first argument to kill() is the brute,
     * the second the grunt.
     */
    private static final String PIRATE_BRUTE = "mineminenomi:pirate_brute";
    private static final String PIRATE_GRUNT = "mineminenomi:pirate_grunt";
    private static final String BANDIT_BRUTE = "mineminenomi:bandit_brute";
    private static final String BANDIT_GRUNT = "mineminenomi:bandit_grunt";
    private static final String BANANAWANI = "mineminenomi:bananawani";

    /**
     * Built once when the class loads; its order matters, since activeFor and firstAvailable scan
     * it front to back, so a giver's earliest listed quest is offered first.
     */
    public static final List<Side> ALL = sides();

    /**
     * Immutable description of one side quest; kills of zero is what marks a delivery rather than
     * a kill quest.
     */
    public static final class Side {
        private final String id;
        private final NpcRole giver;
        private final List<CampaignQuests.Cost> costs;
        /**
         * Base kill count before the config multiplier; deliver() always passes 0 here.
         */
        private final int kills;
        @Nullable
        private final String spot;
        /**
         * Entity ids of the wave as (brute, grunt); empty for deliveries.
         */
        private final List<String> wave;
        private final float cooldownHours;
        private final long belly, bounty;
        private final double doriki;
        /**
         * When set, deliver() hands back one empty bucket for every item consumed from each cost.
         */
        private final boolean returnsBuckets;

        private Side(String id, NpcRole giver, List<CampaignQuests.Cost> costs, int kills, @Nullable String spot,
                List<String> wave, float cooldownHours, long belly, long bounty, double doriki, boolean returnsBuckets) {
            this.id = id;
            this.giver = giver;
            this.costs = costs;
            this.kills = kills;
            this.spot = spot;
            this.wave = wave;
            this.cooldownHours = cooldownHours;
            this.belly = belly;
            this.bounty = bounty;
            this.doriki = doriki;
            this.returnsBuckets = returnsBuckets;
        }

        public String id() {
            return id;
        }

        public NpcRole giver() {
            return giver;
        }

        public boolean isKill() {
            return kills > 0;
        }

        public List<CampaignQuests.Cost> costs() {
            return costs;
        }

        @Nullable
        public String spot() {
            return spot;
        }

        public List<String> wave() {
            return wave;
        }

        public float cooldownHours() {
            return cooldownHours;
        }

        /** a quest with a cooldown can be taken again */
        public boolean repeatable() {
            return cooldownHours > 0;
        }

        /**
         * Uses the same "side:" prefix that onKill strips off before looking the quest up with
         * byId.
         */
        public String waveKey() {
            return "side:" + id;
        }

        /** required kills, scaled by the kill-target multiplier */
        public int target() {
            // Example: 8 kills with a multiplier of 1.5 gives 12; with 0.05 it rounds 0.4 to 0,
            // which the max lifts to 1. Deliveries always report 1, matching what progress returns
            // once fulfilled.
            return isKill() ? Math.max(1, (int) Math.round(kills * RTLConfig.campaignKills())) : 1;
        }

        public long belly() {
            // Scaled on every call, e.g. 40_000 belly at a reward multiplier of 1.5 pays 60_000.
            return Math.round(belly * RTLConfig.campaignRewards());
        }

        public long bounty() {
            return Math.round(bounty * RTLConfig.campaignRewards());
        }

        public double doriki() {
            return doriki * RTLConfig.campaignRewards();
        }

        public String questId() {
            return "side_" + id;
        }

        public Component getTitle() {
            return Component.m_237115_("quest.roadtolaughtale." + questId());
        }

        public Component objectiveTitle() {
            // Placeholder order is the scaled kill target first (kill quests only), then each
            // cost's count in declaration order, so the translation's arguments must follow that
            // order.
            List<Object> args = new ArrayList<>();
            if (isKill())
                args.add(target());
            for (CampaignQuests.Cost c : costs)
                args.add(c.count());
            return Component.m_237110_("quest.roadtolaughtale." + questId() + ".objective.0", args.toArray());
        }

        @Nullable
        public StoryIsland island() {
            return giver.getIsland();
        }
    }

    private SideQuests() {
    }

    private static List<Side> sides() {
        List<Side> l = new ArrayList<>();

        // Water 7 - the Iceberg jobs
        l.add(deliver("hull_repairs", NpcRole.SHIPWRIGHT, 1, 40_000, 0, 25, false,
                CampaignQuests.Cost.of(ItemTags.f_13168_, "planks", 48), CampaignQuests.Cost.of(() -> Items.f_42749_, 24)));
        // The item is resolved lazily through item(), falling back to the vanilla item if the
        // other mod's cola is absent.
        l.add(deliver("cola_for_franky", NpcRole.ICEBURG, 1, 30_000, 0, 20, false,
                CampaignQuests.Cost.of(item("mineminenomi:cola", Items.f_42501_), 8)));
        // Argument order for kill(): spot, base count, cooldown hours, belly, bounty, doriki,
        // brute id, grunt id.
        l.add(kill("aqua_laguna_looters", NpcRole.ICEBURG, "dock", 6, 0, 60_000, 1_000_000, 60, PIRATE_BRUTE,
                PIRATE_GRUNT));

        // Alabasta
        l.add(deliver("water_for_the_oasis", NpcRole.VIVI, 1, 50_000, 0, 30, true,
                CampaignQuests.Cost.of(() -> Items.f_42447_, 6)));
        // Both wave slots name the same entity, so the whole wave is that one type; the cooldown
        // of 2 makes it repeatable.
        l.add(kill("bananawani_hunt", NpcRole.COBRA, "dock", 6, 2, 80_000, 2_000_000, 70, BANANAWANI, BANANAWANI));
        l.add(kill("royal_guard", NpcRole.COBRA, "cobra", 8, 0, 100_000, 3_000_000, 90, BANDIT_BRUTE, BANDIT_GRUNT));

        // Skypiea
        l.add(deliver("cloud_harvest", NpcRole.CONIS, 1, 60_000, 0, 40, false,
                CampaignQuests.Cost.of(() -> Items.f_41870_, 32), CampaignQuests.Cost.of(() -> Items.f_42452_, 16)));
        // A cooldown of 0 makes repeatable() false for this quest.
        l.add(deliver("dial_collection", NpcRole.GAN_FALL, 0, 150_000, 0, 150, false,
                CampaignQuests.Cost.of(() -> Items.f_42715_, 4)));
        l.add(kill("sky_bandits", NpcRole.GAN_FALL, "gan_fall", 8, 0, 120_000, 4_000_000, 120, BANDIT_BRUTE,
                BANDIT_GRUNT));

        // Sabaody
        l.add(deliver("lost_books", NpcRole.HISTORIAN, 2, 80_000, 0, 80, false,
                CampaignQuests.Cost.of(() -> Items.f_42517_, 12), CampaignQuests.Cost.of(() -> Items.f_42532_, 8)));
        l.add(deliver("bubble_park_prizes", NpcRole.COATER, 1, 90_000, 0, 50, false,
                CampaignQuests.Cost.of(() -> Items.f_42518_, 24), CampaignQuests.Cost.of(() -> Items.f_42590_, 8)));
        l.add(deliver("shakkys_tab", NpcRole.COATER, 1, 70_000, 0, 40, false,
                CampaignQuests.Cost.of(() -> Items.f_41909_, 16), CampaignQuests.Cost.of(() -> Items.f_42590_, 8)));
        l.add(kill("auction_house_raid", NpcRole.RAYLEIGH, "rayleigh", 10, 0, 200_000, 8_000_000, 200, PIRATE_BRUTE,
                PIRATE_GRUNT));

        // Fishman Island
        l.add(kill("rescue_the_mermaid", NpcRole.JINBE, "jinbe", 8, 0, 250_000, 10_000_000, 250, PIRATE_BRUTE,
                PIRATE_GRUNT));
        l.add(deliver("coral_garden", NpcRole.NEPTUNE, 1, 100_000, 0, 60, false,
                CampaignQuests.Cost.of(() -> Items.f_41910_, 24), CampaignQuests.Cost.of(() -> Items.f_41868_, 8)));
        l.add(deliver("sea_kings_feast", NpcRole.NEPTUNE, 2, 150_000, 0, 80, false,
                CampaignQuests.Cost.of(() -> Items.f_42530_, 32), CampaignQuests.Cost.of(() -> Items.f_42531_, 16)));
        l.add(deliver("pearls_for_the_princess", NpcRole.NEPTUNE, 2, 180_000, 0, 90, false,
                CampaignQuests.Cost.of(() -> Items.f_42251_, 6), CampaignQuests.Cost.of(() -> Items.f_42696_, 16)));
        l.add(deliver("scales_for_the_armory", NpcRole.NEPTUNE, 0, 400_000, 0, 300, false,
                CampaignQuests.Cost.of(() -> RTLItems.SEA_KING_SCALE.get(), 4))); // once
        l.add(deliver("cafe_supplies", NpcRole.JINBE, 1, 90_000, 0, 50, false,
                CampaignQuests.Cost.of(() -> Items.f_42572_, 16), CampaignQuests.Cost.of(() -> Items.f_42501_, 16)));
        l.add(deliver("membrane_repairs", NpcRole.JINBE, 2, 120_000, 0, 70, false,
                CampaignQuests.Cost.of(() -> Items.f_42518_, 16), CampaignQuests.Cost.of(() -> Items.f_42287_, 8)));

        // Wrapped read-only so ALL cannot be changed after class load.
        return Collections.unmodifiableList(l);
    }

    private static Side deliver(String id, NpcRole giver, float cd, long belly, long bounty, double doriki,
            boolean buckets, CampaignQuests.Cost... costs) {
        // Delivery quests get no kills, no spot and an empty wave, so isKill() is false for them.
        return new Side(id, giver, List.of(costs), 0, null, List.of(), cd, belly, bounty, doriki, buckets);
    }

    private static Side kill(String id, NpcRole giver, String spot, int count, float cd, long belly, long bounty,
            double doriki, String brute, String grunt) {
        // Kill quests carry no costs and never return buckets.
        return new Side(id, giver, List.of(), count, spot, List.of(brute, grunt), cd, belly, bounty, doriki, false);
    }

    /**
     * The lookup happens inside the supplier, at the time the item is needed rather than when the
     * catalogue is built; a string that does not parse (null id) or an unregistered id yields the
     * fallback.
     */
    private static Supplier<Item> item(String rl, Item fallback) {
        return () -> {
            ResourceLocation id = ResourceLocation.m_135820_(rl);
            return (id != null && ForgeRegistries.ITEMS.containsKey(id)) ? ForgeRegistries.ITEMS.getValue(id) : fallback;
        };
    }

    @Nullable
    public static Side byId(String id) {
        // Linear scan by plain id (without the "side_" or "side:" prefixes); null when no quest
        // matches.
        for (Side s : ALL)
            if (s.id.equals(id))
                return s;
        return null;
    }

    /**
     * Each intermediate tag is put back into its parent after the lookup, so writes to the
     * returned tag persist even when the key was missing; every read through here therefore also
     * creates empty entries.
     */
    private static CompoundTag state(Player player, Side s) {
        CompoundTag root = Campaign.data(player);
        CompoundTag side = root.m_128469_(K_SIDE);
        root.m_128365_(K_SIDE, side);
        CompoundTag t = side.m_128469_(s.id);
        side.m_128365_(s.id, t);
        return t;
    }

    /** has the quest been accepted and is the player holding on to it */
    public static boolean isActive(Player player, Side s) {
        // An absent flag reads as false, so a quest never taken counts as inactive.
        return state(player, s).m_128471_("active");
    }

    /** was it handed in / finished */
    private static boolean isFulfilled(Player player, Side s) {
        return state(player, s).m_128471_("fulfilled");
    }

    /**
     * A fulfilled quest reports its full target, a delivery reports 0 until then, and kill counts
     * are capped: target 6 with 9 recorded kills gives 6.
     */
    public static float progress(Player player, Side s) {
        CompoundTag st = state(player, s);
        if (st.m_128471_("fulfilled"))
            return s.target();
        if (!s.isKill())
            return 0;
        return Math.min(s.target(), st.m_128451_("kills"));
    }

    /** dropped after it pays out, so a repeatable one can be taken again */
    public static void onCompleted(Player player, Side s) {
        // Clears the flags and kill count and bumps the times counter; the same clearing without
        // the counter happens in activeFor for quests no longer tracked.
        CompoundTag st = state(player, s);
        st.m_128379_("active", false);
        st.m_128379_("fulfilled", false);
        st.m_128405_("kills", 0);
        st.m_128405_("times", st.m_128451_("times") + 1);
    }

    public static boolean unlocked(Player player, Side s) {
        // a sky giver is gone entirely in sky mode, so not even shown, let alone taken
        if (s.giver.getIsland() == StoryIsland.SKYPIEA && Campaign.skyMode())
            return false;
        if (!Campaign.enabled())
            return true;
        CampaignQuests.Act act = actOf(s.giver);
        // Unlocked once the player's campaign stage reaches the first quest of the act the giver's
        // island belongs to.
        return Campaign.stage(player) >= CampaignQuests.firstIndexOf(act);
    }

    private static CampaignQuests.Act actOf(NpcRole role) {
        // A giver with no island is treated as belonging to the OHARA act.
        if (role.getIsland() == null)
            return CampaignQuests.Act.OHARA;
        // The switch expression has no default, so every StoryIsland constant needs a case here or
        // the code no longer compiles.
        return switch (role.getIsland()) {
            case WATER_7, ENIES_LOBBY -> CampaignQuests.Act.WATER_7;
            case ALABASTA -> CampaignQuests.Act.ALABASTA;
            case SKYPIEA -> CampaignQuests.Act.SKYPIEA;
            case SABAODY -> CampaignQuests.Act.SABAODY;
            case FISHMAN_ISLAND -> CampaignQuests.Act.FISHMAN_ISLAND;
        };
    }

    private static RegistryObject<QuestId<SideQuest>> holder(Side s) {
        return RTLQuests.side(s);
    }

    /**
     * the quest this giver has out with this player, if there is one. checks the player really
     * tracks it, so one that fell off the list gets its flag cleared instead of locking the giver
     */
    @Nullable
    private static Side activeFor(ServerPlayer player, NpcRole role) {
        // Returns the first tracked active quest of this giver; any active but untracked quest
        // found before it has its flags reset on the way.
        for (Side s : ALL) {
            if (s.giver != role || !isActive(player, s))
                continue;
            if (RTLQuestHooks.isTracked(player, holder(s)))
                return s;
            CompoundTag st = state(player, s);
            st.m_128379_("active", false);
            st.m_128379_("fulfilled", false);
            st.m_128405_("kills", 0);
        }
        return null;
    }

    /** @return true if the giver had a side quest task to run */
    public static boolean onTalk(ServerPlayer player, NpcRole role, boolean ask) {
        // An outstanding quest takes priority over offering a new one, whatever the ask flag says.
        Side active = activeFor(player, role);
        if (active != null) {
            if (active.isKill()) {
                // A finished kill quest is turned in by syncing with the quest hooks; nothing else
                // is consumed.
                if (isFulfilled(player, active)) {
                    RTLQuestHooks.syncAndComplete(player);
                    return true;
                }
                // Unfinished kill quest: repeat the offer line and show the raw kill count against
                // the scaled target.
                speak(player, role, "roadtolaughtale.side." + active.id + ".offer");
                player.m_213846_(Component
                        .m_237110_("roadtolaughtale.campaign.kills",
                                state(player, active).m_128451_("kills"), active.target())
                        .m_130940_(ChatFormatting.RED));
                return true;
            }
            // Delivery quests are checked and, if the items are there, turned in right away.
            deliver(player, role, active);
            return true;
        }
        // Without ask, a giver with nothing outstanding leaves the talk to other handlers.
        if (!ask)
            return false;
        Side s = firstAvailable(player, role);
        // Returns true even when nothing is offered, because the "none" message counts as the
        // giver's reply.
        if (s == null) {
            player.m_213846_(Component.m_237110_("roadtolaughtale.side.none", role.getName())
                    .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            return true;
        }
        // The tag is reset to a fresh active state before the quest is started, so any leftover
        // kills or fulfilled flag from an earlier run are dropped.
        CompoundTag t = state(player, s);
        t.m_128379_("active", true);
        t.m_128379_("fulfilled", false);
        t.m_128405_("kills", 0);
        speak(player, role, "roadtolaughtale.side." + s.id + ".offer");
        RTLQuestHooks.start(player, holder(s));
        player.m_213846_(Component.m_237113_("  » ").m_130940_(ChatFormatting.GOLD)
                .m_7220_(s.objectiveTitle().m_6881_().m_130940_(ChatFormatting.GRAY)));
        return true;
    }

    /**
     * Checks only unlocking, not quest-hook availability, so this can be true while firstAvailable
     * finds nothing and the giver answers with "none".
     */
    public static boolean hasAny(Player player, NpcRole role) {
        for (Side s : ALL)
            if (s.giver == role && unlocked(player, s))
                return true;
        return false;
    }

    @Nullable
    private static Side firstAvailable(ServerPlayer player, NpcRole role) {
        for (Side s : ALL) {
            if (s.giver != role || !unlocked(player, s))
                continue;
            // Unlocked quests are skipped unless the quest hooks also report them available.
            if (RTLQuestHooks.isAvailable(player, holder(s)))
                return s;
        }
        return null;
    }

    private static void speak(ServerPlayer player, NpcRole role, String key) {
        player.m_213846_(Component.m_237119_().m_7220_(role.getSpeaker().getName()).m_7220_(Component.m_237113_(" "))
                .m_7220_(Component.m_237115_(key).m_130940_(role.getSpeaker().getTextColor())));
    }

    private static void deliver(ServerPlayer player, NpcRole role, Side s) {
        // A player with the creative flag skips both the missing-item check and the item removal.
        boolean creative = player.m_150110_().f_35937_;
        List<Component> missing = new ArrayList<>();
        for (CampaignQuests.Cost c : s.costs) {
            int have = count(player, c);
            if (have < c.count())
                missing.add(Component.m_237110_("roadtolaughtale.campaign.missing_item", c.count() - have,
                        c.displayName()));
        }
        // Any shortfall in any cost blocks the whole hand-in and lists every missing amount, e.g.
        // 30 of 48 planks reports 18 missing.
        if (!missing.isEmpty() && !creative) {
            speak(player, role, "roadtolaughtale.side." + s.id + ".offer");
            player.m_213846_(Component.m_237115_("roadtolaughtale.campaign.needed").m_130940_(ChatFormatting.YELLOW));
            for (Component m : missing)
                player.m_213846_(Component.m_237113_("  - ").m_7220_(m).m_130940_(ChatFormatting.RED));
            return;
        }
        // Removal runs only after every cost was counted, so a partial delivery never consumes
        // items.
        if (!creative) {
            for (CampaignQuests.Cost c : s.costs) {
                take(player, c, c.count());
                if (s.returnsBuckets) {
                    // One bucket per item taken: six water buckets delivered give six empty
                    // buckets back, dropped at the player if the inventory cannot take them.
                    ItemStack buckets = new ItemStack(Items.f_42446_, c.count());
                    if (!player.m_150109_().m_36054_(buckets))
                        player.m_36176_(buckets, false);
                }
            }
        }
        // Marked fulfilled before syncing, so the hooks see the quest as finished when they try to
        // complete it.
        state(player, s).m_128379_("fulfilled", true);
        player.m_6330_(SoundEvents.f_12509_, SoundSource.NEUTRAL, 0.6f, 1.1f);
        speak(player, role, "roadtolaughtale.side." + s.id + ".done");
        RTLQuestHooks.syncAndComplete(player);
    }

    /**
     * Sums matching stacks across every container slot of the inventory, whatever their position.
     */
    private static int count(Player player, CampaignQuests.Cost c) {
        Inventory inv = player.m_150109_();
        int total = 0;
        for (int i = 0; i < inv.m_6643_(); i++) {
            ItemStack s = inv.m_8020_(i);
            if (c.matches(s))
                total += s.m_41613_();
        }
        return total;
    }

    /**
     * Relies on count() having found enough; it drains matching stacks slot by slot until the
     * amount is met, then marks the inventory changed.
     */
    private static void take(Player player, CampaignQuests.Cost c, int amount) {
        Inventory inv = player.m_150109_();
        int left = amount;
        for (int i = 0; i < inv.m_6643_() && left > 0; i++) {
            ItemStack s = inv.m_8020_(i);
            if (!c.matches(s))
                continue;
            int take = Math.min(left, s.m_41613_());
            s.m_41774_(take);
            left -= take;
        }
        inv.m_6596_();
    }

    public static void onKill(ServerPlayer player, LivingEntity entity) {
        String wave = entity.getPersistentData().m_128461_("RoadToLaughTaleWave");
        // Only mobs spawned for a side quest wave carry this prefix; any other kill ends here.
        if (!wave.startsWith("side:"))
            return;
        // a kill earns credit only if the mob belongs to this player's wave
        if (!(entity instanceof Mob mob) || !CampaignWaves.owned(mob, wave, player))
            return;
        // The remainder is the plain quest id; an unknown id, an inactive quest or one already
        // fulfilled gets no credit, so kills past the target are ignored.
        Side s = byId(wave.substring("side:".length()));
        if (s == null || !isActive(player, s) || isFulfilled(player, s))
            return;
        CompoundTag t = state(player, s);
        int kills = t.m_128451_("kills") + 1;
        t.m_128405_("kills", kills);
        // Reaching the scaled target flips fulfilled and plays the done line; the giver then turns
        // it in on the next talk.
        if (kills >= s.target()) {
            t.m_128379_("fulfilled", true);
            speak(player, s.giver, "roadtolaughtale.side." + s.id + ".done");
        } else {
            // Progress below the target goes to the action bar rather than chat.
            player.m_5661_(Component.m_237110_("roadtolaughtale.campaign.kills", kills, s.target())
                    .m_130940_(ChatFormatting.RED), true);
        }
        // Synced on every credited kill so the tracked quest reflects the new count.
        RTLQuestHooks.syncAndComplete(player);
    }

    /** the side fights this player owes right now */
    public static List<Side> activeKills(Player player) {
        List<Side> out = new ArrayList<>();
        for (Side s : ALL)
            if (s.isKill() && isActive(player, s) && !isFulfilled(player, s))
                out.add(s);
        return out;
    }

    public static int remaining(Player player, Side s) {
        // Uses the raw kill count against the current scaled target, so lowering the kill
        // multiplier after kills were counted can make this zero or negative, e.g. target 6 with 8
        // kills gives -2.
        return s.target() - state(player, s).m_128451_("kills");
    }
}
