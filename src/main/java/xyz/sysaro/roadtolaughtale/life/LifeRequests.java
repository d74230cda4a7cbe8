/*
 * Runs one-at-a-time townsperson requests for a player, from offer to reward. generate builds an
 * offer tag for a townsperson. interact drives each talk: a first talk stores a prompt, and a
 * second talk to the same townsperson within PROMPT_WINDOW goes to accept. Once a request is
 * active, talks to the target go to arriveAtTarget and talks to the giver go to turnIn or abandon,
 * both ending in complete or cleanup. Fishing and bounty-death hooks advance Progress, and
 * tickPlayer expires old requests. All state lives in one compound under KEY in the player's
 * persisted data, holding Active, Prompt, PromptTime and Done, and every change is written back
 * through save.
 */
package xyz.sysaro.roadtolaughtale.life;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.sysaro.roadtolaughtale.campaign.Campaign;
import xyz.sysaro.roadtolaughtale.campaign.CampaignQuests;
import xyz.sysaro.roadtolaughtale.story.StoryNetwork;
import xyz.sysaro.roadtolaughtale.world.IslandDeeds;

/**
 * Small requests any townsperson can give: fetch wares, deliver a parcel, pass on
 * a message, catch fish or hunt pirates. A player holds one request at a time; it
 * lives in the player's persistent data as an "Active" compound.
 *
 * <p>The first talk describes an offer and a second talk to the same townsperson
 * soon after accepts it. Talking to the giver again turns it in, sneaking while
 * doing so abandons it. The reward is belly, plus coins for the shop trades.
 * Pirate hunts spawn the bounty around the giver.
 */
public final class LifeRequests {
    /**
     * Name of the player's compound inside the persisted tag; it holds Active, the pending Prompt
     * and PromptTime, and the Done counter.
     */
    public static final String KEY = "RoadToLaughTaleLife";

    /** Entity-data tag stamping which player a spawned bounty belongs to. */
    public static final String BOUNTY_TAG = "RoadToLaughTaleLifeBounty";

    /**
     * Length of a request in the same level time units as Expires: accept stores now plus this,
     * and expired compares the current time against it.
     */
    private static final long DURATION = 24000L; // expiry

    /** The double-interact window: the second talk must land this soon after the first. */
    private static final long PROMPT_WINDOW = 200L;

    /** An item a townsperson may ask for: the count range and the belly paid per item. */
    private record Want(String id, int min, int max, int each) {}

    /** A few everywhere things... */
    private static final Want[] COMMON = {
            new Want("minecraft:oak_log", 8, 16, 300),
            new Want("minecraft:iron_ingot", 2, 5, 1500),
            new Want("minecraft:string", 6, 12, 300),
            new Want("minecraft:wheat", 8, 16, 250),
            new Want("minecraft:apple", 3, 6, 600),
            new Want("minecraft:coal", 6, 12, 300),
            new Want("minecraft:leather", 3, 6, 800),
            new Want("minecraft:sugar_cane", 8, 16, 250),
            new Want("minecraft:egg", 4, 8, 400),
            new Want("minecraft:cod", 4, 8, 600)
    };

