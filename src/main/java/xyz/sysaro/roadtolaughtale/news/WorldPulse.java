/*
 * Runs a server-side world simulation once a minute. Each pulse picks an island, an event kind, an
 * officer and a rival crew, may update that rival, and posts a news item to WorldEventLog. Players
 * near the island may see ships spawn and, if marines, get a capture order. Pirate players with
 * large bounties may face a Buster Call that is throttled per player through persistent NBT.
 * Capture targets are mobs carrying TAG_TARGET, and the death handler pays the player who kills
 * one.
 */
package xyz.sysaro.roadtolaughtale.news;

import java.util.List;
import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.cinematic.ScreenFx;
import xyz.sysaro.roadtolaughtale.compat.BaseModFactions;
import xyz.sysaro.roadtolaughtale.handlers.WorldGovernmentHandler;
import xyz.sysaro.roadtolaughtale.init.RTLSounds;
import xyz.sysaro.roadtolaughtale.life.Berries;
import xyz.sysaro.roadtolaughtale.ship.NpcShips;
import xyz.sysaro.roadtolaughtale.world.AnimeIslands;
import xyz.sysaro.roadtolaughtale.world.Career;
import xyz.sysaro.roadtolaughtale.world.IslandArrivals;
import xyz.sysaro.roadtolaughtale.world.Legends;
import xyz.sysaro.roadtolaughtale.world.Territories;

