/*
 * Spawns NPC ships with mob crews near players at sea and steers every NPC ship through a
 * two-speed loop. onServerTick runs a spawn round every 200 ticks. spawn builds the ship, fills
 * its hold and places crew mobs, tagging each with the ship's UUID. Their UUIDs go into
 * ship.npcCrew. tick, called per ship, runs think every 10 ticks; think sets npcHeading,
 * npcCourse, npcIdle and the sail gear. tick then turns the ship toward npcHeading on every tick.
 * The /rtlfleet and /rtlship commands summon, dismiss or spawn ships through the same spawn and
 * openWater paths.
 */
package xyz.sysaro.roadtolaughtale.ship;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.cinematic.Cinematics;
import xyz.sysaro.roadtolaughtale.compat.BaseModFactions;
import xyz.sysaro.roadtolaughtale.init.RTLGameRules;
import xyz.sysaro.roadtolaughtale.init.RTLItems;
import xyz.sysaro.roadtolaughtale.init.RTLSounds;
import xyz.sysaro.roadtolaughtale.news.NewsEvent;
import xyz.sysaro.roadtolaughtale.news.Rivals;
import xyz.sysaro.roadtolaughtale.news.WorldEventLog;
import xyz.sysaro.roadtolaughtale.world.Career;
import xyz.sysaro.roadtolaughtale.world.MiniBosses;
import xyz.pixelatedw.mineminenomi.api.factions.MarineRank;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.pixelatedw.mineminenomi.data.entity.stats.IEntityStats;

