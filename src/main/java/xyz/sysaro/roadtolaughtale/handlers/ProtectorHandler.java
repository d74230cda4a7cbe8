package xyz.sysaro.roadtolaughtale.handlers;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

import xyz.sysaro.roadtolaughtale.blocks.LorePoneglyphBlock;
import xyz.sysaro.roadtolaughtale.compat.OmpWorldCompat;
import xyz.sysaro.roadtolaughtale.config.RTLConfig;
import xyz.sysaro.roadtolaughtale.data.PoneglyphProgress;
import xyz.sysaro.roadtolaughtale.data.ProtectorData;
import xyz.sysaro.roadtolaughtale.init.RTLAdvancements;
import xyz.sysaro.roadtolaughtale.init.RTLBlocks;
import xyz.sysaro.roadtolaughtale.protectors.Protectors;
import xyz.sysaro.roadtolaughtale.story.LorePoneglyph;
import xyz.sysaro.roadtolaughtale.story.RoadPoneglyph;
import xyz.sysaro.roadtolaughtale.story.VoiceLine;
import xyz.sysaro.roadtolaughtale.story.Voices;
import xyz.sysaro.roadtolaughtale.world.LaughTale;
import xyz.sysaro.roadtolaughtale.world.features.IslandPlacement;
import xyz.sysaro.roadtolaughtale.world.features.RoadIslandLayout;
import xyz.sysaro.roadtolaughtale.world.gen.LaughTaleDecorator;
import xyz.sysaro.roadtolaughtale.world.gen.LaughTaleTerrain;

/**
 * Handles the guarded poneglyph and treasure-room sites, whose state is kept in
 * {@link ProtectorData}:
 * <ul>
 * <li>spawning a squad around a site the first time a player comes near;</li>
 * <li>keeping the squad at its post and from fighting itself;</li>
 * <li>clearing the site - announcing it, playing a sound and voice line, and
 * granting the Seal Breaker advancement - when the leader falls;</li>
 * <li>respawning a cleared site after a configured delay for players who still
 * need it.</li>
 * </ul>
 * Opening or breaking a chest in a guarded treasure room is refused.
 */
public class ProtectorHandler {

	/** How often (ticks) the server re-checks which sites have players near them. */
	private static final int CHECK_INTERVAL = 40;
	/** A player within this radius counts as "near" a site. */
	public static final double ACTIVATION = 40D;
	/** Players within this radius of a site receive its announcements. */
	private static final double ANNOUNCE = 64D;
	/** Radius for finding a site's members/bosses around its centre. */
	private static final double BOSS_SEARCH = 96D;

	/**
	 * Counts server ticks since the last site check and is reset to 0 when it reaches
	 * CHECK_INTERVAL, so checks run once every 40 ticks.
	 */
	private int timer;

	/** How wide a stone's "site" is when looking up an existing record. */
	private static int matchRadius(final Protectors.Kind kind) {
		// Used for every lookup of an existing record by ensureGuarded, guardNow and sealedBy. All
		// of them must use the same radius for a kind, or they could disagree about which site a
		// stone belongs to.
		return switch (kind) {
		case LORE -> 6;
		case ROAD -> 12;
		case TREASURE -> 6;
		};
	}

	/**
	 * Return the record of the site around {@code pos}, creating it and spawning
	 * its squad the first time. A cleared site is respawned only when its delay has
	 * passed and the given player still needs it.
	 */
	@Nullable
	public static ProtectorData.Site ensureGuarded(final ServerLevel level, final Protectors.Kind kind,
			final BlockPos pos, final int variant, @Nullable final ServerPlayer player) {
		if (!RTLConfig.protectorsEnabled()) {
			return null;
		}
		final ProtectorData data = ProtectorData.get(level.m_7654_());
		final int radius = matchRadius(kind);
		ProtectorData.Site site = data.near(level.m_46472_(), pos, kind, radius);
		final long now = level.m_46467_();
		if (site == null) {
			var made = new ProtectorData.Site(level.m_46472_(), pos, kind, variant,
					ProtectorData.Status.GUARDED, now);
			// Not every lore stone keeps a garrison; one that rolls none is remembered
			// as unguarded.
			if (kind == Protectors.Kind.LORE && !rollsGarrison(level, pos)) {
				// The UNGUARDED record is kept so the roll is made only once. ensureGuarded only
				// respawns CLEARED sites, so this site never gets a squad later.
				made = made.with(ProtectorData.Status.UNGUARDED, now);
				data.put(made);
				return made;
			}
			// Nothing is stored before this call. If no leader spawns, the site is left unrecorded
			// and a later visit tries again.
			return spawnSquad(level, made, player, false);
		}
		// With no player given (as from the server tick without a player), a cleared site is never
		// respawned here.
		if (site.status() == ProtectorData.Status.CLEARED && player != null && respawnDue(site, now)
				// Only respawn for a player who still lacks what the site guards.
				&& needsSite(player, site)) {
			return spawnSquad(level, site, player, true);
		}
		return site;
	}

