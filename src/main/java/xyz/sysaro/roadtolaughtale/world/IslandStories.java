/*
 * Keeps a fixed, insertion-ordered table of island stories, each a short list of steps, and tracks
 * each player's progress in one compound tag per island under the player's persistent data. A
 * periodic player tick works out the player's current story place, opens the story on the first
 * visit and polls the SEE, TALE and CAPTAIN steps. Kill, fishing, help and trade events feed
 * FIGHT, FISH, HELP and TRADE into advance. advance counts only once a story is marked Told, and
 * only for the current step's kind. Finishing the last step marks the story Done, pays Berries,
 * then runs the pirate epilogue and the sea-completion check.
 */
package xyz.sysaro.roadtolaughtale.world;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.life.Berries;

/**
 * Island story arcs. Each island with a story asks a short series of steps of the player: see a sight,
 * fight, fish, help or trade with the townsfolk, hear a tale, beat the local captain. Finishing an island's
 * story pays Berries and sets off a pirate epilogue; finishing every story of a sea pays a sea reward.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class IslandStories {
    /**
     * Static holder with no instances.
     */
    private IslandStories() {
    }

    /** The kinds of steps a story can ask of the player. */
    public enum Kind { SEE, FIGHT, FISH, HELP, TRADE, TALE, CAPTAIN }

    /** One step of a story. {@code who} is only used by {@link Kind#CAPTAIN}. */
    public record Step(Kind kind, int count, String who) { }

    /** place id → its steps, in order. Kept in insertion order. */
    private static final Map<String, Step[]> STORIES = new LinkedHashMap<>();
    /** Stories whose steps use the shared step texts instead of their own. */
    private static final java.util.Set<String> GENERIC = new java.util.HashSet<>();

    static {
        // Each id should appear once, because story puts into the map and a repeated id would
        // replace the earlier steps.
        story("starter_east_blue", help(1), fish(3), fight(4));
        story("shells_town", tale(), fight(4), captain("morgan"));
        story("organ_islands", help(2), fight(5), captain("buggy"));
        story("gecko_islands", tale(), fight(5), captain("kuro"));
        story("baratie", fish(5), trade(), captain("don_krieg"));
        story("conomi_islands", tale(), help(2), captain("arlong"));
        story("polestar_islands", see(), trade(), captain("smoker"));
        story("reverse_mountain", see(), tale(), fish(4));
        story("cactus_island", see(), fight(6), captain("mr_5"));
        story("little_garden", see(), fight(5), captain("mr_3"));
        story("drum", see(), help(2), captain("wapol"));
        story("jaya", tale(), fish(4), captain("bellamy"));
        story("thriller_bark", fight(8), tale(), captain("gecko_moria"));
        story("alabasta", help(2), fight(6), captain("crocodile"));
    }

    static {
        // Static initializers run in source order, so these stories follow the first block when
        // STORIES is iterated.
        story("skypiea", tale(), fight(5), captain("eneru"));
        story("fishman_island", trade(), help(2), captain("hody_jones"));
        story("punk_hazard", fight(6), tale(), captain("caesar_clown"));
        story("dressrosa", see(), help(2), captain("doflamingo"));
        story("egghead", see(), trade(), captain("s_bear"));
    }

    // Islands without their own story texts, using the shared step texts.

    static {
        // These go through generic, so stepText builds their lines from the shared per-kind keys
        // instead of numbered per-island keys.
        generic("long_ring_long_land", see(), help(1), captain("foxy"));
        generic("kuraigana", tale(), fight(6), captain("humandrill_king"));
        generic("amazon_lily", tale(), trade(), help(2));
        generic("baltigo", tale(), help(2), fight(4));
        generic("flevance", tale(), see(), help(2));
        generic("nether_gateway", see(), fight(6), captain("magellan"));
        generic("marineford", see(), tale(), captain("onigumo"));
        generic("hachinosu", see(), fight(8), captain("vasco_shot"));
        generic("fort_east", tale(), help(2), captain("nezumi"));
        generic("skull_cove", see(), fight(5), captain("redbeard"));
        generic("g8_navarone", see(), trade(), captain("jonathan"));
        generic("rusukaina", see(), fish(4), fight(8));
        generic("tortuga_haven", trade(), fight(6), captain("iron_turtle"));
        generic("karakuri", see(), help(2), trade());
        generic("g5_base", tale(), fight(6), captain("vergo"));
        generic("raijin", see(), fish(3), fight(6));
        generic("lvneel", tale(), help(2), see());
        generic("spider_miles", see(), fight(6), trade());
        generic("kano", tale(), trade(), fight(5));
        generic("toroa", fish(4), help(2), trade());
        generic("baterilla", tale(), see(), help(2));
        generic("karate_island", see(), fight(8), help(1));
        generic("torino", see(), help(2), fish(3));
        generic("shimotsuki_village", tale(), fight(5), see());
        generic("tequila_wolf", tale(), help(3), fight(5));
        generic("kamabakka", see(), help(2), trade());
        generic("sphinx", tale(), fish(3), help(2));
        generic("god_valley", see(), tale(), fight(8));
        generic("swallow_island", tale(), fish(4), help(1));
        generic("rubeck_island", trade(), help(2), fight(4));
        generic("ilisia", see(), help(2), trade());
        generic("las_camp", trade(), fight(5), help(1));
        generic("briss", tale(), see(), help(2));
        generic("centaurea", see(), fish(3), trade());
    }

    /** A story told with the shared step texts instead of its own. */
    private static void generic(String place, Step... steps) {
        // Marking the place before storing it is harmless either way; both sets are only read
        // after class initialisation.
        GENERIC.add(place);
        story(place, steps);
    }

    private static void story(String place, Step... steps) {
        STORIES.put(place, steps);
    }

    /**
     * Single-action steps (see, trade, tale, captain) always have count 1, and only captain fills
     * `who`; the other helpers take the count as given.
     */
    private static Step see() {
        return new Step(Kind.SEE, 1, "");
    }

    private static Step fight(int n) {
        return new Step(Kind.FIGHT, n, "");
    }

    private static Step fish(int n) {
        return new Step(Kind.FISH, n, "");
    }

    private static Step help(int n) {
        return new Step(Kind.HELP, n, "");
    }

    private static Step trade() {
        return new Step(Kind.TRADE, 1, "");
    }

    private static Step tale() {
        return new Step(Kind.TALE, 1, "");
    }

    private static Step captain(String id) {
        return new Step(Kind.CAPTAIN, 1, id);
    }

    /** Every story. Read-only. */
    public static Map<String, Step[]> all() {
        return Collections.unmodifiableMap(STORIES);
    }

    // ===== Where the player is, story-wise =====

    /**
     * The place id to credit the player with right now, including story islands that have no site,
     * or null when the player is at no story place.
     */
    @Nullable
    public static String placeAt(ServerPlayer player) {
        // Checks run in a fixed order: the two dedicated realms, then a curated site with a
        // non-empty place, then overworld procedural islands. The id returned need not be in
        // STORIES, so callers look it up and ignore misses.
        ServerLevel level = player.m_284548_();
        // Story isles with their own dimension are recognised by the dimension itself.
        if (level.m_46472_().equals(FishmanRealm.DIMENSION)) return "fishman_island";
        if (level.m_46472_().equals(SkyRealm.DIMENSION)) return "skypiea";
        // 1) curated sites
        var site = xyz.sysaro.roadtolaughtale.life.Sites.at(level, player.m_20183_());
        // A site whose place is null or empty does not end the search; it falls through to the
        // procedural checks below.
        if (site != null && site.place != null && !site.place.isEmpty()) return site.place;
        // 2) procedural islands in the overworld: Anime Islands, then story isles
        if (!level.m_46472_().equals(Level.f_46428_)) return null;
        if (AnimeIslands.exists()) {
            var anime = AnimeIslands.at(level, player.m_146903_(), player.m_146907_());
            if (anime != null) return anime.def().id();
        }
        // Story isles are only checked once their layout is generated; otherwise the result is
        // null.
        var story = xyz.sysaro.roadtolaughtale.world.features.StoryIslandLayout.generated()
                ? xyz.sysaro.roadtolaughtale.world.features.StoryIslandLayout.at(level, player.m_146903_(), player.m_146907_())
                : null;
        return story == null ? null : story.island().getId();
    }

    // ===== Progress =====

    private static CompoundTag progress(ServerPlayer p, String place) {
        // A new player may have none of these tags, so every caller that changes the returned tag
        // also calls save, which writes each level of the path back in.
        return p.getPersistentData().m_128469_("PlayerPersisted").m_128469_("RoadToLaughTaleIslandStories").m_128469_(place);
    }

    private static void save(ServerPlayer p, String place, CompoundTag t) {
        // Writing the island tag, then the stories tag, then PlayerPersisted back into their
        // parents keeps the whole chain linked even when any level was newly created by progress.
        CompoundTag root = p.getPersistentData();
        CompoundTag persisted = root.m_128469_("PlayerPersisted");
        CompoundTag all = persisted.m_128469_("RoadToLaughTaleIslandStories");
        all.m_128365_(place, t);
        persisted.m_128365_("RoadToLaughTaleIslandStories", all);
        root.m_128365_("PlayerPersisted", persisted);
    }

    public static java.util.Set<String> ids() {
        return Collections.unmodifiableSet(STORIES.keySet());
    }

    @Nullable
    public static Step[] steps(String place) {
        // Null for any id that was never registered.
        return STORIES.get(place);
    }

    /**
     * A call with only a place resolves to this query rather than the varargs registrar, because
     * Java prefers the non-varargs overload.
     */
    public static boolean generic(String place) {
        return GENERIC.contains(place);
    }

    /** Whether the player has finished this island's story. */
    public static boolean finished(ServerPlayer p, String place) {
        // A missing Done key reads as false, so untouched islands count as unfinished.
        return progress(p, place).m_128471_("Done");
    }

    // ===== Presentation =====

    private static net.minecraft.network.chat.Component title(String place) {
        return net.minecraft.network.chat.Component.m_237115_("roadtolaughtale.tale_quest." + place + ".title");
    }

    /**
     * Own-text stories use a 1-based per-step key, e.g. index 0 gives ".step1". Generic stories
     * use a kind key, e.g. FISH gives ".step.fish", or the captain key with the boss's name filled
     * in.
     */
    private static net.minecraft.network.chat.Component stepText(String place, int i, Step step, int done) {
        net.minecraft.network.chat.Component label = !GENERIC.contains(place)
                ? net.minecraft.network.chat.Component.m_237115_("roadtolaughtale.tale_quest." + place + ".step" + (i + 1))
                : step.kind() == Kind.CAPTAIN
                ? net.minecraft.network.chat.Component.m_237110_("roadtolaughtale.tale_quest.step.captain",
                net.minecraft.network.chat.Component.m_237115_("roadtolaughtale.boss." + step.who()))
                : net.minecraft.network.chat.Component.m_237115_("roadtolaughtale.tale_quest.step." + step.kind().name().toLowerCase(java.util.Locale.ROOT));
        // Only steps with a count above 1 show progress, and done is clamped: fish(3) with done 5
        // shows 3 of 3.
        return step.count() > 1
                ? net.minecraft.network.chat.Component.m_237110_("roadtolaughtale.tale_quest.counted", label,
                Math.min(done, step.count()), step.count())
                : label;
    }

    /** Current step line, or null for unknown islands. */
    @Nullable
    public static net.minecraft.network.chat.Component describe(ServerPlayer p, String place) {
        Step[] steps = STORIES.get(place);
        if (steps == null) return null;
        CompoundTag t = progress(p, place);
        if (t.m_128471_("Done"))
            return net.minecraft.network.chat.Component.m_237110_("roadtolaughtale.tale_quest.done", title(place))
                    .m_130940_(net.minecraft.ChatFormatting.DARK_GREEN);
        // The step index is clamped to the last step, so a Step of 3 in a three-step story still
        // shows step 3 of 3. Told is not checked, so an unopened story shows step 1.
        int i = Math.min(t.m_128451_("Step"), steps.length - 1);
        return net.minecraft.network.chat.Component.m_237110_("roadtolaughtale.tale_quest.current", title(place),
                        i + 1, steps.length, stepText(place, i, steps[i], t.m_128451_("Count")))
                .m_130940_(net.minecraft.ChatFormatting.WHITE);
    }

    // ===== Advance =====

    /** Progress the {@code kind} objective at {@code place}, if it is up. Closes the island when it wraps. */
    private static void advance(ServerPlayer p, @Nullable String place, Kind kind, int amount) {
        // Unknown places, finished stories and stories not yet opened by the tick handler ignore
        // all triggers.
        Step[] steps = place == null ? null : STORIES.get(place);
        if (steps == null) return;
        CompoundTag t = progress(p, place);
        if (t.m_128471_("Done") || !t.m_128471_("Told")) return;
        int i = t.m_128451_("Step");
        // An event for a kind other than the current step's is dropped, not saved up for later
        // steps.
        if (i >= steps.length || steps[i].kind() != kind) return;
        // Amounts add up across calls: fight(4) with Count 2 plus one kill gives 3, which is saved
        // and shown as 3 of 4.
        int count = t.m_128451_("Count") + amount;
        if (count < steps[i].count()) {
            t.m_128405_("Count", count);
            save(p, place, t);
            p.m_5661_(stepText(place, i, steps[i], count).m_6881_()
                    .m_130940_(net.minecraft.ChatFormatting.AQUA), true);
            return;
        }
        // Step complete.
        t.m_128405_("Step", i + 1);
        t.m_128405_("Count", 0);
        // The next-step message uses 1-based numbering, so having just finished index i means
        // announcing step i + 2.
        if (i + 1 < steps.length) {
            save(p, place, t);
            p.m_213846_(net.minecraft.network.chat.Component.m_237110_("roadtolaughtale.tale_quest.next",
                            title(place), i + 2, steps.length, stepText(place, i + 1, steps[i + 1], 0))
                    .m_130940_(net.minecraft.ChatFormatting.AQUA));
            p.m_9236_().m_5594_(null, p.m_20183_(), net.minecraft.sounds.SoundEvents.f_11871_,
                    net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.2f);
            return;
        }

        // Story complete.
        t.m_128379_("Done", true);
        save(p, place, t);
        // The reward depends on the island's sea; islands outside the overworld pay the story-isle rate.
        long reward = 60_000L;
        net.minecraft.server.level.ServerLevel lvl = p.m_284548_();
        if (lvl.m_46472_().equals(Level.f_46428_) && AnimeIslands.exists()) {
            var isl = AnimeIslands.byId(lvl, place);
            reward = isl != null ? switch (isl.def().sea()) {
                case PARADISE, ENTRANCE -> 120_000L;
                case NEW_WORLD -> 240_000L;
                default -> 60_000L;
            } : 150_000L;
        } else if (!lvl.m_46472_().equals(Level.f_46428_)) {
            reward = 150_000L;
        }
        Berries.give(p, reward);
        p.m_213846_(net.minecraft.network.chat.Component.m_237115_("roadtolaughtale.tale_quest." + place + ".outro")
                .m_130944_(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.ITALIC));
        p.m_213846_(net.minecraft.network.chat.Component.m_237110_("roadtolaughtale.tale_quest.reward",
                        title(place), reward)
                .m_130944_(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD));
        xyz.sysaro.roadtolaughtale.cinematic.ScreenFx.card(p, title(place),
                net.minecraft.network.chat.Component.m_237115_("roadtolaughtale.tale_quest.card"),
                0x7FD8F0, 130);
        xyz.sysaro.roadtolaughtale.cinematic.ScreenFx.triumph(lvl, p.m_20182_(), 10f);
        xyz.sysaro.roadtolaughtale.init.RTLAdvancements.grant(p, "story/island_story", "told");
        // Pirates come for the island once its story is told.
        epilogue(p, place);
        seaDone(p, place);
    }

    /** Pirates that must land to start an epilogue, and kills needed to end it. */
    private static final int EPILOGUE_THRESHOLD = 3;

    /**
     * After an island's story is told, a pirate squad lands near the player and targets them. Creative
     * players are skipped unless running the test.
     */
    private static void epilogue(ServerPlayer p, String place) {
        ServerLevel level = p.m_284548_();
        // The test tag is the one debugEpilogue adds for the length of its call, so it lets
        // creative players through.
        if (!level.m_46472_().equals(Level.f_46428_)
                || (p.m_7500_() && !p.m_19880_().contains("rtl_epilogue_test"))) return;
        // The squad size grows with the world era in whole steps of three: era 0 to 2 asks for 4
        // pirates, era 6 for 6.
        int spawned = Territories.squad(level, "pirates", p.m_20183_(),
                4 + WorldEra.level(level.m_7654_()) / 3, 4800);
        // Returning here leaves no Epilogue key, so onEpilogueDeath ignores any later kills for
        // this island.
        if (spawned < EPILOGUE_THRESHOLD) return;       // too few pirates landed
        // Every pirate-flagged mob within 48 blocks that is not already bound is claimed, so mobs
        // from earlier landings can join. Each is tagged "place|uuid" and set on the player.
        for (var m : level.m_6443_(net.minecraft.world.entity.Mob.class,
                p.m_20191_().m_82400_(48), e -> "pirates".equals(e.getPersistentData().m_128461_("RoadToLaughTaleFlag"))
                && !e.getPersistentData().m_128441_("RoadToLaughTaleEpilogue"))) {
            m.getPersistentData().m_128359_("RoadToLaughTaleEpilogue", place + "|" + p.m_20148_());
            m.m_6710_(p);
        }
        var t = progress(p, place);
        // Starting the counter at 0 creates the key that onEpilogueDeath requires before it counts
        // anything.
        t.m_128405_("Epilogue", 0);
        save(p, place, t);
        p.m_213846_(net.minecraft.network.chat.Component.m_237110_("roadtolaughtale.tale_quest.epilogue",
                title(place), EPILOGUE_THRESHOLD).m_130940_(net.minecraft.ChatFormatting.RED));
        level.m_5594_(null, p.m_20183_(), xyz.sysaro.roadtolaughtale.init.RTLSounds.WAR_HORN.get(),
                net.minecraft.sounds.SoundSource.HOSTILE, 32f, 1f);
    }

    /** Test run of the epilogue on the story island the player stands on. */
    public static boolean debugEpilogue(ServerPlayer p) {
        ServerLevel level = p.m_284548_();
        // Only Anime Islands in the overworld qualify, and only those with a registered story;
        // finished and unfinished stories alike can be tested.
        var anime = Level.f_46428_.equals(level.m_46472_()) && AnimeIslands.exists()
                ? AnimeIslands.at(level, p.m_146903_(), p.m_146907_()) : null;
        if (anime == null || !STORIES.containsKey(anime.def().id())) return false;
        p.m_20049_("rtl_epilogue_test");
        try {
            epilogue(p, anime.def().id());
        } finally {
            p.m_20137_("rtl_epilogue_test");
        }
        return true;
    }

    /** Each epilogue pirate killed by its target counts down; the last one pays out. */
    @SubscribeEvent
    public static void onEpilogueDeath(net.minecraftforge.event.entity.living.LivingDeathEvent event) {
        var mob = event.getEntity();
        String tag = mob.getPersistentData().m_128461_("RoadToLaughTaleEpilogue");
        if (tag.isEmpty()
                || !(event.getSource().m_7639_() instanceof ServerPlayer p)) return;
        // The split limit of 2 keeps the player id as the whole second half; the place ids
        // registered above contain no '|'.
        String[] part = tag.split("\\|", 2);
        // Only the bound player's kills count; a pirate killed by anyone else just drops its tag
        // with the body.
        if (part.length < 2 || !part[1].equals(p.m_20148_().toString())) return;
        var t = progress(p, part[0]);
        int n = t.m_128451_("Epilogue") + 1;
        // The kill is ignored if no epilogue was started or the counter already reached the
        // threshold, so extra tagged pirates pay nothing. Example: a counter of 2 gives n = 3,
        // which is saved and pays out below.
        if (!t.m_128441_("Epilogue") || t.m_128451_("Epilogue") >= EPILOGUE_THRESHOLD) return;
        t.m_128405_("Epilogue", n);
        save(p, part[0], t);
        // Below the threshold the kill is only counted and shown.
        if (n < EPILOGUE_THRESHOLD) {
            p.m_5661_(net.minecraft.network.chat.Component.m_237110_(
                    "roadtolaughtale.tale_quest.epilogue.count", n, EPILOGUE_THRESHOLD)
                    .m_130940_(net.minecraft.ChatFormatting.AQUA), true);
            return;
        }
        xyz.sysaro.roadtolaughtale.life.Berries.give(p, 40_000L);
        p.m_213846_(net.minecraft.network.chat.Component.m_237110_(
                        "roadtolaughtale.tale_quest.epilogue.done", title(part[0]), 40_000L)
                .m_130940_(net.minecraft.ChatFormatting.GOLD));
        xyz.sysaro.roadtolaughtale.cinematic.ScreenFx.triumph(p.m_284548_(), p.m_20182_(), 10f);
        Saga.mark(p, "protector");
        // Marines gain loyalty, everyone else a bounty raise.
        if (xyz.sysaro.roadtolaughtale.compat.BaseModFactions.isMarine(p))
            Career.loyal(p, 1.0, net.minecraft.network.chat.Component.m_237110_(
                    "roadtolaughtale.tale_quest.epilogue.reason", title(part[0])));
        else
            Career.raise(p, 3_000_000L, net.minecraft.network.chat.Component.m_237110_(
                    "roadtolaughtale.tale_quest.epilogue.reason", title(part[0])));
    }

    /** Pays out once every story island of the finished island's sea is done. */
    private static void seaDone(ServerPlayer p, String place) {
        // Only overworld Anime Islands belong to a sea; story isles and realm islands never
        // trigger this.
        ServerLevel level = p.m_284548_();
        if (!level.m_46472_().equals(Level.f_46428_) || !AnimeIslands.exists()) return;
        AnimeIslands.Island here = AnimeIslands.byId(level, place);
        if (here == null) return;
        int total = 0;
        // This stops at the first unfinished story island of the same sea, so it pays only when
        // this completion was the last one needed there.
        for (AnimeIslands.Island isl : AnimeIslands.all(level))
            if (isl.def().sea() == here.def().sea() && STORIES.containsKey(isl.def().id())) {
                total++;
                if (!finished(p, isl.def().id())) return;
            }
        // A sea with a single story island pays nothing extra.
        if (total < 2) return;
        var sea = net.minecraft.network.chat.Component.m_237115_("roadtolaughtale.sea." + here.def().sea().getId());
        // The reward grows with the number of stories: 4 islands give 150,000 + 4 × 50,000 =
        // 350,000.
        long reward = 150_000L + 50_000L * total;
        xyz.sysaro.roadtolaughtale.life.Berries.give(p, reward);
        xyz.sysaro.roadtolaughtale.cinematic.ScreenFx.card(p, sea,
                net.minecraft.network.chat.Component.m_237115_("roadtolaughtale.tale_quest.sea.card"),
                0xF2C14E, 140);
        p.m_213846_(net.minecraft.network.chat.Component.m_237110_(
                        "roadtolaughtale.tale_quest.sea", sea, total, reward)
                .m_130944_(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD));
        xyz.sysaro.roadtolaughtale.news.WorldEventLog.post(p.f_8924_,
                xyz.sysaro.roadtolaughtale.news.NewsEvent.custom(
                        net.minecraft.network.chat.Component.m_237110_("roadtolaughtale.tale_quest.sea.news.h",
                                p.m_7755_(), sea),
                        net.minecraft.network.chat.Component.m_237110_("roadtolaughtale.tale_quest.sea.news.b",
                                p.m_7755_(), sea, total), 55));
    }

    // ===== Triggers =====

    /** A townsperson was helped. */
    public static void onHelped(ServerPlayer p, xyz.sysaro.roadtolaughtale.life.TownsfolkEntity npc) {
        // Credits whatever story place the player stands in now, not where the townsperson lives.
        advance(p, placeAt(p), Kind.HELP, 1);
    }

    /** A townsperson was traded with. */
    public static void onTraded(ServerPlayer p, xyz.sysaro.roadtolaughtale.life.TownsfolkEntity npc) {
        advance(p, placeAt(p), Kind.TRADE, 1);
    }

    @SubscribeEvent
    public static void onDeath(net.minecraftforge.event.entity.living.LivingDeathEvent event) {
        var victim = event.getEntity();
        // Only a server player's kills count, and never the killing of another player.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer p) || victim instanceof net.minecraft.world.entity.player.Player) return;
        // What counts as a foe: hostile by nature, a faction fighter, or a boss's crew.
        var key = net.minecraftforge.registries.ForgeRegistries.ENTITY_TYPES.getKey(victim.m_6095_());
        var path = key == null ? "" : key.m_135815_();
        // Soldier names from the mineminenomi namespace count by substring, minus non-combat
        // types: "marine" counts, but "marine_trader" does not.
        boolean soldier = key != null && "mineminenomi".equals(key.m_135827_())
                && (path.contains("pirate") || path.contains("marine") || path.contains("bandit") || path.contains("pacifista"))
                && !path.contains("trader") && !path.contains("trainer");
        // A victim counts if it is an Enemy, such a soldier, or carries the boss-crew tag;
        // anything else is ignored.
        if (!(victim instanceof net.minecraft.world.entity.monster.Enemy) && !soldier
                && !victim.getPersistentData().m_128441_("RoadToLaughTaleBossCrew")) return;
        advance(p, placeAt(p), Kind.FIGHT, 1);
    }

    @SubscribeEvent
    public static void onFished(net.minecraftforge.event.entity.player.ItemFishedEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer p) || event.isCanceled()) return;
        // Each catch counts its drops, but at least 1, so an empty drop list still advances one.
        advance(p, placeAt(p), Kind.FISH, Math.max(1, event.getDrops().size()));
    }

    // ===== Story opening and location-based steps =====

    @SubscribeEvent
    public static void onPlayerTick(net.minecraftforge.event.TickEvent.PlayerTickEvent event) {
        // Runs once every 40 ticks, at tick offset 31, at the end of a server-side player tick,
        // which keeps the place lookup infrequent.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END
                || event.side != net.minecraftforge.fml.LogicalSide.SERVER
                || !(event.player instanceof ServerPlayer p) || p.f_19797_ % 40 != 31 || p.m_5833_()) return;
        String place = placeAt(p);
        Step[] steps = place == null ? null : STORIES.get(place);
        if (steps == null) return;
        var t = progress(p, place);
        if (t.m_128471_("Done")) return;
        // Told is set only here, so no event-based step counts until the player has been present
        // for one of these checks.
        if (!t.m_128471_("Told")) {
            // In the overworld the story only opens while the player is at a site.
            net.minecraft.server.level.ServerLevel lvl = p.m_284548_();
            // The realms open their story anywhere inside them; overworld places need the player
            // at a site.
            if (lvl.m_46472_().equals(Level.f_46428_)
                    && xyz.sysaro.roadtolaughtale.life.Sites.at(lvl, p.m_20183_()) == null) return;
            t.m_128379_("Told", true);
            save(p, place, t);
            p.m_213846_(net.minecraft.network.chat.Component.m_237110_("roadtolaughtale.tale_quest.open",
                            title(place)).m_130944_(net.minecraft.ChatFormatting.GOLD, net.minecraft.ChatFormatting.BOLD));
            p.m_213846_(net.minecraft.network.chat.Component.m_237115_("roadtolaughtale.tale_quest." + place + ".intro")
                    .m_130944_(net.minecraft.ChatFormatting.GRAY, net.minecraft.ChatFormatting.ITALIC));
            p.m_213846_(net.minecraft.network.chat.Component.m_237110_("roadtolaughtale.tale_quest.next",
                            title(place), 1, steps.length, stepText(place, 0, steps[0], 0))
                    .m_130940_(net.minecraft.ChatFormatting.AQUA));
            // Returning after opening means the first step is first checked at the next poll, 40
            // ticks later.
            return;
        }
        int i = t.m_128451_("Step");
        if (i >= steps.length) return;
        Step step = steps[i];
        // These three kinds have count 1, so one true result finishes the step through advance.
        boolean done = switch (step.kind()) {
            case SEE -> IslandDeeds.atLandmark(p, place);
            case TALE -> MiniBosses.heard(p, place);
            case CAPTAIN -> MiniBosses.defeated(p, step.who());
            default -> false;       // FIGHT / FISH / HELP / TRADE advance from their events above
        };
        if (done) advance(p, place, step.kind(), 1);
    }
}
