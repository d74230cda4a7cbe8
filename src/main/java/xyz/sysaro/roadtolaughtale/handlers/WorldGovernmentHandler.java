/*
 * Turns poneglyph progress into pursuit by marine soldiers from the Mine Mine no Mi mod. Each
 * copied stone can raise the player's bounty, and the combined lore and road count (heat) sets the
 * size of a squad. A server-tick loop sends that squad once a per-player cooldown, stored in
 * persistent data, has passed. Collecting all lore triggers a one-time buster call: a larger squad
 * plus a cannon barrage that the tick loop fires pulse by pulse. Spawned soldiers are tracked in a
 * static map; the join event rejects tagged soldiers missing from it, and a periodic recall pass
 * removes soldiers that lost their target or outlived their age.
 */
package xyz.sysaro.roadtolaughtale.handlers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.cinematic.Cinematics;
import xyz.sysaro.roadtolaughtale.config.RTLConfig;
import xyz.sysaro.roadtolaughtale.data.PoneglyphProgress;
import xyz.sysaro.roadtolaughtale.init.RTLSounds;
import xyz.sysaro.roadtolaughtale.story.LorePoneglyph;
import xyz.sysaro.roadtolaughtale.story.VoiceLine;
import xyz.sysaro.roadtolaughtale.story.Voices;
import xyz.sysaro.roadtolaughtale.world.LaughTale;
import xyz.pixelatedw.mineminenomi.api.enums.StatChangeSource;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.pixelatedw.mineminenomi.data.entity.stats.IEntityStats;
import xyz.pixelatedw.mineminenomi.init.ModNetwork;
import xyz.pixelatedw.mineminenomi.packets.server.SSyncEntityStatsPacket;

/**
 * Its event methods run on an instance, so the tick timer belongs to that instance, while the
 * soldier and barrage state is static and shared.
 */
public class WorldGovernmentHandler {

   /**
    * Ticks between hunt checks and recall passes; at the usual 20 ticks per second this is ten
    * seconds.
    */
   private static final int CHECK_INTERVAL = 200;
   private static final int SPAWN_MIN = 18;
   private static final int SPAWN_MAX = 30;
   private static final int VERTICAL_SEARCH = 8;
   /**
    * Two minutes of game time, used as a floor on the cooldown after login and respawn.
    */
   public static final long LOGIN_GRACE_TICKS = 2_400L;
   private static final long FIRST_STONE_GRACE_TICKS = 2_400L;
   /**
    * Five minutes; once past this age a soldier is recalled on the next pass unless inCombat
    * holds.
    */
   public static final long SOLDIER_MAX_AGE_TICKS = 6_000L;
   public static final double SOLDIER_LEASH = 128.0D;
   /**
    * How long after being hurt by a mob a soldier still counts as fighting.
    */
   private static final int COMBAT_MEMORY_TICKS = 200;

   /**
    * Entity registry ids resolved in deploy; an id with no registered type is skipped, so squads
    * shrink when those entities are absent.
    */
   private static final String GRUNT = "mineminenomi:marine_grunt";
   private static final String SNIPER = "mineminenomi:marine_sniper";
   private static final String BRUTE = "mineminenomi:marine_brute";
   private static final String CAPTAIN = "mineminenomi:marine_captain";
   private static final String VICE_ADMIRAL = "mineminenomi:marine_vice_admiral";

   public static void onStoneCopied(ServerPlayer player, boolean redRoad) {
      if (RTLConfig.worldGovernmentEnabled()) {
         // A bounty of zero or less skips only the bounty part; the heat warning below still runs.
         long bounty = redRoad ? RTLConfig.bountyPerRoadStone() : RTLConfig.bountyPerLoreStone();
         if (bounty > 0 && EntityStatsCapability.canReceiveBounty(player)) {
            EntityStatsCapability.getLazy(player).ifPresent((IEntityStats props) -> {
               props.alterBounty(bounty, StatChangeSource.NATURAL);
               // The stats packet is sent after the change so the client shows the new bounty.
               ModNetwork.sendTo(new SSyncEntityStatsPacket(player), player);
            });
            player.m_213846_(Component.m_237110_("roadtolaughtale.wg.bounty_raised", new Object[]{bounty})
                    .m_130940_(ChatFormatting.RED));
         }

         // Heat is read as it stands at call time, so the warning and the first-stone grace fire
         // when exactly one stone of either kind is recorded.
         int total = heatOf(player);
         if (total == 1) {
            player.m_213846_(Component.m_237115_("roadtolaughtale.wg.first_warning")
                    .m_130944_(new ChatFormatting[]{ChatFormatting.DARK_RED, ChatFormatting.ITALIC}));
            Voices.play(player, VoiceLine.HUNTED_FIRST);
            delayNextHunt(player, FIRST_STONE_GRACE_TICKS);
         }
      }

      // This sits outside the enabled check, so the buster call depends only on its own config
      // switch, the lore count and the seen flag.
      if (busterCallPending(player) && isHuntable(player)) {
         // Marked as seen before the call, so it never repeats even when busterCall declines, for
         // example inside Laugh Tale.
         PoneglyphProgress.setSeenBusterCall(player, true);
         busterCall(player);
      }
   }