	/** Whether this stone keeps a squad on it - fixed by the world seed and the spot, so it is the same for every player. */
	private static boolean rollsGarrison(final ServerLevel level, final BlockPos pos) {
		// The same seed, x and z always give the same answer. y is not used, so stones in one
		// column share a roll.
		return RoadIslandLayout.hash01(level.m_7328_(), pos.m_123341_(), pos.m_123343_(), 71)
				< RTLConfig.garrisonChance();
	}

	/**
	 * Whether a site has been cleared long enough to respawn. Treasure rooms never
	 * respawn.
	 */
	private static boolean respawnDue(final ProtectorData.Site site, final long gameTime) {
		final long delay = RTLConfig.protectorRespawnTicks();
		// A delay of 0 or less turns respawning off. Example: delay 24000, cleared at game time
		// 100000, due from 124000.
		return site.kind() != Protectors.Kind.TREASURE && delay > 0
				&& gameTime - site.time() >= delay;
	}

	/**
	 * Whether the site still guards something this player lacks. Treasure rooms
	 * never count.
	 */
	private static boolean needsSite(final ServerPlayer player, final ProtectorData.Site site) {
		return switch (site.kind()) {
		// The site's variant is the stone's index, so a lore or road site is tied to that one
		// stone.
		case LORE -> !PoneglyphProgress.hasLore(player, LorePoneglyph.byIndex(site.variant()));
		case ROAD -> !PoneglyphProgress.hasRoad(player, RoadPoneglyph.byIndex(site.variant()));
		case TREASURE -> false;
		};
	}

	/**
	 * Spawn the squad for a site and announce its leader. When no leader was
	 * spawned, the members are discarded and the existing record is returned.
	 */
	@Nullable
	private static ProtectorData.Site spawnSquad(final ServerLevel level, final ProtectorData.Site site,
			@Nullable final ServerPlayer player, final boolean respawn) {
		final List<LivingEntity> members = switch (site.kind()) {
		case LORE -> Protectors.spawnGarrison(level, site.pos(), player);
		case ROAD -> Protectors.spawnWardens(level, site.pos(), RoadPoneglyph.byIndex(site.variant()),
				player);
		case TREASURE -> Protectors.spawnTreasureGuards(level, site.pos(), player);
		};
		// The first boss among the members is the leader, whose name goes into the announcement.
		final LivingEntity lord = members.stream().filter(Protectors::isBoss).findFirst().orElse(null);
		final ProtectorData data = ProtectorData.get(level.m_7654_());
		if (lord == null) {
			// A squad without a boss could never be cleared by a leader's death, so the whole
			// squad is removed.
			members.forEach(Entity::m_146870_);
			return data.at(site.dimension(), site.pos());
		}
		// The site's time becomes the moment it was guarded. Clearing overwrites it, and
		// respawnDue measures from that.
		final var guarded = site.with(ProtectorData.Status.GUARDED, level.m_46467_());
		data.put(guarded);
		final String root = switch (site.kind()) {
		case LORE -> respawn ? "garrison_returned" : "garrison";
		case ROAD -> respawn ? "warden_returned" : "warden";
		case TREASURE -> "treasure_guards";
		};
		announce(level, site.pos(),
				Component.m_237110_("roadtolaughtale.protectors." + root, lord.m_5446_())
						.m_130940_(ChatFormatting.RED));
		final SoundEvent howl = switch (site.kind()) {
		case LORE -> SoundEvents.f_11699_;
		case ROAD -> SoundEvents.f_12363_;
		case TREASURE -> SoundEvents.f_11880_;
		};
		level.m_5594_(null, site.pos(), howl, SoundSource.HOSTILE, 2.0F, 0.9F);
		// The voice line plays only on the first spawn; a returning squad gets only the message
		// and sound.
		if (!respawn)
			voice(level, site.pos(), switch (site.kind()) {
			case LORE -> VoiceLine.PROTECTORS_GARRISON;
			case ROAD -> VoiceLine.PROTECTORS_WARDEN;
			case TREASURE -> VoiceLine.PROTECTORS_TREASURE;
			});
		return guarded;
	}

