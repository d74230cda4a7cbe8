// Stand-in for net.minecraft.world.level.Level (written from the mod's calls): one dimension's blocks (per chunk,
// unset = air), entities, time, weather and game rules. ServerLevel adds generation, ticking and saved data;
// ClientLevel is the client's copy. Sounds and particles do nothing.
package net.minecraft.world.level;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.level.ExplosionEvent;

public class Level implements LevelAccessor, AutoCloseable {
    public static final ResourceKey<Level> f_46428_ = dimensionKey("overworld"); // OVERWORLD
    public static final ResourceKey<Level> f_46430_ = dimensionKey("the_end"); // END
    public static final ResourceKey<Level> OVERWORLD = f_46428_;
    public static final ResourceKey<Level> END = f_46430_;

    public final boolean f_46443_; // isClientSide
    public final RandomSource f_46441_; // random
    public final RandomSource random;
    protected final ResourceKey<Level> dimension;
    protected final int minY;
    protected final int height;
    /**
     * Each level starts with its own set of rules. In Minecraft every level of a server reads the
     * single set held in the world data.
     */
    protected GameRules gameRules = new GameRules();
    protected Difficulty difficulty = Difficulty.NORMAL;
    protected long gameTime;
    protected long dayTime;
    protected float rainLevel;
    protected float thunderLevel;
    protected final Long2ObjectMap<LevelChunk> chunks = new Long2ObjectOpenHashMap<>();
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final ChunkSource chunkSource = new ChunkSource() {
        @Override public LevelChunk m_7131_(int x, int z) { return chunks.get(ChunkPos.m_45589_(x, z)); }
    };
    private DamageSources damageSources;