    /** ...and what this culture actually needs. */
    private static Want[] wants(@Nullable Culture c) {
        // With no culture the local list is empty, so generate's pool is only COMMON; the switch
        // has no default, so each new Culture constant needs its own case here.
        if (c == null) return new Want[0];
        return switch (c) {
            case WATER_7 -> new Want[]{
                    new Want("minecraft:copper_ingot", 6, 12, 500),
                    new Want("minecraft:spruce_log", 12, 24, 250),
                    new Want("minecraft:iron_ingot", 4, 8, 1500)};
            case ALABASTA -> new Want[]{
                    new Want("minecraft:cactus", 6, 12, 400),
                    new Want("minecraft:water_bucket", 1, 1, 3000),
                    new Want("minecraft:melon_slice", 8, 16, 250)};
            case SKYPIEA -> new Want[]{
                    new Want("minecraft:feather", 6, 12, 400),
                    new Want("minecraft:glowstone_dust", 4, 8, 900),
                    new Want("minecraft:gold_ingot", 2, 4, 2000)};
            case SABAODY -> new Want[]{
                    new Want("minecraft:glass_bottle", 6, 12, 350),
                    new Want("minecraft:slime_ball", 2, 6, 1200),
                    new Want("minecraft:paper", 8, 16, 300)};
            case FISHMAN_ISLAND -> new Want[]{
                    new Want("minecraft:kelp", 12, 24, 150),
                    new Want("minecraft:prismarine_shard", 4, 8, 900),
                    new Want("minecraft:salmon", 4, 8, 600)};
            case ZOU -> new Want[]{
                    new Want("minecraft:bone", 6, 12, 400),
                    new Want("minecraft:sweet_berries", 8, 16, 250),
                    new Want("minecraft:honeycomb", 2, 4, 1500)};
            case WHOLE_CAKE -> new Want[]{
                    new Want("minecraft:sugar", 8, 16, 300),
                    new Want("minecraft:cocoa_beans", 6, 12, 400),
                    new Want("minecraft:milk_bucket", 1, 1, 3000),
                    new Want("minecraft:egg", 6, 12, 400)};
            case WANO -> new Want[]{
                    new Want("minecraft:bamboo", 12, 24, 150),
                    new Want("minecraft:cherry_log", 6, 12, 400),
                    new Want("minecraft:iron_ingot", 3, 6, 1500)};
            case ELBAPH -> new Want[]{
                    new Want("minecraft:spruce_log", 16, 32, 200),
                    new Want("minecraft:beef", 6, 12, 500),
                    new Want("minecraft:iron_block", 1, 2, 12000)};
            case BLUE_SEA -> new Want[]{
                    new Want("minecraft:cod", 6, 12, 500),
                    new Want("minecraft:oak_planks", 16, 32, 120),
                    new Want("minecraft:bread", 4, 8, 500)};
            case KINGDOM -> new Want[]{
                    new Want("minecraft:gold_ingot", 2, 4, 2000),
                    new Want("minecraft:white_wool", 6, 12, 400),
                    new Want("minecraft:poppy", 6, 12, 300)};
            case MARINE_BASE -> new Want[]{
                    new Want("minecraft:gunpowder", 4, 8, 900),
                    new Want("minecraft:iron_ingot", 4, 8, 1500),
                    new Want("minecraft:cooked_beef", 6, 12, 600)};
            case PIRATE_HAVEN -> new Want[]{
                    new Want("minecraft:gunpowder", 4, 8, 900),
                    new Want("minecraft:cooked_porkchop", 6, 12, 600),
                    new Want("minecraft:gold_nugget", 9, 18, 300)};
            case MARY_GEOISE -> new Want[]{
                    new Want("minecraft:diamond", 1, 2, 9000),
                    new Want("minecraft:gold_ingot", 3, 6, 2000),
                    new Want("minecraft:cake", 1, 1, 4000)};
            case EGGHEAD -> new Want[]{
                    new Want("minecraft:redstone", 8, 16, 500),
                    new Want("minecraft:iron_ingot", 4, 8, 1500),
                    new Want("minecraft:quartz", 6, 12, 700),
                    new Want("minecraft:glowstone_dust", 6, 12, 600)};
        };
    }

    /**
     * Holds only static members and is never instantiated.
     */
    private LifeRequests() {
    }