	/**
	 * Spawn a site's squad now, replacing any record that was there first.
	 * Returns the living members of the new squad, or an empty list when no squad
	 * could be spawned.
	 */
	public static List<LivingEntity> guardNow(final ServerLevel level, final Protectors.Kind kind,
			final BlockPos pos, final int variant, @Nullable final ServerPlayer player) {
		final ProtectorData data = ProtectorData.get(level.m_7654_());
		final var old = data.near(level.m_46472_(), pos, kind, matchRadius(kind));
		// The old record is dropped first, because the new site may sit at a different position
		// than the one it replaces.
		if (old != null)
			data.remove(old);
		final var site = spawnSquad(level,
				new ProtectorData.Site(level.m_46472_(), pos, kind, variant,
						ProtectorData.Status.GUARDED, level.m_46467_()),
				player, false);
		if (site == null)
			return List.of();
		// Squad members are matched by their site's packed position, so any living member of an
		// earlier squad at this same position is returned too.
		final long want = pos.m_121878_();
		return level.m_6443_(LivingEntity.class,
				new AABB(pos).m_82377_(BOSS_SEARCH, 48D, BOSS_SEARCH),
				e -> e.m_6084_() && Protectors.siteOf(e) != null
						&& Protectors.siteOf(e).m_121878_() == want);
	}

	/**
	 * Discards every protector and removes every site record within the radius.
	 * Returns the number of entities and of sites removed.
	 */
	public static int[] clearAround(final ServerLevel level, final BlockPos pos, final double radius) {
		// Height is fixed at 64 blocks either way, whatever the horizontal radius.
		final List<LivingEntity> killed = level.m_6443_(LivingEntity.class,
				new AABB(pos).m_82377_(radius, 64D, radius), Protectors::isProtector);
		killed.forEach(Entity::m_146870_);
		final ProtectorData data = ProtectorData.get(level.m_7654_());
		final List<ProtectorData.Site> sites = data.around(level.m_46472_(), pos, radius);
		sites.forEach(data::remove);
		return new int[]{killed.size(), sites.size()};
	}

	/**
	 * The leader's name, if a stone here is still guarded. A guarded site whose
	 * leader is missing although its area is loaded is cleared instead.
	 */
	@Nullable
	public static Component sealedBy(final ServerLevel level, final BlockPos pos, final Protectors.Kind kind) {
		if (!RTLConfig.protectorsEnabled()) {
			return null;
		}
		final ProtectorData data = ProtectorData.get(level.m_7654_());
		final ProtectorData.Site site = data.near(level.m_46472_(), pos, kind, matchRadius(kind));
		if (site == null || site.status() != ProtectorData.Status.GUARDED) {
			return null;
		}
		final LivingEntity lord = bossOf(level, site);
		if (lord != null)
			return lord.m_5446_();
		// No leader with the area loaded means the leader is gone, not merely unloaded.
		if (entitiesLoadedAround(level, site.pos()))
			clear(level, site, null);
		else
			return Component.m_237115_("roadtolaughtale.protectors.unknown_leader");
		return null;
	}

	/**
	 * Tells the player the stone is sealed if it is still guarded. Returns false
	 * when the caller may go on with the stone's own behaviour.
	 */
	public static boolean refuseIfSealed(final ServerLevel level, final BlockPos pos, final Protectors.Kind kind,
			final ServerPlayer player) {
		final Component lord = sealedBy(level, pos, kind);
		if (lord == null) {
			return false;
		}
		final String root = switch (kind) {
		case LORE -> "sealed_lore";
		case ROAD -> "sealed_road";
		case TREASURE -> "sealed_treasure";
		};
		player.m_213846_(Component.m_237110_("roadtolaughtale.protectors." + root, lord)
				.m_130940_(ChatFormatting.RED));
		level.m_5594_(null, pos, SoundEvents.f_11745_, SoundSource.BLOCKS, 1.0F, 0.6F);
		return true;
	}

