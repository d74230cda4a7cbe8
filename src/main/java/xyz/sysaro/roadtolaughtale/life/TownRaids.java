/*
 * Runs timed raids on inhabited island sites, checking once every 20 server ticks. Every 100 ticks
 * each player may trigger a raid on the site they stand on. A raid spawns a tagged attacking squad
 * near that player. It may later spawn an opposing squad near the site centre. It ends when the
 * attackers die, flee, time out or no player remains near. Static maps hold the live raids and
 * each player's next allowed raid time. Mob death events credit kills to players so they can be
 * paid once the raid ends.
 */
package xyz.sysaro.roadtolaughtale.life;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.registries.ForgeRegistries;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.cinematic.Cinematics;
import xyz.sysaro.roadtolaughtale.init.RTLAdvancements;
import xyz.sysaro.roadtolaughtale.init.RTLGameRules;
import xyz.sysaro.roadtolaughtale.story.Voices;
import xyz.sysaro.roadtolaughtale.world.FactionWar;

/**
 * Attaques d'iles. Un camp adverse debarque pres de la ville et marche sur son centre : les PNJ
 * reagissent, et des renforts du camp oppose peuvent arriver. Les joueurs qui abattent des
 * assaillants sont recompenses.
 *
 * <p>Les assaillants sont des mobs de Mine Mine no Mi marques d'une etiquette ; on les retire tous
 * a la fin de l'attaque, et ceux d'une attaque terminee sont nettoyes autour des joueurs.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class TownRaids {

    /**
     * Key in a mob's persistent data, holding the site id of the raid that spawned it; the death
     * handler and the sweep use it to link a mob back to its raid in ACTIVE.
     */
    public static final String TAG_RAID = "RoadToLaughTaleRaid";

    /**
     * Spawning takes entry i modulo the array length, so order matters: a squad of 4 to 6 always
     * starts with the captain and uses the first entries.
     */
    private static final String[] PIRATES = {"mineminenomi:pirate_captain", "mineminenomi:pirate_grunt",
            "mineminenomi:pirate_brute", "mineminenomi:pirate_grunt", "mineminenomi:pirate_grunt",
            "mineminenomi:pirate_brute", "mineminenomi:pirate_grunt"};
    /**
     * Marine attacker roster, used for ordinary sites and as defenders at protected places; read
     * in the same order as the pirate list.
     */
    private static final String[] MARINES = {"mineminenomi:marine_captain", "mineminenomi:marine_grunt",
            "mineminenomi:marine_sniper", "mineminenomi:marine_grunt", "mineminenomi:marine_brute",
            "mineminenomi:marine_grunt", "mineminenomi:marine_grunt"};
    /**
     * Lieux proteges : la Marine y envoie des renforts contre les pirates.
     */
    private static final java.util.Set<Culture> PROTECTED = EnumSet.of(
            Culture.WATER_7, Culture.ALABASTA, Culture.SABAODY, Culture.BLUE_SEA, Culture.KINGDOM,
            Culture.MARINE_BASE, Culture.MARY_GEOISE);
    /**
     * Used when pirates fight at Mary Geoise or a marine base, so a notorious captain leads the
     * squad.
     */
    private static final String[] PIRATE_ELITE = {"mineminenomi:pirate_notorious_captain",
            "mineminenomi:pirate_captain", "mineminenomi:pirate_brute", "mineminenomi:pirate_grunt",
            "mineminenomi:pirate_brute", "mineminenomi:pirate_grunt", "mineminenomi:pirate_grunt"};
    /**
     * Marine roster for a marine base; only six entries, so a six-man squad uses each entry
     * exactly once.
     */
    private static final String[] MARINE_ELITE = {"mineminenomi:marine_vice_admiral", "mineminenomi:marine_captain",
            "mineminenomi:marine_grunt", "mineminenomi:marine_sniper", "mineminenomi:marine_brute",
            "mineminenomi:marine_grunt"};
    /**
     * Mary Geoise : un vice-amiral et un Pacifista en tete des troupes de la Marine.
     */
    private static final String[] HOLY_LAND = {"mineminenomi:marine_vice_admiral", "mineminenomi:pacifista",
            "mineminenomi:marine_captain", "mineminenomi:marine_grunt", "mineminenomi:marine_sniper",
            "mineminenomi:marine_grunt"};

    /**
     * 6000 ticks, five minutes of game time: the wait after a player is first seen before any raid
     * can roll for them.
     */
    private static final long FIRST_DELAY = 20 * 60 * 5L;
    /** Arrivee des renforts : 8 s apres le debut. */
    private static final long REINFORCE_AFTER = 20 * 8L;
    /** Au-dela, les assaillants se replient. */
    private static final long TIMEOUT = 20 * 60 * 4L;
    /** Une minute : avant ce delai pas de deroute, et sans joueur proche l'attaque s'arrete. */
    private static final long ROUT_AFTER = 20 * 60L;
    /** Delai avant le depart des renforts une fois l'attaque finie. */
    private static final long LEAVE_AFTER = 20 * 45L;
    /** Rayon, en blocs, dans lequel les joueurs sont concernes par l'attaque. */
    private static final double AREA = 96.0;

    /**
     * State of one raid on one site, from its start until the raid is removed from ACTIVE.
     */
    private static final class Raid {
        final String siteId;
        final Component placeName;
        final Culture culture;
        /** Le camp attaquant. */
        final FactionWar.Side attackers;
        final BlockPos center;
        final long start;
        /**
         * UUIDs of attackers spawned by this raid; the list is not pruned on death, so its size
         * stays the spawn count used by the rout test.
         */
        final List<UUID> raiders = new ArrayList<>();
        final List<UUID> defenders = new ArrayList<>();
        /**
         * Kill count per player UUID, filled by onDeath and read by reward.
         */
        final Map<UUID, Integer> helpers = new HashMap<>();
        boolean reinforced;
        /**
         * Zero while the fight is on; once set, tick only waits until this game time and then ends
         * the raid.
         */
        long leaveAt;
        /**
         * Updated on every check that finds a player within range; a gap longer than ROUT_AFTER
         * ends the raid with no reward.
         */
        long lastPlayerSeen;

        Raid(Site site, FactionWar.Side attackers, BlockPos center, long now) {
            this.siteId = site.id;
            this.placeName = site.placeName;
            this.culture = site.culture;
            this.attackers = attackers;
            this.center = center;
            this.start = now;
            // Starting this at the raid's start gives a fresh raid a full minute before the
            // absence check can end it.
            this.lastPlayerSeen = now;
        }
    }

    /**
     * Keyed by site id, so a site holds at most one raid at a time.
     */
    private static final Map<String, Raid> ACTIVE = new HashMap<>();
    /**
     * Per-player game time before which maybeStart will not roll a raid.
     */
    private static final Map<UUID, Long> NEXT = new HashMap<>();
    private static int tickCounter;

    private TownRaids() {
    }

    public static boolean raidable(Site site) {
        return site.target() > 0;
    }

    public static boolean active(String siteId) {
        return ACTIVE.containsKey(siteId);
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        MinecraftServer server = event.getServer();
        // The counter only advances on END phases with a server, so raids are checked every 20
        // such ticks and new raids are considered every 100.
        if (event.phase != TickEvent.Phase.END || server == null || ++tickCounter % 20 != 0) {
            return;
        }
        ServerLevel level = server.m_129783_();
        if (level == null) {
            return;
        }
        try {
            // tick returns true once a raid is over, and that removes the raid from the map.
            ACTIVE.values().removeIf(raid -> tick(level, raid));
            if (tickCounter % 100 == 0) {
                for (ServerPlayer player : level.m_6907_()) {
                    sweep(level, player);
                    maybeStart(level, player);
                }
            }
        } catch (RuntimeException e) {
            // Any runtime error is logged and swallowed, so one bad raid does not break the server
            // tick.
            RoadToLaughTale.LOGGER.error("Attaques d'iles : erreur", e);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // These maps are static and outlive a world, so they are emptied when the server stops.
        // Tagged mobs left over are later removed by sweep because their site is no longer in
        // ACTIVE.
        ACTIVE.clear();
        NEXT.clear();
    }

    /** Un assaillant abattu par un joueur, ca compte pour la recompense. */
    @SubscribeEvent
    public static void onDeath(LivingDeathEvent event) {
        Entity victim = event.getEntity();
        // Only server-side deaths of tagged mobs count, and only when the damage source is
        // attributed to a server player.
        if (victim.m_9236_().f_46443_ || !victim.getPersistentData().m_128441_(TAG_RAID)
                || !(event.getSource().m_7639_() instanceof ServerPlayer player)) {
            return;
        }
        Raid raid = ACTIVE.get(victim.getPersistentData().m_128461_(TAG_RAID));
        // Only attackers of a live raid earn credit: defenders do not, and neither do attackers
        // after dismiss has emptied the raiders list.
        if (raid != null && raid.raiders.contains(victim.m_20148_())) {
            raid.helpers.merge(player.m_20148_(), 1, Integer::sum);
        }
    }

    /** Retire autour du joueur les mobs marques dont l'attaque n'est plus en cours. */
    private static void sweep(ServerLevel level, ServerPlayer player) {
        // Looks 64 blocks around the player's bounding box for tagged mobs whose raid is gone,
        // such as those left from a finished raid or from before a restart, and removes them.
        for (Mob mob : level.m_6443_(Mob.class, player.m_20191_().m_82400_(64.0),
                e -> e.getPersistentData().m_128441_(TAG_RAID)
                        && !ACTIVE.containsKey(e.getPersistentData().m_128461_(TAG_RAID)))) {
            mob.m_146870_();
        }
    }

    private static void maybeStart(ServerLevel level, ServerPlayer player) {
        // Config switches, the game rule, peaceful difficulty, spectators and players watching a
        // cinematic all prevent an automatic raid.
        if (!LifeConfig.enabled() || !LifeConfig.raids() || !RTLGameRules.bool(level, RTLGameRules.RAIDS)
                || level.m_46791_() == Difficulty.PEACEFUL || player.m_5833_()
                || Cinematics.isPlaying(player)) {
            return;
        }
        long now = level.m_46467_();
        Long next = NEXT.get(player.m_20148_());
        // The first time a player is seen, only their first delay is recorded; no raid can start
        // on this pass.
        if (next == null) {
            NEXT.put(player.m_20148_(), now + FIRST_DELAY);
            return;
        }
        // The bound is raidMinutes times 6, and each check runs every 5 s, so the expected wait is
        // raidMinutes times 30 s. With 20, the bound is 120 and the mean wait is about 10 minutes.
        // A value of 0 gives a bound of 1, which always passes.
        if (now < next || level.f_46441_.m_188503_(Math.max(1, (LifeConfig.raidMinutes() * 1200) / 100 / 2)) != 0) {
            return;
        }
        Site here = Sites.at(level, player.m_20183_());
        if (here != null && here.culture == Culture.MARY_GEOISE) {
            // Only the automatic path skips Mary Geoise; calling start directly still allows a
            // raid there.
            return; // jamais d'attaque automatique a Mary Geoise
        }
        start(level, player);
    }

    /** Demarre une attaque sur l'ile du joueur. {@code null} si elle a demarre, sinon la raison de l'echec. */
    @Nullable
    public static String start(ServerLevel level, ServerPlayer player) {
        if (!Level.f_46428_.equals(level.m_46472_())) {
            return "hors de l'overworld";
        }
        Site site = Sites.at(level, player.m_20183_());
        if (site == null) {
            return "pas sur une ile habitee";
        }
        if (!raidable(site)) {
            return "personne n'attaque " + site.placeName.getString();
        }
        if (ACTIVE.containsKey(site.id)) {
            return "une attaque est deja en cours ici";
        }
        long now = level.m_46467_();
        // A pirate haven is attacked by the ORDER side; every other site is attacked by pirates.
        FactionWar.Side attackers = site.culture == Culture.PIRATE_HAVEN
                ? FactionWar.Side.ORDER : FactionWar.Side.PIRATE;
        BlockPos center = center(site, player);
        Raid raid = new Raid(site, attackers, center, now);
        RandomSource r = level.f_46441_;
        double angle = r.m_188500_() * Math.PI * 2;
        // Lands 4 to 6 attackers around the player's own position, not the raid centre, in a
        // random direction.
        spawn(level, raid, raid.raiders, attackers, 4 + r.m_188503_(3), player.m_20183_(), angle);
        // An empty list means no landing spot was found or no roster entity could be created; the
        // raid is then not recorded.
        if (raid.raiders.isEmpty()) {
            return "aucun endroit ou faire debarquer les assaillants (ou Mine Mine no Mi absent)";
        }
        ACTIVE.put(site.id, raid);
        // Cooldown of raidMinutes times 600 ticks, half the configured minutes: 20 gives 12000
        // ticks, or 10 minutes.
        NEXT.put(player.m_20148_(), now + LifeConfig.raidMinutes() * 20 * 30L);

        String key = attackers == FactionWar.Side.PIRATE ? "pirates" : "marines";
        for (ServerPlayer near : near(level, center)) {
            Voices.showTitle(near,
                    Component.m_237115_("roadtolaughtale.raid." + key + ".title")
                            .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD),
                    Component.m_237110_("roadtolaughtale.raid." + key + ".subtitle", site.placeName)
                            .m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC),
                    10, 70, 20);
            // Les joueurs presents attendent eux aussi avant la prochaine attaque.
            NEXT.put(near.m_20148_(), now + LifeConfig.raidMinutes() * 20 * 30L);
        }
        // Announces the raid with a sound played at the centre for everyone nearby.
        level.m_5594_(null, center, SoundEvents.f_12355_.m_203334_(),
                SoundSource.HOSTILE, 48.0f, 1.0f);
        // Quelques habitants reagissent a l'attaque.
        for (TownsfolkEntity npc : level.m_6443_(TownsfolkEntity.class, new AABB(center).m_82400_(48.0),
                e -> e.m_6084_() && !e.m_5803_())) {
            // Living, non-sleeping townsfolk within 48 blocks may speak: fighters with a 1 in 2
            // chance, others 1 in 3. Each picks one of three lines, 0 to 2.
            boolean fighter = npc.isFighter();
            if (r.m_188503_(fighter ? 2 : 3) == 0) {
                npc.say(Component.m_237115_("roadtolaughtale.raid." + (fighter ? "guard." : "cry.") + r.m_188503_(3)),
                        80);
            }
        }
        RoadToLaughTale.LOGGER.info("Attaque sur {} ({}) : {} assaillant(s), camp {}.",
                site.placeName.getString(), site.id, raid.raiders.size(), attackers);
        return null;
    }

    /** Le point chaud : le marche s'il est proche, sinon la ou se trouve le joueur. */
    private static BlockPos center(Site site, ServerPlayer player) {
        BlockPos best = null;
        for (BlockPos point : site.zone("market")) {
            if (point.m_123342_() == Integer.MIN_VALUE) {
                continue;
            }
            if (best == null || point.m_123331_(player.m_20183_()) < best.m_123331_(player.m_20183_())) {
                best = point;
            }
        }
        return best != null && best.m_123331_(player.m_20183_()) < 64 * 64 ? best : player.m_20183_();
    }

    /** @return vrai quand l'attaque est finie. */
    private static boolean tick(ServerLevel level, Raid raid) {
        long now = level.m_46467_();
        // A player counts as near within 96 blocks and must not be a spectator.
        if (!near(level, raid.center).isEmpty()) {
            raid.lastPlayerSeen = now;
        } else if (now - raid.lastPlayerSeen > ROUT_AFTER) {
            // Plus aucun joueur dans le coin : tout le monde repart.
            dismiss(level, raid.raiders);
            dismiss(level, raid.defenders);
            return true;
        }
        // After the fight ends, both raiders and the attack logic are skipped; the reinforcements
        // only wait until leaveAt.
        if (raid.leaveAt > 0) {
            if (now >= raid.leaveAt) {
                dismiss(level, raid.defenders); // les renforts repartent
                return true;
            }
            return false;
        }

        int alive = 0;
        for (UUID id : raid.raiders) {
            // Attackers that are dead or cannot be found in the level are not counted as alive.
            if (level.m_8791_(id) instanceof Mob mob && mob.m_6084_()) {
                alive++;
                // Squared distance above 36 means beyond 6 blocks; only attackers with no target
                // are sent back toward the centre.
                if (mob.m_5448_() == null && mob.m_20183_().m_123331_(raid.center) > 36.0) {
                    mob.m_21573_().m_26519_(raid.center.m_123341_() + 0.5, raid.center.m_123342_(),
                            raid.center.m_123343_() + 0.5, 1.0);
                }
            }
        }
        // Les defenseurs sans cible qui se sont eloignes reviennent vers le centre.
        for (UUID id : raid.defenders) {
            if (level.m_8791_(id) instanceof Mob mob && mob.m_6084_() && mob.m_5448_() == null
                    && mob.m_20183_().m_123331_(raid.center) > 36.0) {
                mob.m_21573_().m_26519_(raid.center.m_123341_() + 0.5, raid.center.m_123342_(),
                        raid.center.m_123343_() + 0.5, 1.0);
            }
        }

        // The flag makes reinforcement happen once, at the first check at least 160 ticks after
        // the start.
        if (!raid.reinforced && now - raid.start >= REINFORCE_AFTER) {
            raid.reinforced = true;
            reinforce(level, raid);
        }
        // Routed means at most a third of the spawned attackers are left after the first minute.
        // Of 6 spawned, 2 alive is a rout, while 3 is not.
        boolean routed = alive * 3 <= raid.raiders.size() && now - raid.start > ROUT_AFTER;
        // Victory and rout share one path: attackers leave, players are thanked and paid, and the
        // defenders stay LEAVE_AFTER longer.
        if (alive == 0 || routed) {
            dismiss(level, raid.raiders);
            won(level, raid);
            raid.leaveAt = now + LEAVE_AFTER;
        } else if (now - raid.start > TIMEOUT) {
            dismiss(level, raid.raiders);
            say(level, raid, "roadtolaughtale.raid.retreat", ChatFormatting.YELLOW);
            RoadToLaughTale.LOGGER.info("Attaque sur {} : repli des assaillants ({} joueur(s) recompense(s)).",
                    raid.placeName.getString(), raid.helpers.size());
            reward(level, raid);
            raid.leaveAt = now + LEAVE_AFTER;
        }
        return false;
    }

    /** Renforts du camp oppose aux assaillants : pirates sur un repaire, Marine sur les lieux proteges. */
    private static void reinforce(ServerLevel level, Raid raid) {
        // Un repaire pirate est toujours defendu, les autres lieux seulement s'ils sont proteges.
        boolean pirates = raid.attackers == FactionWar.Side.ORDER;
        // A pirate haven is always defended; other places get the Marine only if their culture is
        // in PROTECTED.
        if (!pirates && !PROTECTED.contains(raid.culture)) {
            return;
        }
        // Mary Geoise : escouade complete de six.
        int squad = raid.culture == Culture.MARY_GEOISE ? 6 : 3 + level.f_46441_.m_188503_(2);
        // Defenders land around the raid centre, not near a player, in their own random direction.
        spawn(level, raid, raid.defenders, raid.attackers.enemy(), squad,
                raid.center, level.f_46441_.m_188500_() * Math.PI * 2);
        // The message is sent only if at least one defender was spawned.
        if (!raid.defenders.isEmpty()) {
            say(level, raid, "roadtolaughtale.raid.reinforce." + (pirates ? "pirates" : "marines"),
                    ChatFormatting.AQUA);
        }
    }

    private static void won(ServerLevel level, Raid raid) {
        // The ORDER side attacking means the defended site was a pirate haven, which has its own
        // victory message.
        boolean haven = raid.attackers == FactionWar.Side.ORDER;
        say(level, raid, haven ? "roadtolaughtale.raid.won.haven" : "roadtolaughtale.raid.won", ChatFormatting.GREEN);
        RoadToLaughTale.LOGGER.info("Attaque sur {} repoussee ({} joueur(s) recompense(s)).",
                raid.placeName.getString(), raid.helpers.size());
        level.m_5594_(null, raid.center, SoundEvents.f_12496_, SoundSource.NEUTRAL, 1.0f, 1.0f);
        for (TownsfolkEntity npc : level.m_6443_(TownsfolkEntity.class, new AABB(raid.center).m_82400_(40.0),
                e -> e.m_6084_() && !e.m_5803_())) {
            // Each living, awake townsfolk within 40 blocks runs action 6 for 60, as a shared
            // reaction to the win.
            npc.setAction(6, 60);
        }
        reward(level, raid);
    }

    private static void reward(ServerLevel level, Raid raid) {
        raid.helpers.forEach((id, kills) -> {
            // Helpers who are offline are skipped and get nothing.
            ServerPlayer player = level.m_7654_().m_6846_().m_11259_(id);
            if (player == null) {
                return;
            }
            // A player with 3 kills gets 26000 belly and 2 coins. If the belly cannot be given,
            // they get 26 more coins, 28 in total.
            long belly = 8000L + 6000L * kills;
            int coins = 1 + kills / 2;
            if (!Berries.give(player, belly)) {
                coins += (int) (belly / 1000);
            }
            ItemStack stack = LifeTrades.coins(coins);
            // If the inventory cannot take the coins, they are dropped at the player instead.
            if (!player.m_150109_().m_36054_(stack)) {
                player.m_36176_(stack, false);
            }
            player.m_213846_(Component.m_237110_("roadtolaughtale.raid.reward", raid.placeName, belly)
                    .m_130940_(ChatFormatting.GOLD));
            RTLAdvancements.grant(player, "story/defender", "defended");
        });
    }

    /**
     * Sends a colored message, naming the place, to every player near the raid centre.
     */
    private static void say(ServerLevel level, Raid raid, String key, ChatFormatting color) {
        for (ServerPlayer player : near(level, raid.center)) {
            player.m_213846_(Component.m_237110_(key, raid.placeName).m_130940_(color));
        }
    }

    /**
     * Same 96-block radius as AREA, compared in squared distance.
     */
    private static List<ServerPlayer> near(ServerLevel level, BlockPos center) {
        List<ServerPlayer> result = new ArrayList<>();
        for (ServerPlayer player : level.m_6907_()) {
            if (!player.m_5833_() && player.m_20183_().m_123331_(center) <= 96.0 * 96.0) {
                result.add(player);
            }
        }
        return result;
    }

    private static void dismiss(ServerLevel level, List<UUID> members) {
        for (UUID id : members) {
            // Only attackers that are loaded and alive get the particle burst and are removed; the
            // list is cleared either way.
            if (level.m_8791_(id) instanceof Mob mob && mob.m_6084_()) {
                level.m_8767_(ParticleTypes.f_123759_,
                        mob.m_20185_(), mob.m_20186_() + 1.0, mob.m_20189_(), 8, 0.3, 0.5, 0.3, 0.02);
                mob.m_146870_();
            }
        }
        members.clear();
    }

    /**
     * The landing spot is searched first and shared by the whole squad; without one, nothing is
     * spawned and the list stays unchanged.
     */
    private static void spawn(ServerLevel level, Raid raid, List<UUID> into,
                              FactionWar.Side side, int count, BlockPos around, double angle) {
        String[] roster = roster(side, raid.culture);
        RandomSource r = level.f_46441_;
        BlockPos landing = null;
        for (int attempt = 0; attempt < 16 && landing == null; attempt++) {
            // Each try turns 0.7 radians further and comes closer. The distance is 24 to 36 blocks
            // minus min(attempt, 8), so try 10 uses 16 to 28.
            double a = angle + attempt * 0.7;
            double d = 24.0 + r.m_188500_() * 12.0 - Math.min(attempt, 8);
            int x = around.m_123341_() + (int) Math.round(Math.cos(a) * d);
            int z = around.m_123343_() + (int) Math.round(Math.sin(a) * d);
            if (Spots.ticking(level, new BlockPos(x, around.m_123342_(), z))) {
                landing = Spots.standable(level, x, around.m_123342_(), z, 2, 12);
            }
        }
        if (landing == null) {
            return; // aucun point de debarquement trouve
        }
        for (int i = 0; i < count; i++) {
            // The roster is read in order and wraps around, so a count above its length repeats it
            // from the start.
            Mob mob = create(level, roster[i % roster.length]);
            if (mob == null) {
                continue;
            }
            // Each mob is jittered by up to 3 blocks on x and z around the landing spot, and falls
            // back to the spot itself if no standable block is found.
            BlockPos at = Spots.standableAround(level,
                    landing.m_7918_(r.m_188503_(7) - 3, 0, r.m_188503_(7) - 3), 2, 4, 2);
            if (at == null) {
                at = landing;
            }
            mob.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, r.m_188501_() * 360.0f, 0.0f);
            try {
                // A failed finalizeSpawn is only logged; the mob is still tagged and added.
                mob.m_6518_(level, level.m_6436_(at), MobSpawnType.EVENT, null, null);
            } catch (RuntimeException e) {
                RoadToLaughTale.LOGGER.debug("finalizeSpawn a echoue pour {}.", roster[i % roster.length], e);
            }
            mob.m_21530_();
            // The site id written here is what onDeath and sweep read back.
            mob.getPersistentData().m_128359_(TAG_RAID, raid.siteId);
            // Only mobs the level actually accepts are recorded, so the lists never hold UUIDs of
            // mobs that were never added.
            if (level.m_7967_(mob)) {
                into.add(mob.m_20148_());
            }
        }
    }

    /**
     * Mary Geoise and marine bases count as strongholds. Pirates there get the elite roster,
     * marines at Mary Geoise get HOLY_LAND and marines at a marine base get MARINE_ELITE.
     */
    private static String[] roster(FactionWar.Side side, Culture culture) {
        boolean stronghold = culture == Culture.MARY_GEOISE || culture == Culture.MARINE_BASE;
        if (side == FactionWar.Side.PIRATE) {
            return stronghold ? PIRATE_ELITE : PIRATES;
        }
        return culture == Culture.MARY_GEOISE ? HOLY_LAND
                : stronghold ? MARINE_ELITE : MARINES;
    }

    @Nullable
    private static Mob create(ServerLevel level, String id) {
        ResourceLocation key = ResourceLocation.m_135820_(id);
        if (key == null || !ForgeRegistries.ENTITY_TYPES.containsKey(key)) {
            return null;
        }
        EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(key);
        try {
            Entity entity = type == null ? null : type.m_20615_(level);
            if (entity instanceof Mob mob) {
                return mob;
            }
            if (entity != null) {
                entity.m_146870_();
            }
        } catch (RuntimeException e) {
            RoadToLaughTale.LOGGER.debug("Creation de {} impossible.", id, e);
        }
        return null;
    }
}
