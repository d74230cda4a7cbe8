package xyz.sysaro.roadtolaughtale.world.features;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;
import net.minecraft.world.level.levelgen.feature.configurations.NoneFeatureConfiguration;

import xyz.sysaro.roadtolaughtale.compat.OmpWorldCompat;
import xyz.sysaro.roadtolaughtale.config.RTLConfig;
import xyz.sysaro.roadtolaughtale.entities.GuardianVariant;
import xyz.sysaro.roadtolaughtale.entities.PoneglyphGuardianEntity;
import xyz.sysaro.roadtolaughtale.story.RoadPoneglyph;

/**
 * Pose dans chaque morceau les iles narratives, puis, si la config le permet et sans le monde
 * compatible OMP, les parties des ilots Road Poneglyph qui touchent le morceau, avec leurs gardiens
 * et leurs pirates.
 */
public class RoadPoneglyphIslandFeature extends Feature<NoneFeatureConfiguration> {

	public RoadPoneglyphIslandFeature() {
		super(NoneFeatureConfiguration.f_67815_);
	}

	@Override
	public boolean m_142674_(FeaturePlaceContext<NoneFeatureConfiguration> context) {
		WorldGenLevel level = context.m_159774_();
		long seed = level.m_7328_();
		ChunkPos chunk = new ChunkPos(context.m_159777_());
		int originX = chunk.m_45604_();
		int originZ = chunk.m_45605_();
		ChunkGenerator generator = context.m_159775_();
		RandomState randomState = level.m_6018_().m_7726_().m_214994_();
		// Story islands are built first and whatever the config or OMP state, so their result is
		// still returned when road islets are skipped.
		boolean built = StoryIslandBuilder.buildChunk(level, generator, randomState, context.m_225041_(), originX, originZ);
		if (!RTLConfig.spawnRoadIslands()) {
			return built;
		}
		boolean ompInstalled = OmpWorldCompat.isAvailable();
		if (ompInstalled) {
			return built;
		}
		// Islands are looked up around the chunk centre (origin + 8). touchesChunk then keeps only
		// the islands that overlap this chunk.
		List<RoadIslandLayout.Island> islands = RoadIslandLayout.islandsNear(seed, generator, randomState, level,
				originX + 8, originZ + 8, 12);
		for (RoadIslandLayout.Island island : islands) {
			if (!island.touchesChunk(originX, originZ)) {
				continue;
			}
			IslandPlan plan = IslandPlan.of(seed, island, generator.m_6337_());
			buildChunkPart(level, context.m_225041_(), plan, originX, originZ);
			built = true;
		}
		return built;
	}

	/** Pose la partie d'un ilot contenue dans ce morceau. Les gardiens ne sont poses que dans le morceau
	 * qui contient le sanctuaire ; les pirates sont confies a {@link IslandPirates}. */
	private void buildChunkPart(WorldGenLevel level, RandomSource random, IslandPlan plan,
			int originX, int originZ) {
		for (int lx = 0; lx < 16; lx++) {
			for (int lz = 0; lz < 16; lz++) {
				int x = originX + lx;
				int z = originZ + lz;
				if (plan.island.contains(x, z)) {
					plan.theme.column(level, random, plan, x, z);
				}
			}
		}
		int shrineX = plan.shrineX();
		int shrineZ = plan.shrineZ();
		// Guardians are spawned only by the chunk holding the shrine column, so each island gets
		// one ring instead of one per chunk it covers.
		if (shrineX >= originX && shrineX < originX + 16 && shrineZ >= originZ && shrineZ < originZ + 16) {
			spawnGuardians(level, random, shrineX, shrineZ, plan.shrineY() + 1, plan.road, plan.radius);
		}
		IslandPirates.spawnInChunk(level, random, plan, originX, originZ);
	}

	/** Pose les gardiens de {@code road} en cercle de rayon 5 autour du sanctuaire, decale d'un huitieme de tour.
	 * Les gardiens qui ne sont pas des {@link PoneglyphGuardianEntity} restent dans la moitie du rayon de l'ilot
	 * (40 blocs au plus). */
	private static void spawnGuardians(WorldGenLevel level, RandomSource random, int centerX, int centerZ,
			int floor, RoadPoneglyph road, int islandRadius) {
		// A configured count of zero or below still gives one guardian.
		int count = Math.max(1, RTLConfig.guardianCount());
		EntityType<?> type = RTLConfig.guardianFor(road);
		for (int i = 0; i < count; i++) {
			// The eighth-turn offset moves the ring off the axes. With count 4, i = 0 gives 45°,
			// and round(5 × 0.707) puts it at (+4, +4).
			double angle = Math.PI / 4.0 + 2.0 * Math.PI * i / count;
			BlockPos spawn = new BlockPos(
					centerX + (int) Math.round(Math.cos(angle) * 5.0), floor,
					centerZ + (int) Math.round(Math.sin(angle) * 5.0));
			Entity entity = type.m_20615_(level.m_6018_());
			if (entity == null)
				continue;
			entity.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5,
					random.m_188501_() * 360F, 0F);
			if (entity instanceof Mob mob) {
				mob.m_6518_(level, level.m_6436_(spawn), MobSpawnType.STRUCTURE, null, null);
				mob.m_21530_();
				if (mob instanceof PoneglyphGuardianEntity guardian) {
					guardian.setVariant(GuardianVariant.fromRoad(road));
					guardian.anchorHere();
				} else {
					// The home radius is half the island radius, capped at 40. A radius of 60
					// gives 30, and 120 gives 40.
					mob.m_21446_(spawn, Math.min(40, islandRadius / 2));
				}
			}
			ShrineBuilder.markGuardian(entity, road);
			level.m_7967_(entity);
		}
	}
}