/**
 * Navires de PNJ avec un vrai equipage a bord : pirates, marine (coque en kairoseki),
 * rivaux et escorte du joueur. L'escorte est commandee avec /rtlfleet ; elle suit son
 * proprietaire et tire sur les navires ennemis les plus proches.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class NpcShips
{
	/**
	 * Faction ids stored on the ship by setNpc; target() and hostileTo() read them to decide who
	 * fights whom.
	 */
	public static final int PIRATE = 1, MARINE = 2, RIVAL = 3, PLAYER_ESCORT = 4;
	/**
	 * Marine ships treat a player as hostile only when the player's bounty is at or above this
	 * value.
	 */
	public static final long MARINE_BOUNTY = 1_000_000L;

	/**
	 * Key under which each crew mob's persistent data holds the UUID of its ship.
	 */
	public static final String TAG_CREW = "RoadToLaughTaleShipCrew";
	/**
	 * Key under which an escort ship's persistent data holds its owner's UUID; getPlayerEscort and
	 * think match on it.
	 */
	public static final String TAG_ESCORT_OWNER = "RoadToLaughTaleEscortOwner";
	public static final String TAG_RIVAL_ID = "RoadToLaughTaleRivalId";

	/**
	 * Ticks between spawn rounds; each eligible player then passes the roll only one time in
	 * SPAWN_ODDS.
	 */
	private static final int SPAWN_INTERVAL = 200;
	private static final int SPAWN_ODDS = 5;
	/**
	 * A spawn is skipped once this many NPC ships are inside the 320 by 96 by 320 box around the
	 * player.
	 */
	private static final int MAX_NEARBY = 2;
	/**
	 * Spawn points are picked on a ring between these two horizontal distances from the player.
	 */
	private static final double SPAWN_MIN = 100, SPAWN_MAX = 150;
	/**
	 * A non-escort ship counts as watched when the player lookup with this range finds someone,
	 * which resets its idle counter.
	 */
	private static final double PLAYER_RANGE = 230;
	/**
	 * npcIdle grows by 10 per think call, so an unwatched ship despawns after roughly 1800 ticks.
	 */
	private static final int DESPAWN_TICKS = 1800;
	/**
	 * PATROL_RADIUS bounds wandering around the home point; SIGHT is the target search radius,
	 * compared squared (6400).
	 */
	private static final double PATROL_RADIUS = 260, SIGHT = 80;
	/**
	 * Inside CLOSE_RANGE a ship turns abeam of its target; it fires only while the target is
	 * inside BROADSIDE_RANGE.
	 */
	private static final double BROADSIDE_RANGE = 56, CLOSE_RANGE = 34;

	/**
	 * Order matters: spawn takes the first crewCount entries, so the captain at index 0 is always
	 * tried first, and the escort uses the first four.
	 */
	private static final String[] PIRATE_CREW =
	{"mineminenomi:pirate_captain","mineminenomi:pirate_grunt","mineminenomi:pirate_brute",
	 "mineminenomi:pirate_grunt","mineminenomi:pirate_grunt","mineminenomi:pirate_brute"};
	private static final String[] MARINE_CREW =
	{"mineminenomi:marine_captain","mineminenomi:marine_grunt","mineminenomi:marine_sniper",
	 "mineminenomi:marine_grunt","mineminenomi:marine_brute","mineminenomi:marine_grunt"};

	private NpcShips() {}

	/**
	 * Shared by all players; it advances once per server tick because only the END phase counts.
	 */
	private static int tickCounter = 0;

	@SubscribeEvent
	public static void onServerTick(TickEvent.ServerTickEvent event)
	{
		if (event.phase != TickEvent.Phase.END || event.getServer() == null) return;
		// Example: only ticks 200, 400, 600 and so on get past this check.
		if (++tickCounter % SPAWN_INTERVAL != 0) return;

		for (ServerPlayer p : event.getServer().m_6846_().m_11314_())
		{
			// Each player is tried on its own, so an exception for one does not stop the round for
			// the others.
			try { trySpawnNear(p); }
			catch (RuntimeException e) { RoadToLaughTale.LOGGER.error("Navires de PNJ : erreur d'apparition", e); }
		}
	}

	private static void trySpawnNear(ServerPlayer p)
	{
		ServerLevel level = p.m_284548_();
		if (!level.m_46472_().equals(Level.f_46428_) || p.m_5833_() || Cinematics.isPlaying(p)) return;
		// The game rule must be on, and the roll passes only when it returns 0, one time in
		// SPAWN_ODDS.
		if (!RTLGameRules.bool(level, RTLGameRules.NPC_SHIPS) || level.f_46441_.m_188503_(SPAWN_ODDS) != 0) return;

		// aucune apparition a moins de 400 blocs du point d'apparition du monde, ni pour les debutants
		BlockPos worldSpawn = level.m_220360_();
		// Compares against the squared distance, so 400 * 400 = 160000.
		if (p.m_20183_().m_123331_(worldSpawn) < 400 * 400 || MiniBosses.isBeginner(p)) return;

		// The player counts as at sea when the entity from m_20201_ is a ShipEntity or the biome
		// at the player's position carries the tag checked.
		boolean atSea = p.m_20201_() instanceof ShipEntity
			|| level.m_204166_(p.m_20183_()).m_203656_(BiomeTags.f_207603_);
		if (!atSea) return;

		AABB around = p.m_20191_().m_82377_(320, 96, 320);
		if (level.m_6443_(ShipEntity.class, around, ShipEntity::isNpcShip).size() >= MAX_NEARBY) return;

		RandomSource rng = level.f_46441_;
		// Up to six random points are tried; the first that passes openWater gets a ship. If none
		// pass, this round spawns nothing.
		for (int attempt = 0; attempt < 6; attempt++)
		{
			double angle = rng.m_188500_() * Math.PI * 2;
			double dist = SPAWN_MIN + rng.m_188500_() * (SPAWN_MAX - SPAWN_MIN);
			// Example: angle 0 and dist 100 give x = floor(px + 100) + 0.5, the centre of a block
			// column.
			double x = Math.floor(p.m_20185_() + Math.cos(angle) * dist) + 0.5;
			double z = Math.floor(p.m_20189_() + Math.sin(angle) * dist) + 0.5;
			if (openWater(level, x, z))
			{
				// nextInt(5) < 3 gives pirates three chances in five and marines two; RIVAL is
				// never chosen here, only through callers passing it.
				spawn(level, x, z, rng.m_188503_(5) < 3 ? PIRATE : MARINE);
				return;
			}
		}
	}

	/**
	 * Checks the centre and four points 14 blocks out along each axis, at the row below sea. Each
	 * point faces four checks, twenty in all. The site is accepted only if every check passes.
	 */
	private static boolean openWater(ServerLevel level, double cx, double cz)
	{
		int sea = level.m_5736_();
		for (int[] o : new int[][]{{0,0},{14,0},{-14,0},{0,14},{0,-14}})
		{
			BlockPos w = BlockPos.m_274561_(cx + o[0], sea - 1, cz + o[1]);
			if (!level.m_46805_(w)) return false;
			if (!level.m_6425_(w).m_205070_(FluidTags.f_13131_)) return false;
			if (!level.m_6425_(w.m_6625_(4)).m_205070_(FluidTags.f_13131_)) return false;
			if (!level.m_8055_(w.m_7494_()).m_60812_(level, w.m_7494_()).m_83281_()) return false;
		}
		return true;
	}

	@Nullable
	public static ShipEntity spawn(ServerLevel level, double cx, double cz, int faction)
	{
		RandomSource rng = level.f_46441_;
		// Marine: battleship one time in three, else warship. Rival: warship or brig, even odds.
		// Pirate and any other value: brig one time in three, else caravel.
		ShipType type = faction == MARINE ? (rng.m_188503_(3) == 0 ? ShipType.BATTLESHIP : ShipType.WARSHIP)
			: faction == RIVAL ? (rng.m_188503_(2) == 0 ? ShipType.WARSHIP : ShipType.BRIG)
			: (rng.m_188503_(3) == 0 ? ShipType.BRIG : ShipType.CARAVEL);
		ShipEntity ship = type.entityType().m_20615_(level);
		// Returns null when the entity type creates no entity; nothing has been added to the level
		// yet.
		if (ship == null) return null;

		float heading = rng.m_188501_() * 360f;
		// The hull sits at sea level minus the type's draft, and the same coordinates become the
		// home point for patrolling.
		ship.m_7678_(cx, level.m_5736_() - type.draft(), cz, heading, 0f);
		ship.setNpc(faction, cx, cz, heading);
		ship.setSail(ShipEntity.MAX_SAIL);
		if (faction == MARINE) ship.setKairosekiPlated(true);

		if (faction == MARINE) ship.m_6593_(Component.m_237115_("roadtolaughtale.ship.npc.marine"));
		else if (faction == RIVAL)
		{
			// A rival ship takes the name of a random entry from Rivals.all; with no rivals it
			// falls back to the pirate name key.
			var rivs = Rivals.all(level.m_7654_());
			var chosen = rivs.isEmpty() ? null : rivs.get(rng.m_188503_(rivs.size()));
			ship.m_6593_(chosen != null ? Component.m_237110_("roadtolaughtale.ship.npc.rival", chosen.name())
				: Component.m_237115_("roadtolaughtale.ship.npc.pirate"));
		}
		else ship.m_6593_(Component.m_237115_("roadtolaughtale.ship.npc.pirate"));

		// Rival ships receive pirate loot, since only MARINE gets the marine branch of stock.
		stock(ship, faction == MARINE ? MARINE : PIRATE, rng);
		// The ship is added before its crew, so the UUID each crew mob is tagged with names a ship
		// already in the level.
		level.m_7967_(ship);

		String[] roster = faction == MARINE ? MARINE_CREW : PIRATE_CREW;
		// 3 plus 0 to 2, plus 1 for any type but a caravel, capped at 6. A caravel gets 3 to 5
		// crew, other types 4 to 6; example: roll 2 on a brig gives 6.
		int crewCount = Math.min(roster.length, 3 + rng.m_188503_(3) + (type == ShipType.CARAVEL ? 0 : 1));
		for (int i = 0; i < crewCount; i++)
		{
			Mob crew = createCrew(level, roster[i]);
			// Crew ids that fail to resolve are skipped, so npcCrew can end up shorter than
			// crewCount.
			if (crew == null) continue;
			Vec3 spot = deckSpot(ship, i, crew);
			crew.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, heading, 0f);
			// A failed finalize step is logged at debug level, and the mob is still placed and
			// added.
			try { crew.m_6518_(level, level.m_6436_(crew.m_20183_()), MobSpawnType.EVENT, null, null); }
			catch (RuntimeException e) { RoadToLaughTale.LOGGER.debug("finalizeSpawn a echoue pour {}.", roster[i], e); }
			crew.m_21530_();
			// Tags the mob with its ship's UUID under TAG_CREW.
			crew.getPersistentData().m_128362_(TAG_CREW, ship.m_20148_());
			level.m_47205_(crew);
			// crew() prunes this list later, dropping UUIDs that no longer resolve to a live Mob.
			ship.npcCrew.add(crew.m_20148_());
		}
		return ship;
	}

	@Nullable
	private static Mob createCrew(ServerLevel level, String rawId)
	{
		ResourceLocation rl = ResourceLocation.m_135820_(rawId);
		// Returns null for an id that does not parse or is not in the entity registry.
		if (rl == null || !ForgeRegistries.ENTITY_TYPES.containsKey(rl)) return null;
		EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(rl);
		try
		{
			var e = type == null ? null : type.m_20615_(level);
			if (e instanceof Mob m) return m;
			// An entity that is not a Mob is discarded at once, so nothing half-made stays in
			// memory as crew.
			if (e != null) e.m_146870_();
		}
		catch (RuntimeException e) { RoadToLaughTale.LOGGER.debug("Equipage {} impossible a creer.", rawId, e); }
		return null;
	}

	/**
	 * Amounts are base + nextInt(n), giving base to base + n - 1. Example: cannonballs 8 +
	 * nextInt(17) give 8 to 24.
	 */
	private static void stock(ShipEntity ship, int faction, RandomSource rng)
	{
		ship.insertIntoHold(new ItemStack(RTLItems.CANNONBALL.get(), 8 + rng.m_188503_(17)));
		ship.insertIntoHold(new ItemStack(Items.f_42417_, 3 + rng.m_188503_(8)));
		ship.insertIntoHold(new ItemStack(Items.f_42530_, 4 + rng.m_188503_(8)));
		if (faction == MARINE)
		{
			ship.insertIntoHold(new ItemStack(Items.f_42416_, 6 + rng.m_188503_(10)));
			ship.insertIntoHold(new ItemStack(RTLItems.KAIROSEKI_CANNONBALL.get(), 2 + rng.m_188503_(4)));
		}
		else
		{
			// Pirate holds get 1 to 3 coins, a goblet one time in four and a vivre card one time
			// in six.
			ship.insertIntoHold(new ItemStack(RTLItems.ROGERS_COIN.get(), 1 + rng.m_188503_(3)));
			if (rng.m_188503_(4) == 0) ship.insertIntoHold(new ItemStack(RTLItems.ANCIENT_GOBLET.get()));
			if (rng.m_188503_(6) == 0) ship.insertIntoHold(new ItemStack(RTLItems.VIVRE_CARD.get()));
		}
	}

	private static Vec3 deckSpot(ShipEntity ship, int slot, Entity who)
	{
		ShipType type = ship.getShipType();
		float len = type.length(), beam = type.beam();
		// Seven deck offsets in lengthwise and beamwise fractions of the hull. Example: length 20
		// and beam 6 give slot 1 at (4, 1.2).
		float[][] spots = {{0,0},{len*0.20f, beam*0.2f},{len*0.20f, -beam*0.2f},
			{-len*0.15f, beam*0.2f},{-len*0.15f, -beam*0.2f},{len*0.30f, 0},{-len*0.05f, 0}};
		// floorMod wraps the slot, so slot 7 reuses the centre offset and a negative slot still
		// maps into the array.
		float[] s = spots[Math.floorMod(slot, spots.length)];
		Vec3 spot = ship.deckSpot(s[0], s[1], who);
		if (spot == null) spot = ship.deckSpot(0, 0, who);
		// If neither deck lookup yields a spot, the mob goes 0.2 above deck height over the ship's
		// own position.
		return spot != null ? spot : ship.m_20182_().m_82520_(0, type.deck() + 0.2, 0);
	}

	@Nullable
	public static ShipEntity getPlayerEscort(ServerPlayer owner)
	{
		// Finds only escorts inside a 260 by 64 by 260 box around the owner; an escort outside the
		// box is not found. It returns the first match.
		if (owner == null || !(owner.m_9236_() instanceof ServerLevel level)) return null;
		AABB box = owner.m_20191_().m_82377_(260, 64, 260);
		for (ShipEntity s : level.m_6443_(ShipEntity.class, box, sh -> sh.isNpcShip() && !sh.isSinking()))
			if (s.getNpcFaction() == PLAYER_ESCORT && s.getPersistentData().m_128403_(TAG_ESCORT_OWNER)
				&& s.getPersistentData().m_128342_(TAG_ESCORT_OWNER).equals(owner.m_20148_()))
				return s;
		return null;
	}

	public static boolean summonPlayerEscort(ServerPlayer p) {
		// Fails without a message when the player is outside a ServerLevel or outside the
		// dimension compared here.
		if (p == null || !(p.m_9236_() instanceof ServerLevel level) || !level.m_46472_().equals(Level.f_46428_)) return false;

		if (getPlayerEscort(p) != null) {
			p.m_213846_(Component.m_237115_("roadtolaughtale.ship.escort.already_active").m_130940_(ChatFormatting.YELLOW));
			return false;
		}

		boolean marine = BaseModFactions.isMarine(p);
		float px = p.m_146908_();
		// The station lies 28 blocks along yaw + 90. Example: yaw 0 gives s = 90 degrees, sin 1
		// and cos 0, so the station is at (x - 28, z). think uses the same formula to place the
		// escort's post.
		double s = (px + 90F) * 0.017453292F;
		double cx = p.m_20185_() - Mth.m_14031_((float) s) * 28;
		double cz = p.m_20189_() + Mth.m_14089_((float) s) * 28;
		if (!openWater(level, cx, cz)) {
			p.m_213846_(Component.m_237115_("roadtolaughtale.ship.npc.no_water").m_130940_(ChatFormatting.YELLOW));
			return false;
		}

		// Marine-aligned players get a kairoseki-plated warship with marine crew and loot; others
		// get a caravel with pirate crew and loot.
		ShipType type = marine ? ShipType.WARSHIP : ShipType.CARAVEL;
		ShipEntity ship = type.entityType().m_20615_(level);
		if (ship == null) return false;

		ship.m_7678_(cx, level.m_5736_() - type.draft(), cz, px, 0f);
		ship.setNpc(PLAYER_ESCORT, cx, cz, px);
		// The owner tag is what getPlayerEscort and think use to link the ship back to this
		// player.
		ship.getPersistentData().m_128362_(TAG_ESCORT_OWNER, p.m_20148_());
		ship.setSail(ShipEntity.MAX_SAIL);
		if (marine) ship.setKairosekiPlated(true);
		ship.m_6593_(Component.m_237110_("roadtolaughtale.ship.npc.escort", p.m_7755_().getString()));
		stock(ship, marine ? MARINE : PIRATE, level.f_46441_);
		level.m_7967_(ship);

		String[] roster = marine ? MARINE_CREW : PIRATE_CREW;
		// Always four attempts, taking the roster's first four entries; failed ids are skipped, so
		// the escort can have fewer than four crew.
		for (int i = 0; i < 4; i++) {
			Mob crew = createCrew(level, roster[i % roster.length]);
			if (crew == null) continue;

			Vec3 spot = deckSpot(ship, i, crew);
			crew.m_7678_(spot.f_82479_, spot.f_82480_, spot.f_82481_, px, 0f);
			// Unlike spawn, a failed finalize step here is ignored silently.
			try { crew.m_6518_(level, level.m_6436_(crew.m_20183_()), MobSpawnType.EVENT, null, null); }
			catch (Exception ignored) {}

			crew.m_6593_(Component.m_237113_("§6" + p.m_7755_().getString() + " §7Equipage"));
			crew.m_20340_(false);
			crew.m_21530_();
			crew.getPersistentData().m_128362_(TAG_CREW, ship.m_20148_());
			level.m_7967_(crew);
			ship.npcCrew.add(crew.m_20148_());
		}

		level.m_5594_(null, p.m_20183_(), RTLSounds.WAR_HORN.get(), SoundSource.PLAYERS, 1.5f, 1.1f);
		p.m_213846_(Component.m_237115_("roadtolaughtale.ship.escort.summoned")
			.m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
		return true;
	}

	public static boolean dismissPlayerEscort(ServerPlayer p)
	{
		ShipEntity s = getPlayerEscort(p);
		if (s == null) return false;
		// Only the ship is passed to despawnQuietly; its crew is not discarded here.
		s.despawnQuietly();
		p.m_213846_(Component.m_237115_("roadtolaughtale.ship.escort.dismissed").m_130940_(ChatFormatting.YELLOW));
		return true;
	}

	/**
	 * Also prunes npcCrew as a side effect, because crew() removes dead entries.
	 */
	public static boolean hasCrew(ShipEntity ship) { return ship.m_9236_() instanceof ServerLevel l && !crew(ship, l).isEmpty(); }

	private static List<Mob> crew(ShipEntity ship, ServerLevel level)
	{
		List<Mob> alive = new ArrayList<>();
		for (var it = ship.npcCrew.iterator(); it.hasNext();)
		{
			var e = level.m_8791_(it.next());
			// A UUID whose lookup is not a live Mob is removed for good, so the list only shrinks
			// after spawning.
			if (e instanceof Mob m && m.m_6084_()) alive.add(m); else it.remove();
		}
		return alive;
	}

	static void tick(ShipEntity ship, ServerLevel level)
	{
		// Sinking ships neither think nor steer.
		if (ship.isSinking()) return;
		// think runs on every tenth tick of the ship's age; steering below still runs every tick
		// from the last npcHeading.
		if (ship.f_19797_ % 10 == 0)
		{
			try { think(ship, level); }
			catch (RuntimeException e) { RoadToLaughTale.LOGGER.error("Navire de PNJ : erreur de pilotage", e); }
		}
		// Wraps the error into -180 to 180 degrees and turns only outside a 4-degree dead band.
		// Example: npcHeading 30 and yaw 10 give err 20, so only the second flag is set.
		float err = Mth.m_14177_(ship.npcHeading - ship.m_146908_());
		ship.setInput(err < -4, err > 4, false, false);
	}

	private static void think(ShipEntity ship, ServerLevel level)
	{
		List<Mob> crew = crew(ship, level);
		int fac = ship.getNpcFaction();
		boolean isPlayerEscort = (fac == PLAYER_ESCORT);
		ServerPlayer owner = null;

		if (isPlayerEscort)
		{
			// A missing owner tag leaves ownerId null and sends the escort down the idle path.
			UUID ownerId = ship.getPersistentData().m_128403_(TAG_ESCORT_OWNER) ? ship.getPersistentData().m_128342_(TAG_ESCORT_OWNER) : null;
			owner = ownerId == null ? null : level.m_7654_().m_6846_().m_11259_(ownerId);

			// Without a live owner in this level, idle grows by 10 per call. Past 1200, about 121
			// calls, the crew and ship are removed. Until then the ship keeps its last heading and
			// gear.
			if (owner == null || !owner.m_6084_() || !owner.m_9236_().equals(level))
			{
				ship.npcIdle += 10;
				if (ship.npcIdle > 1200) { crew.forEach(Entity::m_146870_); ship.despawnQuietly(); }
				return;
			}
			ship.npcIdle = 0;
		}
		else
		{
			boolean watched = level.m_45930_(ship, PLAYER_RANGE) != null;
			ship.npcIdle = watched ? 0 : ship.npcIdle + 10;
			// Non-escort ships despawn, crew included, once npcIdle exceeds DESPAWN_TICKS.
			if (ship.npcIdle > DESPAWN_TICKS) { crew.forEach(Entity::m_146870_); ship.despawnQuietly(); return; }
		}

		// With no live crew the sail drops to 0 and the heading matches the current yaw, so tick
		// stops turning.
		if (crew.isEmpty())
		{
			ship.setSail(0);
			ship.npcHeading = ship.m_146908_();
			return;
		}
		// Keeps the crew aboard before any targeting or steering.
		keepAboard(ship, crew);

		// A foe outranks following the owner and patrolling. Each of the three branches below sets
		// heading and may change gear.
		Vec3 foe = target(ship, level);
		int gear = 3;
		float heading;

		if (foe != null)
		{
			double dx = foe.f_82479_ - ship.m_20185_(), dz = foe.f_82481_ - ship.m_20189_();
			double dist = Math.sqrt(dx * dx + dz * dz);
			// atan2(-dx, dz) uses the same yaw convention as blocked(), where facing yaw means
			// moving along (-sin, cos).
			float bearing = (float) Math.toDegrees(Math.atan2(-dx, dz));
			if (dist > CLOSE_RANGE) heading = bearing;
			else
			{
				// Inside CLOSE_RANGE the ship turns abeam, picking whichever of bearing + 90 or
				// bearing - 90 is nearer its yaw. Example: bearing 0 and yaw 80 choose 90, 10
				// degrees off, over -90, 170 off.
				float a = Mth.m_14177_(bearing + 90F), c = Mth.m_14177_(bearing - 90F);
				heading = Math.abs(Mth.m_14177_(a - ship.m_146908_())) < Math.abs(Mth.m_14177_(c - ship.m_146908_())) ? a : c;
				gear = 2;
			}
			float rel = Mth.m_14177_(bearing - ship.m_146908_());
			// Fires only when the foe is 6 to 56 blocks away and within 22 degrees of abeam, so
			// |rel| must be between 68 and 112.
			if (dist > 6 && dist < BROADSIDE_RANGE && Math.abs(Math.abs(rel) - 90F) < 22F)
			{
				// Pitch is half of asin(dist / 98) in degrees. Example: dist 49 gives asin(0.5) =
				// 30, pitch 15. Across the allowed range the pitch runs from about 1.75 to 17.4
				// degrees.
				float pitch = (float) Math.toDegrees(0.5 * Math.asin(Math.min(1, dist / (BROADSIDE_RANGE * 1.75))));
				// The first live crew member fires; rel > 0 selects which side's broadside.
				ship.fireBroadsideNpc(crew.get(0), rel > 0F, pitch, bearing);
			}
		}
		else if (isPlayerEscort && owner != null)
		{
			// Same station formula as summonPlayerEscort, recomputed from the owner's current yaw
			// each call.
			float px = owner.m_146908_();
			double s = (px + 90F) * 0.017453292F;
			double cx = owner.m_20185_() - Mth.m_14031_((float) s) * 28;
			double cz = owner.m_20189_() + Mth.m_14089_((float) s) * 28;
			double dx = cx - ship.m_20185_(), dz = cz - ship.m_20189_();
			double dsq = dx * dx + dz * dz;

			// trop loin (plus de 240 blocs) : l'escorte rejoint directement son poste
			if ((dsq > (240 * 240)) && openWater(level, cx, cz))
				ship.m_7678_(cx, level.m_5736_() - ship.getShipType().draft(), cz, px, 0f);

			// Gear by squared distance to the station: above 1225 (35 blocks) gear 3, above 196
			// (14 blocks) gear 2, otherwise 0. Example: dsq 400 gives gear 2.
			heading = (float) Math.toDegrees(Math.atan2(-(cx - ship.m_20185_()), cz - ship.m_20189_()));
			gear = dsq > 1225 ? 3 : dsq > 196 ? 2 : 0;
		}
		else
		{
			// Beyond PATROL_RADIUS from home, the course points straight back home.
			double dx = ship.npcHomeX - ship.m_20185_(), dz = ship.npcHomeZ - ship.m_20189_();
			if (dx * dx + dz * dz > PATROL_RADIUS * PATROL_RADIUS) ship.npcCourse = (float) Math.toDegrees(Math.atan2(-dx, dz));
			else if (ship.f_19797_ % 800 == 0) ship.npcCourse = Mth.m_14177_(ship.npcCourse + (level.f_46441_.m_188501_() - 0.5F) * 90F);
			// Otherwise the course shifts by a random -45 to +45 degrees when the ship's age is a
			// multiple of 800. That can coincide with think, which runs on multiples of 10.
			heading = ship.npcCourse;
			gear = 2;
		}

		// Applies to every branch, chase included. The ship tries 70 degrees to either side, then
		// falls back to a 150-degree turn at gear 1.
		if (blocked(ship, level, ship.m_146908_()))
		{
			float pa = ship.m_146908_() + 70F, pb = ship.m_146908_() - 70F;
			heading = !blocked(ship, level, pa) ? pa : !blocked(ship, level, pb) ? pb : ship.m_146908_() + 150F;
			// Storing the detour in npcCourse makes patrolling continue on the new course rather
			// than turning back into the obstacle.
			ship.npcCourse = Mth.m_14177_(heading);
			gear = 1;
		}

		ship.npcHeading = Mth.m_14177_(heading);
		// setSail is called only when the gear changes.
		if (ship.getSail() != gear) ship.setSail(gear);
	}

	/**
	 * Probes two points ahead along yaw at half the hull length plus 8 and plus 20 blocks.
	 * Example: length 30 probes 23 and 35 blocks ahead. A point is blocked when it fails the chunk
	 * check, lacks the fluid tag, or has a non-empty collision shape above.
	 */
	static boolean blocked(ShipEntity ship, ServerLevel level, float yaw)
	{
		float r = yaw * 0.017453292F;
		double fx = -Mth.m_14031_(r), fz = Mth.m_14089_(r);
		double len = ship.getShipType().length() / 2.0;
		int sea = level.m_5736_();
		for (double ahead : new double[]{len + 8, len + 20})
		{
			BlockPos b = BlockPos.m_274561_(ship.m_20185_() + fx * ahead, sea - 1, ship.m_20189_() + fz * ahead);
			if (!level.m_46805_(b)) return true;
			if (!level.m_6425_(b).m_205070_(FluidTags.f_13131_)) return true;
			if (!level.m_8055_(b.m_7494_()).m_60812_(level, b.m_7494_()).m_83281_()) return true;
		}
		return false;
	}

	@Nullable
	private static Vec3 target(ShipEntity ship, ServerLevel level)
	{
		int fac = ship.getNpcFaction();
		Vec3 best = null;
		// Players and ships share one running minimum that starts at SIGHT squared, so the nearest
		// foe of either kind wins. Only its position is returned.
		double bestD = SIGHT * SIGHT;

		// Escorts never target players.
		if (fac != PLAYER_ESCORT)
		{
			for (ServerPlayer p : level.m_6907_())
			{
				double d = p.m_20280_(ship);
				if (d < bestD && hostileTo(fac, p)) { bestD = d; best = p.m_20182_(); }
			}
		}

		AABB box = ship.m_20191_().m_82377_(SIGHT, 32, SIGHT);
		for (ShipEntity other : level.m_6443_(ShipEntity.class, box, o -> o != ship && o.isNpcShip() && !o.isSinking()))
		{
			int of = other.getNpcFaction();
			boolean foe = false;
			// Hostility is one-sided in places: escorts target rivals, but rivals do not target
			// escorts, and pirates ignore rivals.
			if (fac == PIRATE) foe = (of == MARINE || of == PLAYER_ESCORT);
			else if (fac == MARINE) foe = (of == PIRATE || of == RIVAL);
			else if (fac == RIVAL) foe = (of == MARINE || of == PIRATE);
			else if (fac == PLAYER_ESCORT) foe = (of == PIRATE || of == RIVAL);

			if (!foe) continue;
			double d = other.m_20280_(ship);
			if (d < bestD) { bestD = d; best = other.m_20182_(); }
		}
		return best;
	}

	public static boolean hostileTo(int fac, Player player)
	{
		// Players failing any of these four checks are never targets.
		if (!player.m_6084_() || player.m_7500_() || player.m_5833_() || Cinematics.isPlaying(player)) return false;
		if (fac == PLAYER_ESCORT) return false;
		// Pirates and rivals attack any eligible player; marines only at a bounty of at least
		// MARINE_BOUNTY; escorts never.
		return fac == PIRATE || fac == RIVAL || bounty(player) >= MARINE_BOUNTY;
	}

	private static long bounty(Player player)
	{
		// A missing capability, or a runtime or linkage failure while reading it, counts as a
		// bounty of 0.
		try { return EntityStatsCapability.get(player).map(IEntityStats::getBounty).orElse(0L); }
		catch (RuntimeException | LinkageError e) { return 0L; }
	}

	/** Garde l'equipage a bord : affaiblit les matelots pres d'un joueur empereur et
	 * replace sur le pont ceux qui n'ont pas de cible et n'y sont plus.
	 */
	private static void keepAboard(ShipEntity ship, List<Mob> crew)
	{
		for (Player p : ship.m_9236_().m_6907_())
		{
			// Only ServerPlayers closer than 28 blocks count; the squared distance is compared
			// with 784.
			if (!(p instanceof ServerPlayer sp) || sp.m_20280_(ship) >= 28*28) continue;
			if (!Rivals.isPlayerEmperor(sp) || ship.getNpcFaction() == PLAYER_ESCORT) continue;
			for (Mob crewMember : crew) crewMember.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 80, 1));
			// The first qualifying player triggers the effect on every crew member for 80 ticks at
			// amplifier 1, and the loop stops there, so it is applied once per call.
			break;
		}

		for (int i = 0; i < crew.size(); i++)
		{
			Mob m = crew.get(i);
			// On every call, goals whose class name contains Stroll, Wander or Roam are removed,
			// so the mobs do not walk off the deck.
			m.f_21345_.m_262460_((Goal g) ->
			{
				String n = g.getClass().getSimpleName();
				return n.contains("Stroll") || n.contains("Wander") || n.contains("Roam");
			});
			LivingEntity foe = m.m_5448_();
			// A crew member with a live target is left where it is, even off the deck.
			if (foe != null && foe.m_6084_()) continue;
			Vec3 local = ship.worldToLocal(m.m_20185_(), m.m_20186_(), m.m_20189_());
			if (ship.standsOnDeck(local)) continue;
			// Uses the index in the live list, so after deaths a mob may be sent to a different
			// spot than the one it was spawned on.
			Vec3 spot = deckSpot(ship, i, m);
			m.m_6021_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
			m.m_20256_(Vec3.f_82478_);
			// After the teleport the mob's motion is zeroed and f_19789_ is set to 0.
			m.f_19789_ = 0;
		}
	}

	@SubscribeEvent
	public static void onRegisterCommands(RegisterCommandsEvent event)
	{
		event.getDispatcher().register(
			Commands.m_82127_("rtlfleet")
				.executes(ctx -> { ServerPlayer p = ctx.getSource().m_81375_();
					// Any one of four conditions qualifies: bounty of at least 500,000,000,
					// emperor status, a loyalty rank at or above COMMODORE, or passing the level-2
					// permission check.
					boolean renowned = Career.bounty(p) >= 500_000_000L || Rivals.isPlayerEmperor(p) || Career.rank(Career.loyalty(p)).ordinal() >= MarineRank.COMMODORE.ordinal() || ctx.getSource().m_6761_(2);
					if (!renowned) { ctx.getSource().m_81352_(Component.m_237115_("roadtolaughtale.ship.escort.not_renowned")); return 0; }
					// With no argument the command toggles: it dismisses an escort it finds,
					// otherwise summons one. It returns 1 even when the summon fails.
					ShipEntity s = getPlayerEscort(p); if (s != null) dismissPlayerEscort(p); else summonPlayerEscort(p); return 1;})
				.then(Commands.m_82127_("summon").executes(ctx -> { ServerPlayer p = ctx.getSource().m_81375_();
					boolean ok = Career.bounty(p) >= 500_000_000L || Rivals.isPlayerEmperor(p) || Career.rank(Career.loyalty(p)).ordinal() >= MarineRank.COMMODORE.ordinal() || ctx.getSource().m_6761_(2);
					if (!ok) { ctx.getSource().m_81352_(Component.m_237115_("roadtolaughtale.ship.escort.not_renowned")); return 0; } return summonPlayerEscort(p) ? 1:0; }))
				.then(Commands.m_82127_("dismiss").executes(ctx -> { ServerPlayer p = ctx.getSource().m_81375_(); return dismissPlayerEscort(p) ? 1:0; }))
		);

		event.getDispatcher().register(
			Commands.m_82127_("rtlship").requires(s -> s.m_6761_(2))
				.then(Commands.m_82127_("battle").executes(ctx -> {
					ServerPlayer p = ctx.getSource().m_81375_(); ServerLevel level = p.m_284548_();
					// Normalises the look vector in the horizontal plane; the 0.001 floor avoids
					// dividing by zero when looking straight up or down.
					Vec3 look = p.m_20154_(); double lk = Math.max(0.001, Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_));
					double cx = Math.floor(p.m_20185_() + look.f_82479_ / lk * 50) + 0.5, cz = Math.floor(p.m_20189_() + look.f_82481_ / lk * 50) + 0.5;
					// Marine and pirate ships are placed 22 blocks either side of a point 50
					// blocks ahead. Both sites must pass openWater. At 44 blocks apart they are
					// inside SIGHT and target each other.
					double mX = cx - 22, pX = cx + 22; if (!openWater(level, mX, cz) || !openWater(level, pX, cz)) { ctx.getSource().m_81352_(Component.m_237115_("roadtolaughtale.ship.npc.no_water")); return 0; }
					ShipEntity ms = spawn(level, mX, cz, MARINE), ps = spawn(level, pX, cz, PIRATE); if (ms == null || ps == null) return 0;
					level.m_5594_(null, p.m_20183_(), RTLSounds.WAR_HORN.get(), SoundSource.HOSTILE, 2f, 1f);
					ctx.getSource().m_288197_(() -> Component.m_237115_("roadtolaughtale.ship.battle.started").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), true);
					WorldEventLog.post(level.m_7654_(), NewsEvent.custom(Component.m_237115_("roadtolaughtale.news.naval_battle.h").m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), Component.m_237115_("roadtolaughtale.news.naval_battle.b"), 70));
					return 1;}))
				.then(Commands.m_82127_("dive").executes(ctx -> { ServerPlayer p = ctx.getSource().m_81375_(); ShipEntity me = null;
						// Picks the nearest non-sinking ShipEntity within 32 blocks, NPC or not,
						// and toggles its diving state.
						for (ShipEntity s : p.m_284548_().m_6443_(ShipEntity.class, p.m_20191_().m_82400_(32), s -> !s.isSinking())) if (me == null || s.m_20280_(p) < me.m_20280_(p)) me = s;
						if (me == null) { ctx.getSource().m_81352_(Component.m_237115_("roadtolaughtale.ship.npc.no_ship")); return 0; }
						ShipEntity ship = me;
						ship.setDiving(!ship.isDiving()); ctx.getSource().m_288197_(() -> Component.m_237115_(ship.isDiving() ? "roadtolaughtale.ship.dive_start" : "roadtolaughtale.ship.dive_up"), true); return 1;}))
				.then(Commands.m_82127_("spawn").then(Commands.m_82129_("faction", StringArgumentType.word())
					.suggests((ctx, b) -> b.suggest("pirate").suggest("marine").suggest("rival").buildFuture())
					.executes(ctx -> { ServerPlayer p = ctx.getSource().m_81375_(); String f = StringArgumentType.getString(ctx, "faction");
						// Any faction word other than marine or rival spawns a pirate ship 40
						// blocks ahead.
						int fac = "marine".equals(f) ? MARINE : "rival".equals(f) ? RIVAL : PIRATE; Vec3 look = p.m_20154_(); double lk = Math.max(0.001, Math.sqrt(look.f_82479_ * look.f_82479_ + look.f_82481_ * look.f_82481_));
						double x = Math.floor(p.m_20185_() + look.f_82479_ / lk * 40) + 0.5, z = Math.floor(p.m_20189_() + look.f_82481_ / lk * 40) + 0.5; ServerLevel level = p.m_284548_(); if (!openWater(level, x, z)) { ctx.getSource().m_81352_(Component.m_237115_("roadtolaughtale.ship.npc.no_water")); return 0; }
						ShipEntity ship = spawn(level, x, z, fac); if (ship == null) return 0;
						// Reports the ship's name and how many crew UUIDs spawn recorded.
						ctx.getSource().m_288197_(() -> Component.m_237110_("roadtolaughtale.ship.npc.spawned", ship.m_5446_(), ship.npcCrew.size()).m_130940_(ChatFormatting.AQUA), true); return 1;}))));
	}
}