    /** A fresh offer for this townsperson, or null when nothing suits. */
    @Nullable
    public static CompoundTag generate(ServerLevel level, TownsfolkEntity npc) {
        // The npc's own random source drives every roll below, so the offer depends on that
        // entity's random state.
        RandomSource r = npc.m_217043_();
        CompoundTag tag = new CompoundTag();
        // roll acts as a percentile band: below 18 tries a hunt, below 40 an errand, below 55
        // fishing, and anything else a fetch.
        int roll = r.m_188503_(100);

        // Hunts need the pirate entity type to be registered; without it a low roll falls through
        // to the errand band instead.
        if (roll < 18 && pirateType() != null) { // hunt the bounty
            int count = 2 + r.m_188503_(2);
            tag.m_128359_("Type", "pirates");
            tag.m_128405_("Count", count);
            // The reward scales with the head count plus a random bonus in thousands, e.g. count 3
            // and a bonus draw of 2 give 7000·3 + 2000 = 23000 belly.
            tag.m_128356_("Reward", 7000L * count + r.m_188503_(4) * 1000L);
            tag.m_128405_("Coins", 2);
            return tag;
        }
        // A roll below 18 that skipped the hunt also lands here, and an errand with no suitable
        // target falls through to fishing, because any roll below 40 is also below 55.
        if (roll < 40) { // errands to another townsperson
            TownsfolkEntity target = pickTarget(level, npc);
            if (target != null) {
                // Rolls 18–29 become deliveries and 30–39 talk errands; the target's name is
                // stored as serialized JSON so name can rebuild it later.
                boolean deliver = roll < 30;
                tag.m_128359_("Type", deliver ? "deliver" : "talk");
                tag.m_128362_("Target", target.m_20148_());
                tag.m_128359_("TargetName", Component.Serializer.m_130703_(target.m_5446_()));
                // Deliveries pay 3000 plus a random bonus in thousands and one coin; talk errands
                // pay 1500 plus a bonus in steps of 500 and no coins.
                tag.m_128356_("Reward", deliver ? 3000L + r.m_188503_(4) * 1000L : 1500L + r.m_188503_(3) * 500L);
                tag.m_128405_("Coins", deliver ? 1 : 0);
                return tag;
            }
        }
        if (roll < 55) { // fish jobs
            int count = 3 + r.m_188503_(4);
            tag.m_128359_("Type", "fish");
            tag.m_128405_("Count", count);
            // The pay is linear in the quota, e.g. 4 fish give 2000 + 1500·4 = 8000 belly.
            tag.m_128356_("Reward", 2000L + 1500L * count);
            tag.m_128405_("Coins", r.m_188503_(2));
            return tag;
        }
        List<Want> pool = new ArrayList<>(List.of(COMMON));
        Want[] local = wants(npc.culture());
        // Local wants are added twice, so each one weighs double a common entry; with WATER_7's 3
        // entries the pool has 16, and iron ingot, which is in both lists, weighs three.
        for (int i = 0; i < 2; i++) pool.addAll(List.of(local)); // bias: each culture asks its own stuff
        Want want = pool.get(r.m_188503_(pool.size()));
        Item item = Good.item(want.id());
        // If Good.item resolves the id to that one specific item and the id is not paper itself,
        // the want counts as unresolved and no offer is made.
        if (item == Items.f_42516_ && !want.id().equals("minecraft:paper")) return null;
        // count falls between min and max inclusive; e.g. oak logs at 10 pay 300·10 + 1000 = 4000
        // belly.
        int count = want.min() + r.m_188503_(want.max() - want.min() + 1);
        tag.m_128359_("Type", "fetch");
        tag.m_128359_("Item", want.id());
        tag.m_128405_("Count", count);
        tag.m_128356_("Reward", (long) want.each() * count + 1000L);
        tag.m_128405_("Coins", r.m_188503_(3) == 0 ? 1 : 0);
        return tag;
    }

    /** Someone else of this island, to send the player's errands after. */
    @Nullable
    private static TownsfolkEntity pickTarget(ServerLevel level, TownsfolkEntity npc) {
        // Candidates are other townsfolk from the giver's island, inside npc.area(96), passing
        // m_6084_, and with an m_20280_ value to the giver above 400, so the giver never sends the
        // player to itself or to someone standing next to it.
        List<TownsfolkEntity> list = level.m_6443_(TownsfolkEntity.class, npc.area(96),
                e -> e != npc && e.m_6084_() && e.island().equals(npc.island())
                        && e.m_20280_(npc) > 400D);
        return list.isEmpty() ? null : list.get(npc.m_217043_().m_188503_(list.size()));
    }

    /**
     * Looks up the mineminenomi:pirate_grunt entity type in the Forge registry, giving null when
     * that id is not registered.
     */
    @Nullable
    private static EntityType<?> pirateType() {
        ResourceLocation id = new ResourceLocation("mineminenomi", "pirate_grunt");
        return ForgeRegistries.ENTITY_TYPES.containsKey(id) ? ForgeRegistries.ENTITY_TYPES.getValue(id) : null;
    }

    /**
     * Reads the player's KEY compound, nested under the persisted NBT tag of the player's data.
     */
    private static CompoundTag data(Player player) {
        CompoundTag persisted = player.getPersistentData().m_128469_(Player.PERSISTED_NBT_TAG);
        return persisted.m_128469_(KEY);
    }

    /**
     * Puts the KEY compound and the persisted compound back under their keys, so edits made to a
     * compound from data are stored even if neither was attached before.
     */
    private static void save(Player player, CompoundTag data) {
        CompoundTag root = player.getPersistentData();
        CompoundTag persisted = root.m_128469_(Player.PERSISTED_NBT_TAG);
        persisted.m_128365_(KEY, data);
        root.m_128365_(Player.PERSISTED_NBT_TAG, persisted);
    }

    /**
     * Never null; an empty compound means the player holds no request, and callers test that with
     * m_128456_.
     */
    public static CompoundTag active(Player player) {
        return data(player).m_128469_("Active");
    }