   public static boolean busterCall(ServerPlayer player) {
      return busterCall(player, null);
   }

   /**
    * Returns false only for a non-server level or Laugh Tale; otherwise it returns true even if no
    * soldier could be placed.
    */
   public static boolean busterCall(ServerPlayer player, @Nullable String admiralName) {
      if (!(player.m_9236_() instanceof ServerLevel level)) return false;
      if (LaughTale.isLaughTale(level)) return false;

      player.m_213846_(Component.m_237115_("roadtolaughtale.wg.buster_call")
              .m_130944_(new ChatFormatting[]{ChatFormatting.DARK_RED, ChatFormatting.BOLD}));
      Voices.play(player, VoiceLine.BUSTER_CALL);
      level.m_5594_(null, player.m_20183_(), RTLSounds.WAR_HORN.get(), SoundSource.HOSTILE, 5.0F, 0.9F);

      // Twelve members in all: six grunts, two snipers, two brutes, one captain and one vice
      // admiral.
      List<String> squad = new java.util.ArrayList<>();
      for (int i = 0; i < 6; i++) squad.add(GRUNT);
      squad.add(SNIPER);
      squad.add(SNIPER);
      squad.add(BRUTE);
      squad.add(BRUTE);
      squad.add(CAPTAIN);
      squad.add(VICE_ADMIRAL);

      // The section-sign codes make the name red and bold; deploy applies it only to the captain
      // and the vice admiral.
      String title = admiralName != null ? "§c§lAdmiral " + admiralName : null;
      deploy(level, player, squad, title);
      // Ten cannon pulses, the first half a second after the call
      BARRAGES.add(new Barrage(level.m_46472_(), player.m_20148_(), 10, level.m_46467_() + 10));
      return true;
   }

   /**
    * Manual trigger that skips the cooldown check, the buster call and the cinematic check, and
    * reports why nothing was sent.
    */
   public static WorldGovernmentHandler.HuntResult huntNow(ServerPlayer player) {
      if (!RTLConfig.worldGovernmentEnabled()) {
         return WorldGovernmentHandler.HuntResult.DISABLED;
      } else if (!isHuntable(player)) {
         return WorldGovernmentHandler.HuntResult.NOT_HUNTABLE;
      } else {
         int heat = heatOf(player);
         if (heat <= 0) {
            return WorldGovernmentHandler.HuntResult.NO_HEAT;
         } else {
            ServerLevel level = player.m_284548_();
            // The cooldown is reset before deploying, so a NO_SPAWN_POINT result still uses up a
            // full interval.
            setNextHunt(player, level.m_46467_() + RTLConfig.huntIntervalTicks());
            if (deploy(level, player, squadFor(heat)) <= 0) {
               return WorldGovernmentHandler.HuntResult.NO_SPAWN_POINT;
            } else {
               player.m_213846_(Component.m_237115_("roadtolaughtale.wg.hunted").m_130940_(ChatFormatting.RED));
               Voices.play(player, VoiceLine.HUNTED);
               return WorldGovernmentHandler.HuntResult.SENT;
            }
         }
      }
   }

   /**
    * Compound in the player's persistent data holding the game time of the next allowed hunt under
    * HUNT_NEXT.
    */
   private static final String HUNT_TAG = "RoadToLaughTaleHunt";
   private static final String HUNT_NEXT = "Next";

   private static final String SOLDIER_TAG = "RoadToLaughTaleSoldier";
   /**
    * Keyed by soldier entity UUID; it lives only in memory and is cleared on server stop, so
    * soldiers loaded from disk later are not in it.
    */
   private static final Map<UUID, WorldGovernmentHandler.Soldier> SOLDIERS = new HashMap<>();
   private static final List<WorldGovernmentHandler.Barrage> BARRAGES = new ArrayList<>();
   /**
    * Counts server ticks up to CHECK_INTERVAL and then restarts from zero.
    */
   private int timer;

