package xyz.sysaro.roadtolaughtale.world.features;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

import xyz.sysaro.roadtolaughtale.blocks.RoadPoneglyphBlock;
import xyz.sysaro.roadtolaughtale.config.RTLConfig;
import xyz.sysaro.roadtolaughtale.entities.GuardianVariant;
import xyz.sysaro.roadtolaughtale.entities.PoneglyphGuardianEntity;
import xyz.sysaro.roadtolaughtale.init.RTLBlocks;
import xyz.sysaro.roadtolaughtale.init.RTLLootTables;
import xyz.sysaro.roadtolaughtale.story.RoadPoneglyph;

/**
 * Construit le sanctuaire d'un {@link RoadPoneglyph} dans le monde : esplanade dallee, stele au
 * centre, piliers en ruine, feux de camp, coffres de butin et gardiens.
 */
public final class ShrineBuilder {

	/** Demi-largeur de l'esplanade. */
	public static final int HALF = 6;

	/** Balise posee dans les {@code PersistentData} des gardiens qui ne sont pas des
	 * {@link PoneglyphGuardianEntity} ; elle porte l'id du {@link RoadPoneglyph}. */
	public static final String TAG_GUARDIAN = "RoadToLaughTaleGuardian";

	private static final int STELE_HEIGHT = 6;
	/** Hauteur de degagement au-dessus du sol. */
	private static final int CLEAR_HEIGHT = 9;

	private ShrineBuilder() {
	}