/**
 * Le MONDE TOURNE TOUT SEUL : même quand on ne regarde pas,
 * les officiers patrouillent et les pirates font parler d'eux.
 *
 * Toutes les minutes, un petit tirage au sort fait bouger une île :
 * patrouille, chasse, convoi, raid, évasion, prime...
 * Un joueur pirate dont la prime dépasse 100 millions peut subir un
 * Buster Call : un amiral intervient, escorté par une flotte.
 * Les joueurs marines peuvent recevoir un ordre de capture qui rapporte une prime.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class WorldPulse {

    /**
     * At 20 ticks per second, 1200 ticks is one minute. The counter is global, so one pulse serves
     * every player at once.
     */
    private static final int EVERY = 1200; // 1 min
    /**
     * Counts END-phase server ticks and is touched only by onServerTick. It is not saved, so after
     * a restart the first pulse comes a full 1200 ticks after startup.
     */
    private static int tick;

    /**
     * The constant order matters because pulse picks a kind by a uniform index into values(),
     * giving each of the six a 1-in-6 chance. The importance is the weight handed to
     * NewsEvent.custom.
     */
    private enum Kind {
        PATROL(26), HUNT(34), CONVOY(22), RAID(34), ESCAPE(30), BOUNTY(24);

        final int importance;

        Kind(int importance) {
            this.importance = importance;
        }
    }

    /** Tag posé sur le capitaine recherché par un ordre de capture. */
    private static final String TAG_TARGET = "rtl_mission_target";

    /** Prime versée quand un capitaine recherché est abattu. */
    private static final long MISSION_PAY = 60_000L;

    /**
     * Persisted key holding the game time of the player's last Buster Call, read and written by
     * admiralHunt.
     */
    private static final String TAG_BUSTER_CALL = "RoadToLaughTaleBusterCallAt";

    private WorldPulse() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        MinecraftServer server = event.getServer();
        // The tick event fires in two phases, so filtering on END counts each server tick exactly
        // once.
        if (event.phase != TickEvent.Phase.END || server == null) return;
        tick++;
        // Pulses land on ticks 1200, 2400, 3600 and so on.
        if (tick % EVERY != 0) return;
        // With nobody online the pulse is skipped, including rookie creation, but the counter
        // keeps advancing.
        if (server.m_6846_().m_11314_().isEmpty()) return;
        // A runtime failure inside one pulse is logged instead of escaping the tick handler, and
        // the next attempt comes a minute later.
        try {
            pulse(server);
        } catch (RuntimeException e) {
            RoadToLaughTale.LOGGER.error("Le monde qui tourne : erreur", e);
        }
    }

    /**
     * Public entry point that can also be called directly, bypassing both the 1200-tick counter
     * and the online check. An empty player list is handled here by leaving the witness null.
     */
    public static void pulse(MinecraftServer server) {
        ServerLevel level = server.m_129783_();
        List<AnimeIslands.Island> islands = AnimeIslands.all(level);
        // Without islands nothing happens at all, not even rookie creation.
        if (islands.isEmpty()) return;
        RandomSource random = level.f_46441_;

        // Parfois, un mousse se lance (toutes les ~4 minutes, jusqu'à 25)
        if (random.m_188503_(4) == 0 && Rivals.all(server).size() < 25) {
            Rivals.createRookie(server, random);
        }

        List<ServerPlayer> players = server.m_6846_().m_11314_();
        // The witness is chosen uniformly among online players, or is null when there are none.
        ServerPlayer witness = players.isEmpty() ? null
                : players.get(random.m_188503_(players.size()));
        AnimeIslands.Island island = islands.get(random.m_188503_(islands.size()));

        // Parfois l'événement a lieu sur l'île la plus proche d'un joueur témoin
        if (witness != null && random.m_188499_()
                && witness.m_9236_() == level) {
            // Half the time, and only when the witness is in this level, the default island is
            // replaced by the one with the smallest squared horizontal distance to the witness.
            // Because the comparison is strict, a tie keeps the earlier island in the list.
            double best = Double.MAX_VALUE;
            for (AnimeIslands.Island candidate : islands) {
                double dx = candidate.x() - witness.m_20185_();
                double dz = candidate.z() - witness.m_20189_();
                if (dx * dx + dz * dz < best) {
                    best = dx * dx + dz * dz;
                    island = candidate;
                }
            }
        }

        Kind kind = Kind.values()[random.m_188503_(Kind.values().length)];
        String officer = OFFICERS[random.m_188503_(OFFICERS.length)];
        Rivals.Rival rival = Rivals.pick(server, random);
        Component crew = rival.name();
        boolean won = random.m_188503_(3) != 0; // 2 fois sur 3

        // La chasse, le raid ou la prime font évoluer le rival
        String spot = "isle:" + island.def().id();
        if (kind == Kind.HUNT || kind == Kind.RAID || kind == Kind.BOUNTY) {
            // won means the marine side wins, so the pirate side wins on a BOUNTY, or on a HUNT or
            // RAID when won is false (1 chance in 3).
            boolean pirateWin = kind == Kind.BOUNTY || !won;
            // HUNT always updates the rival, but RAID and BOUNTY update it only on a pirate win. A
            // raid the marines win therefore leaves the rival unchanged. The island spot is passed
            // only for RAID.
            if (pirateWin || kind == Kind.HUNT) {
                Rivals.after(server, rival, pirateWin,
                        kind == Kind.RAID ? spot : null, random);
            }
        }
        // On prend la prime APRÈS : le rival peut avoir changé entre-temps
        long bounty = rival.bounty;

        Component place = Component.m_237115_("roadtolaughtale.place."
                + island.def().id());
        // Example: RAID gives the key prefix roadtolaughtale.pulse.raid. The headline uses .h, and
        // the body uses .b.won or .b.lost for HUNT and RAID, otherwise plain .b.
        String key = "roadtolaughtale.pulse." + kind.name().toLowerCase(Locale.ROOT);
        String outcome = (kind == Kind.HUNT || kind == Kind.RAID)
                ? (won ? ".won" : ".lost") : "";

        // The bounty is grouped with commas in the ROOT locale and the commas are then turned into
        // spaces, so 1234567 becomes "1 234 567".
        WorldEventLog.post(server, NewsEvent.custom(
                Component.m_237110_(key + ".h",
                        place, officer, crew),
                Component.m_237110_(key + ".b" + outcome,
                        place, officer, crew,
                        String.format(Locale.ROOT, "%,d", bounty)
                                .replace(',', ' ')),
                kind.importance));

        // Gloire d'officier : une chasse marine réussie sur deux fait parler d'elle
        if (kind == Kind.HUNT && won && random.m_188503_(2) == 0) {
            // Extra praise item with importance 30, posted on a won HUNT with a further 1-in-2
            // chance, so one won hunt in two.
            WorldEventLog.post(server, NewsEvent.custom(
                    Component.m_237110_("roadtolaughtale.news.officer_praise.h", officer),
                    Component.m_237110_("roadtolaughtale.news.officer_praise.b",
                            officer, crew, place),
                    30));
        }
        RoadToLaughTale.LOGGER.info("Le monde tourne : {} a {} ({} contre {}).",
                kind, island.def().id(), officer, rival.id);

        // Ce que voient les joueurs assez proches de l'île
        for (ServerPlayer player : players) {
            // Both player loops skip players outside the event's level and those for whom m_5833_
            // is true.
            if (player.m_9236_() != level || player.m_5833_()) continue;
            double dx = island.x() - player.m_20185_();
            double dz = island.z() - player.m_20189_();
            // The reach is the island radius plus 700 blocks, compared squared to avoid a square
            // root. For a radius of 300, the reach is 1000 and any dx² + dz² up to 1,000,000
            // counts.
            double reach = island.def().radius() + 700;
            if (dx * dx + dz * dz > reach * reach) continue;
            // Every player within reach gets a separate witness call with pirateWin equal to !won.
            witness(level, player, island, kind, place, crew, rival, !won);
        }

        // Justice mondiale : un pirate trop riche, trop visible...
        for (ServerPlayer player : players) {
            if (player.m_9236_() != level || player.m_5833_()) continue;
            if (!BaseModFactions.isPirate(player)) continue;
            long pBounty = Career.bounty(player);
            // A bounty of exactly 100,000,000 already qualifies.
            if (pBounty < 100_000_000L) continue;
            // Each eligible player has a 1-in-6 chance per pulse, before the per-player cooldown
            // in admiralHunt applies.
            if (random.m_188503_(6) != 0) continue; // pas tous les coups
            admiralHunt(level, player, pBounty, random);
        }
    }

    private static final String[] ADMIRALS = {"Aokiji", "Kizaru", "Akainu", "Fujitora", "Smoker"};

    /** Buster Call : un amiral intervient, escorté d'au plus trois navires. */
    private static void admiralHunt(ServerLevel level, ServerPlayer player,
                                    long bounty, RandomSource random) {
        // Cooldown par joueur : la flotte ne revient pas à chaque pulse
        CompoundTag kept = player.getPersistentData()
                .m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG);
        // Game time in ticks; 12,000 ticks is the cooldown window.
        long now = level.m_46467_();
        // Math.abs also blocks when the stored time lies ahead of the current game time, so a
        // clock that went backwards cannot leave the player permanently exempt.
        if (kept.m_128441_(TAG_BUSTER_CALL)
                && Math.abs(now - kept.m_128454_(TAG_BUSTER_CALL)) < 12_000) {
            return; // au plus une intervention toutes les 10 minutes
        }
        // The timestamp is written before anything spawns, so the cooldown holds even if a later
        // step throws. The compound is put back under the persisted key so the updated value stays
        // in the player's data.
        kept.m_128356_(TAG_BUSTER_CALL, now);
        player.getPersistentData().m_128365_(
                net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG, kept);
        String admiral = ADMIRALS[random.m_188503_(ADMIRALS.length)];
        WorldGovernmentHandler.busterCall(player, admiral);
        // Jusqu'à trois navires d'escorte, posés sur l'eau autour du joueur
        int ships = 0;
        // The loop makes at most 8 tries and stops at 3 ships. The angle is a random full-turn
        // offset plus i quarter turns: with i=2 and a draw of 0.1 it is (0.1+0.5)·2π = 1.2π. The
        // distance ranges from 65 to 95 blocks.
        for (int i = 0; i < 8 && ships < 3; i++) {
            double angle = (random.m_188500_() + i * 0.25) * Math.PI * 2;
            double dist = 65 + random.m_188500_() * 30;
            double sx = player.m_20185_() + Math.cos(angle) * dist;
            double sz = player.m_20189_() + Math.sin(angle) * dist;
            // Each spot sits one block below the level's m_5736_ height.
            BlockPos sea = BlockPos.m_274561_(sx,
                    level.m_5736_() - 1, sz);
            // Spots that fail the chunk check or whose fluid lacks the water tag are skipped, so a
            // Buster Call can end with anywhere from zero to three escort ships.
            if (level.m_46805_(sea) && level.m_6425_(sea).m_205070_(FluidTags.f_13131_)) {
                NpcShips.spawn(level, sx, sz, 2);
                ships++;
            }
        }
        level.m_5594_(null, player.m_20183_(),
                RTLSounds.WAR_HORN.get(), SoundSource.HOSTILE, 1.5F, 0.9F);
        ScreenFx.card(player,
                Component.m_237115_("roadtolaughtale.screen.buster_call.title"),
                Component.m_237110_("roadtolaughtale.screen.buster_call.subtitle",
                        admiral),
                0xAA0000, 100);
        ScreenFx.shake(player, 0.35F, 40);
        // Importance 55 is higher than any Kind weight or the praise item.
        WorldEventLog.post(level.m_7654_(),
                NewsEvent.custom(
                Component.m_237110_("roadtolaughtale.news.buster_intervention.h",
                                player.m_7755_().getString())
                        .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD),
                Component.m_237110_("roadtolaughtale.news.buster_intervention.b",
                        admiral, Legends.berries(bounty)),
                55));
    }

    /**
     * Only PATROL, HUNT, CONVOY and RAID spawn ships and send a sighting message. ESCAPE and
     * BOUNTY produce nothing here, and only HUNT and RAID can lead to a capture order.
     */
    private static void witness(ServerLevel level, ServerPlayer player,
                                AnimeIslands.Island island, Kind kind,
                                Component place, Component crew,
                                Rivals.Rival rival, boolean pirateWin) {
        RandomSource random = level.f_46441_;
        boolean marine = kind == Kind.PATROL || kind == Kind.HUNT || kind == Kind.CONVOY;
        if (marine || kind == Kind.RAID) {
            double angle = random.m_188500_() * Math.PI * 2;
            // The first ship is placed 110 blocks from the player in a random direction, at the
            // same sea-level height used for escorts.
            double x = player.m_20185_() + Math.cos(angle) * 110;
            double z = player.m_20189_() + Math.sin(angle) * 110;
            BlockPos at = BlockPos.m_274561_(x, level.m_5736_() - 1, z);
            if (level.m_46805_(at) && !level.m_6425_(at).m_76178_()) {
                // Marine kinds spawn with argument 2, the same value admiralHunt uses for its
                // escorts, while a raid uses 1.
                NpcShips.spawn(level, x, z, marine ? 2 : 1);
                // Lors d'un raid, toute la flotte du rival déboule avec son pavillon
                int extra = !marine ? rival.fleet() : 0;
                for (int i = 0; i < extra; i++) {
                    double ex = x + (random.m_188500_() - 0.5) * 60;
                    double ez = z + (random.m_188500_() - 0.5) * 60;
                    BlockPos sea = BlockPos.m_274561_(ex, level.m_5736_() - 1, ez);
                    if (level.m_46805_(sea) && !level.m_6425_(sea).m_76178_()) {
                        NpcShips.spawn(level, ex, ez, 1);
                    }
                }
            }
            // Raid réussi → le pavillon de ce rival flotte sur l'île
            if (kind == Kind.RAID && pirateWin) {
                // The territory change happens whether or not a ship spawned. It is also repeated
                // once for each player within reach.
                Territories.npcRaid(level.m_7654_(), "isle:" + island.def().id(),
                        "rival:" + rival.id);
            }
            // The sighting message is sent even when no ship could be placed.
            player.m_213846_(Component.m_237110_(marine
                            ? "roadtolaughtale.pulse.seen.marine" : "roadtolaughtale.pulse.seen.pirate",
                    place).m_130940_(marine ? ChatFormatting.AQUA : ChatFormatting.RED));
        }
        // Orders go only to marine players for whom m_7500_ is false, and only for HUNT and RAID.
        if ((kind == Kind.HUNT || kind == Kind.RAID)
                && BaseModFactions.isMarine(player)
                && !player.m_7500_()) {
            order(level, player, place, crew);
        }
    }

    private static final String[] OFFICERS = {
            "T-Bone", "Momonga", "Hina", "Brannew", "Onigumo",
            "Strawberry", "Doberman", "Yamakaji", "Stainless", "Comil"
    };

    /**
     * Ordre de capture : un capitaine recherché surgit à terre près du
     * joueur. L'abattre déclenche la récompense.
     *
     * @return {@code true} si un ordre de capture a été émis
     */
    private static boolean order(ServerLevel level, ServerPlayer player, Component place, Component crew) {
        // Capitaine pirate de mineminenomi, seulement si ce mod est présent
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES
                .getValue(new ResourceLocation(
                        "mineminenomi", "pirate_captain"));
        // Both the null check and the containsKey check must pass, so any value the registry
        // returns for an id it does not hold is never spawned.
        if (type == null || !ForgeRegistries.ENTITY_TYPES.containsKey(
                new ResourceLocation("mineminenomi", "pirate_captain"))) {
            return false;
        }
        RandomSource random = level.f_46441_;
        double angle = random.m_188500_() * Math.PI * 2;
        // The target appears about 34 blocks from the player in a random direction, rounded to
        // whole blocks.
        int x = (int) Math.round(player.m_20185_() + Math.cos(angle) * 34);
        int z = (int) Math.round(player.m_20189_() + Math.sin(angle) * 34);
        BlockPos top = new BlockPos(x, level.m_6924_(
                Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        // Returns false without spawning when the heightmap spot fails the chunk check or the
        // block below it holds fluid, for example a shore over water.
        if (!level.m_46805_(top) || !level.m_6425_(top.m_7495_()).m_76178_()) return false;
        Entity target = type.m_20615_(level);
        if (!(target instanceof Mob mob)) return false;
        // The mob is centred on the block, with a random yaw between 0 and 360 degrees.
        mob.m_7678_(top.m_123341_() + 0.5, top.m_123342_(), top.m_123343_() + 0.5, random.m_188501_() * 360, 0);
        // This tag is what mission and onDeath look for to recognise a capture target.
        mob.m_20049_(TAG_TARGET);
        mob.m_21530_();
        mob.m_6593_(Component.m_237110_("roadtolaughtale.pulse.mission.name", crew)
                .m_130940_(ChatFormatting.RED));
        mob.m_20340_(true);
        // The mob is finalised as an EVENT spawn with the local difficulty at its position before
        // being added to the level.
        mob.m_6518_(level, level.m_6436_(top),
                MobSpawnType.EVENT, null, null);
        level.m_7967_(mob);
        // The order tells the player the crew, the place, the x and z coordinates and the reward.
        player.m_213846_(Component.m_237110_(
                "roadtolaughtale.pulse.mission.order",
                crew, place, top.m_123341_(), top.m_123343_(), MISSION_PAY).m_130940_(ChatFormatting.GOLD));
        return true;
    }

    /**
     * Ordre de capture demandé par le joueur : au plus un toutes les 6000 ticks,
     * et seulement si aucune cible n'est encore en vie à proximité.
     */
    public static boolean mission(ServerPlayer player) {
        // Player-requested variant. It applies a 6000-tick cooldown and refuses while a living
        // tagged mob is inside the player's bounding box inflated by 96 blocks.
        ServerLevel level = player.m_284548_();
        CompoundTag kept = player.getPersistentData()
                .m_128469_(net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG);
        long now = level.m_46467_();
        boolean waiting = kept.m_128441_("RoadToLaughTaleMissionAt")
                && Math.abs(now - kept.m_128454_("RoadToLaughTaleMissionAt")) < 6000;
        boolean open = !level.m_6443_(Mob.class,
                player.m_20191_().m_82400_(96),
                e -> e.m_6084_() && e.m_19880_().contains(TAG_TARGET)).isEmpty();
        // The timestamp is stored only after both checks pass. It is stored even if order later
        // fails to place a target, so a failed spawn still uses up the cooldown.
        if (waiting || open) return false;
        kept.m_128356_("RoadToLaughTaleMissionAt", now);
        player.getPersistentData().m_128365_(
                net.minecraft.world.entity.player.Player.PERSISTED_NBT_TAG, kept);
        IslandArrivals.Spot spot = IslandArrivals.at(level,
                player.m_146903_(), player.m_146907_());
        // The place is the island name when IslandArrivals finds one at the player's block
        // position, otherwise the at-sea text.
        Component place = spot == null
                ? Component.m_237115_("roadtolaughtale.pulse.at_sea") : spot.name();
        // The result of Career.assign is returned as is. The rival crew is picked only when the
        // supplier runs.
        return Career.assign(player, () -> order(level, player, place,
                Rivals.pick(player.f_8924_, level.f_46441_).name()));
    }

    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        LivingEntity dead = event.getEntity();
        // Any living entity with the tag counts, including targets spawned by a pulse rather than
        // by mission.
        if (!dead.m_19880_().contains(TAG_TARGET)) return;
        // Payment needs a ServerPlayer as the source entity. Deaths from any other cause pay
        // nothing, and the tag dies with the mob.
        if (!(event.getSource().m_7639_() instanceof ServerPlayer player)) return;
        Berries.give(player, MISSION_PAY);
        player.m_213846_(Component.m_237110_(
                "roadtolaughtale.pulse.mission.done", MISSION_PAY)
                .m_130940_(ChatFormatting.GOLD));
        // La capture mortelle compte comme une arrestation personnelle
        Career.onArrest(player);
        // The headline uses the custom name set in order, falling back to the entity's default
        // name.
        Component name = dead.m_7770_() != null
                ? dead.m_7770_() : dead.m_7755_();
        // Posted with importance 32, just above the 30 used for officer praise.
        WorldEventLog.post(player.f_8924_,
                NewsEvent.custom(Component.m_237110_("roadtolaughtale.pulse.mission.h", player.m_7755_()),
                        Component.m_237110_("roadtolaughtale.pulse.mission.b", player.m_7755_(), name), 32));
    }
}