   @SubscribeEvent
   public void onServerTick(TickEvent.ServerTickEvent event) {
      // Only the END phase passes, so the body runs once per server tick.
      if (event.phase == TickEvent.Phase.END && event.getServer() != null) {
         MinecraftServer server = event.getServer();

         // Barrages are checked every tick because their pulses are 12 ticks apart, finer than the
         // check interval.
         if (!BARRAGES.isEmpty()) tickBarrages(server);

         // With CHECK_INTERVAL at 200, the recall pass and hunts run on the 200th, 400th and later
         // ticks.
         if (++timer < CHECK_INTERVAL) return;
         timer = 0;

         if (!SOLDIERS.isEmpty()) recallSoldiers(server);

         for (ServerPlayer player : server.m_6846_().m_11314_()) {
            // Players watching a cinematic are skipped, not delayed; they are checked again on the
            // next pass.
            if (!Cinematics.isPlaying(player)) {
               maybeHunt(player);
            }
         }
      }
   }

   private static void maybeHunt(ServerPlayer player) {
      if (!isHuntable(player)) return;

      int heat = heatOf(player);
      if (heat <= 0) return;

      ServerLevel level = player.m_284548_();
      long now = level.m_46467_();

      // The buster call comes before the enabled and cooldown checks, so it can fire as soon as
      // all lore is held.
      if (busterCallPending(player)) {
         PoneglyphProgress.setSeenBusterCall(player, true);
         if (busterCall(player)) {
            // The normal cooldown restarts only if the buster call actually went out.
            setNextHunt(player, now + RTLConfig.huntIntervalTicks());
         }
         return;
      }

      if (!RTLConfig.worldGovernmentEnabled()) return;
      // A player with no stored time reads 0, so their first eligible check sends a hunt at once.
      if (now < nextHunt(player)) return;

      // Set before deploying, so a failed placement still waits a full interval.
      setNextHunt(player, now + RTLConfig.huntIntervalTicks());

      List<String> squad = squadFor(heat);
      if (squad.isEmpty()) return;

      if (deploy(level, player, squad) > 0) {
         player.m_213846_(Component.m_237115_("roadtolaughtale.wg.hunted").m_130940_(ChatFormatting.RED));
         Voices.play(player, VoiceLine.HUNTED);
      }
   }

   /**
    * Alive, not in creative or spectator mode, and in the Overworld.
    */
   private static boolean isHuntable(ServerPlayer player) {
      return player.m_6084_() && !player.m_7500_() && !player.m_5833_()
              && player.m_9236_().m_46472_().equals(Level.f_46428_);
   }

   private static boolean busterCallPending(ServerPlayer player) {
      return RTLConfig.busterCallEnabled()
              && PoneglyphProgress.hasAllLore(player)
              && !PoneglyphProgress.hasSeenBusterCall(player);
   }

   /**
    * Grows with heat: heat 7 gives two grunts, a sniper, a third grunt and a brute, five in all;
    * heat 12 or more adds a captain and a vice admiral, for seven.
    */
   private static List<String> squadFor(int heat) {
      List<String> squad = new java.util.ArrayList<>();

      squad.add(GRUNT);
      squad.add(GRUNT);
      if (heat >= 3) squad.add(SNIPER);
      if (heat >= 6) {
         squad.add(GRUNT);
         squad.add(BRUTE);
      }
      if (heat >= 9) squad.add(CAPTAIN);
      if (heat >= 12) squad.add(VICE_ADMIRAL);
      return squad;
   }

   static int deploy(ServerLevel level, ServerPlayer player, List<String> squad) {
      return deploy(level, player, squad, null);
   }