    /** Saves and syncs the request to the client (null active clears it). */
    private static void setActive(Player player, @Nullable CompoundTag active) {
        CompoundTag data = data(player);
        // Removing the key clears the request; the whole KEY compound is then saved so Prompt and
        // Done survive.
        if (active == null) data.m_128473_("Active");
        else data.m_128365_("Active", active);
        save(player, data);
        if (player instanceof ServerPlayer sp) syncToClient(sp);
    }

    /**
     * Sends the active request to the client, together with the role of the
     * current campaign step when the campaign is enabled.
     */
    public static void syncToClient(ServerPlayer player) {
        // The client always gets the active tag (possibly empty) plus the campaign role id;
        // storyRole stays empty and storyReady false when the campaign is off or its step has no
        // role.
        CompoundTag active = active(player);
        String storyRole = "";
        boolean storyReady = false;
        if (Campaign.enabled()) {
            CampaignQuests.Step step = Campaign.activeStep(player);
            if (step != null && step.role() != null) {
                storyRole = step.role().getId();
                storyReady = true;
            }
        }
        StoryNetwork.sendTo(player, new StoryNetwork.SyncClientQuest(active, storyRole, storyReady));
    }

    /** Returns true when the talk was consumed by a request. */
    public static boolean interact(ServerPlayer player, TownsfolkEntity npc) {
        // A stale request is cleared by expired (which also removes its pirates and parcels), and
        // the talk then goes on as if the player held none.
        CompoundTag active = active(player);
        if (!active.m_128456_() && expired(player, active)) active = new CompoundTag();
        UUID id = npc.m_20148_();
        if (!active.m_128456_()) {
            String type = active.m_128461_("Type");
            // The target check runs before the giver check; errand targets always differ from the
            // giver, so the two never compete.
            if (active.m_128403_("Target") && active.m_128342_("Target").equals(id))
                return arriveAtTarget(player, npc, active, type);
            if (active.m_128403_("Giver") && active.m_128342_("Giver").equals(id)) {
                // Sneaking at the giver abandons the request instead of turning it in.
                if (player.m_6144_()) {
                    abandon(player, active);
                    npc.say(Component.m_237115_("roadtolaughtale.life.request.abandon_line"), 50);
                    return true;
                }
                return turnIn(player, npc, active, type);
            }
            // The player already holds a request elsewhere and this townsperson has an offer, so
            // the talk is used up telling them to finish theirs first.
            if (npc.hasRequest()) { // gated behind finishing yours
                npc.say(Component.m_237115_("roadtolaughtale.life.request.later"), 50);
                player.m_5661_(Component.m_237115_("roadtolaughtale.life.request.one_at_a_time")
                        .m_130940_(ChatFormatting.YELLOW), true);
                return true;
            }
            return false; // chatter for the normal talk
        }
        CompoundTag offer = npc.request();
        if (offer == null) return false;
        // The first talk is a prompt; a second talk to the same townsperson soon after accepts it
        CompoundTag data = data(player);
        long now = player.m_9236_().m_46467_();
        // The prompt only accepts when it names this townsperson and is at most PROMPT_WINDOW old;
        // e.g. a first talk at time 1000 accepts on a second talk at 1150, but at 1250 it
        // re-prompts and restarts the window.
        if (data.m_128403_("Prompt") && data.m_128342_("Prompt").equals(id)
                && now - data.m_128454_("PromptTime") <= PROMPT_WINDOW) {
            // The prompt is cleared and saved before accept so the next talk cannot accept twice.
            data.m_128473_("Prompt");
            save(player, data);
            accept(player, npc, offer);
            return true;
        }
        // Talking to a different townsperson overwrites the prompt, so only the latest offer can
        // be accepted.
        data.m_128362_("Prompt", id);
        data.m_128356_("PromptTime", now);
        save(player, data);
        describe(player, npc, offer, true);
        return true;
    }

    /**
     * Builds the localized one-line task text from the offer's Type, used by describe and, for
     * progress, by turnIn; an unknown type shows "?".
     */
    private static Component describeLine(CompoundTag offer) {
        return switch (offer.m_128461_("Type")) {
            // Fetch text shows the count and the display name of a stack of the wanted item.
            case "fetch" -> Component.m_237110_("roadtolaughtale.life.request.fetch",
                    offer.m_128451_("Count"),
                    new ItemStack(Good.item(offer.m_128461_("Item"))).m_41786_());
            case "fish" -> Component.m_237110_("roadtolaughtale.life.request.fish", offer.m_128451_("Count"));
            case "deliver" -> Component.m_237110_("roadtolaughtale.life.request.deliver", name(offer, "TargetName"));
            case "talk" -> Component.m_237110_("roadtolaughtale.life.request.talk", name(offer, "TargetName"));
            case "pirates" -> Component.m_237110_("roadtolaughtale.life.request.pirates", offer.m_128451_("Count"));
            default -> Component.m_237113_("?");
        };
    }

