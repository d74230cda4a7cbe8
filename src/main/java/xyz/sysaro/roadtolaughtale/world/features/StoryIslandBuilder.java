package xyz.sysaro.roadtolaughtale.world.features;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.npc.VillagerType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.config.RTLConfig;
import xyz.sysaro.roadtolaughtale.world.SkyRealm;
import xyz.sysaro.roadtolaughtale.world.ocean.OceanWorldgen;

/**
 * Pose les iles narratives colonne par colonne a la generation des morceaux, selon leur
 * {@link StoryPlan} et son {@link StoryTheme}, puis y fait naitre leurs habitants.
 */
public final class StoryIslandBuilder {

	/** Balises des habitants poses ; elles portent l'id de leur ile. */
	public static final String TAG_STORY_PIRATE = "RoadToLaughTaleStoryPirate";
	public static final String TAG_STORY_RESIDENT = "RoadToLaughTaleResident";

	private StoryIslandBuilder() {}

	/** Pose dans ce morceau les iles narratives proches (Overworld seulement, une fois la disposition
	 * generee) ; vrai si quelque chose a ete pose. */
	public static boolean buildChunk(WorldGenLevel level, ChunkGenerator generator, RandomState randomState,
			RandomSource random, int originX, int originZ) {
		// Builds nothing until the layout is generated, and only in the Overworld.
		if (!StoryIslandLayout.generated() || !Level.f_46428_.equals(level.m_6018_().m_46472_()))
			return false;
		long seed = level.m_7328_();
		boolean built = false;
		for (StoryIslandLayout.Placed placed : StoryIslandLayout.placed(
				seed, generator, randomState, level)) {
			if (!StoryIslandLayout.isAvailable(placed.island()))
				continue;
			// Adds a 24-block margin and compares squared distances in long from the chunk centre.
			// Reach 220 gives 244² = 59536.
			long halo = placed.reach() + 24L;
			if (placed.distanceSq(originX + 8, originZ + 8) > halo * halo)
				continue;
			StoryPlan plan = StoryPlan.of(seed, placed, generator.m_6337_());
			// Islets may be built even when the island body does not touch this chunk.
			if (OceanWorldgen.storyIslets() && StoryIslets.has(placed.island()))
				built |= StoryIslets.buildChunk(level, plan, originX, originZ);
			if (plan.touchesChunk(originX, originZ)) {
				// Avec le royaume celeste actif, Skypiea ne pose ici que sa partie basse (y <= 191) ;
				// le reste est pose par buildSky.
				boolean numericSky = placed.island() == StoryIsland.SKYPIEA && SkyRealm.enabled();
				columns(level, random, plan, originX, originZ,
						numericSky ? Integer.valueOf(Integer.MIN_VALUE) : null, 191);
				built = true;
			}
		}
		return built;
	}

	/** Pose dans ce morceau la partie haute (y >= 192) d'une ile narrative, avec un aleatoire derive de la
	 * graine du monde et de la position du morceau. */
	public static boolean buildSky(WorldGenLevel level, StoryPlan plan, int originX, int originZ) {
		if (!plan.touchesChunk(originX, originZ))
			return false;
		// The XOR applies to the whole sum, since + binds tighter than ^. Each chunk gets its own
		// random from the seed and its coordinates, independent of the generator's random.
		RandomSource random = RandomSource.m_216335_(level.m_7328_() ^ originX * 341873128712L
				+ originZ * 132897987541L);
		columns(level, random, plan, originX, originZ, 192, Integer.MAX_VALUE);
		return true;
	}

	private static void columns(WorldGenLevel level, RandomSource random, StoryPlan plan,
			int originX, int originZ, @Nullable Integer minimumY, int maximumY) {
		// The band is shared state. The finally block clears it even if a column throws, so it
		// cannot leak into later chunks.
		if (minimumY != null)
			StoryTheme.band(minimumY, maximumY);
		try {
			for (int lx = 0; lx < 16; lx++) {
				for (int lz = 0; lz < 16; lz++) {
					int x = originX + lx;
					int z = originZ + lz;
					if (plan.covers(x, z))
						plan.theme.column(level, random, plan, x, z);
				}
			}
			// Runs inside the band so StoryTheme.allowed filters spawns by the same height limits
			// as the blocks.
			spawnInChunk(level, random, plan, originX, originZ);
		} finally {
			StoryTheme.noBand();
		}
	}

	/** Fait naitre dans ce morceau les habitants prevus par le plan, a leur position et selon leur genre. */
	private static void spawnInChunk(WorldGenLevel level, RandomSource random, StoryPlan plan,
			int originX, int originZ) {
		for (StoryPlan.Spawn spawn : plan.spawns) {
			// Only spawns whose block lies in this chunk are placed, so each one is created by
			// exactly one chunk.
			if (spawn.x() < originX || spawn.x() >= originX + 16
					|| spawn.z() < originZ || spawn.z() >= originZ + 16
					|| !StoryTheme.allowed(spawn.y()))
				continue;
			// genre 2 : pirate ; sinon villageois
			EntityType<?> entityType = switch (spawn.kind()) {
				case 2 -> RTLConfig.pirateGrunt();
				default -> EntityType.f_20492_;
			};
			// pirateGrunt can give null, and that spawn is then skipped.
			if (entityType == null)
				continue;
			BlockPos pos = new BlockPos(spawn.x(), spawn.y(), spawn.z());
			Entity entity;
			// A failed creation is logged at debug level and skipped, so one bad entity type does
			// not stop the chunk.
			try {
				entity = entityType.m_20615_(level.m_6018_());
			} catch (RuntimeException e) {
				RoadToLaughTale.LOGGER.debug("Habitant {} impossible a creer.", entityType, e);
				continue;
			}
			if (entity == null)
				continue;
			entity.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5,
					random.m_188501_() * 360F, 0F);
			if (entity instanceof Mob mob) {
				try {
					mob.m_6518_(level, level.m_6436_(pos), MobSpawnType.STRUCTURE, null, null);
				} catch (RuntimeException e) {
					RoadToLaughTale.LOGGER.debug("finalizeSpawn a echoue pour {}.", entityType, e);
				}
				// Persistence and home are set even if finalizeSpawn failed.
				mob.m_21530_();
				mob.m_21446_(pos, spawn.homeRadius());
			}
			// Only kind-1 villagers get their villager type replaced.
			if (entity instanceof Villager villager && spawn.kind() == 1)
				villager.m_34375_(
						villager.m_7141_().m_35567_(VillagerType.f_35819_));
			entity.getPersistentData().m_128359_(spawn.kind() == 2
					? TAG_STORY_PIRATE : TAG_STORY_RESIDENT, plan.island.getId());
			level.m_47205_(entity);
		}
	}
}