   /**
    * Spawns each squad member around the player, aims it at them, marks and registers it, and
    * returns how many actually entered the world.
    */
   static int deploy(ServerLevel level, ServerPlayer player, List<String> squad, @Nullable String bossTitle) {
      RandomSource random = level.m_213780_();
      long now = level.m_46467_();
      int placed = 0;

      for (String id : squad) {
         EntityType<?> type = (EntityType)ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.m_135820_(id));
         if (type != null) {
            // A spawn point is searched separately for each member, so the squad arrives
            // scattered; a member with no point is dropped.
            BlockPos pos = findSpawn(level, player, random);
            if (pos != null) {
               Entity entity = type.m_20615_(level);
               if (entity != null) {
                  // Placed at the block center with a random yaw.
                  entity.m_7678_((double)pos.m_123341_() + 0.5D, (double)pos.m_123342_(),
                          (double)pos.m_123343_() + 0.5D, random.m_188501_() * 360.0F, 0.0F);
                  if (entity instanceof Mob mob) {
                     // Finished as an event spawn, targeted at the hunted player and made
                     // persistent so it does not despawn on its own.
                     mob.m_6518_(level, level.m_6436_(pos), MobSpawnType.EVENT, null, null);
                     mob.m_6710_(player);
                     mob.m_21530_();
                     if (bossTitle != null
                             && (id.equals(VICE_ADMIRAL) || id.equals(CAPTAIN))) {
                        mob.m_6593_(net.minecraft.network.chat.Component.m_237113_(bossTitle));
                        mob.m_20340_(true);
                     }
                  }

                  // This string matches SOLDIER_TAG, so onEntityJoin recognizes the soldier by it;
                  // the tag records whom it hunts and when it spawned.
                  CompoundTag mark = new CompoundTag();
                  mark.m_128362_("Hunted", player.m_20148_());
                  mark.m_128356_("Spawned", now);
                  entity.getPersistentData().m_128365_("RoadToLaughTaleSoldier", mark);
                  // Registered before adding so the join event lets this soldier in
                  SOLDIERS.put(entity.m_20148_(), new WorldGovernmentHandler.Soldier(level.m_46472_(), player.m_20148_(), now));

                  // If adding fails, the entry is removed so the map only holds soldiers that made
                  // it into the world.
                  if (!level.m_7967_(entity)) {
                     SOLDIERS.remove(entity.m_20148_());
                  } else {
                     placed++;
                  }
               }
            }
         }
      }

