/*
 * Decides where islands may go by sampling biomes at a fixed sea-level height. Road island centers
 * come from RoadIslandLayout for each region. A center is dropped if its surroundings are not
 * ocean (when the config requires ocean) or, when Ohara spawns, if it lies closer than 104 blocks
 * to Ohara. The Ohara center is searched once and cached in a shared field, keyed by seed, biome
 * source and the ocean setting.
 */
package xyz.sysaro.roadtolaughtale.world.features;

import javax.annotation.Nullable;

import net.minecraft.core.QuartPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BiomeTags;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.biome.Climate;
import net.minecraft.world.level.levelgen.feature.FeaturePlaceContext;

import xyz.sysaro.roadtolaughtale.config.RTLConfig;

public final class IslandPlacement {
	private static final int SAMPLE_Y = 63;
	private static final int SAMPLE_MARGIN = 8;
	private static final int OHARA_CLEARANCE = 16;
	private static final int OHARA_ATTEMPTS = 48;

	private static volatile OharaCache oharaCache;

	private IslandPlacement() {
	}

	public static boolean fitsInOcean(Biomes biomes, int cx, int cz, int radius) {
		if (!RTLConfig.requireOcean())
			return true;
		// Checks the center plus four points at radius plus 8 along each axis; a radius of 34
		// probes 42 blocks out.
		int r = radius + SAMPLE_MARGIN;
		return biomes.isOcean(cx, cz) && biomes.isOcean(cx + r, cz) && biomes.isOcean(cx - r, cz)
				&& biomes.isOcean(cx, cz + r) && biomes.isOcean(cx, cz - r);
	}

	@Nullable
	public static int[] roadIsland(long seed, int regionX, int regionZ, Biomes biomes) {
		int[] center = RoadIslandLayout.islandCenter(seed, regionX, regionZ);
		if (center == null || !fitsInOcean(biomes, center[0], center[1], 34))
			return null;
		if (RTLConfig.spawnOhara()) {
			int[] ohara = oharaCenter(seed, biomes);
			long dx = center[0] - ohara[0];
			long dz = center[1] - ohara[1];
			long min = 104L;
			// Squares in long arithmetic; 104 squared is 10816, so a distance of 100 is rejected.
			if (dx * dx + dz * dz < min * min)
				return null;
		}
		return center;
	}

	public static int[] oharaCenter(long seed, Biomes biomes) {
		boolean ocean = RTLConfig.requireOcean();
		// Reads the volatile field once, so the key checks and the returned center come from the
		// same record; the source is compared by identity.
		OharaCache cache = oharaCache;
		if (cache != null && cache.seed() == seed && cache.source() == biomes.source()
				&& cache.ocean() == ocean)
			return cache.center();
		// If none of the 48 attempts fits, candidate 0 is used.
		int[] center = OharaLayout.candidate(seed, 0);
		for (int attempt = 0; attempt < OHARA_ATTEMPTS; attempt++) {
			int[] candidate = OharaLayout.candidate(seed, attempt);
			if (fitsInOcean(biomes, candidate[0], candidate[1], 54)) {
				center = candidate;
				break;
			}
		}
		// Overwrites any earlier cache, so only the latest key is remembered.
		oharaCache = new OharaCache(seed, biomes.source(), ocean, center);
		return center;
	}

	public static int[] oharaCenter(ServerLevel overworld) {
		return oharaCenter(overworld.m_7328_(), Biomes.of(overworld));
	}

	private record OharaCache(long seed, BiomeSource source, boolean ocean, int[] center) {
	}

	public record Biomes(BiomeSource source, Climate.Sampler sampler) {
		public static Biomes of(ServerLevel level) {
			return new Biomes(level.m_7726_().m_8481_().m_62218_(),
					level.m_7726_().m_214994_().m_224579_());
		}

		public static Biomes of(FeaturePlaceContext<?> context) {
			return new Biomes(context.m_159775_().m_62218_(),
					context.m_159774_().m_6018_().m_7726_().m_214994_().m_224579_());
		}

		public boolean isOcean(int x, int z) {
			// Converts block coordinates to quart coordinates and tests the biome at height 63
			// against the ocean tag.
			return source.m_203407_(QuartPos.m_175400_(x), QuartPos.m_175400_(SAMPLE_Y),
					QuartPos.m_175400_(z), sampler).m_203656_(BiomeTags.f_207603_);
		}
	}
}
