// The stand-in host, not Minecraft (no Minecraft or Forge counterpart): it does the launcher's and the integrated
// server's part of a start, and no more. It makes or reopens a world folder, loads the mods as Forge does, creates the
// server with the overworld (a flat sea) and the mods' dimensions (data/*/dimension/*.json), places the mods' features
// (data/*/forge/biome_modifier/*.json) as overworld chunks generate, fires the server lifecycle events, logs in one op
// player with its client, then runs standard input's lines as that player (a "/command", or one of the player's actions
// of PlayerActions) while the server ticks 20 times a second, printing all that the player is told. EOF or "stop" saves
// and stops. Tests use boot / run / tick / stop.
package host;

import com.google.gson.*;
import com.mojang.authlib.GameProfile;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.*;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;
import net.minecraft.advancements.Advancement;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.*;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.FlatSeaGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.*;
import net.minecraftforge.event.level.LevelEvent;
import net.minecraftforge.event.server.*;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.registries.ForgeRegistries;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Host {
    public static final String[] MOD_PACKAGES = {"xyz.pixelatedw.mineminenomi", "xyz.sysaro.roadtolaughtale"};
    public static final String PLAYER_NAME = "Player";
    private static final Logger LOGGER = LoggerFactory.getLogger("Host");
    private static final Gson GSON = new Gson();
    private static BiConsumer<WorldGenRegion, ChunkPos> decorator; // the mods' features (one boot's at a time)

    public final MinecraftServer server;
    public final Path worldDir;
    private final Consumer<String> out;
    private final UUID playerId;
    private final Set<String> shownBefore = new HashSet<>(), printed = new HashSet<>();
    private Vec3 sentVehicle; // where the client last put the vehicle it drives

    public static Host boot(Path worldDir) { return boot(worldDir, System.out::println); }

    /** Starts the mods, the server and the player on {@code worldDir} (made if missing); {@code out} gets what the player is told. */
    public static Host boot(Path worldDir, Consumer<String> out) {
        try { Files.createDirectories(worldDir.resolve("config")); } catch (IOException e) { throw new IllegalStateException(e); }
        ClassLoader loader = Host.class.getClassLoader();
        ModLoader.load(Dist.CLIENT, worldDir.resolve("config"), MOD_PACKAGES);
        return new Host(worldDir, out, new ResourceManager.ClassPath(loader, PackType.SERVER_DATA), loader);
    }

    private Host(Path worldDir, Consumer<String> out, ResourceManager data, ClassLoader loader) {
        this.worldDir = worldDir;
        this.out = out;
        server = new MinecraftServer(worldDir);
        if (server.m_129910_().seed() == null) server.m_129910_().setSeed(Long.getLong("rtl.seed", new Random().nextLong()));
        long seed = server.m_129910_().seed();
        server.addLevel(new ServerLevel(server, Level.f_46428_, new FlatSeaGenerator(), seed, worldDir));
        Registry<Codec<? extends ChunkGenerator>> generators = Registry.of(Registries.f_256783_);
        data.m_214159_("dimension", id -> id.getPath().endsWith(".json")).forEach((file, res) -> {
            ResourceLocation id = strip(file, "dimension/");
            JsonObject generator = read(data, file).getAsJsonObject("generator");
            Codec<? extends ChunkGenerator> codec = generators.get(new ResourceLocation(generator.get("type").getAsString()));
            if (codec == null) { LOGGER.warn("Dimension {} left out: no chunk generator {}", id, generator.get("type")); return; }
            ChunkGenerator gen = codec.parse(JsonOps.INSTANCE, generator).getOrThrow(false, e -> LOGGER.error("Dimension {}: {}", id, e));
            server.addLevel(new ServerLevel(server, ResourceKey.create(Registries.f_256858_, id), gen, seed,
                    worldDir.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath())));
        });
        if (decorator != null) ServerLevel.CHUNK_DECORATORS.remove(decorator);
        ServerLevel.CHUNK_DECORATORS.add(decorator = featureDecorator(data));

        MinecraftForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
        for (ServerLevel level : server.m_129785_()) MinecraftForge.EVENT_BUS.post(new LevelEvent.Load(level));
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.m_129892_().getDispatcher()));
        AddReloadListenerEvent reload = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(reload);
        for (SimpleJsonResourceReloadListener listener : reload.getListeners()) listener.reloadFromClasspath(loader);
        data.m_214159_("advancements", id -> id.getPath().endsWith(".json")).forEach((file, res) ->
                server.m_129889_().add(Advancement.fromJson(strip(file, "advancements/"), read(data, file))));
        data.m_214159_("tags", id -> id.getPath().endsWith(".json")).forEach((file, res) -> loadTag(file, read(data, file)));
        MinecraftForge.EVENT_BUS.post(new ServerStartingEvent(server));
        MinecraftForge.EVENT_BUS.post(new ServerStartedEvent(server));

        BlockPos spawn = server.m_129783_().m_220360_(); // the surface at 0,0; on open sea, a 3x3 raft there (saved
        if (server.m_129783_().m_8055_(spawn.m_7495_()).m_60713_(Blocks.f_49990_)) // with its chunk, as placed blocks are)
            for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) server.m_129783_().m_7731_(spawn.m_7918_(dx, -1, dz), Blocks.f_50705_.m_49966_(), 3);
        ServerPlayer.OUTPUT = out;
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + PLAYER_NAME).getBytes(StandardCharsets.UTF_8)), PLAYER_NAME);
        server.op(profile); // op level 4 before joining, as for a single-player world with cheats
        playerId = server.login(PLAYER_NAME).m_20148_(); // at its saved place, else the world spawn
        syncClient();
    }

    /** The player (a new object after a respawn). */
    public ServerPlayer player() { return server.m_6846_().m_11259_(playerId); }

    /** Runs one command line (with or without '/') as the player; errors reach the player. Returns the result count. */
    public int run(String command) { return server.m_129892_().performPrefixedCommand(player().m_20203_(), command); }

    /** n ticks: the server's, the client's (ClientTickEvent START, its player and vehicle, END), then one frame: the HUD
     *  is drawn and new text printed. */
    public void tick(int n) {
        for (int i = 0; i < n; i++) {
            server.tickServer();
            ServerPlayer p = player();
            if (p != null && p.m_21224_()) { // dead: respawn as the death screen's button would
                out.accept("[host] " + PLAYER_NAME + " died; respawning");
                server.m_6846_().m_11236_(p, false);
            }
            syncClient();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
            tickClient();
            MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
            MinecraftForge.EVENT_BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, 0f)); // one frame a tick
            drawHud();
        }
    }

    /** The client logs out (ClientPlayerNetworkEvent.LoggingOut), then the server saves and stops (stopping events, data
     *  saved) and the client is cleared. */
    public void stop() {
        Minecraft mc = Minecraft.getInstance();
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut(mc.player)); // the client leaves first
        server.stopServer();
        ServerLevel.CHUNK_DECORATORS.remove(decorator);
        mc.m_91152_(null); // no screen of this world stays open
        mc.setPlayer(null);
        mc.setLevel(null);
        ServerPlayer.OUTPUT = null;
    }

    /** The client ticks its player and the vehicle it rides (the vehicle first, its riders follow). A vehicle the player
     *  drives moves here, and the server's takes its place (as ServerboundMoveVehiclePacket). */
    private void tickClient() {
        Minecraft mc = Minecraft.getInstance();
        ServerPlayer p = player();
        if (mc.player == null || p == null) return;
        Entity copy = mc.player.m_20202_(), vehicle = p.m_20202_();
        try {
            if (copy != null) copy.m_8119_();
            mc.player.m_8119_();
        } catch (RuntimeException e) {
            LOGGER.error("Ticking the client player failed", e);
        }
        if (copy != null && copy.m_6109_() && vehicle != null && vehicle.m_19879_() == copy.m_19879_()) {
            vehicle.m_7678_(copy.m_20185_(), copy.m_20186_(), copy.m_20189_(), copy.m_146908_(), copy.m_146909_());
            sentVehicle = vehicle.m_20182_();
        }
    }

    /** The integrated client follows the server player: its level (by dimension), position and inventory. */
    private void syncClient() {
        ServerPlayer p = player();
        if (p == null) return;
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.level.m_46472_() != p.m_9236_().m_46472_() || mc.player == null || mc.player.m_19879_() != p.m_19879_()) {
            ClientLevel level = new ClientLevel(p.m_9236_().m_46472_(), p.m_9236_().m_141937_(), p.m_9236_().m_141928_(), p.m_9236_());
            LocalPlayer local = new LocalPlayer(level, p.m_36316_());
            local.m_20234_(p.m_19879_()); // the client knows its player by the server's entity id
            local.connection.setCommandHandler(this::run);
            local.respawnHandler = () -> server.m_6846_().m_11236_(player(), false);
            mc.setLevel(level);
            mc.setPlayer(local);
            level.m_7967_(local);
        }
        mc.player.creative = p.m_7500_();
        mc.player.spectator = p.m_5833_();
        mc.player.m_7678_(p.m_20185_(), p.m_20186_(), p.m_20189_(), p.m_146908_(), p.m_146909_());
        Inventory from = p.m_150109_(), to = mc.player.m_150109_(); // as the server's slot updates
        for (int i = 0; i < from.m_6643_(); i++) to.m_6836_(i, from.m_8020_(i).m_41777_());
        to.f_35977_ = from.f_35977_;
        syncVehicle(mc, p.m_20202_());
    }

    /** The vehicle the player rides, on the client: a copy of its type under the server entity's id, ridden by the client
     *  player, its synched data taken from the server's each tick (the client tracks no other entity). Its place comes
     *  from the server (eased in, as move packets) unless the client drives it and the server has not moved it since. */
    private void syncVehicle(Minecraft mc, Entity vehicle) {
        Entity copy = mc.player.m_20202_();
        if (copy != null && (vehicle == null || copy.m_19879_() != vehicle.m_19879_())) {
            mc.player.m_8127_();
            mc.level.m_171642_(copy.m_19879_(), Entity.RemovalReason.DISCARDED);
            copy = null;
        }
        if (vehicle == null) return;
        boolean made = copy == null;
        if (made) {
            copy = vehicle.m_6095_().m_20615_(mc.level);
            if (copy == null) return;
            mc.level.m_104627_(vehicle.m_19879_(), copy);
            mc.player.m_7998_(copy, true);
        }
        copy.m_20088_().assignValues(vehicle.m_20088_());
        if (made || copy.m_6109_() && !vehicle.m_20182_().equals(sentVehicle))
            copy.m_7678_(vehicle.m_20185_(), vehicle.m_20186_(), vehicle.m_20189_(), vehicle.m_146908_(), vehicle.m_146909_());
        else if (!copy.m_6109_()) copy.m_6453_(vehicle.m_20185_(), vehicle.m_20186_(), vehicle.m_20189_(), vehicle.m_146908_(), vehicle.m_146909_(), 3, false);
    }

    /** Draws the mods' HUD overlays and the open screen; text that stays up two frames is printed once while shown. */
    private void drawHud() {
        Minecraft mc = Minecraft.getInstance();
        GuiGraphics g = new GuiGraphics(mc.getWindow().getGuiScaledWidth(), mc.getWindow().getGuiScaledHeight());
        try {
            RegisterGuiOverlaysEvent.renderAll(new ForgeGui(mc), g, 0, g.m_280182_(), g.m_280206_());
            if (mc.screen != null) mc.screen.m_88315_(g, 0, 0, 0); // render: reaches screens overriding either name
        } catch (RuntimeException e) {
            LOGGER.debug("Drawing the HUD failed", e);
        }
        Set<String> shown = new LinkedHashSet<>();
        for (String s : g.drawnText) if (!s.isBlank()) shown.add(s.strip());
        for (String s : shown) if (shownBefore.contains(s) && printed.add(s)) out.accept("[hud] " + s);
        printed.retainAll(shown);
        shownBefore.clear();
        shownBefore.addAll(shown);
    }

    // ---- the mods' features on overworld chunks ----

    private record Placed(ResourceLocation id, Feature<FeatureConfiguration> feature, FeatureConfiguration config, JsonArray placement) {}

    @SuppressWarnings("unchecked")
    private static BiConsumer<WorldGenRegion, ChunkPos> featureDecorator(ResourceManager data) {
        List<Placed> placed = new ArrayList<>();
        List<NaturalSpawner.Spawn> spawns = new ArrayList<>();
        data.m_214159_("forge/biome_modifier", id -> id.getPath().endsWith(".json")).forEach((file, res) -> {
            JsonObject modifier = read(data, file);
            if ("forge:add_spawns".equals(str(modifier, "type"))) { spawns.addAll(spawns(modifier)); return; }
            if (!"forge:add_features".equals(str(modifier, "type")) || !"#minecraft:is_overworld".equals(str(modifier, "biomes"))) {
                LOGGER.warn("Biome modifier {} left out: only forge:add_features to #minecraft:is_overworld is placed", file);
                return;
            }
            JsonElement features = modifier.get("features");
            for (JsonElement name : features.isJsonArray() ? features.getAsJsonArray() : List.of(features)) {
                ResourceLocation id = new ResourceLocation(name.getAsString());
                JsonObject placedJson = read(data, new ResourceLocation(id.getNamespace(), "worldgen/placed_feature/" + id.getPath() + ".json"));
                JsonElement ref = placedJson.get("feature");
                JsonObject configured = ref.isJsonObject() ? ref.getAsJsonObject() : read(data, resource(ref.getAsString(), "worldgen/configured_feature/"));
                Feature<FeatureConfiguration> feature = (Feature<FeatureConfiguration>) BuiltInRegistries.FEATURE.get(new ResourceLocation(str(configured, "type")));
                if (feature == null) { LOGGER.warn("Feature {} left out: no feature type {}", id, str(configured, "type")); continue; }
                JsonElement config = configured.has("config") ? configured.get("config") : new JsonObject();
                FeatureConfiguration decoded = feature.configuredCodec() == null ? NoneFeatureConfiguration.INSTANCE
                        : feature.configuredCodec().parse(JsonOps.INSTANCE, config).getOrThrow(false, e -> LOGGER.error("Feature {}: {}", id, e));
                placed.add(new Placed(id, feature, decoded, placedJson.has("placement") ? placedJson.getAsJsonArray("placement") : new JsonArray()));
            }
        });
        NaturalSpawner.set(spawns);
        return (region, chunk) -> {
            if (region.m_6018_().m_46472_() != Level.f_46428_) return;
            for (Placed p : placed) {
                RandomSource random = region.m_213780_();
                BlockPos origin = chunk.m_45615_();
                for (JsonElement m : p.placement) {
                    JsonObject modifier = m.getAsJsonObject();
                    switch (str(modifier, "type")) {
                        case "minecraft:in_square" -> origin = origin.m_7918_(random.m_188503_(16), 0, random.m_188503_(16));
                        case "minecraft:heightmap" -> origin = new BlockPos(origin.m_123341_(),
                                region.m_6924_(Heightmap.Types.valueOf(str(modifier, "heightmap")), origin.m_123341_(), origin.m_123343_()), origin.m_123343_());
                        default -> LOGGER.debug("Placement {} of {} not applied", str(modifier, "type"), p.id);
                    }
                }
                p.feature.m_225028_(p.config, region, region.m_6018_().generator(), random, origin);
            }
        };
    }

    /** A forge:add_spawns modifier's spawns (one or a list), in its biomes (a biome tag "#ns:id" or one biome id). */
    private static List<NaturalSpawner.Spawn> spawns(JsonObject modifier) {
        String biomes = str(modifier, "biomes");
        TagKey<Biome> tag = TagKey.create(Biomes.REGISTRY, new ResourceLocation(biomes.replace("#", "")));
        Predicate<Holder<Biome>> in = biomes.startsWith("#") ? b -> b.m_203656_(tag) : b -> b.m_203565_(Biomes.key(biomes));
        List<NaturalSpawner.Spawn> list = new ArrayList<>();
        JsonElement spawners = modifier.get("spawners");
        for (JsonElement e : spawners.isJsonArray() ? spawners.getAsJsonArray() : List.of(spawners)) {
            JsonObject s = e.getAsJsonObject();
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(new ResourceLocation(str(s, "type")));
            if (type == null) { LOGGER.warn("Spawn of {} left out: no such entity type", str(s, "type")); continue; }
            list.add(new NaturalSpawner.Spawn(in, type, s.get("weight").getAsInt(), s.get("minCount").getAsInt(), s.get("maxCount").getAsInt()));
        }
        return list;
    }

    // ---- data files ----

    private static ResourceLocation resource(String id, String folder) {
        ResourceLocation rl = new ResourceLocation(id);
        return new ResourceLocation(rl.getNamespace(), folder + rl.getPath() + ".json");
    }

    /** "ns:folder/a/b.json" -> "ns:a/b". */
    /** A data tag (data/&lt;ns&gt;/tags/&lt;registry&gt;/&lt;id&gt;.json): its listed ids join the TagKey of that registry and id. */
    private static void loadTag(ResourceLocation file, JsonObject json) {
        String path = file.getPath().substring("tags/".length(), file.getPath().length() - ".json".length());
        String folder = path.substring(0, path.indexOf('/'));
        String registry = switch (folder) { // 1.20.1 still names these folders in the plural
            case "items" -> "item"; case "blocks" -> "block"; case "entity_types" -> "entity_type"; case "fluids" -> "fluid";
            default -> folder;
        };
        TagKey<Object> tag = TagKey.create(ResourceKey.createRegistryKey(new ResourceLocation(registry)),
                new ResourceLocation(file.getNamespace(), path.substring(folder.length() + 1)));
        for (JsonElement value : json.getAsJsonArray("values")) {
            String id = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
            if (!id.startsWith("#")) tag.add(new ResourceLocation(id)); // members by id; nested tags are not followed
        }
    }

    private static ResourceLocation strip(ResourceLocation file, String folder) {
        String path = file.getPath();
        return new ResourceLocation(file.getNamespace(), path.substring(folder.length(), path.length() - ".json".length()));
    }

    private static JsonObject read(ResourceManager data, ResourceLocation file) {
        try (Reader reader = new InputStreamReader(data.m_213713_(file).orElseThrow(() -> new IllegalStateException("Missing data file " + file)).m_215507_(), StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, JsonObject.class);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + file, e);
        }
    }

    private static String str(JsonObject json, String key) { return json.has(key) ? json.get(key).getAsString() : ""; }

    // ---- the start ----

    /** {@code host.Host [worldDir]} (default run/world): boots, then runs standard input's lines as the player, 20 ticks a second. */
    public static void main(String[] args) throws InterruptedException {
        Host host = boot(Path.of(args.length > 0 ? args[0] : "run/world").toAbsolutePath());
        ServerPlayer p = host.player();
        System.out.printf("[host] %s joined %s at %.1f %.1f %.1f (world %s)%n", PLAYER_NAME, p.m_9236_().m_46472_().location(),
                p.m_20185_(), p.m_20186_(), p.m_20189_(), host.worldDir);
        String eof = new String("EOF");
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) lines.add(line);
            } catch (IOException ignored) {
            }
            lines.add(eof);
        }, "stdin");
        reader.setDaemon(true);
        reader.start();
        PlayerActions actions = new PlayerActions(host, host.out);
        long next = System.nanoTime();
        for (int waiting = 0; ; waiting = Math.max(0, waiting - 1)) {
            host.tick(1);
            String line = waiting > 0 ? null : lines.poll(); // at most one line between two ticks; none while waiting
            if (line == eof || line != null && (line.strip().equals("stop") || line.strip().equals("/stop"))) break;
            if (line != null && !line.isBlank()) {
                System.out.println("> " + line.strip());
                waiting = line.strip().startsWith("/") ? -1 : actions.run(line);
                if (waiting < 0) host.run(line.strip()); // a command (also one typed without its '/')
            }
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else next = System.nanoTime();
        }
        host.stop();
        System.out.println("[host] saved and stopped after " + host.server.m_129921_() + " ticks");
        System.exit(0);
    }
}
