// Stand-in for net.minecraft.server.MinecraftServer (written from the mod's calls): the integrated server of the
// host: its levels by dimension key, its players, its tick loop, commands, game rules and saving.
//
// Host hooks (plain Java, not Minecraft names): new MinecraftServer(worldDir), addLevel, tickServer, login/addPlayer,
// removePlayer, saveAll, stopServer, execute/submit (tasks run in tickServer).
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import javax.annotation.Nullable;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.WorldData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

public class MinecraftServer {
    private final Path worldDir;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final GameRules gameRules = new GameRules();
    private final WorldData worldData = new WorldData(gameRules);
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();
    private final Set<UUID> ops = new HashSet<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private Commands commands;
    private int tickCount;
    private boolean running = true;
    private Thread serverThread;

    /** A server whose world lives in {@code worldDir} (level.dat there is read back if present). */
    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.serverThread = Thread.currentThread();
        File levelDat = worldDir.resolve("level.dat").toFile();
        if (levelDat.isFile()) {
            try { worldData.load(NbtIo.readCompressed(levelDat)); } catch (IOException e) { throw new UncheckedIOException(e); }
        }
        ServerLifecycleHooks.setServer(this);
    }

    // ---- levels ----

    /** Adds a level under its dimension key (levels keep the order they were added in; the overworld first); its
     *  game time and day time go on from the saved ones. */
    public void addLevel(ServerLevel level) {
        levels.put(level.m_46472_(), level);
        level.setGameTime(worldData.m_5996_().gameTime());
        level.setDayTime(worldData.m_5996_().dayTime());
    }

    @Nullable public ServerLevel m_129880_(ResourceKey<Level> key) { return levels.get(key); } // getLevel
    @Nullable public ServerLevel getLevel(ResourceKey<Level> key) { return m_129880_(key); }
    public ServerLevel m_129783_() { return levels.get(Level.f_46428_); } // overworld
    public ServerLevel overworld() { return m_129783_(); }
    public Iterable<ServerLevel> m_129785_() { return Collections.unmodifiableCollection(levels.values()); } // getAllLevels

    // ---- players ----

    public PlayerList m_6846_() { return playerList; } // getPlayerList
    public PlayerList getPlayerList() { return playerList; }

    /** Makes an op of the profile (permission level 4). */
    public void op(GameProfile profile) { ops.add(profile.getId()); playerList.m_5749_(profile); }
    public int m_129944_(GameProfile profile) { return ops.contains(profile.getId()) ? 4 : 0; } // getProfilePermissions

    /** Creates the player named {@code name} (offline UUID) in the overworld and logs it in. */
    public ServerPlayer login(String name) {
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        ServerPlayer player = new ServerPlayer(this, m_129783_(), new GameProfile(id, name));
        addPlayer(player);
        return player;
    }

    /**
     * Logs a player in: its saved data (playerdata/&lt;uuid&gt;.dat) is loaded back if present, it joins its level,
     * then PlayerLoggedInEvent is posted.
     */
    public void addPlayer(ServerPlayer player) {
        File file = playerFile(player.m_20148_());
        if (file.isFile()) {
            try {
                CompoundTag tag = NbtIo.readCompressed(file);
                ServerLevel saved = tag.contains("Dimension", 8)
                        ? m_129880_(ResourceKey.create(net.minecraft.core.registries.Registries.f_256858_, new ResourceLocation(tag.getString("Dimension"))))
                        : null;
                if (saved != null && saved != player.m_9236_()) player.m_284535_(saved);
                player.m_20258_(tag);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        playerList.add(player);
        player.m_284548_().addPlayer(player);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
    }

    /** Logs a player out: PlayerLoggedOutEvent, its data saved, then it leaves its level and the list. */
    public void removePlayer(ServerPlayer player) {
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        savePlayer(player);
        player.m_284548_().removePlayer(player);
        playerList.remove(player);
        if (player.f_8906_ != null) player.f_8906_.disconnect();
    }

    private File playerFile(UUID id) { return worldDir.resolve("playerdata").resolve(id + ".dat").toFile(); }

    public void savePlayer(ServerPlayer player) {
        try {
            File file = playerFile(player.m_20148_());
            Files.createDirectories(file.toPath().getParent());
            NbtIo.writeCompressed(player.m_20240_(new CompoundTag()), file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    // ---- the tick loop ----

    public int m_129921_() { return tickCount; } // getTickCount

    /**
     * One server tick: ServerTickEvent START, every level's tick, for each player PlayerTickEvent START, its tick,
     * PlayerTickEvent END, then the queued tasks, ServerTickEvent END, and the tick count goes up.
     */
    public void tickServer() {
        serverThread = Thread.currentThread();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, () -> true, this));
        for (ServerLevel level : List.copyOf(levels.values())) level.tick(() -> true);
        for (ServerPlayer player : List.copyOf(playerList.m_11314_())) {
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, player));
            player.m_9240_();
            MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, player));
        }
        runTasks();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, () -> true, this));
        tickCount++;
    }

    private void runTasks() {
        for (Runnable task; (task = tasks.poll()) != null; ) task.run();
    }

    /** Queues a task for the end of the current (or next) tick. */
    public void execute(Runnable task) { tasks.add(task); }

    // ---- commands ----

    public Commands m_129892_() { if (commands == null) commands = new Commands(); return commands; } // getCommands

    // ---- world settings ----

    public GameRules m_129900_() { return gameRules; } // getGameRules
    public WorldData m_129910_() { return worldData; } // getWorldData
    public ServerAdvancementManager m_129889_() { return advancements; } // getAdvancements
    public boolean m_129799_() { return true; } // isPvpAllowed
    public Path m_129843_(LevelResource resource) { return worldDir.resolve(resource.m_78187_()).normalize(); } // getWorldPath

    // ---- saving and stopping ----

    /** Saves every level, every player and level.dat (game rules, the overworld's times). */
    public void saveAll() {
        for (ServerLevel level : levels.values()) level.save();
        for (ServerPlayer player : playerList.m_11314_()) savePlayer(player);
        worldData.m_5996_().m_5555_(true);
        worldData.m_5996_().setTimes(m_129783_().m_46467_(), m_129783_().m_46468_());
        try {
            Files.createDirectories(worldDir);
            NbtIo.writeCompressed(worldData.save(), worldDir.resolve("level.dat").toFile());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** ServerStoppingEvent, players logged out (and saved), everything saved, then ServerStoppedEvent. */
    public void stopServer() {
        if (!running) return;
        MinecraftForge.EVENT_BUS.post(new ServerStoppingEvent(this));
        for (ServerPlayer player : new ArrayList<>(playerList.m_11314_())) removePlayer(player);
        saveAll();
        running = false;
        MinecraftForge.EVENT_BUS.post(new ServerStoppedEvent(this));
        ServerLifecycleHooks.setServer(null);
    }
}