	/** Y du sol : premier bloc libre au-dessus du terrain, feuilles ignorees. */
	public static int surfaceY(ServerLevelAccessor level, int x, int z) {
		return level.m_6018_()
				.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z)).m_123342_();
	}

	/** Vrai si une stele Road Poneglyph se trouve deja dans la colonne centrale. */
	public static boolean exists(ServerLevelAccessor level, int centerX, int centerZ) {
		int surfaceY = surfaceY(level, centerX, centerZ);
		// Scans from 10 blocks below the surface to 8 above, so a stele that now forms the surface
		// or lies partly buried is still found. With surfaceY 64 that is y 54 to 72.
		for (int y = surfaceY - 4 - STELE_HEIGHT; y <= surfaceY + STELE_HEIGHT + 2; y++) {
			if (level.m_8055_(new BlockPos(centerX, y, centerZ)).m_60713_(RTLBlocks.ROAD_PONEGLYPH.get()))
				return true;
		}
		return false;
	}

	/**
	 * Construit le sanctuaire de {@code road} centre en {@code (centerX, centerZ)} et y pose ses gardiens.
	 *
	 * @return {@code false} si le sol est trop bas, immerge ou non solide
	 */
	public static boolean build(ServerLevelAccessor level, int centerX, int centerZ,
			RoadPoneglyph road, RandomSource random) {
		int surfaceY = surfaceY(level, centerX, centerZ);
		// Leaves room for the three floor layers dug below surfaceY.
		if (surfaceY <= level.m_6018_().m_141937_() + 4)
			return false;
		BlockPos centerGround = new BlockPos(centerX, surfaceY - 1, centerZ);
		if (!level.m_6425_(centerGround).m_76178_()
				|| !level.m_8055_(centerGround).m_280296_())
			return false;

		// frontFor uses only the centre coordinates, so the orientation does not consume the
		// RandomSource.
		Frame frame = new Frame(centerX, centerZ, frontFor(centerX, centerZ));

		// Esplanade : sol dalle sur trois couches, air degage au-dessus, quelques blocs epars hors de l'allee.
		for (int dx = -HALF; dx <= HALF; dx++) {
			for (int dz = -HALF; dz <= HALF; dz++) {
				if (!onEsplanade(dx, dz))
					continue;
				int x = centerX + dx;
				int z = centerZ + dz;
				boolean path = frame.isPath(x, z);
				for (int depth = 0; depth < 3; depth++) {
					// Only the top layer varies, as path stone or aged stone. The two layers below
					// are always the same block.
					BlockState state = depth == 0
							? path ? pathStone(x, z) : aged(x, surfaceY - 1, z)
							: Blocks.f_50222_.m_49966_();
					// Flag 2 sends the change to clients without neighbour updates.
					level.m_7731_(new BlockPos(x, surfaceY - 1 - depth, z), state, 2);
				}
				for (int up = 0; up <= CLEAR_HEIGHT; up++) {
					BlockPos pos = new BlockPos(x, surfaceY + up, z);
					if (!level.m_8055_(pos).m_60795_())
						level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
				}
				// About 10% of off-path cells get a scattered block. It is placed after the
				// clearing loop so that loop does not remove it.
				if (!path && Monolith.hash01(x, surfaceY, z, 53) < 0.10)
					level.m_7731_(new BlockPos(x, surfaceY, z), Blocks.f_152543_.m_49966_(), 2);
			}
		}

		// La stele au centre, tournee vers le devant.
		BlockState stele = RTLBlocks.ROAD_PONEGLYPH.get().m_49966_()
				.m_61124_(RoadPoneglyphBlock.VARIANT, road.ordinal());
		Monolith.place(level, new BlockPos(centerX, surfaceY, centerZ),
				Monolith.Spec.road(stele, frame.front));

		// Ruines symetriques : un pilier intact en (-5,-4), trois briseries ailleurs.
		int[][] pillars = { { -5, -4 }, { 5, -4 }, { -5, 3 }, { 5, 3 } };
		for (int i = 0; i < pillars.length; i++) {
			int u = pillars[i][0];
			int v = pillars[i][1];
			// The first pillar is always 5 tall and intact. The others get 1 to 4 when hash01 is
			// below 1, and pillar() treats any height under 5 as broken.
			int height = i == 0
					? 5
					: 1 + (int) (Monolith.hash01(centerX, i, centerZ, 61) * 4);
			pillar(level, frame, u, v, surfaceY, height);
		}

		// Blocs tombes derriere la stele.
		BlockState[] fallen = { Blocks.f_50223_.m_49966_(), Blocks.f_50224_.m_49966_(),
				Blocks.f_50225_.m_49966_() };
		for (int k = 0; k < fallen.length; k++)
			level.m_7731_(frame.pos(k - 2, -6, surfaceY), fallen[k], 2);

		// Deux feux de camp sur socle, de part et d'autre de l'allee.
		for (int side = -1; side <= 1; side += 2) {
			level.m_7731_(frame.pos(side * 3, 5, surfaceY), Blocks.f_50225_.m_49966_(), 2);
			level.m_7731_(frame.pos(side * 3, 5, surfaceY + 1),
					Blocks.f_50683_.m_49966_()
							.m_61124_(CampfireBlock.f_51227_, true)
							.m_61124_(CampfireBlock.f_51230_, frame.front),
					2);
		}
		// Deux coffres de butin sur les flancs de la stele.
		for (int side = -1; side <= 1; side += 2) {
			// u = ±5, v = 0 puts the chests on either side of the stele. The chest block is placed
			// before the loot table is set so its block entity exists.
			BlockPos chestPos = frame.pos(side * 5, 0, surfaceY);
			level.m_7731_(chestPos, Blocks.f_50087_.m_49966_()
					.m_61124_(ChestBlock.f_51478_, frame.front), 2);
			RandomizableContainerBlockEntity.m_222766_(level, random, chestPos,
					RTLLootTables.SHRINE);
		}

		spawnGuardians(level, random, centerX, centerZ, surfaceY, road);
		return true;
	}

	/** Pose les gardiens de {@code road} en cercle de rayon 4 autour du centre. Le nombre vient
	 * de {@link RTLConfig#guardianCount()} (au moins un), le type de
	 * {@link RTLConfig#guardianFor(RoadPoneglyph)}.
	 */
	public static void spawnGuardians(ServerLevelAccessor level, RandomSource random,
			int centerX, int centerZ, int surfaceY, RoadPoneglyph road) {
		int count = Math.max(1, RTLConfig.guardianCount());
		EntityType<?> type = RTLConfig.guardianFor(road);
		for (int i = 0; i < count; i++) {
			// Unlike island guardians, this ring has no offset and a radius of 4. With count 4, i
			// = 1 lands at (0, +4).
			double angle = 2.0 * Math.PI * i / count;
			BlockPos spawn = new BlockPos(
					centerX + (int) Math.round(Math.cos(angle) * 4.0), surfaceY,
					centerZ + (int) Math.round(Math.sin(angle) * 4.0));
			Entity entity = type.m_20615_(level.m_6018_());
			if (entity == null)
				continue;
			entity.m_7678_(spawn.m_123341_() + 0.5, spawn.m_123342_(), spawn.m_123343_() + 0.5,
					random.m_188501_() * 360F, 0F);
			if (entity instanceof Mob mob) {
				mob.m_6518_(level, level.m_6436_(spawn), MobSpawnType.STRUCTURE, null, null);
				mob.m_21530_(); // PersistenceRequired : ne despawn pas sur son podium
				if (mob instanceof PoneglyphGuardianEntity guardian) {
					guardian.setVariant(GuardianVariant.fromRoad(road));
					guardian.anchorHere();
				} else {
					mob.m_21446_(spawn, 32);
				}
			}
			markGuardian(entity, road);
			level.m_7967_(entity);
		}
	}

	/** Balise {@code entity} comme gardien de {@code road}, sauf s'il s'agit d'un
	 * {@link PoneglyphGuardianEntity}. */
	public static void markGuardian(Entity entity, RoadPoneglyph road) {
		// PoneglyphGuardianEntity is never tagged, so isMarkedGuardian is false for it.
		if (!(entity instanceof PoneglyphGuardianEntity))
			entity.getPersistentData().m_128359_(TAG_GUARDIAN, road.getId());
	}

	/** Vrai si {@code entity} porte la balise de gardien. */
	public static boolean isMarkedGuardian(Entity entity) {
		return entity.getPersistentData().m_128441_(TAG_GUARDIAN);
	}

	private static boolean onEsplanade(int dx, int dz) {
		// Cuts the square's corners into an octagon: |dx| + |dz| must not exceed 9 (6 + 3). (6, 3)
		// is kept and (6, 4) is dropped.
		return Math.abs(dx) <= HALF && Math.abs(dz) <= HALF
				&& Math.abs(dx) + Math.abs(dz) <= HALF + HALF / 2;
	}

	// ------------------------------------------------------------------ building helpers

	private static Direction frontFor(int x, int z) {
		// The hash is scaled to an index from 0 to 3, so front is always one of four horizontal
		// directions.
		return Direction.m_122407_((int) (Monolith.hash01(x, 0, z, 47) * 4));
	}

	/** Repere local d'un sanctuaire : {@code front} cardinal, {@code right} derive. */
	private record Frame(int centerX, int centerZ, Direction front) {

		Direction right() {
			return front.m_122427_();
		}

		/** Position monde du bloc en coordonnees locales {@code (u, v)} a altitude {@code y}. */
		BlockPos pos(int u, int v, int y) {
			Direction right = right();
			// u runs along right and v along front. pos(0, 5, y) is five blocks in front of the
			// centre.
			return new BlockPos(centerX + u * right.m_122429_() + v * front.m_122429_(), y,
					centerZ + u * right.m_122431_() + v * front.m_122431_());
		}

		/** Vrai sur l'allee : bande de trois blocs de large devant la stele, a partir de trois blocs. */
		boolean isPath(int x, int z) {
			int dx = x - centerX;
			int dz = z - centerZ;
			Direction right = right();
			int u = dx * right.m_122429_() + dz * right.m_122431_();
			int v = dx * front.m_122429_() + dz * front.m_122431_();
			return v >= 3 && Math.abs(u) <= 1;
		}
	}

	/** Pilier patine ; un pilier brise laisse parfois un debris au sommet et un bloc tombe a son pied. */
	private static void pillar(ServerLevelAccessor level, Frame frame, int u, int v,
			int surfaceY, int height) {
		for (int k = 0; k < height; k++) {
			BlockPos pos = frame.pos(u, v, surfaceY + k);
			BlockState state;
			// Only a pillar of height 5 or more gets a capital on top, and in build() that is the
			// first pillar only.
			if (height >= 5 && k == height - 1)
				state = Blocks.f_50225_.m_49966_(); // intact : chapiteau
			else if (k == height - 1)
				state = Blocks.f_50224_.m_49966_(); // la brisure
			else
				state = aged(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
			level.m_7731_(pos, state, 2);
		}
		// A broken pillar gets debris on top about half the time. It always gets a fallen block
		// one step toward the centre line, so u = 5 puts it at u = 4 and u = -5 at -4.
		if (height < 5) {
			BlockPos stub = frame.pos(u, v, surfaceY + height);
			if (Monolith.hash01(stub.m_123341_(), stub.m_123342_(), stub.m_123343_(), 67) < 0.5)
				level.m_7731_(stub, Blocks.f_50609_.m_49966_(), 2);
			int inward = u > 0 ? u - 1 : u + 1;
			level.m_7731_(frame.pos(inward, v, surfaceY),
					Blocks.f_50647_.m_49966_(), 2);
		}
	}

	/** Pierre patinee deterministe, tiree par hash de la position. */
	private static BlockState aged(int x, int y, int z) {
		double h = Monolith.hash01(x, y, z, 59);
		// Split 50% / 25% / 25% by hash value.
		if (h < 0.50)
			return Blocks.f_50222_.m_49966_();
		if (h < 0.75)
			return Blocks.f_50224_.m_49966_();
		return Blocks.f_50223_.m_49966_();
	}

	/** Pierre du dallage central, patinee. */
	private static BlockState pathStone(int x, int z) {
		double h = Monolith.hash01(x, 0, z, 71);
		// Split 15% / 15% / 70%.
		if (h < 0.15)
			return Blocks.f_50224_.m_49966_();
		return h < 0.30 ? Blocks.f_50387_.m_49966_() : Blocks.f_50222_.m_49966_();
	}
}
