/*
 * Checks what the mod registers, that its config files on disk agree with the values the config
 * classes return, how game rules switch systems off or override config values, that road grants
 * award story advancements, and that worldgen chests carry the mod's loot tables. Each test starts
 * at spawn with no cinematic and cleared output. The ours helper counts registry keys in the
 * roadtolaughtale namespace, toml reads a key's value straight from a config file, and chestTables
 * collects container loot tables around the player.
 */
package xyz.sysaro.roadtolaughtale.config;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonParser;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegistryManager;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import xyz.pixelatedw.mineminenomi.api.WyRegistry;
import xyz.sysaro.roadtolaughtale.GameTest;
import xyz.sysaro.roadtolaughtale.campaign.CampaignQuests;
import xyz.sysaro.roadtolaughtale.campaign.SideQuests;
import xyz.sysaro.roadtolaughtale.cinematic.Cinematics;
import xyz.sysaro.roadtolaughtale.init.RTLGameRules;
import xyz.sysaro.roadtolaughtale.init.RTLLootTables;
import xyz.sysaro.roadtolaughtale.life.LifeConfig;
import xyz.sysaro.roadtolaughtale.news.NewsConfig;

/** Registration, configs, game rules, advancement grants and chest loot. */
class ConfigJobsTest extends GameTest {

    @BeforeEach
    void atSpawn() {
        if (Cinematics.isPlaying(player())) host.run("/rtlcine stop");
        player().m_8999_(host.server.m_129783_(), 0.5, 63, 0.5, 0, 0);
        clearOutput();
    }

    private static long ours(Iterable<ResourceLocation> keys) {
        // Only keys in the roadtolaughtale namespace are counted, so 54 item keys means exactly 54
        // of the mod's items.
        long n = 0;
        for (ResourceLocation key : keys) if (key.getNamespace().equals("roadtolaughtale")) n++;
        return n;
    }

    /** The value written for {@code key} in a toml file (the first such line). */
    private static String toml(String file, String key) throws Exception {
        // Multiline mode anchors ^ and $ at each line, and leading whitespace is allowed for keys
        // inside sections; the key goes into the pattern unquoted, and a missing key fails the
        // test instead of returning null.
        Matcher m = Pattern.compile("(?m)^\\s*" + key + " = (.+)$").matcher(Files.readString(ModLoader.getConfigDir().resolve(file)));
        assertTrue(m.find(), key + " in " + file);
        return m.group(1).trim();
    }

    @Test
    void theModRegistersItsContent() {
        // Exact counts catch a registration that was added or lost; sounds only need to exceed
        // 300.
        assertEquals(54, ours(ForgeRegistries.ITEMS.getKeys()));
        assertEquals(7, ours(ForgeRegistries.BLOCKS.getKeys()));
        assertEquals(22, ours(ForgeRegistries.ENTITY_TYPES.getKeys()));
        assertTrue(ours(ForgeRegistries.SOUND_EVENTS.getKeys()) > 300);
        assertEquals(5, ours(ForgeRegistries.FEATURES.getKeys()));
        assertEquals(4, ours(Registry.of(Registries.f_256783_).keySet())); // laugh_tale, fishman_island, skypiea, memories
        IForgeRegistry<?> quests = RegistryManager.get(WyRegistry.Keys.QUESTS); // 9 story quests, then one per campaign step and side quest
        // The quest count is 9 story quests plus one quest per campaign step and per side quest.
        assertEquals(9 + CampaignQuests.ALL.size() + SideQuests.ALL.size(), ours(quests.getKeys()));
    }

    @Test
    void commonAndClientConfigsAreWrittenAndRead() throws Exception {
        String common = Files.readString(ModLoader.getConfigDir().resolve("roadtolaughtale-common.toml"));
        for (String section : new String[] {"[worldgen]", "[islands]", "[world_government]", "[campaign]"})
            assertTrue(common.contains(section), section);
        // The file's value must equal what the config class returns, and the coating price is 2
        // 000 000.
        assertEquals(Long.parseLong(toml("roadtolaughtale-common.toml", "coating_price")), RTLConfig.coatingPrice());
        assertEquals(2_000_000L, RTLConfig.coatingPrice());
        assertEquals("true", toml("roadtolaughtale-common.toml", "buster_call"));
        assertTrue(Files.readString(ModLoader.getConfigDir().resolve("roadtolaughtale-client.toml")).contains("[hud]"));
        assertEquals(Float.parseFloat(toml("roadtolaughtale-client.toml", "voice_subtitle_scale")), RTLClientConfig.subtitleScale());
        assertEquals(Float.parseFloat(toml("roadtolaughtale-client.toml", "island_title_scale")), RTLClientConfig.titleScale());
    }

    @Test
    void lifeAndNewsConfigsAreWrittenAndRead() throws Exception {
        // The life file's max_per_island must match LifeConfig, which reads 30; the news enabled
        // flag must match too.
        assertEquals(Integer.parseInt(toml("roadtolaughtale-life.toml", "max_per_island")), LifeConfig.maxPerIsland());
        assertEquals(30, LifeConfig.maxPerIsland());
        assertEquals(Boolean.parseBoolean(toml("roadtolaughtale-news.toml", "enabled")), NewsConfig.enabled());
        assertTrue(Files.readString(ModLoader.getConfigDir().resolve("roadtolaughtale-news.toml")).contains("[wanted]"));
    }