	/** The boss guarding a site, if it is still loaded and alive. */
	@Nullable
	public static LivingEntity bossOf(final ServerLevel level, final ProtectorData.Site site) {
		// Packed positions are compared, which is the same as comparing the site's block position.
		final long want = site.pos().m_121878_();
		final AABB box = new AABB(site.pos()).m_82377_(BOSS_SEARCH, 48D, BOSS_SEARCH);
		final List<LivingEntity> lords = level.m_6443_(LivingEntity.class, box,
				e -> {
					final BlockPos home = Protectors.siteOf(e);
					return e.m_6084_() && Protectors.isBoss(e) && home != null
							&& home.m_121878_() == want;
				});
		return lords.isEmpty() ? null : lords.get(0);
	}

	/**
	 * Whether the entities in the chunks around a site are loaded - the only time an
	 * absence of entities means the site is empty rather than merely unseen.
	 */
	private static boolean entitiesLoadedAround(final ServerLevel level, final BlockPos pos) {
		final ChunkPos center = new ChunkPos(pos);
		// All 25 chunks in a 5x5 square centred on the site's chunk must have their entities
		// loaded. Any one missing keeps the site guarded.
		for (int dx = -2; dx <= 2; dx++)
			for (int dz = -2; dz <= 2; dz++)
				if (!level.m_143319_(ChunkPos.m_45589_(center.f_45578_ + dx, center.f_45579_ + dz)))
					return false;
		return true;
	}

	private static void clear(final ServerLevel level, final ProtectorData.Site site,
			@Nullable final ServerPlayer player) {
		// Storing the clear time here is what respawnDue counts the delay from.
		final var cleared = site.with(ProtectorData.Status.CLEARED, level.m_46467_());
		ProtectorData.get(level.m_7654_()).put(cleared);
		final String root = switch (site.kind()) {
		case LORE -> "unsealed_lore";
		case ROAD -> "unsealed_road";
		case TREASURE -> "unsealed_treasure";
		};
		announce(level, site.pos(),
				Component.m_237115_("roadtolaughtale.protectors." + root)
						.m_130940_(ChatFormatting.GOLD));
		level.m_5594_(null, site.pos(), SoundEvents.f_12496_, SoundSource.PLAYERS, 1.0F,
				1.0F);
		voice(level, site.pos(), VoiceLine.SEAL_BROKEN);
		// Everyone close enough (except spectators) gets the advancement, plus the killer.
		final Vec3 centre = Vec3.m_82512_(site.pos());
		// 64 * 64 = 4096 is compared with the squared distance. The killer is granted separately,
		// so it gets the advancement even when farther away or a spectator.
		for (final ServerPlayer near : level.m_8795_(p -> !p.m_5833_() && p.m_20238_(centre) <= 64D * 64D))
			RTLAdvancements.grant(near, "story/seal_breaker", "broken");
		if (player != null) {
			RTLAdvancements.grant(player, "story/seal_breaker", "broken");
		}
	}

	/** Plays a voice line to every non-spectator within 64 blocks of the position. */
	private static void voice(final ServerLevel level, final BlockPos pos, final VoiceLine line) {
		final Vec3 centre = Vec3.m_82512_(pos);
		for (final ServerPlayer near : level.m_8795_(p -> !p.m_5833_() && p.m_20238_(centre) <= 64D * 64D))
			Voices.play(near, line);
	}

	private static void announce(final ServerLevel level, final BlockPos pos, final Component message) {
		final Vec3 centre = Vec3.m_82512_(pos);
		// Unlike voice and the advancement, announcements also reach spectators.
		for (final ServerPlayer near : level.m_8795_(p -> p.m_20238_(centre) <= ANNOUNCE * ANNOUNCE))
			near.m_213846_(message);
	}

	/**
	 * Finds the lore poneglyph near a marker position and guards it.
	 */
	public static void guardLoreStoneNear(final ServerLevel level, final BlockPos marker,
			@Nullable final ServerPlayer player) {
		final Block stones = RTLBlocks.LORE_PONEGLYPH.get();
		for (final BlockPos pos : BlockPos.m_121940_(marker.m_7918_(-4, -3, -4),
				marker.m_7918_(4, 6, 4))) {
			final BlockState stone = level.m_8055_(pos);
			if (stone.m_60713_(stones)) {
				guardLoreStone(level, pos.m_7949_(), stone, player);
				return;
			}
		}
	}

