// Stand-in for net.minecraft.world.level.NaturalSpawner (the host needs it): mobs spawning by themselves. The host
// hands it the spawns of the mods' forge:add_spawns biome modifiers. Every 400 ticks (unless a doMobSpawning rule is
// off) each player of a level gets a few tries: a spot 24 to 64 blocks away, in a loaded chunk, whose biome the
// modifier names; a spawn is picked by weight among those of that biome, and a group of its min to max count is
// placed there, each mob only where the type's registered spawn placement rule allows it, while fewer mobs of its
// category than the category's cap are around the player.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;

public final class NaturalSpawner {
    public record Spawn(Predicate<Holder<Biome>> biomes, EntityType<?> type, int weight, int min, int max) { }

    private static final List<Spawn> SPAWNS = new ArrayList<>();
    private static final int TRIES = 16;

    private NaturalSpawner() {
    }

    /** The spawns of the loaded biome modifiers (one boot's at a time). */
    public static synchronized void set(List<Spawn> spawns) {
        SPAWNS.clear();
        SPAWNS.addAll(spawns);
    }

    /** Called by the level each tick. */
    public static void tick(ServerLevel level) {
        if (level.m_46467_() % 400 != 0 || SPAWNS.isEmpty()) return;
        GameRules.Value<?> rule = level.m_46469_().byName("doMobSpawning");
        if (rule != null && "false".equals(rule.serialize())) return;
        RandomSource random = level.m_213780_();
        for (ServerPlayer player : new ArrayList<>(level.m_6907_())) {
            if (player.m_5833_()) continue;
            for (int i = 0; i < TRIES; i++) {
                double angle = random.m_188500_() * Math.PI * 2, distance = 24 + random.m_188500_() * 40;
                int x = (int) Math.floor(player.m_20185_() + Math.cos(angle) * distance);
                int z = (int) Math.floor(player.m_20189_() + Math.sin(angle) * distance);
                if (level.m_7232_(x >> 4, z >> 4)) spawnGroup(level, player, new BlockPos(x, level.m_5736_(), z), random);
            }
        }
    }

    private static void spawnGroup(ServerLevel level, ServerPlayer player, BlockPos column, RandomSource random) {
        Holder<Biome> biome = level.m_204166_(column);
        List<Spawn> here = new ArrayList<>();
        int total = 0;
        synchronized (NaturalSpawner.class) {
            for (Spawn s : SPAWNS) if (s.weight() > 0 && s.biomes().test(biome)) { here.add(s); total += s.weight(); }
        }
        if (total == 0) return;
        int pick = random.m_188503_(total);
        Spawn picked = here.get(0);
        for (Spawn s : here) if ((pick -= s.weight()) < 0) { picked = s; break; }
        Spawn spawn = picked;
        int cap = spawn.type().m_20674_().m_21608_();
        int count = spawn.min() + random.m_188503_(Math.max(1, spawn.max() - spawn.min() + 1));
        for (int n = 0; n < count; n++) {
            if (level.m_6443_(Mob.class, player.m_20191_().m_82400_(128), m -> m.m_6095_().m_20674_() == spawn.type().m_20674_()).size() >= cap) return;
            int x = column.m_123341_() + (n == 0 ? 0 : random.m_188503_(5) - 2), z = column.m_123343_() + (n == 0 ? 0 : random.m_188503_(5) - 2);
            BlockPos pos = at(level, spawn.type(), x, z, random);
            if (!SpawnPlacements.checkSpawnRules(spawn.type(), level, MobSpawnType.NATURAL, pos, random)) continue;
            Entity entity = spawn.type().m_20615_(level);
            if (entity == null) return;
            entity.m_7678_(x + 0.5, pos.m_123342_(), z + 0.5, random.m_188501_() * 360.0F, 0.0F);
            if (entity instanceof Mob mob) mob.m_6518_(level, level.m_6436_(pos), MobSpawnType.NATURAL, null, null);
            level.m_7967_(entity);
        }
    }

    /** The height tried in a column: in water, a random one between the floor and the surface; else the surface. */
    private static BlockPos at(ServerLevel level, EntityType<?> type, int x, int z, RandomSource random) {
        int top = level.m_6924_(SpawnPlacements.getHeightmapType(type), x, z);
        if (SpawnPlacements.getPlacementType(type) != SpawnPlacements.Type.IN_WATER) return new BlockPos(x, top, z);
        int floor = level.m_6924_(Heightmap.Types.OCEAN_FLOOR, x, z);
        return new BlockPos(x, floor + random.m_188503_(Math.max(1, top - floor)), z);
    }
}