    @Test
    void gameRulesSwitchTheModsSystems() {
        List<String> rules = new ArrayList<>();
        // Collects every registered game rule whose id starts with rtl; there must be exactly 51.
        for (GameRules.Key<?> key : GameRules.registered().keySet()) if (key.m_46328_().startsWith("rtl")) rules.add(key.m_46328_());
        assertEquals(51, rules.size(), rules.toString());
        assertTrue(rules.contains("rtlCinematics") && rules.contains("rtlCinematicSkip"));
        GameRules.BooleanValue grows = level().m_46469_().m_46170_(RTLGameRules.WORLD_GROWS);
        GameRules.BooleanValue territories = level().m_46469_().m_46170_(RTLGameRules.TERRITORIES);
        // With world growth and territories off, era steps stay at 0 and a feud prints nothing;
        // the finally block turns both back on so a failed assertion cannot leave them off for
        // later tests.
        grows.m_46246_(false, host.server);
        territories.m_46246_(false, host.server);
        try {
            assertTrue(run("/rtl deed era 3").contains("Ere du monde : 0"), said());
            assertEquals("", run("/rtl deed feud crew:blackbeard")); // no vendetta without territories
        } finally {
            grows.m_46246_(true, host.server);
            territories.m_46246_(true, host.server);
        }
        // With growth back on, a step of -3 from era 0 still reads 0, since the era does not go
        // below zero.
        assertTrue(run("/rtl deed era -3").contains("Ere du monde : 0"), said());
    }

    @Test
    void aRuntimeRuleOverridesTheConfigWithinItsBounds() {
        GameRules.IntegerValue lore = level().m_46469_().m_46170_(RTLGameRules.LORE_REQUIRED_FOR_ROADS);
        assertEquals(6, RTLConfig.loreRequiredForRoads()); // -1: the config's value
        // A rule value of 3 is used as is, 20 is capped at 8, and the rule goes back to -1 so
        // later tests use the config value again.
        lore.m_151489_(3, host.server);
        assertEquals(3, RTLConfig.loreRequiredForRoads());
        lore.m_151489_(20, host.server);
        assertEquals(8, RTLConfig.loreRequiredForRoads()); // there are only eight lore stones
        lore.m_151489_(-1, host.server);
    }

    @Test
    void storyMilestonesGrantTheirAdvancementCriteria() {
        var manager = host.server.m_129889_();
        var first = manager.m_136041_(new ResourceLocation("roadtolaughtale", "story/first_road"));
        var all = manager.m_136041_(new ResourceLocation("roadtolaughtale", "story/all_roads"));
        // One road completes first_road but not all_roads, which is done only after the three
        // others are granted too.
        run("/rtl grant road zou");
        assertTrue(player().m_8960_().isDone(first));
        assertFalse(player().m_8960_().isDone(all));
        for (String road : new String[] {"whole_cake", "wano", "elbaph"}) run("/rtl grant road " + road);
        assertTrue(player().m_8960_().isDone(all));
    }

    /** The loot tables of the chests within {@code r} blocks (and 20 up or down) of the player. */
    private List<ResourceLocation> chestTables(int r) {
        // Scans a box r blocks out in x and z and 20 up and down, keeping the loot table of each
        // randomizable container found.
        List<ResourceLocation> found = new ArrayList<>();
        BlockPos c = player().m_20183_();
        for (BlockPos p : BlockPos.m_121940_(c.m_7918_(-r, -20, -r), c.m_7918_(r, 20, r)))
            if (level().m_46805_(p) && level().m_7702_(p) instanceof RandomizableContainerBlockEntity chest) found.add(chest.getLootTable());
        return found;
    }

    @Test
    void worldgenChestsGetTheirLootTables() throws Exception {
        // Ohara, a shrine placed on Drum and Laugh Tale after the road opens must each have a
        // chest with their own table; the player then goes home.
        run("/rtl tp ohara");
        host.tick(2); // the chunks around the player load
        assertTrue(chestTables(32).contains(RTLLootTables.OHARA));
        run("/rtl tp drum");
        assertTrue(run("/rtl shrine zou").contains("zou"), said());
        assertTrue(chestTables(16).contains(RTLLootTables.SHRINE));
        run("/rtl openroad");
        run("/rtl travel");
        host.tick(2);
        assertTrue(chestTables(32).contains(RTLLootTables.LAUGH_TALE_TREASURE));
        run("/rtl home");
        for (ResourceLocation table : List.of(RTLLootTables.SHRINE, RTLLootTables.OHARA, RTLLootTables.LAUGH_TALE_TREASURE)) {
            var in = getClass().getClassLoader().getResourceAsStream("data/roadtolaughtale/loot_tables/" + table.getPath() + ".json");
            assertNotNull(in, table.toString());
            // Gson writes no space after colons, and the replace puts one back so the pattern
            // matches; every roadtolaughtale item named in the table must be registered.
            Matcher m = Pattern.compile("\"name\": \"roadtolaughtale:([a-z_]+)\"").matcher(JsonParser.parseReader(new InputStreamReader(in)).toString().replace("\":\"", "\": \""));
            while (m.find()) assertTrue(ForgeRegistries.ITEMS.containsKey(new ResourceLocation("roadtolaughtale", m.group(1))), m.group());
        }
    }
}