    /**
     * The townsperson speaks the line, and the player gets it in chat as a gold "[name] " prefix
     * and white text, then the reward in gray, plus the accept hint when prompt is set.
     */
    private static void describe(ServerPlayer player, TownsfolkEntity npc, CompoundTag offer, boolean prompt) {
        Component line = describeLine(offer);
        npc.say(line, 80);
        npc.setAction(1, 60);
        MutableComponent msg = Component.m_237113_("[").m_7220_(npc.m_5446_()).m_130946_("] ")
                .m_130940_(ChatFormatting.GOLD)
                .m_7220_(line.m_6881_().m_130940_(ChatFormatting.WHITE));
        player.m_213846_(msg);
        player.m_213846_(Component.m_237110_("roadtolaughtale.life.request.reward", reward(offer))
                .m_130940_(ChatFormatting.GRAY));
        if (prompt) player.m_213846_(Component.m_237115_("roadtolaughtale.life.request.accept_hint")
                .m_130940_(ChatFormatting.YELLOW));
    }

    /**
     * Formats the belly with grouping, e.g. 23000 as "23,000" under an English locale, and picks
     * the coin variant only when Coins is positive.
     */
    private static Component reward(CompoundTag offer) {
        int coins = offer.m_128451_("Coins");
        String belly = String.format("%,d", offer.m_128454_("Reward"));
        return coins > 0
                ? Component.m_237110_("roadtolaughtale.life.request.reward_coins", belly, coins)
                : Component.m_237110_("roadtolaughtale.life.request.reward_belly", belly);
    }

    /**
     * Rebuilds a name stored as serialized JSON; a parse failure or null result falls back to the
     * generic townsfolk translation.
     */
    private static Component name(CompoundTag tag, String key) {
        try {
            Component c = Component.Serializer.m_130701_(tag.m_128461_(key));
            if (c != null) return c;
        } catch (RuntimeException ignored) {
        }
        return Component.m_237115_("entity.roadtolaughtale.townsfolk");
    }

    private static void accept(ServerPlayer player, TownsfolkEntity npc, CompoundTag offer) {
        // Turns the offer into the active request by adding giver data, the Expires time and a
        // zero Progress.
        CompoundTag active = offer.m_6426_();
        String type = active.m_128461_("Type");
        active.m_128362_("Giver", npc.m_20148_());
        active.m_128359_("GiverName", Component.Serializer.m_130703_(npc.m_5446_()));
        active.m_128359_("Island", npc.island());
        active.m_128356_("Expires", player.m_9236_().m_46467_() + DURATION);
        active.m_128405_("Progress", 0);
        if ("deliver".equals(type)) {
            // The parcel is tied to the target's UUID, which turnIn, arriveAtTarget and cleanup
            // match against.
            ItemStack parcel = ParcelItem.create(active.m_128342_("Target"), name(active, "TargetName"));
            // When the inventory call returns false, the parcel goes through the fallback call
            // instead.
            if (!player.m_150109_().m_36054_(parcel)) player.m_36176_(parcel, false);
        }
        if ("pirates".equals(type)) {
            ListTag spawned = spawnPirates(player, npc, active.m_128451_("Count"));
            // If no pirate could be placed, nothing is saved and the townsperson keeps its offer,
            // so the player can try again.
            if (spawned.isEmpty()) {
                player.m_5661_(Component.m_237115_("roadtolaughtale.life.request.no_room").m_130940_(ChatFormatting.RED), true);
                return;
            }
            active.m_128365_("Pirates", spawned);
            // The quota becomes the number actually spawned, e.g. 2 out of 3 requested gives a
            // quota of 2, so the hunt stays completable.
            active.m_128405_("Count", spawned.size());
            player.m_213846_(Component.m_237115_("roadtolaughtale.life.request.pirates_here")
                    .m_130940_(ChatFormatting.RED));
        }
        // The request is saved before the offer is cleared from the townsperson.
        setActive(player, active);
        npc.setRequest(null);
        npc.say(Component.m_237115_("roadtolaughtale.life.request.thanks_accept"), 50);
        npc.setAction(6, 30);
        player.m_213846_(Component.m_237115_("roadtolaughtale.life.request.accepted").m_130940_(ChatFormatting.GREEN));
        player.m_9236_().m_5594_(null, npc.m_20183_(), SoundEvents.f_12509_, SoundSource.NEUTRAL, 0.5F, 1.3F);
    }

