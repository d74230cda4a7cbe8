// Stand-in for net.minecraft.server.level.ServerLevel (written from the mod's calls): a level of the server.
// Chunks are made through its ChunkGenerator the first time a block of them is read or written (terrain, then
// decoration and the host's CHUNK_DECORATORS), or read back from <saveDir>/region when they were saved; the saved
// entities of a chunk come back when it is made. tick() advances time and ticks the entities (players are ticked
// by the server); its SavedData are kept under <saveDir>/data/<name>.dat. save() writes the chunks whose blocks
// changed after generation (region/c.<x>.<z>.dat) and the entities of each loaded chunk (entities/c.<x>.<z>.dat).
package net.minecraft.server.level;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.level.NaturalSpawner;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.storage.ChunkSerializer;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.blending.Blender;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.fml.LogicalSide;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerLevel extends Level implements WorldGenLevel {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerLevel.class);

    /**
     * Run for every chunk once its generator has decorated it (the host places the mod's features here), with a
     * region around the chunk to write through.
     */
    public static final List<BiConsumer<WorldGenRegion, ChunkPos>> CHUNK_DECORATORS = new CopyOnWriteArrayList<>();

    /** Chunks within this many chunks of a player are kept loaded (generated) every tick: a server's view distance. */
    public static int playerLoadRadius = 10;

    @Nullable private final MinecraftServer server;
    private final ChunkGenerator generator;
    private final long seed;
    private final RandomState randomState;
    private final StructureManager structureManager = new StructureManager();
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final Path saveDir;
    private final List<ServerPlayer> players = new ArrayList<>();
    private int generationDepth;
    @Nullable private BlockPos sharedSpawn;

    /**
     * A level of {@code server} (may be null) for {@code dimension}, made by {@code generator} with {@code seed};
     * its data go to {@code saveDir}/data. The height (min y, rows) is the generator's.
     */
    public ServerLevel(@Nullable MinecraftServer server, ResourceKey<Level> dimension, ChunkGenerator generator, long seed, Path saveDir) {
        super(dimension, false, generator.m_142062_(), generator.m_6331_());
        this.server = server;
        this.generator = generator;
        this.seed = seed;
        this.randomState = new RandomState(seed);
        this.chunkSource = new ServerChunkCache(this);
        this.dataStorage = new DimensionDataStorage(saveDir.resolve("data").toFile());
        this.saveDir = saveDir;
        if (server != null) setGameRules(server.m_129900_());
    }

    // --- server, generation state ---

    @Override @Nullable public MinecraftServer m_7654_() { return server; } // getServer
    @Override public ServerLevel m_6018_() { return this; } // getLevel
    @Override public long m_7328_() { return seed; } // getSeed
    public ChunkGenerator generator() { return generator; }
    public RandomState randomState() { return randomState; }
    public StructureManager m_215010_() { return structureManager; } // structureManager
    @Override public ServerChunkCache m_7726_() { return chunkSource; } // getChunkSource
    @Override public int m_5736_() { return generator.m_6337_(); } // getSeaLevel
    public DimensionDataStorage m_8895_() { return dataStorage; } // getDataStorage

    /** getSharedSpawnPos: the world spawn (by default the surface at 0, 0). */
    public BlockPos m_220360_() {
        if (sharedSpawn == null) sharedSpawn = new BlockPos(0, m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, 0, 0), 0);
        return sharedSpawn;
    }

    // --- chunks: generated on first use ---

    /**
     * The chunk at (cx, cz): its terrain is generated first if missing; with {@code full} it is also decorated
     * (not while another chunk is being decorated, to keep generation from spreading: such chunks are decorated
     * when next needed).
     */
    @Override
    public LevelChunk chunkAt(int cx, int cz, boolean full) {
        long key = ChunkPos.m_45589_(cx, cz);
        LevelChunk chunk = chunks.get(key);
        if (chunk == null) {
            chunk = new LevelChunk(this, new ChunkPos(cx, cz));
            chunks.put(key, chunk);
            CompoundTag saved = readChunkFile("region", cx, cz);
            if (saved != null) restore(chunk, saved);
        }
        if (chunk.busy()) return chunk;
        if (chunk.status() < LevelChunk.TERRAIN) makeTerrain(chunk);
        if (full && chunk.status() < LevelChunk.FULL && generationDepth == 0) decorate(chunk);
        if (chunk.status() == LevelChunk.FULL && !chunk.entitiesLoaded() && generationDepth == 0) loadEntities(chunk);
        return chunk;
    }

    /** Whether a chunk is being decorated (its writes are generation, not changes to save). */
    public boolean generating() { return generationDepth > 0; }

    private void restore(LevelChunk chunk, CompoundTag saved) {
        chunk.setBusy(true);
        try {
            ChunkSerializer.read(chunk, saved);
            for (var be : chunk.getBlockEntities().values()) be.setLevel(this);
        } finally {
            chunk.setStatus(LevelChunk.FULL);
            chunk.setRestored();
            chunk.setBusy(false);
        }
    }

    /** The chunk's saved entities (with their passengers) join the level, as loaded from disk. */
    private void loadEntities(LevelChunk chunk) {
        chunk.setEntitiesLoaded();
        CompoundTag saved = readChunkFile("entities", chunk.m_7697_().f_45578_, chunk.m_7697_().f_45579_);
        if (saved == null) return;
        ListTag list = saved.getList("Entities", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            try {
                Entity e = EntityType.m_20645_(list.getCompound(i), this, x -> x);
                if (e == null) continue;
                addEntity(e, true);
                for (Entity passenger : e.m_146897_()) addEntity(passenger, true);
            } catch (RuntimeException ex) {
                LOGGER.error("Loading an entity of chunk {} in {} failed", chunk.m_7697_(), dimension.location(), ex);
            }
        }
    }

    private void makeTerrain(LevelChunk chunk) {
        chunk.setBusy(true);
        try {
            generator.m_213974_(Runnable::run, Blender.m_190153_(), randomState, structureManager, chunk).join();
            generator.m_214194_(new WorldGenRegion(this, chunk), structureManager, randomState, chunk);
        } catch (RuntimeException e) {
            LOGGER.error("Terrain of chunk {} in {} failed", chunk.m_7697_(), dimension.location(), e);
        } finally {
            chunk.setStatus(LevelChunk.TERRAIN);
            chunk.setBusy(false);
        }
    }

    private void decorate(LevelChunk chunk) {
        chunk.setBusy(true);
        generationDepth++;
        try {
            WorldGenRegion region = new WorldGenRegion(this, chunk);
            generator.m_213609_(region, chunk, structureManager);
            for (BiConsumer<WorldGenRegion, ChunkPos> decorator : CHUNK_DECORATORS) {
                try {
                    decorator.accept(region, chunk.m_7697_());
                } catch (RuntimeException e) {
                    LOGGER.error("Decorating chunk {} in {} failed", chunk.m_7697_(), dimension.location(), e);
                }
            }
        } catch (RuntimeException e) {
            LOGGER.error("Decoration of chunk {} in {} failed", chunk.m_7697_(), dimension.location(), e);
        } finally {
            generationDepth--;
            chunk.setStatus(LevelChunk.FULL);
            chunk.setBusy(false);
        }
    }

    /** isPositionEntityTicking: the chunk there is loaded with its entities. */
    public boolean m_143340_(BlockPos pos) { return m_143319_(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4)); }

    /** areEntitiesLoaded: the chunk (packed ChunkPos) is loaded and its saved entities are back. */
    public boolean m_143319_(long chunkPos) {
        LevelChunk chunk = chunks.get(chunkPos);
        return chunk != null && chunk.status() == LevelChunk.FULL && chunk.entitiesLoaded();
    }

    /** Makes every chunk within {@code radius} of chunk (cx, cz) fully. */
    public void loadAround(int cx, int cz, int radius) {
        for (int dx = -radius; dx <= radius; dx++) {
            for (int dz = -radius; dz <= radius; dz++) chunkAt(cx + dx, cz + dz, true);
        }
    }

    // --- players and entities ---

    /** A player joins this level (EntityJoinLevelEvent is posted; it cannot keep a player out). */
    public void addPlayer(ServerPlayer player) {
        if (players.contains(player)) return;
        players.add(player);
        entities.put(player.m_19879_(), player);
        MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(player, this));
    }

    /** A player leaves this level (logout, other dimension). */
    public void removePlayer(ServerPlayer player) {
        players.remove(player);
        entities.values().remove(player);
    }

    @Override
    public void removeEntity(Entity entity) {
        if (entity instanceof ServerPlayer p) removePlayer(p);
        else super.removeEntity(entity);
    }

    @Override public List<ServerPlayer> m_6907_() { return new ArrayList<>(players); } // players
    public List<ServerPlayer> players() { return m_6907_(); }

    /** getPlayers: the players passing the test. */
    public List<ServerPlayer> m_8795_(Predicate<? super ServerPlayer> test) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : players) if (test.test(p)) out.add(p);
        return out;
    }

    @Nullable public Entity m_8791_(UUID id) { return entityByUuid(id); } // getEntity

    /** getEntities: the live entities of that type passing the test. */
    public <T extends Entity> List<? extends T> m_143280_(EntityType<T> type, Predicate<? super T> test) {
        List<T> out = new ArrayList<>();
        for (Entity e : liveEntities()) {
            if (e.m_6095_() == type) {
                @SuppressWarnings("unchecked") T t = (T) e;
                if (test.test(t)) out.add(t);
            }
        }
        return out;
    }

    public Iterable<Entity> m_8583_() { return liveEntities(); } // getAllEntities

    /** tryAddFreshEntityWithPassengers: false (nothing added) when the entity or a passenger is already here. */
    public boolean m_8860_(Entity entity) {
        for (Entity e : entity.m_146897_()) if (entityByUuid(e.m_20148_()) != null) return false;
        if (entityByUuid(entity.m_20148_()) != null) return false;
        m_47205_(entity);
        return true;
    }

    // --- ticking ---

    /**
     * tick: LevelTickEvent START, time advances, chunks near players and tickets are loaded, every entity but the
     * players (vehicles before passengers) ticks, removed entities are dropped, LevelTickEvent END.
     */
    public void tick(BooleanSupplier hasTime) {
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.START, this, hasTime));
        gameTime++;
        if (gameRules.m_46207_(GameRules.RULE_DAYLIGHT)) dayTime++;
        for (ServerPlayer p : new ArrayList<>(players)) {
            loadAround((int) Math.floor(p.m_20185_()) >> 4, (int) Math.floor(p.m_20189_()) >> 4, playerLoadRadius);
        }
        chunkSource.tickTickets();
        List<Entity> snapshot = liveEntities();
        for (Entity e : snapshot) {
            if (e instanceof ServerPlayer || e.m_213877_() || e.m_20159_()) continue;
            tickWithPassengers(e);
        }
        purgeRemoved();
        NaturalSpawner.tick(this);
        MinecraftForge.EVENT_BUS.post(new TickEvent.LevelTickEvent(LogicalSide.SERVER, TickEvent.Phase.END, this, hasTime));
    }

    private void tickWithPassengers(Entity e) {
        try {
            e.m_8119_();
        } catch (RuntimeException ex) {
            LOGGER.error("Ticking entity {} failed", e, ex);
        }
        for (Entity passenger : e.m_20197_()) {
            if (!(passenger instanceof ServerPlayer) && !passenger.m_213877_() && entities.containsValue(passenger)) tickWithPassengers(passenger);
        }
    }

    @Override
    protected void purgeRemoved() {
        for (Iterator<Map.Entry<Integer, Entity>> it = entities.entrySet().iterator(); it.hasNext(); ) {
            Entity e = it.next().getValue();
            if (e.m_213877_() && !(e instanceof ServerPlayer)) it.remove();
        }
    }

    // --- saving ---

    /** save: writes the dirty saved data of this level, the changed chunks' blocks and the loaded chunks' entities. */
    public void save() {
        dataStorage.m_78151_();
        for (Entity e : liveEntities()) chunkAt((int) Math.floor(e.m_20185_()) >> 4, (int) Math.floor(e.m_20189_()) >> 4, true); // their chunks' saved entities first
        Map<Long, ListTag> byChunk = new java.util.HashMap<>();
        for (Entity e : liveEntities()) {
            if (e instanceof ServerPlayer || e.m_20159_()) continue; // players have their own file; passengers go with their vehicle
            CompoundTag tag = new CompoundTag();
            try {
                if (!e.m_20223_(tag)) continue;
            } catch (RuntimeException ex) {
                LOGGER.error("Saving entity {} failed", e, ex);
                continue;
            }
            byChunk.computeIfAbsent(ChunkPos.m_45589_((int) Math.floor(e.m_20185_()) >> 4, (int) Math.floor(e.m_20189_()) >> 4), k -> new ListTag()).add(tag);
        }
        for (LevelChunk chunk : chunks.values()) {
            ChunkPos pos = chunk.m_7697_();
            if (chunk.unsaved()) {
                writeChunkFile("region", pos, ChunkSerializer.write(chunk));
                chunk.setUnsaved(false);
            }
            if (!chunk.entitiesLoaded()) continue;
            ListTag list = byChunk.get(pos.m_45588_());
            if (list == null) {
                chunkFile("entities", pos.f_45578_, pos.f_45579_).delete();
                continue;
            }
            CompoundTag tag = new CompoundTag();
            tag.put("Entities", list);
            writeChunkFile("entities", pos, tag);
        }
    }

    private File chunkFile(String folder, int cx, int cz) { return saveDir.resolve(folder).resolve("c." + cx + "." + cz + ".dat").toFile(); }

    @Nullable
    private CompoundTag readChunkFile(String folder, int cx, int cz) {
        File file = chunkFile(folder, cx, cz);
        if (!file.isFile()) return null;
        try {
            return NbtIo.readCompressed(file);
        } catch (IOException e) {
            LOGGER.error("Reading {} failed", file, e);
            return null;
        }
    }

    private void writeChunkFile(String folder, ChunkPos pos, CompoundTag tag) {
        File file = chunkFile(folder, pos.f_45578_, pos.f_45579_);
        try {
            java.nio.file.Files.createDirectories(file.toPath().getParent());
            NbtIo.writeCompressed(tag, file);
        } catch (IOException e) {
            LOGGER.error("Writing {} failed", file, e);
        }
    }

    // --- particles (nothing is drawn) ---

    /** sendParticles: no one watches; returns how many would have been sent. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy,
                                                    double dz, double speed) {
        return count;
    }

    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count, double dx,
                                                         double dy, double dz, double speed) {
        return m_8767_(particle, x, y, z, count, dx, dy, dz, speed);
    }

    /** sendParticles to one player: nothing is drawn. */
    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean force, double x, double y,
                                                        double z, int count, double dx, double dy, double dz, double speed) {
        return true;
    }
}