	/**
	 * Guards an overworld lore poneglyph at the centre of its base, unless it lies
	 * near Ohara.
	 */
	public static void guardLoreStone(final ServerLevel level, final BlockPos clicked, final BlockState stone,
			@Nullable final ServerPlayer player) {
		// Only overworld lore stones are guarded.
		if (!level.m_46472_().equals(Level.f_46428_)
				|| nearOhara(level, clicked)) {
			return;
		}
		var base = Protectors.baseCenterOf(level, clicked, stone.m_60734_());
		var variant = stone.m_61143_(LorePoneglyphBlock.LORE);
		ensureGuarded(level, Protectors.Kind.LORE, base, variant, player);
	}

	/**
	 * Whether a position lies within 70 blocks of Ohara's centre, when this mod
	 * places Ohara itself.
	 */
	private static boolean nearOhara(final ServerLevel level, final BlockPos pos) {
		// When the world compat is available or Ohara spawning is off, no exclusion zone applies.
		if (!RTLConfig.spawnOhara() || OmpWorldCompat.isAvailable())
			return false;
		var ohara = IslandPlacement.oharaCenter(level);
		if (ohara == null) return false;
		// oharaCenter holds x at index 0 and z at index 1.
		double dx = pos.m_123341_() - ohara[0], dz = pos.m_123343_() - ohara[1];
		double radius = 70D;
		return dx * dx + dz * dz <= radius * radius;
	}

	/**
	 * Every {@link #CHECK_INTERVAL} ticks, checks the sites near each player who
	 * is neither a spectator nor in creative mode.
	 */
	@SubscribeEvent
	public void onServerTick(final TickEvent.ServerTickEvent event) {
		// Only the END phase is handled, so the timer advances once per server tick.
		if (event.phase != TickEvent.Phase.END || event.getServer() == null
				|| !RTLConfig.protectorsEnabled()) {
			return;
		}
		// The pre-increment makes the 40th tick after a reset run the check.
		if (++timer < CHECK_INTERVAL)
			return;
		timer = 0;
		final MinecraftServer server = event.getServer();
		final ProtectorData data = ProtectorData.get(server);
		for (final ServerPlayer player : server.m_6846_().m_11314_()) {
			if (player.m_5833_() || player.m_7500_()) {
				continue;
			}
			final ServerLevel level = player.m_284548_();
			final boolean goldenAge = level.m_46472_().equals(Level.f_46428_)
					&& RTLConfig.spawnRoadIslands() && !OmpWorldCompat.isAvailable();
			if (goldenAge) {
				roadIslandsNear(level, player);
			}
			if (LaughTale.isLaughTale(level) && RTLConfig.guardTreasureRooms()) {
				treasureRoomsNear(level, player);
			}
			// Sites are only cleared or respawned while some qualifying player is within
			// ACTIVATION of them.
			final List<ProtectorData.Site> sites = data.around(level.m_46472_(), player.m_20183_(),
					ACTIVATION);
			for (final var site : sites) {
				maintain(level, site, player);
			}
		}
	}

	/**
	 * Keep one site's record: a guarded site whose boss is gone although the area
	 * is loaded clears now; a cleared site whose respawn is due, and which this
	 * player still needs, spawns again.
	 */
	private static void maintain(final ServerLevel level, final ProtectorData.Site site,
			final ServerPlayer player) {
		if (site.status() == ProtectorData.Status.GUARDED) {
			if (bossOf(level, site) == null && entitiesLoadedAround(level, site.pos())) {
				clear(level, site, null);
			}
		} else if (site.status() == ProtectorData.Status.CLEARED
				&& respawnDue(site, level.m_46467_()) && needsSite(player, site)) {
			spawnSquad(level, site, player, true);
		}
	}