    /**
     * Places up to count bounty pirates around the giver and returns their UUIDs; the list may be
     * shorter than count, or empty.
     */
    private static ListTag spawnPirates(ServerPlayer player, TownsfolkEntity npc, int count) {
        ListTag result = new ListTag();
        EntityType<?> type = pirateType();
        if (type == null || !(npc.m_9236_() instanceof ServerLevel level)) return result;
        RandomSource r = npc.m_217043_();
        // tries grows every pass but i only on a spawn, so bad spots can use up the 24 attempts
        // and leave the hunt short.
        for (int i = 0, tries = 0; i < count && tries < 24; tries++) {
            // a is a random angle and d a distance of 18 plus a random extra up to 8, giving a
            // ring around the giver at its height.
            double a = r.m_188500_() * Math.PI * 2, d = 18 + r.m_188500_() * 8;
            BlockPos hint = new BlockPos((int) Math.floor(npc.m_20185_() + Math.cos(a) * d), npc.m_146904_(),
                    (int) Math.floor(npc.m_20189_() + Math.sin(a) * d));
            // Positions that fail Spots.ticking or have no standable spot nearby are skipped and
            // use an attempt.
            if (!Spots.ticking(level, hint)) continue;
            BlockPos spot = Spots.standable(level, hint.m_123341_(), hint.m_123342_(), hint.m_123343_(), 2, 8);
            if (spot == null) continue;
            Entity entity = type.m_20615_(level);
            // If the type cannot create an entity, no later attempt will either, so the pirates
            // placed so far are returned.
            if (entity == null) return result;
            entity.m_7678_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5,
                    r.m_188501_() * 360F, 0F);
            if (entity instanceof Mob mob) {
                mob.m_6518_(level, level.m_6436_(spot), MobSpawnType.EVENT, null, null);
                mob.m_21530_();
                mob.m_6710_(player); // they WANT the one who took the hunt
            }
            // The owner's UUID in the entity data is what onBountyDeath reads to credit the kill.
            entity.getPersistentData().m_128362_(BOUNTY_TAG, player.m_20148_());
            level.m_7967_(entity);
            // The UUID is kept as an int-array tag, which cleanup later reads back to remove
            // survivors.
            result.add(NbtUtils.m_129226_(entity.m_20148_()));
            i++;
        }
        return result;
    }

    /**
     * Handles a talk to the giver; it always returns true, because a giver talk is never passed on
     * to normal chatter.
     */
    private static boolean turnIn(ServerPlayer player, TownsfolkEntity npc, CompoundTag active, String type) {
        int count = active.m_128451_("Count");
        int progress = active.m_128451_("Progress");
        switch (type) {
            case "fetch" -> {
                Item item = Good.item(active.m_128461_("Item"));
                int have = player.m_150109_().m_18947_(item);
                // Too few items shows progress, e.g. 7 of 10, unless the player has the f_35937_
                // ability flag set, in which case the quota is taken as met.
                if (have < count && !player.m_150110_().f_35937_) {
                    progress(player, npc, active, have, count);
                    return true;
                }
                // Takes only up to the quota, so extra items stay with the player.
                removeItems(player, item, count);
                complete(player, npc, active);
            }
            case "fish", "pirates" -> {
                // Progress is filled in by onFished and onBountyDeath; the giver only checks it
                // against Count.
                if (progress >= count) complete(player, npc, active);
                else progress(player, npc, active, progress, count);
            }
            default -> { // errands: point the player at the target, replacing a lost parcel
                if ("deliver".equals(type)) {
                    boolean hasParcel = false;
                    // With no Target stored, any parcel counts as the player's parcel.
                    UUID target = active.m_128403_("Target") ? active.m_128342_("Target") : null;
                    for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                        ItemStack stack = player.m_150109_().m_8020_(i);
                        if (stack.m_150930_(LifeRegistry.PARCEL.get())
                                && (target == null || target.equals(ParcelItem.target(stack)))) {
                            hasParcel = true;
                            break;
                        }
                    }
                    // A missing parcel is reissued, and the talk ends there without the go_see
                    // hint.
                    if (!hasParcel) {
                        ItemStack parcel = ParcelItem.create(active.m_128342_("Target"),
                                name(active, "TargetName"));
                        if (!player.m_150109_().m_36054_(parcel)) player.m_36176_(parcel, false);
                        npc.say(Component.m_237115_("roadtolaughtale.life.request.parcel_lost_replaced"), 60);
                        player.m_213846_(Component.m_237115_("roadtolaughtale.life.request.parcel_lost_replaced")
                                .m_130940_(ChatFormatting.GOLD));
                        return true;
                    }
                }
                npc.say(Component.m_237110_("roadtolaughtale.life.request.go_see", name(active, "TargetName")), 60);
                player.m_5661_(Component.m_237110_("roadtolaughtale.life.request.go_see", name(active, "TargetName"))
                        .m_130940_(ChatFormatting.YELLOW), true);
            }
        }
        return true;
    }

    /**
     * Returns true when this target talk belonged to the request; types without a target answer
     * false.
     */
    private static boolean arriveAtTarget(ServerPlayer player, TownsfolkEntity npc, CompoundTag active, String type) {
        if ("deliver".equals(type)) {
            UUID target = npc.m_20148_();
            for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                // Only a parcel addressed to this townsperson counts, and exactly one is taken
                // from its stack.
                if (stack.m_150930_(LifeRegistry.PARCEL.get()) && target.equals(ParcelItem.target(stack))) {
                    stack.m_41774_(1);
                    npc.say(Component.m_237115_("roadtolaughtale.life.request.parcel_received"), 60);
                    complete(player, npc, active);
                    return true;
                }
            }
            // Without the parcel the talk is still used up, so the player gets a hint instead of
            // normal chatter.
            npc.say(Component.m_237115_("roadtolaughtale.life.request.where_parcel"), 50);
            return true;
        }
        if ("talk".equals(type)) {
            npc.say(Component.m_237110_("roadtolaughtale.life.request.message_received",
                    name(active, "GiverName")), 70);
            // complete runs with the target as the townsperson, so the deed credit, sound and
            // thanks go to the target, not the giver.
            complete(player, npc, active);
            return true;
        }
        return false;
    }

    /**
     * Shows have out of count in the action bar, with the task line for context.
     */
    private static void progress(ServerPlayer player, TownsfolkEntity npc, CompoundTag active, int have, int count) {
        npc.say(Component.m_237115_("roadtolaughtale.life.request.not_yet"), 40);
        player.m_5661_(Component.m_237110_("roadtolaughtale.life.request.progress",
                describeLine(active), have, count).m_130940_(ChatFormatting.YELLOW), true);
    }

    /** Takes up to the quota's count of that item from the inventory. */
    private static void removeItems(ServerPlayer player, Item item, int count) {
        // Walks the slots in order, taking from each matching stack until the quota is filled or
        // the slots run out.
        int left = count;
        for (int i = 0; i < player.m_150109_().m_6643_() && left > 0; i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_150930_(item)) {
                int take = Math.min(left, stack.m_41613_());
                stack.m_41774_(take);
                // For these two items one empty container is handed back per unit taken, e.g.
                // taking 1 returns 1.
                if (item == Items.f_42447_
                        || item == Items.f_42455_) { // hand back the empty buckets
                    ItemStack bucket = new ItemStack(Items.f_42446_, take);
                    if (!player.m_150109_().m_36054_(bucket)) player.m_36176_(bucket, false);
                }
                left -= take;
            }
        }
    }

    /**
     * Pays out, clears the request, counts it in Done and triggers the townsperson's thanks and
     * Tales.tell.
     */
    private static void complete(ServerPlayer player, TownsfolkEntity npc, CompoundTag active) {
        IslandDeeds.onHelped(player, npc);
        long belly = active.m_128454_("Reward");
        int coins = active.m_128451_("Coins");
        boolean paid = Berries.give(player, belly);
        // When Berries.give fails, belly turns into coins at one per 1000 with a floor of one,
        // e.g. 4000 belly and 1 coin give 5 coins.
        if (!paid) coins += (int) Math.max(1, belly / 1000); // belly couldn't be paid: pay in coins instead
        if (coins > 0) {
            ItemStack stack = LifeTrades.coins(coins);
            if (!player.m_150109_().m_36054_(stack)) player.m_36176_(stack, false);
        }
        // The active request is cleared and saved first; data is then read back so the Done
        // increment keeps that removal.
        setActive(player, null);
        CompoundTag data = data(player);
        data.m_128405_("Done", data.m_128451_("Done") + 1);
        save(player, data);
        npc.setAction(6, 40);
        // The generic thanks only plays if the townsperson is not already speaking, such as a
        // parcel_received line from arriveAtTarget.
        if (npc.speech() == null) npc.say(Component.m_237115_("roadtolaughtale.life.request.thanks_done"), 60);
        player.m_9236_().m_5594_(null, npc.m_20183_(), SoundEvents.f_12275_, SoundSource.NEUTRAL, 0.5F, 1.4F);
        player.m_213846_(Component.m_237110_("roadtolaughtale.life.request.done", reward(active))
                .m_130940_(ChatFormatting.GREEN));
        Tales.tell(player, npc);
    }

    /**
     * Abandoning also removes the request's pirates and parcels, so nothing of it outlives the
     * request.
     */
    private static void abandon(ServerPlayer player, CompoundTag active) {
        cleanup(player, active);
        setActive(player, null);
        player.m_213846_(Component.m_237115_("roadtolaughtale.life.request.abandoned").m_130940_(ChatFormatting.GRAY));
    }

    /** Removes the request's surviving pirates and its undelivered parcels. */
    private static void cleanup(ServerPlayer player, CompoundTag active) {
        // Pirates are only removed when the list exists and the player is in a ServerLevel; ids
        // that no longer resolve, or whose entity fails m_6084_, are skipped.
        if (active.m_128425_("Pirates", Tag.TAG_LIST) && player.m_9236_() instanceof ServerLevel level) {
            for (Tag t : active.m_128437_("Pirates", Tag.TAG_INT_ARRAY)) {
                Entity e = level.m_8791_(NbtUtils.m_129233_(t));
                if (e != null && e.m_6084_()) e.m_146870_();
            }
        }
        if (active.m_128403_("Target")) {
            UUID target = active.m_128342_("Target");
            // One parcel is taken from every matching stack, so each parcel addressed to this
            // target goes.
            for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
                ItemStack stack = player.m_150109_().m_8020_(i);
                if (stack.m_150930_(LifeRegistry.PARCEL.get()) && target.equals(ParcelItem.target(stack)))
                    stack.m_41774_(1);
            }
        }
    }

    /**
     * Expiry is lazy: it only runs when interact or tickPlayer checks it; e.g. a request accepted
     * at 5000 expires at 29000 and is cleared from 29001 on.
     */
    private static boolean expired(ServerPlayer player, CompoundTag active) {
        if (player.m_9236_().m_46467_() <= active.m_128454_("Expires")) return false;
        cleanup(player, active);
        setActive(player, null);
        player.m_213846_(Component.m_237115_("roadtolaughtale.life.request.expired").m_130940_(ChatFormatting.GRAY));
        return true;
    }

    /**
     * Only non-empty requests are checked, so a missing Expires never reads as zero here.
     */
    public static void tickPlayer(ServerPlayer player) {
        CompoundTag active = active(player);
        if (!active.m_128456_()) expired(player, active);
    }

    /** Fish-quota progress from a fishing catch. */
    public static void onFished(ServerPlayer player, List<ItemStack> drops) {
        CompoundTag active = active(player);
        if (!"fish".equals(active.m_128461_("Type"))) return;
        int fish = 0;
        for (ItemStack stack : drops) if (stack.m_204117_(ItemTags.f_13156_)) fish += stack.m_41613_();
        if (fish <= 0) return;
        // Progress is capped at Count, e.g. a quota of 5 with 4 done and a catch of 2 stays at 5.
        int progress = Math.min(active.m_128451_("Count"), active.m_128451_("Progress") + fish);
        active.m_128405_("Progress", progress);
        setActive(player, active);
        player.m_5661_(Component.m_237110_("roadtolaughtale.life.request.fish_progress",
                progress, active.m_128451_("Count"), name(active, "GiverName"))
                .m_130940_(ChatFormatting.AQUA), true);
    }

    /** Bounty kills count for the owner's hunt, no matter who scored the blow. */
    public static void onBountyDeath(ServerLevel level, LivingEntity victim) {
        // Credits the player named in the bounty tag, whoever killed the pirate; owners who are
        // offline or no longer hunting are ignored.
        UUID owner = victim.getPersistentData().m_128342_(BOUNTY_TAG);
        ServerPlayer player = level.m_7654_().m_6846_().m_11259_(owner);
        if (player == null) return;
        CompoundTag active = active(player);
        if (!"pirates".equals(active.m_128461_("Type"))) return;
        // Each death adds one, capped at Count, so extra kills can't push Progress past the quota.
        int progress = Math.min(active.m_128451_("Count"), active.m_128451_("Progress") + 1);
        active.m_128405_("Progress", progress);
        setActive(player, active);
        player.m_5661_(Component.m_237110_("roadtolaughtale.life.request.pirate_down",
                progress, active.m_128451_("Count"), name(active, "GiverName"))
                .m_130940_(ChatFormatting.AQUA), true);
    }
}