    public Level(ResourceKey<Level> dimension, boolean clientSide, int minY, int height) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        this.minY = minY;
        this.height = height;
        this.f_46441_ = RandomSource.m_216327_();
        this.random = f_46441_;
    }

    private static ResourceKey<Level> dimensionKey(String name) {
        return ResourceKey.create(Registries.f_256858_, new ResourceLocation("minecraft", name));
    }

    // --- identity, time, rules, weather ---

    public ResourceKey<Level> m_46472_() { return dimension; } // dimension
    public ResourceKey<Level> dimension() { return dimension; }
    @Override public boolean m_5776_() { return f_46443_; } // isClientSide
    @Override public RandomSource m_213780_() { return f_46441_; } // getRandom
    @Override @Nullable public MinecraftServer m_7654_() { return null; } // getServer

    public long m_46467_() { return gameTime; } // getGameTime
    public long getGameTime() { return gameTime; }
    public long m_46468_() { return dayTime; } // getDayTime
    public void setGameTime(long time) { this.gameTime = time; }
    public void m_104746_(long time) { this.dayTime = time; } // setDayTime (client)
    public void setDayTime(long time) { this.dayTime = time; }
    /** isDay: the sun is up (day time 0..12999 of each 24000). */
    public boolean m_46461_() { return Math.floorMod(dayTime, 24000L) < 13000L; }

    public GameRules m_46469_() { return gameRules; } // getGameRules
    /** Shares one set of rules (the server's) with this level. */
    public void setGameRules(GameRules rules) { this.gameRules = rules; }

    @Override public Difficulty m_46791_() { return difficulty; } // getDifficulty
    /**
     * Inhabited time and moon brightness are passed as 0. Minecraft takes them from the chunk and
     * the current moon phase, so regional difficulty here depends only on difficulty and day time.
     */
    @Override public DifficultyInstance m_6436_(BlockPos pos) { return new DifficultyInstance(difficulty, dayTime, 0, 0); } // getCurrentDifficultyAt

    /**
     * The partial tick is ignored. Minecraft interpolates between the previous and current rain
     * level.
     */
    public float m_46722_(float partial) { return rainLevel; } // getRainLevel
    public void m_46734_(float level) { rainLevel = Math.max(0, Math.min(1, level)); } // setRainLevel
    /**
     * The partial tick is ignored here too. Minecraft interpolates the thunder level before
     * multiplying by the rain level.
     */
    public float m_46661_(float partial) { return thunderLevel * rainLevel; } // getThunderLevel
    public void m_46707_(float level) { thunderLevel = Math.max(0, Math.min(1, level)); } // setThunderLevel
    public boolean m_46471_() { return rainLevel > 0.2F; } // isRaining
    public boolean m_46470_() { return m_46661_(1.0F) > 0.9F; } // isThundering
    /** isRainingAt: raining and the spot is open to the sky. */
    public boolean m_46758_(BlockPos pos) { return m_46471_() && m_45527_(pos); }

    public DamageSources m_269111_() { // damageSources
        if (damageSources == null) damageSources = new DamageSources(m_9598_());
        return damageSources;
    }

    // --- height ---

    @Override public int m_141928_() { return height; }
    @Override public int m_141937_() { return minY; }
    @Override public int m_5736_() { return 63; } // getSeaLevel

    // --- chunks and blocks ---

    /** The chunk holding column (cx, cz); {@code full}: a server level generates it completely first. */
    public LevelChunk chunkAt(int cx, int cz, boolean full) {
        long key = ChunkPos.m_45589_(cx, cz);
        LevelChunk chunk = chunks.get(key);
        // The full flag is ignored in this class. A missing chunk is made empty (all air) and
        // marked FULL at once, while Minecraft loads or generates it.
        if (chunk == null) {
            chunk = new LevelChunk(this, new ChunkPos(cx, cz));
            chunk.setStatus(LevelChunk.FULL);
            chunks.put(key, chunk);
        }
        return chunk;
    }

    @Override public ChunkSource m_7726_() { return chunkSource; } // getChunkSource
    @Override public LevelChunk m_6325_(int x, int z) { return chunkAt(x, z, true); } // getChunk

    @Override
    public boolean m_7232_(int x, int z) { // hasChunk
        LevelChunk chunk = chunks.get(ChunkPos.m_45589_(x, z));
        return chunk != null && chunk.status() == LevelChunk.FULL;
    }

    @Override
    public BlockState m_8055_(BlockPos pos) { // getBlockState
        if (m_151570_(pos)) return LevelAccessor.air();
        return chunkAt(pos.m_123341_() >> 4, pos.m_123343_() >> 4, true).m_8055_(pos);
    }

    @Override
    public boolean m_7731_(BlockPos pos, BlockState state, int flags) { // setBlock
        if (m_151570_(pos) || state == null) return false;
        return storeBlock(chunkAt(pos.m_123341_() >> 4, pos.m_123343_() >> 4, true), pos, state, flags);
    }

    /** Stores a block into {@code chunk}, with the block entity it carries; false when nothing changed. */
    public boolean storeBlock(LevelChunk chunk, BlockPos pos, BlockState state, int flags) {
        // Of the flags, only 64 is read here. Minecraft's setBlock also uses the other bits for
        // neighbour updates, client sync and shape updates, and none of these happen in this stub.
        BlockState old = chunk.m_6978_(pos, state, (flags & 64) != 0);
        if (old == null) return false;
        if (old.m_60734_() != state.m_60734_() && !state.m_60795_()) {
            BlockEntity be = state.m_60734_().newBlockEntity(pos.m_7949_(), state);
            if (be != null) {
                be.setLevel(this);
                chunk.setBlockEntity(pos, be);
            }
        }
        return true;
    }

    /** blockEntityChanged: the block entity's chunk is to be saved. */
    public void blockEntityChanged(BlockPos pos) {
        LevelChunk chunk = chunks.get(ChunkPos.m_45589_(pos.m_123341_() >> 4, pos.m_123343_() >> 4));
        if (chunk != null) chunk.markUnsaved();
    }

    @Nullable
    @Override
    public BlockEntity m_7702_(BlockPos pos) { // getBlockEntity
        if (m_151570_(pos)) return null;
        return chunkAt(pos.m_123341_() >> 4, pos.m_123343_() >> 4, true).m_7702_(pos);
    }

    @Override
    public int m_6924_(Heightmap.Types type, int x, int z) { // getHeight
        return chunkAt(x >> 4, z >> 4, true).firstAvailable(type, x & 15, z & 15);
    }

    // --- entities ---

    /** addFreshEntity: adds the entity unless it is removed, already here, or EntityJoinLevelEvent is cancelled. */
    @Override
    public boolean m_7967_(Entity entity) { return addEntity(entity, false); }

    /** Adds an entity as addFreshEntity does; {@code loadedFromDisk}: read back from the world folder. */
    public boolean addEntity(Entity entity, boolean loadedFromDisk) {
        if (entity == null || entity.m_213877_()) return false;
        for (Entity e : entities.values()) {
            if (e == entity || e.m_20148_().equals(entity.m_20148_())) return false;
        }
        if (MinecraftForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, loadedFromDisk))) return false;
        entities.put(entity.m_19879_(), entity);
        return true;
    }

    /** Takes away an entity (e.g. leaving for another dimension). */
    public void removeEntity(Entity entity) { entities.values().remove(entity); }

    /** Drops the entities that were removed (killed, discarded). */
    protected void purgeRemoved() { entities.values().removeIf(Entity::m_213877_); }

    /** All live entities, in the order they were added. */
    public List<Entity> liveEntities() {
        List<Entity> live = new ArrayList<>(entities.size());
        for (Entity e : entities.values()) if (!e.m_213877_()) live.add(e);
        return live;
    }

    public Iterable<Entity> m_104735_() { return liveEntities(); } // entitiesForRendering (client)

    @Nullable
    public Entity m_6815_(int id) { // getEntity
        Entity e = entities.get(id);
        return e == null || e.m_213877_() ? null : e;
    }

    @Nullable
    public Entity entityByUuid(UUID id) {
        for (Entity e : entities.values()) if (!e.m_213877_() && e.m_20148_().equals(id)) return e;
        return null;
    }

    @Override
    public List<Entity> m_6249_(@Nullable Entity except, AABB box, Predicate<? super Entity> test) { // getEntities
        List<Entity> out = new ArrayList<>();
        for (Entity e : liveEntities()) {
            if (e != except && e.m_20191_().m_82381_(box) && test.test(e)) out.add(e);
        }
        return out;
    }

    @Override
    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> test) { // getEntitiesOfClass
        List<T> out = new ArrayList<>();
        for (Entity e : liveEntities()) {
            if (type.isInstance(e) && e.m_20191_().m_82381_(box)) {
                T t = type.cast(e);
                if (test.test(t)) out.add(t);
            }
        }
        return out;
    }

    @Override
    public List<? extends Player> m_6907_() { // players
        List<Player> out = new ArrayList<>();
        for (Entity e : liveEntities()) if (e instanceof Player p) out.add(p);
        return out;
    }

    // --- explosions ---

    public enum ExplosionInteraction { NONE, BLOCK, MOB, TNT }

    /** explode: an explosion that breaks blocks per {@code mode}; ExplosionEvent.Start may cancel it. */
    public Explosion m_254849_(@Nullable Entity source, double x, double y, double z, float radius, ExplosionInteraction mode) {
        return m_255391_(source, x, y, z, radius, false, mode);
    }

    /** explode: as above, with fire. */
    public Explosion m_255391_(@Nullable Entity source, double x, double y, double z, float radius, boolean fire,
                               ExplosionInteraction mode) {
        Explosion.BlockInteraction blocks = switch (mode) {
            case NONE -> Explosion.BlockInteraction.KEEP;
            case BLOCK, TNT -> Explosion.BlockInteraction.DESTROY;
            case MOB -> gameRules.m_46207_(GameRules.RULE_MOBGRIEFING) ? Explosion.BlockInteraction.DESTROY : Explosion.BlockInteraction.KEEP;
        };
        Explosion explosion = new Explosion(this, source, x, y, z, radius, fire, blocks);
        if (MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Start(this, explosion))) return explosion;
        explosion.m_46061_();
        explosion.m_46075_(true);
        return explosion;
    }

    // --- effects (nothing to see or hear) ---

    public void m_6263_(@Nullable Player player, double x, double y, double z, SoundEvent sound, SoundSource source,
                        float volume, float pitch) { } // playSound
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch,
                        boolean distanceDelay) { } // playLocalSound
    public void m_6485_(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy,
                        double dz) { } // addAlwaysVisibleParticle
    public void m_7605_(Entity entity, byte event) { } // broadcastEntityEvent

    @Override public void close() { }

    @Override public String toString() { return getClass().getSimpleName() + "[" + dimension.location() + "]"; }
}