	/**
	 * The road-poneglyph islands in the 3x3 regions around this player: for each
	 * island close enough whose stone is loaded and still present, guard it.
	 */
	private static void roadIslandsNear(final ServerLevel level, final ServerPlayer player) {
		final long seed = level.m_7328_();
		final int rx0 = RoadIslandLayout.regionOf(player.m_146903_());
		final int rz0 = RoadIslandLayout.regionOf(player.m_146907_());
		IslandPlacement.Biomes biomes = null;
		// An island centre must be within 40 + 34 = 74 blocks of the player, horizontally.
		final double limit = ACTIVATION + 34D;
		for (int rx = rx0 - 1; rx <= rx0 + 1; rx++)
			for (int rz = rz0 - 1; rz <= rz0 + 1; rz++) {
				final int[] island = RoadIslandLayout.islandCenter(seed, rx, rz);
				if (island == null)
					continue;
				final double ddx = player.m_20185_() - island[0], ddz = player.m_20189_() - island[1];
				if (ddx * ddx + ddz * ddz > limit * limit)
					continue;
				final int top = RoadIslandLayout.surfaceAt(seed, island[0], island[1], island[0],
						island[1]);
				final BlockPos pos = new BlockPos(island[0], top + 1, island[1]);
				// Never wake a site whose stone is not there.
				if (!level.m_46749_(pos)
						|| !level.m_8055_(pos)
								.m_60713_(RTLBlocks.ROAD_PONEGLYPH.get()))
					continue;
				// Biomes are built at most once per call, and only when some island passes the
				// cheaper checks.
				if (biomes == null) {
					biomes = IslandPlacement.Biomes.of(level);
				}
				// Only islands that the current placement actually generates.
				if (IslandPlacement.roadIsland(seed, rx, rz, biomes) == null)
					continue;
				ensureGuarded(level, Protectors.Kind.ROAD, pos,
						RoadIslandLayout.islandType(seed, rx, rz).ordinal(), player);
			}
	}

	/** Guards the loaded treasure rooms within 24 blocks of this player. */
	private static void treasureRoomsNear(final ServerLevel level, final ServerPlayer player) {
		final int islandIndex = LaughTaleTerrain.islandIndexFor(player.m_146903_());
		// Each island has six rooms, indexed 0 to 5. The room index also serves as the site's
		// variant.
		for (int room = 0; room < 6; room++) {
			final BlockPos site = treasureRoomSite(islandIndex, room);
			final double dx = player.m_20185_() - site.m_123341_(), dz = player.m_20189_() - site.m_123343_();
			// 576 is 24 squared, so rooms within 24 blocks horizontally.
			if (dx * dx + dz * dz <= 576D && level.m_46749_(site))
				ensureGuarded(level, Protectors.Kind.TREASURE, site, room, player);
		}
	}

	/** The centre of one LaughTale treasure room, one block above the surface. */
	public static BlockPos treasureRoomSite(final int islandIndex, final int room) {
		final int[] offset = LaughTaleDecorator.treasureRoomCenter(room);
		final int x = LaughTaleTerrain.centerX(islandIndex)
				+ offset[0];
		final int z = LaughTaleTerrain.centerZ(islandIndex)
				+ offset[1];
		// y comes from the terrain's surface formula, not from blocks in the world, so the same
		// site is found whatever was built there.
		return new BlockPos(x, LaughTaleTerrain.surfaceY(x, z) + 1, z);
	}

	/** Which room a position is inside, if any, or -1. */
	public static int treasureRoomAt(final BlockPos pos) {
		final int islandIndex = LaughTaleTerrain
				.islandIndexFor(pos.m_123341_());
		for (int room = 0; room < 6; room++) {
			final BlockPos site = treasureRoomSite(islandIndex, room);
			// A room spans 9 x 9 blocks around its centre and 6 blocks above or below it.
			if (Math.abs(pos.m_123341_() - site.m_123341_()) <= 4
					&& Math.abs(pos.m_123343_() - site.m_123343_()) <= 4
					&& Math.abs(pos.m_123342_() - site.m_123342_()) <= 6)
				return room;
		}
		return -1;
	}

