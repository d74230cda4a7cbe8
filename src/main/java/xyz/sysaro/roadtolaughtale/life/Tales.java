/*
 * Picks which tales a town tells and moves a player through them one chapter per call to tell.
 * forPlace builds a fixed list of tale ids from the place key and its culture, using the SPECIAL
 * map and the per-culture POOL counts. tell walks that list, bumps the first unfinished tale's
 * chapter counter and sends the header and chapter text. On the last chapter it also pays coins
 * and grants advancements. Counters live in a nested tag under the player's persisted data; data
 * reads that tag and save writes it back, and tell calls save before it returns true.
 */
package xyz.sysaro.roadtolaughtale.life;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import xyz.sysaro.roadtolaughtale.init.RTLAdvancements;
import xyz.sysaro.roadtolaughtale.world.MiniBosses;

/**
 * Town tales: townsfolk tell a player the tales of their place, one chapter per talk.
 *
 * <p>Each tale has three chapters. Finishing one pays coins and counts towards the storyteller and
 * chronicler advancements. Progress is kept in the player's persisted data.
 */
public final class Tales {

    /**
     * Chapters are numbered 1 to CHAPTERS; a stored counter of 0 means the tale is unheard and
     * CHAPTERS means it is finished.
     */
    public static final int CHAPTERS = 3;
    /** Finished tales needed for the chronicler advancement. */
    public static final int CHRONICLER = 10;
    /**
     * Number of coins handed over through LifeTrades.coins each time a tale reaches its last
     * chapter.
     */
    private static final int REWARD_COINS = 2;

    private Tales() {
    }

    /**
     * Tale ids for a place: its own tale ({@code "place.<name>"}) if it has one, then up to two from
     * its culture's pool ({@code "<culture>.<n>"}).
     */
    public static List<String> forPlace(String place, Culture culture) {
        List<String> tales = new ArrayList<>(3);
        // The town's own tale first, when it has one.
        String special = SPECIAL.get(place);
        if (special != null) tales.add("place." + special);
        // Then two pooled tales, chosen by place rather than at random: the same town keeps
        // telling the same tales.
        int pool = POOL.getOrDefault(culture, 0);
        // Math.max keeps floorMod from dividing by zero when a culture has no pool entry; with
        // pool 0 the loop below adds nothing.
        int start = Math.floorMod(place.hashCode(), Math.max(1, pool));
        for (int i = 0; i < Math.min(2, pool); i++) {
            // Example: pool 5 and start 4 give ids ending .5 then .1, because (4+1)%5+1 wraps
            // round; a pool of 1 yields a single id.
            tales.add(culture.getId() + "." + ((start + i) % pool + 1));
        }
        return tales;
    }

    /** Every tale id: the place tales sorted, then each culture's pool. */
    public static List<String> all() {
        List<String> ids = new ArrayList<>();
        // The TreeSet drops duplicate tale names, such as tequila_wolf reached from four place
        // keys, and sorts them.
        for (String s : new TreeSet<>(SPECIAL.values())) ids.add("place." + s);
        for (Culture c : Culture.ALL) {
            for (int i = 1; i <= POOL.getOrDefault(c, 0); i++) ids.add(c.getId() + "." + i);
        }
        return ids;
    }