      if (placed > 0) {
         RoadToLaughTale.LOGGER.debug("Gouvernement Mondial : {} soldats envoyes sur {}.", placed,
                 player.m_36316_().getName());
      }
      return placed;
   }

   /**
    * Three passes around a ring 18 to 30 blocks from the player: 16 tries near the player's
    * height, then 6 on the surface, then 6 at sea level; null when all fail.
    */
   @Nullable
   private static BlockPos findSpawn(ServerLevel level, ServerPlayer player, RandomSource random) {
      int playerY = player.m_146904_();
      for (int attempt = 0; attempt < 16; attempt++) {
         double angle = random.m_188500_() * Math.PI * 2.0D;
         double distance = 18.0D + random.m_188500_() * 12.0D;
         int x = (int)(player.m_20185_() + Math.cos(angle) * distance);
         int z = (int)(player.m_20189_() + Math.sin(angle) * distance);
         // Only loaded chunks are tested, so the search never forces chunk loading.
         if (level.m_46749_(new BlockPos(x, playerY, z))) {
            BlockPos found = standingSpotNear(level, x, playerY, z, VERTICAL_SEARCH);
            if (found != null) return found;
         }
      }
      // Fall back to the surface, then to open air at sea level
      for (int attempt = 0; attempt < 6; attempt++) {
         double angle = random.m_188500_() * Math.PI * 2.0D;
         double distance = 18.0D + random.m_188500_() * 12.0D;
         int x = (int)(player.m_20185_() + Math.cos(angle) * distance);
         int z = (int)(player.m_20189_() + Math.sin(angle) * distance);
         // The sea-level height is used here only to test whether the column is loaded.
         if (level.m_46749_(new BlockPos(x, level.m_5736_(), z))) {
            BlockPos surface = level.m_5452_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, new BlockPos(x, 0, z));
            if (isStandable(level, surface)) return surface;
         }
      }

      for (int attempt = 0; attempt < 6; attempt++) {
         double angle = random.m_188500_() * Math.PI * 2.0D;
         double distance = 18.0D + random.m_188500_() * 12.0D;
         int x = (int)(player.m_20185_() + Math.cos(angle) * distance);
         int z = (int)(player.m_20189_() + Math.sin(angle) * distance);
         BlockPos sea = new BlockPos(x, level.m_5736_(), z);
         // Any air block at sea level is accepted, without the floor checks of isStandable.
         if (level.m_46749_(sea) && level.m_8055_(sea).m_60795_()) {
            return sea;
         }
      }
      return null;
   }

   @Nullable
   private static BlockPos standingSpotNear(ServerLevel level, int x, int y, int z, int range) {
      for (int offset = 0; offset <= range; offset++) {
         for (int sign : (offset == 0 ? new int[]{0} : new int[]{-1, 1})) {
            BlockPos candidate = new BlockPos(x, y + sign * offset, z);
            // The margins keep the block below and the two blocks of body space inside the world's
            // build height.
            if (candidate.m_123342_() > level.m_141937_() + 1
                    && candidate.m_123342_() < level.m_151558_() - 2
                    && isStandable(level, candidate)) {
               return candidate;
            }
         }
      }
      return null;
   }

   /**
    * Needs two air blocks for the body, a solid block beneath, and no fluid at the feet or in the
    * floor.
    */
   private static boolean isStandable(ServerLevel level, BlockPos pos) {
      return level.m_8055_(pos).m_60795_()
              && level.m_8055_(pos.m_7494_()).m_60795_()
              && level.m_8055_(pos.m_7495_()).m_280296_()
              && level.m_6425_(pos).m_76178_()
              && level.m_6425_(pos.m_7495_()).m_76178_();
   }

   private static void recallSoldiers(MinecraftServer server) {
      Iterator<Map.Entry<UUID, WorldGovernmentHandler.Soldier>> it = SOLDIERS.entrySet().iterator();
      while (it.hasNext()) {
         Map.Entry<UUID, WorldGovernmentHandler.Soldier> entry = it.next();
         WorldGovernmentHandler.Soldier soldier = entry.getValue();
         // The level is null if its dimension is not present, and the soldier is then dropped.
         ServerLevel level = server.m_129880_(soldier.dimension());
         Entity entity = level == null ? null : level.m_8791_(entry.getKey());
         // A soldier whose chunk is unloaded is not found and is forgotten here; when it loads
         // again, onEntityJoin rejects it.
         if (entity == null || !entity.m_6084_()) {
            it.remove();
         } else if (shouldRecall(server, entity, soldier, level.m_46467_())) {
            // A particle puff marks the spot, then the entity is removed and unregistered.
            level.m_8767_(ParticleTypes.f_123759_, entity.m_20185_(), entity.m_20186_() + 1.0D,
                    entity.m_20189_(), 12, 0.3D, 0.6D, 0.3D, 0.02D);
            entity.m_146870_();
            it.remove();
         }
      }
   }

   /**
    * Recalls at once if the hunted player is offline, dead, in another level or over 128 blocks
    * away; otherwise only when older than SOLDIER_MAX_AGE_TICKS and not fighting.
    */
   private static boolean shouldRecall(MinecraftServer server, Entity entity, WorldGovernmentHandler.Soldier soldier, long now) {
      ServerPlayer hunted = server.m_6846_().m_11259_(soldier.hunted());
      // 16384 is the leash distance (128 blocks) squared
      if (hunted != null && hunted.m_6084_() && hunted.m_9236_() == entity.m_9236_()
              && !(hunted.m_20280_(entity) > 16384.0D)) {
         // For example, a soldier spawned at 1000 becomes eligible after 7000, on the first pass
         // where it is not in combat.
         return now - soldier.spawnedAt() > SOLDIER_MAX_AGE_TICKS && !inCombat(entity);
      } else {
         return true;
      }
   }

   private static boolean inCombat(Entity entity) {
      if (entity instanceof Mob mob) {
         LivingEntity target = mob.m_5448_();
         // 576 is 24 squared, so a live target within 24 blocks counts as combat.
         if (target != null && target.m_6084_() && mob.m_20280_(target) < 576.0D) {
            return true;
         } else {
            // Otherwise, being hurt by a mob less than 200 of its own ticks ago still counts.
            return mob.m_21188_() != null && mob.f_19797_ - mob.m_21213_() < COMBAT_MEMORY_TICKS;
         }
      }
      return false;
   }

   @SubscribeEvent
   public void onEntityJoin(EntityJoinLevelEvent event) {
      Entity entity = event.getEntity();
      // Only the server side is handled.
      if (!event.getLevel().m_5776_()) {
         if (entity.getPersistentData().m_128441_("RoadToLaughTaleSoldier")) {
            // Untracked soldiers (e.g. reloaded from disk) are dropped
            WorldGovernmentHandler.Soldier soldier = SOLDIERS.get(entity.m_20148_());
            // Also rejects a tracked soldier that arrives in a dimension other than the one it was
            // spawned in.
            if (soldier == null || !soldier.dimension().equals(event.getLevel().m_46472_())) {
               SOLDIERS.remove(entity.m_20148_());
               event.setCanceled(true);
            }
         }
      }
   }

   private static void tickBarrages(MinecraftServer server) {
      Iterator<WorldGovernmentHandler.Barrage> it = BARRAGES.iterator();
      while (it.hasNext()) {
         WorldGovernmentHandler.Barrage barrage = it.next();
         ServerLevel level = server.m_129880_(barrage.dimension);
         ServerPlayer player = server.m_6846_().m_11259_(barrage.player);
         // The barrage ends if its level is gone, or if the player is offline or in another level.
         if (level == null || player == null || player.m_9236_() != level) {
            it.remove();
         } else if (level.m_46467_() >= barrage.nextTime) {
            // Lightning is allowed when the remaining count is even, so of ten pulses those at 10,
            // 8, 6, 4 and 2 remaining may bring it.
            salvo(level, player, barrage.pulsesLeft % 2 == 0);
            // Started 10 ticks after the call and spaced 12 apart, ten pulses span ticks 10 to
            // 118.
            barrage.nextTime = level.m_46467_() + 12;
            if (--barrage.pulsesLeft <= 0) it.remove();
         }
      }
   }

   /**
    * Fires two shots landing 28 to 48 blocks from the player, each with particles and a loud
    * sound; lightning is added only on the first shot over water.
    */
   private static void salvo(ServerLevel level, ServerPlayer player, boolean withLightning) {
      RandomSource random = level.m_213780_();
      for (int shot = 0; shot < 2; shot++) {
         double angle = random.m_188500_() * Math.PI * 2.0D;
         double distance = 28.0D + random.m_188500_() * 20.0D;
         int x = (int)Math.floor(player.m_20185_() + Math.cos(angle) * distance);
         int z = (int)Math.floor(player.m_20189_() + Math.sin(angle) * distance);

         // Sea level is used only for the loaded check; the impact height comes from the
         // heightmap.
         BlockPos column = new BlockPos(x, level.m_5736_(), z);
         if (level.m_46749_(column)) {
            int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
            double px = x + 0.5D;
            double pz = z + 0.5D;

            level.m_8767_(ParticleTypes.f_123812_, px, y + 1.0D, pz, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            level.m_8767_(ParticleTypes.f_123755_, px, y + 1.0D, pz, 30, 1.5D, 1.0D, 1.5D, 0.05D);

            for (int i = 0; i < 10; i++) {
               level.m_8767_(ParticleTypes.f_123778_, px + (random.m_188500_() - 0.5D) * 2.0D, y + 0.5D,
                       pz + (random.m_188500_() - 0.5D) * 2.0D, 0,
                       (random.m_188500_() - 0.5D) * 0.02D, 0.12D + random.m_188500_() * 0.05D,
                       (random.m_188500_() - 0.5D) * 0.02D, 1.0D);
            }

            // The block under the top of the column is water, so extra splash particles are
            // spawned.
            if (level.m_6425_(new BlockPos(x, y - 1, z)).m_205070_(FluidTags.f_13131_)) {
               level.m_8767_(ParticleTypes.f_123769_, px, y + 0.2D, pz, 60, 1.5D, 0.3D, 1.5D, 0.4D);
            }

            level.m_6263_(null, px, y, pz, SoundEvents.f_11913_, SoundSource.HOSTILE,
                    6.0F, 0.5F + random.m_188501_() * 0.3F);

            if (withLightning && shot == 0
                    && level.m_6425_(new BlockPos(x, y - 1, z)).m_205070_(FluidTags.f_13131_)) {
               // The bolt is flagged visual only before it is added.
               LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
               if (bolt != null) {
                  bolt.m_6027_(px, y, pz);
                  bolt.m_20874_(true);
                  level.m_7967_(bolt);
               }
            }
         }
      }
   }

   private static long nextHunt(ServerPlayer player) {
      // A missing compound comes back empty and its long reads as 0, meaning a hunt is allowed
      // now.
      return player.getPersistentData().m_128469_(HUNT_TAG).m_128454_(HUNT_NEXT);
   }

   private static void setNextHunt(ServerPlayer player, long gameTime) {
      CompoundTag root = player.getPersistentData();
      CompoundTag tag = root.m_128469_(HUNT_TAG);
      tag.m_128356_(HUNT_NEXT, gameTime);
      // Put back because a missing compound comes back as a new tag not yet attached to the root.
      root.m_128365_(HUNT_TAG, tag);
   }

   /**
    * Only moves the next hunt later: now 1000, stored 2000 and delay 2400 give 3400, while a
    * stored 5000 is kept.
    */
   private static void delayNextHunt(ServerPlayer player, long delay) {
      long floor = player.m_9236_().m_46467_() + delay;
      if (nextHunt(player) < floor) {
         setNextHunt(player, floor);
      }
   }

   @SubscribeEvent
   public void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         delayNextHunt(player, LOGIN_GRACE_TICKS);
      }
   }

   @SubscribeEvent
   public void onRespawn(PlayerEvent.PlayerRespawnEvent event) {
      if (event.getEntity() instanceof ServerPlayer player) {
         delayNextHunt(player, LOGIN_GRACE_TICKS);
      }
   }

   @SubscribeEvent
   public void onClone(PlayerEvent.Clone event) {
      CompoundTag old = event.getOriginal().getPersistentData();
      if (old.m_128441_(HUNT_TAG)) {
         event.getEntity().getPersistentData().m_128365_(HUNT_TAG,
                 old.m_128469_(HUNT_TAG).m_6426_());
      }
   }

   @SubscribeEvent
   public void onServerStopped(ServerStoppedEvent event) {
      SOLDIERS.clear();
      BARRAGES.clear();
   }

   /**
    * Zero makes the player eligible on the next check.
    */
   public static void clearCooldown(ServerPlayer player) {
      setNextHunt(player, 0L);
   }

   /**
    * Heat is lore stones plus road stones, each counting one.
    */
   public static int heatOf(ServerPlayer player) {
      return PoneglyphProgress.countLore(player) + PoneglyphProgress.countRoads(player);
   }

   public static int loreRemaining(ServerPlayer player) {
      // Counts down from the number of lore stones defined in LorePoneglyph.ALL.
      return LorePoneglyph.ALL.length - PoneglyphProgress.countLore(player);
   }

   /**
    * Outcomes of huntNow, checked in this order: SENT, then DISABLED, NOT_HUNTABLE, NO_HEAT and
    * NO_SPAWN_POINT.
    */
   public static enum HuntResult {
      SENT,
      DISABLED,
      NOT_HUNTABLE,
      NO_HEAT,
      NO_SPAWN_POINT;
   }

   /**
    * A pending cannon barrage bound to one player and dimension; tickBarrages decrements
    * pulsesLeft and moves nextTime.
    */
   private static final class Barrage {
      private final ResourceKey<Level> dimension;
      private final UUID player;
      private int pulsesLeft;
      private long nextTime;

      private Barrage(ResourceKey<Level> dimension, UUID player, int pulses, long firstTime) {
         this.dimension = dimension;
         this.player = player;
         this.pulsesLeft = pulses;
         this.nextTime = firstTime;
      }
   }

   /**
    * Immutable record of a tracked soldier: its dimension, the hunted player's UUID and its spawn
    * game time.
    */
   private static final class Soldier {
      private Soldier(ResourceKey<Level> dimension, UUID hunted, long spawnedAt) {
         this.dimension = dimension;
         this.hunted = hunted;
         this.spawnedAt = spawnedAt;
      }

      private final ResourceKey<Level> dimension;

      public ResourceKey<Level> dimension() {
         return this.dimension;
      }

      private final UUID hunted;

      public UUID hunted() {
         return this.hunted;
      }

      private final long spawnedAt;

      public long spawnedAt() {
         return this.spawnedAt;
      }

      @Override
      public boolean equals(Object obj) {
         if (obj == this) return true;
         if (obj == null || obj.getClass() != this.getClass()) return false;
         var that = (Soldier) obj;
         return java.util.Objects.equals(this.dimension, that.dimension) &&
                 java.util.Objects.equals(this.hunted, that.hunted) &&
                 this.spawnedAt == that.spawnedAt;
      }

      @Override
      public int hashCode() {
         return java.util.Objects.hash(dimension, hunted, spawnedAt);
      }

      @Override
      public String toString() {
         return "Soldier[" +
                 "dimension=" + dimension + ", " +
                 "hunted=" + hunted + ", " +
                 "spawnedAt=" + spawnedAt + ']';
      }

   }
}