	/** When a site's leader dies and no other leader of that site remains, the site is cleared. */
	@SubscribeEvent(priority = EventPriority.LOWEST)
	public void onDeath(final LivingDeathEvent event) {
		final LivingEntity dying = event.getEntity();
		// Lowest priority lets other handlers cancel the death first. A cancelled death does not
		// reach this handler, so it clears nothing.
		if (!(dying.m_9236_() instanceof ServerLevel level) || !Protectors.isBoss(dying)) {
			return;
		}
		final BlockPos home = Protectors.siteOf(dying);
		final var site = home == null ? null
				: ProtectorData.get(level.m_7654_()).at(level.m_46472_(), home);
		if (site == null || site.status() != ProtectorData.Status.GUARDED) {
			return;
		}
		// Another living boss of the same site means the site is not cleared yet.
		final LivingEntity spare = bossOf(level, site);
		// bossOf can still return the dying boss itself, so only a different boss counts as a
		// spare.
		if (spare != null && spare != dying) {
			return;
		}
		// The advancement goes to the killer only when the damage source's entity is a player; the
		// site is cleared either way.
		final ServerPlayer killer = event.getSource().m_7639_() instanceof ServerPlayer p ? p : null;
		clear(level, site, killer);
	}

	/** A joining guard is restricted to within 20 blocks of its site. */
	@SubscribeEvent
	public void onJoin(final EntityJoinLevelEvent event) {
		// Only the server side is handled. Each guard is held within 20 blocks of its site.
		if (event.getLevel().m_5776_() || !(event.getEntity() instanceof Mob mob)) {
			return;
		}
		final BlockPos home = Protectors.siteOf(mob);
		if (home != null) {
			mob.m_21446_(home, 20);
		}
	}

	/** Members of the same squad never target each other. */
	@SubscribeEvent
	public void onChangeTarget(final LivingChangeTargetEvent event) {
		if (sameSite(event.getEntity(), event.getNewTarget())) {
			event.setCanceled(true);
		}
	}

	/** Members of the same squad never hurt each other. */
	@SubscribeEvent
	public void onAttack(final LivingAttackEvent event) {
		if (sameSite(event.getSource().m_7639_(), event.getEntity())) {
			event.setCanceled(true);
		}
	}

	private static boolean sameSite(@Nullable final Entity attacker, @Nullable final Entity target) {
		// Self-inflicted damage and retargeting to oneself pass through.
		if (attacker == null || target == null || attacker == target) {
			return false;
		}
		final BlockPos site = Protectors.siteOf(attacker);
		// Entities that are not protectors have no site, so they never match.
		return site != null && site.equals(Protectors.siteOf(target));
	}

	@SubscribeEvent
	public void onRightClickBlock(final PlayerInteractEvent.RightClickBlock event) {
		if (!(event.getLevel() instanceof ServerLevel level)
				|| !(event.getEntity() instanceof ServerPlayer player)) {
			return;
		}
		if (treasureSealed(level, event.getPos(), player)) {
			event.setCanceled(true);
			// FAIL also stops the vanilla use of the chest.
			event.setCancellationResult(InteractionResult.FAIL);
		}
	}

	@SubscribeEvent
	public void onBreak(final BlockEvent.BreakEvent event) {
		if (!(event.getLevel() instanceof ServerLevel level)
				|| !(event.getPlayer() instanceof ServerPlayer player)) {
			return;
		}
		if (treasureSealed(level, event.getPos(), player)) {
			event.setCanceled(true);
		}
	}

	/**
	 * Whether a chest in a LaughTale treasure room is still sealed by that room's
	 * guards. Creative players are never refused.
	 */
	private boolean treasureSealed(final ServerLevel level, final BlockPos pos, final ServerPlayer player) {
		// Cheap config, dimension and gamemode checks come before reading the block.
		if (!RTLConfig.protectorsEnabled() || !RTLConfig.guardTreasureRooms()
				|| !LaughTale.isLaughTale(level)
				|| player.m_7500_()
				|| !(level.m_8055_(pos).m_60734_() instanceof ChestBlock)) {
			return false;
		}
		final int room = treasureRoomAt(pos);
		if (room < 0) {
			return false;
		}
		// The site is rebuilt from the room index, so its y is the room centre's, not the chest's.
		final BlockPos site = treasureRoomSite(
				LaughTaleTerrain.islandIndexFor(pos.m_123341_()), room);
		// Guarding first means a chest touched before any player came near spawns the room's
		// guards and is refused at once.
		ensureGuarded(level, Protectors.Kind.TREASURE, site, room, player);
		return refuseIfSealed(level, site, Protectors.Kind.TREASURE, player);
	}
}