    /** True if a new chapter was told; false if there was nothing left to tell. */
    public static boolean tell(ServerPlayer player, TownsfolkEntity npc) {
        // Only entities in a server level can tell tales; the pattern binds level for the site
        // lookup and the sound.
        if (!(npc.m_9236_() instanceof ServerLevel level)) return false;
        Site site = Sites.at(level, npc.m_20183_());
        // Without a known place there is no tale list, so nothing is told.
        if (site == null || site.place.isEmpty()) return false;
        CompoundTag data = data(player);
        CompoundTag told = data.m_128469_("Tales");
        for (String id : forPlace(site.place, site.culture)) {
            // Progress is keyed by place as well as tale id, so mary_geoise and mariejois, which
            // share the place.mary_geoise tale, are counted apart.
            String key = site.place + "/" + id;
            int chapter = told.m_128451_(key);
            // Finished tales are skipped, so each call advances the first unfinished one in
            // forPlace order.
            if (chapter >= CHAPTERS) continue;
            chapter++;
            told.m_128405_(key, chapter);
            // Written back into data at once so the updated Tales tag is part of what save stores.
            data.m_128365_("Tales", told);
            Component title = Component.m_237110_("roadtolaughtale.life.tale." + id + ".title",
                    new Object[]{site.placeName});
            player.m_213846_(Component.m_237110_("roadtolaughtale.life.tale.header",
                    new Object[]{title, site.placeName, chapter, CHAPTERS}).m_130940_(ChatFormatting.GOLD));
            player.m_213846_(Component.m_237110_(
                    "roadtolaughtale.life.tale." + id + "." + chapter, new Object[]{site.placeName})
                    .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
            level.m_5594_(null, npc.m_20183_(), SoundEvents.f_11713_, SoundSource.NEUTRAL, 1.0F, 1.0F);
            if (chapter >= CHAPTERS) {
                int done = data.m_128451_("TalesDone") + 1;
                data.m_128405_("TalesDone", done);
                // Finishing a tale pays a few coins; dropped at the player's feet if the inventory is full.
                ItemStack fee = LifeTrades.coins(REWARD_COINS);
                // When the inventory cannot take the coins, they are dropped at the player
                // instead.
                if (!player.m_150109_().m_36054_(fee)) player.m_36176_(fee, false);
                player.m_213846_(Component.m_237110_("roadtolaughtale.life.tale.finished",
                        new Object[]{title, done}).m_130940_(ChatFormatting.GREEN));
                // Granted on every finished tale; chronicler below also needs done to reach
                // CHRONICLER, which is 10.
                RTLAdvancements.grant(player,
                        "story/storyteller", "told");
                MiniBosses.onTaleHeard(player, site.place);
                if (done >= CHRONICLER) RTLAdvancements.grant(player,
                        "story/chronicler", "told");
            }
            // Save runs after all changes, so the chapter bump and the finished count are stored
            // together before returning.
            save(player, data);
            return true;
        }
        // Reached when every tale of the place is already at CHAPTERS, or when the list is empty.
        return false;
    }

    public static int finished(Player player) {
        return data(player).m_128451_("TalesDone");
    }

    public static int chapter(Player player, String place, String tale) {
        // Gives 0 for a tale never heard, since a missing int key reads as 0.
        return data(player).m_128469_("Tales").m_128451_(place + "/" + tale);
    }

    /**
     * Reads the life tag nested in PlayerPersisted; changes to it are kept only once save writes
     * both layers back.
     */
    private static CompoundTag data(Player player) {
        return player.getPersistentData().m_128469_("PlayerPersisted")
                .m_128469_("RoadToLaughTaleLife");
    }

    private static void save(Player player, CompoundTag data) {
        CompoundTag persisted = player.getPersistentData().m_128469_("PlayerPersisted");
        persisted.m_128365_("RoadToLaughTaleLife", data);
        // Both layers are put back, so a tag created during the read becomes part of the player's
        // persistent data.
        player.getPersistentData().m_128365_("PlayerPersisted", persisted);
    }

    /** Town-specific tales: place key to tale name. */
    private static final Map<String, String> SPECIAL = Map.ofEntries(
            Map.entry("mary_geoise", "mary_geoise"),
            Map.entry("mariejois", "mary_geoise"),
            Map.entry("enies_lobby", "enies_lobby"),
            Map.entry("ohara", "ohara"),
            Map.entry("starter_west_blue", "ohara"),
            Map.entry("dressrosa", "dressrosa"),
            Map.entry("thriller_bark", "thriller_bark"),
            Map.entry("amazon_lily", "amazon_lily"),
            Map.entry("jaya", "jaya"),
            Map.entry("little_garden", "little_garden"),
            Map.entry("drum", "drum"),
            Map.entry("marineford", "marineford"),
            Map.entry("baratie", "baratie"),
            Map.entry("shells_town", "shells_town"),
            Map.entry("conomi_islands", "conomi_islands"),
            Map.entry("gecko_islands", "gecko_islands"),
            Map.entry("polestar_islands", "polestar_islands"),
            Map.entry("starter_east_blue", "dawn_island"),
            Map.entry("punk_hazard", "punk_hazard"),
            Map.entry("nether_gateway", "impel_down"),
            Map.entry("hachinosu", "hachinosu"),
            Map.entry("long_ring_long_land", "long_ring_long_land"),
            Map.entry("cactus_island", "cactus_island"),
            Map.entry("fort_east", "fort_east"),
            Map.entry("skull_cove", "skull_cove"),
            Map.entry("g8_navarone", "g8_navarone"),
            Map.entry("rusukaina", "rusukaina"),
            Map.entry("tortuga_haven", "tortuga_haven"),
            Map.entry("karakuri", "karakuri"),
            Map.entry("g5_base", "g5_base"),
            Map.entry("raijin", "raijin"),
            Map.entry("lvneel", "lvneel"),
            Map.entry("spider_miles", "spider_miles"),
            Map.entry("kano", "kano"),
            Map.entry("toroa", "toroa"),
            Map.entry("baterilla", "baterilla"),
            Map.entry("karate_island", "karate_island"),
            Map.entry("torino", "torino"),
            Map.entry("reverse_mountain", "reverse_mountain"),
            Map.entry("egghead", "egghead"),
            Map.entry("kuraigana", "kuraigana"),
            Map.entry("god_valley", "god_valley"),
            Map.entry("flevance", "flevance"),
            Map.entry("organ_islands", "organ_islands"),
            Map.entry("shimotsuki_village", "shimotsuki_village"),
            Map.entry("tequila_wolf", "tequila_wolf"),
            Map.entry("rum_wolf", "tequila_wolf"),
            Map.entry("kamabakka", "kamabakka"),
            Map.entry("sphinx", "sphinx"),
            Map.entry("vodka_wolf", "tequila_wolf"),
            Map.entry("bourbon_wolf", "tequila_wolf"),
            Map.entry("baltigo", "baltigo"),
            Map.entry("swallow_island", "swallow_island"),
            Map.entry("rubeck_island", "rubeck_island"),
            Map.entry("ilisia", "ilisia"),
            Map.entry("las_camp", "las_camp"),
            Map.entry("briss", "briss"),
            Map.entry("centaurea", "centaurea"));

    /** Number of generic tales per culture. */
    private static final Map<Culture, Integer> POOL = new EnumMap<>(Culture.class);

    static {
        // Every culture starts with two generic tales; the lines below override the counts for
        // four cultures.
        for (Culture c : Culture.ALL) POOL.put(c, 2);
        POOL.put(Culture.BLUE_SEA, 5);
        POOL.put(Culture.KINGDOM, 3);
        POOL.put(Culture.MARINE_BASE, 3);
        POOL.put(Culture.MARY_GEOISE, 1);
    }
}
