/*
 * Keeps each player's career in the base mod's entity stats: pirates raise a bounty, and marines
 * raise a loyalty value whose thresholds map to a MarineRank. The battle hooks pick a branch by
 * the player's side and call raise or loyal. Those write the stat, resync it to the client, reread
 * it, and then send chat, cards, saga marks and news. Marines also get timed duties kept as a
 * compound in the player's persisted NBT: assign creates one, onPlayerTick expires it or completes
 * a patrol, onTrainRide completes an escort, and done pays and grants loyalty. The battle hooks,
 * assign and onArrest return early when the CAREER game rule is off, and a career command prints
 * the whole ledger.
 */
package xyz.sysaro.roadtolaughtale.world;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.compat.BaseModFactions;
import xyz.sysaro.roadtolaughtale.init.RTLGameRules;
import xyz.sysaro.roadtolaughtale.life.Berries;
import xyz.sysaro.roadtolaughtale.news.Rivals;
import xyz.sysaro.roadtolaughtale.news.WorldEventLog;
import xyz.pixelatedw.mineminenomi.api.enums.StatChangeSource;
import xyz.pixelatedw.mineminenomi.api.factions.MarineRank;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.pixelatedw.mineminenomi.init.ModNetwork;
import xyz.pixelatedw.mineminenomi.packets.server.SSyncEntityStatsPacket;

/**
 * The player's career follows their side.
 *
 * The Marines climb loyalty and rank. A pirate mints bounty. Every battle against anyone wanted
 * moves the same number.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class Career {
    private Career() {}

    /**
     * Reads the CAREER game rule of the given level; raise and loyal do not check it themselves,
     * so callers decide.
     */
    private static boolean on(Level level) {
        return RTLGameRules.bool(level, RTLGameRules.CAREER);
    }

    /** DEV/TESTING ONLY: flip a player's side directly. */
    public static void debugFaction(ServerPlayer player, boolean marine) {
        BaseModFactions.enlist(player, marine);
        // The faction change above stays in place even if the sync packet cannot be built or sent.
        try {
            ModNetwork.sendTo(new SSyncEntityStatsPacket(player), player);
        } catch (RuntimeException | LinkageError e) {
            // syncing is best-effort
        }
    }

    // ===== bounty (pirates) ===================================================

    public static long bounty(Player player) {
        try {
            // Yields 0 when the capability is absent or the lookup throws, including a
            // LinkageError from the base mod's classes, so callers see an unreadable bounty as
            // none.
            return EntityStatsCapability.get(player).map(s -> s.getBounty()).orElse(0L);
        } catch (RuntimeException | LinkageError e) {
            return 0L;
        }
    }

    /** Raise a pirate's bounty. */
    public static void raise(ServerPlayer player, long amount, Component reason) {
        // Zero or negative amounts are dropped before the capability is touched.
        if (amount <= 0) return;
        try {
            // Players the base mod says cannot receive bounty get nothing, not even the message,
            // and an exception during the write also returns before any feedback.
            if (!EntityStatsCapability.canReceiveBounty(player)) return;
            EntityStatsCapability.getLazy(player).ifPresent(s -> {
                s.alterBounty(amount, StatChangeSource.NATURAL);
                ModNetwork.sendTo(new SSyncEntityStatsPacket(player), player);
            });
        } catch (RuntimeException | LinkageError e) {
            return;
        }
        // The total is reread rather than added up, so the thresholds below use whatever
        // alterBounty stored; if the read fails it is 0 and nothing fires.
        long total = bounty(player);
        player.sendSystemMessage(Component.translatable("roadtolaughtale.career.bounty", Legends.berries(amount), Legends.berries(total), reason).withStyle(ChatFormatting.RED));
        // Thresholds test the new total, not the gain: a 10,000,000 raise taking 45,000,000 to
        // 55,000,000 marks wanted, and one raise can set both marks.
        if (total >= 50_000_000L) xyz.sysaro.roadtolaughtale.world.Saga.mark(player, "wanted");
        if (total >= 300_000_000L) xyz.sysaro.roadtolaughtale.world.Saga.mark(player, "supernova");

        xyz.sysaro.roadtolaughtale.cinematic.ScreenFx.card(player,
                Component.translatable("roadtolaughtale.career.bounty.card"),
                Component.literal(Legends.berries(total)), 0xE8443A, 90);
        // Needs both a total of at least 1,500,000,000 and the emperor mark, which
        // onCaptainDefeated sets when an emperor crew's captain falls.
        if (total >= 1_500_000_000L && xyz.sysaro.roadtolaughtale.world.Saga.has(player, "emperor")) {
            Rivals.tryPromotePlayerEmperor(player);
        }
        // Only a single gain of at least 20,000,000 makes the news; gains of 300,000,000 or more
        // post with 80 instead of 50.
        if (amount >= 20_000_000L) {
            WorldEventLog.post(player.server, xyz.sysaro.roadtolaughtale.news.NewsEvent.custom(
                    Component.translatable("roadtolaughtale.career.news.bounty.h", player.getName(), Legends.berries(total)),
                    Component.translatable("roadtolaughtale.career.news.bounty.b", player.getName(), reason, Legends.berries(total)),
                    amount >= 300_000_000L ? 80 : 50));
        }
    }

    // ===== marine loyalty / rank =============================================

    public static double loyalty(Player player) {
        try {
            // Same fallback as bounty: 0.0 on a missing capability or any failure.
            return EntityStatsCapability.get(player).map(s -> s.getLoyalty()).orElse(0.0);
        } catch (RuntimeException | LinkageError e) {
            return 0.0;
        }
    }

    /**
     * Walks ranks in declaration order and keeps the last one whose requirement is met, so it
     * relies on the enum rising in required loyalty; below every threshold the result stays
     * CHORE_BOY.
     */
    public static MarineRank rank(double loyalty) {
        MarineRank best = MarineRank.CHORE_BOY;
        for (MarineRank r : MarineRank.values()) if (loyalty >= r.getRequiredLoyalty()) best = r;
        return best;
    }

    @Nullable
    private static MarineRank next(MarineRank rank) {
        // Returns the rank with the next ordinal, or null for the last; callers show null as "-"
        // or as the top-rank message.
        return rank.ordinal() + 1 < MarineRank.values().length ? MarineRank.values()[rank.ordinal() + 1] : null;
    }

    /** Move marine loyalty. A promotion pays a bonus and is shown loudly. */
    public static void loyal(ServerPlayer player, double delta, Component reason) {
        // Zero changes and non-marines return at once, so pirates never gain loyalty through this
        // path.
        if (delta == 0 || !BaseModFactions.isMarine(player)) return;
        // Read before the write so the rank comparison below can spot a promotion.
        double before = loyalty(player);
        try {
            EntityStatsCapability.getLazy(player).ifPresent(s -> {
                s.alterLoyalty(delta, StatChangeSource.QUEST);
                ModNetwork.sendTo(new SSyncEntityStatsPacket(player), player);
            });
        } catch (RuntimeException | LinkageError e) {
            return;
        }
        double after = loyalty(player);
        MarineRank old = rank(before);
        MarineRank now = rank(after);
        // The message shows this rank's requirement as the next goal.
        MarineRank to = next(now);

        // The amount shown is the rounded gap between the two reads, so it reports what was stored
        // rather than the requested delta.
        player.sendSystemMessage(Component.translatable(
                delta > 0 ? "roadtolaughtale.career.loyalty.up" : "roadtolaughtale.career.loyalty.down",
                String.format(java.util.Locale.ROOT, "%.0f", Math.abs(after - before)), reason,
                String.format(java.util.Locale.ROOT, "%.0f", after),
                to == null ? Component.literal("-") : Component.literal(String.valueOf(to.getRequiredLoyalty())))
                .withStyle(delta > 0 ? ChatFormatting.AQUA : ChatFormatting.RED));

        // Marines share the pirates' marks: reaching LIEUTENANT sets wanted and COMMODORE sets
        // supernova, checked after every change, losses included.
        if (now.ordinal() >= MarineRank.LIEUTENANT.ordinal()) xyz.sysaro.roadtolaughtale.world.Saga.mark(player, "wanted");
        if (now.ordinal() >= MarineRank.COMMODORE.ordinal()) xyz.sysaro.roadtolaughtale.world.Saga.mark(player, "supernova");
        // A promotion is any rise in ordinal; skipping several ranks still pays once, at the new
        // rank's rate, and a demotion gets only the message above.
        if (now.ordinal() > old.ordinal()) {
            // Pay scales with the new ordinal: reaching ordinal 3 pays 150,000.
            long pay = 50_000L * now.ordinal();
            Berries.give(player, pay);
            xyz.sysaro.roadtolaughtale.cinematic.ScreenFx.card(player,
                    Component.translatable("roadtolaughtale.career.promoted.card"),
                    now.getLocalizedName(), 0x4FA8E8, 120);
            player.serverLevel().playSound(null, player.blockPosition(),
                    xyz.sysaro.roadtolaughtale.init.RTLSounds.FANFARE.get(), SoundSource.PLAYERS, 1.0f, 1.1f);
            player.sendSystemMessage(Component.translatable("roadtolaughtale.career.promoted",
                    now.getLocalizedName(), Legends.berries(pay)).withStyle(ChatFormatting.AQUA, ChatFormatting.BOLD));
            WorldEventLog.post(player.server, xyz.sysaro.roadtolaughtale.news.NewsEvent.custom(
                    Component.translatable("roadtolaughtale.career.news.rank.h", player.getName(), now.getLocalizedName()),
                    Component.translatable("roadtolaughtale.career.news.rank.b", player.getName(), now.getLocalizedName()),
                    now.ordinal() >= MarineRank.COMMODORE.ordinal() ? 75 : 45));
        }
    }

    // ===== the battle hook (captains / themed mobs) ===========================

    public static void onCaptainDefeated(ServerLevel level, ServerPlayer player, MiniBosses.Def def,
                                         LivingEntity entity, boolean allied) {
        if (!on(level)) return;
        Legends.Crew their = Legends.crewOf(def.id());
        // A foe counts as marine if its crew id is "marine" or its entity id contains "marine" or
        // "pacifista".
        boolean marineSide = (their != null && "marine".equals(their.id()))
                || def.entity().contains("marine") || def.entity().contains("pacifista");
        long bounty = Legends.bounty(def);
        // Without a listed bounty the value comes from health, truncated: a 50-health boss is
        // worth 30,000,000.
        if (bounty <= 0) bounty = (long) (def.health() * 600_000.0);
        Component who = MiniBosses.name(def);

        // first_blood is marked for every counted defeat, whatever the side.
        xyz.sysaro.roadtolaughtale.world.Saga.mark(player, "first_blood");
        if ((Haki.logia(entity))) xyz.sysaro.roadtolaughtale.world.Saga.mark(player, "element");

        if (BaseModFactions.isMarine(player)) {
            if (marineSide) {
                // A marine beating marines loses 3 loyalty and draws no salary.
                loyal(player, -3, Component.translatable("roadtolaughtale.career.reason.traitor", who));
            } else {
                // Loyalty is a 25th of the foe's force, floored, at least 1: force 80 gives 3.
                // Allied halves it and floors again, still at least 1: 3 becomes 1.5, then 1.
                double loyal = Math.max(1, Math.floor(Haki.force(entity, true) / 25.0));
                if (allied) loyal *= 0.5;
                loyal(player, Math.max(1, Math.floor(loyal)),
                        Component.translatable("roadtolaughtale.career.reason.arrest", who));
                // Salary is a 40th of the foe's bounty, an 80th when allied: 30,000,000 pays
                // 750,000 or 375,000; the message shows only when Berries.give returns true.
                long salary = bounty / (allied ? 80 : 40);
                if (salary > 0 && Berries.give(player, salary)) {
                    player.sendSystemMessage(Component.translatable("roadtolaughtale.career.pay", Legends.berries(salary))
                            .withStyle(ChatFormatting.GREEN));
                }
            }
        } else {
            long head = bounty(player);
            // Gain starts at an eighth of the foe's bounty: 30,000,000 gives 3,750,000, or
            // 5,625,000 against a marine foe.
            long gain = bounty / 8;
            if (marineSide) gain = gain * 3 / 2;        // marine foes pay half again
            // Compared with the player's own current bounty: with a head of 700,000,000 any foe
            // under 35,000,000 is cut to a quarter.
            if (bounty < head / 20) gain /= 4;           // a minnow pays little
            if (allied) gain /= 3;
            // The 500,000 floor applies after every cut, though raise still drops it if the player
            // cannot receive bounty.
            raise(player, Math.max(500_000L, gain),
                    Component.translatable(marineSide ? "roadtolaughtale.career.reason.marine"
                            : "roadtolaughtale.career.reason.beat", who));
        }

        // An emperor's captain down: the player's own world-feat.
        if (!allied && their != null && their.emperor() && def.id().equals(their.captain())) {
            // Reached only for an unallied kill of an emperor crew's listed captain, and for
            // either side, so a marine can also dethrone an emperor.
            WorldEra.feat(level.getServer(), player, who);
            xyz.sysaro.roadtolaughtale.world.Saga.mark(player, "emperor");
            Rivals.dethrone(level.getServer(), their.id());
            Rivals.tryPromotePlayerEmperor(player);
        }
    }

    /** A rival falls to the player. */
    public static void onRivalDefeated(ServerPlayer player, Component who, long bounty) {
        if (!on(player.level())) return;
        // Rivals is told before the side branch, so both marines and pirates count the win.
        Rivals.onRivalBeaten(player.server, who);
        // Marines gain 1, 2 or 3 loyalty by bounty tiers at 200,000,000 and 1,000,000,000; pirates
        // get an eighth with the same 500,000 floor but none of the captain path's marine, minnow
        // or allied adjustments.
        if (BaseModFactions.isMarine(player)) {
            loyal(player, bounty >= 1_000_000_000L ? 3 : bounty >= 200_000_000L ? 2 : 1,
                    Component.translatable("roadtolaughtale.career.reason.arrest", who));
        } else {
            raise(player, Math.max(500_000L, bounty / 8), Component.translatable("roadtolaughtale.career.reason.beat", who));
        }
    }

    // ===== duty (marine missions) =============================================

    private static final String TAG_DUTY = "RoadToLaughTaleDuty";
    private static final long DUTY_TICKS = 48_000L; // two in-game days to do the job

    private static net.minecraft.nbt.CompoundTag kept(ServerPlayer player) {
        // getCompound returns an empty tag when the key is missing, and that tag is not attached,
        // so every edit follows kept, change, then keep to write it back.
        return player.getPersistentData().getCompound("PlayerPersisted");
    }

    private static void keep(ServerPlayer player, net.minecraft.nbt.CompoundTag tag) {
        player.getPersistentData().put("PlayerPersisted", tag);
    }

    /**
     * One static shared by all players; it is cleared only by an assign that gets past the rule
     * and duty checks.
     */
    private static int forcedRoll = -1; // test hook: skip the dice

    /** DEV/TESTING: force the next assignment's roll (0..34 patrol, 35..59 escort, else arrest). */
    public static boolean debugDuty(ServerPlayer player, boolean escort) {
        // The current duty is cleared first so assign's onDuty check passes; roll 40 picks escort,
        // which still needs two sea train stops, and 0 picks patrol, which still needs a
        // destination, else the supplier returns false.
        net.minecraft.nbt.CompoundTag kept = kept(player);
        kept.remove(TAG_DUTY);
        keep(player, kept);
        forcedRoll = escort ? 40 : 0;
        return assign(player, () -> false);
    }

    public static boolean onDuty(ServerPlayer player) {
        // A duty exists exactly while its key is present; done and onPlayerTick remove it.
        return kept(player).contains(TAG_DUTY);
    }

    /**
     * The Marine mission ladder. Patrol sends you to a specific island; escort is completed by
     * riding the sea train; everything else falls back to the arrest order.
     *
     * @return true if a mission was assigned, otherwise the result of the arrest order
     */
    public static boolean assign(ServerPlayer player, java.util.function.BooleanSupplier noOrder) {
        ServerLevel level = player.serverLevel();
        // An active duty is never replaced; the caller's fallback runs instead.
        if (!on(level) || onDuty(player)) return noOrder.getAsBoolean();
        // Roll is 0..99: below 35 tries patrol, 35..59 tries escort, and higher rolls or a branch
        // that finds nothing fall to noOrder.
        int roll = forcedRoll >= 0 ? forcedRoll : level.random.nextInt(100);
        forcedRoll = -1;
        long now = level.getGameTime();
        if (roll < 35) {
            // The island under the player, or null at sea.
            AnimeIslands.Island here = AnimeIslands.at(level, player.getBlockX(), player.getBlockZ());
            AnimeIslands.Island dest = null;
            double bestD = Double.MAX_VALUE;
            for (AnimeIslands.Island i : AnimeIslands.all(level)) {
                // Horizontal distance only, from the player's exact position to the island's
                // stored point.
                double d = Math.sqrt(Math.pow(i.x() - player.getX(), 2) + Math.pow(i.z() - player.getZ(), 2));
                // The current island is skipped by identity or by a matching def id.
                if (i == here || (here != null && i.def().id().equals(here.def().id()))) continue;
                // Distance must lie strictly between 300 and 6000 blocks.
                if (d <= 300 || d >= 6000) continue; // neither too near nor too far
                // Keeps the nearest island that passed the filters.
                if (d < bestD) { bestD = d; dest = i; }
            }
            if (dest != null) {
                net.minecraft.nbt.CompoundTag duty = new net.minecraft.nbt.CompoundTag();
                duty.putString("Type", "patrol");
                duty.putString("Isle", dest.def().id());
                duty.putInt("X", dest.x()); duty.putInt("Z", dest.z());
                // Half the island radius, but at least 60: radius 200 gives 100, radius 80 gives
                // 60.
                duty.putInt("Reach", Math.max(60, dest.def().radius() / 2));
                duty.putLong("Until", now + DUTY_TICKS);
                // bestD is truncated before scaling: 1,234.7 blocks pays 15,000 + 12,340 = 27,340.
                duty.putLong("Pay", 15_000L + (long) bestD * 10); // farther = worth more
                // Points become the loyalty granted by done; only destinations beyond 3000 blocks
                // give 2.
                duty.putInt("Points", bestD > 3000 ? 2 : 1);
                net.minecraft.nbt.CompoundTag kept = kept(player);
                kept.put(TAG_DUTY, duty);
                keep(player, kept);
                player.sendSystemMessage(Component.translatable("roadtolaughtale.career.duty.patrol",
                        Component.translatable("roadtolaughtale.place." + dest.def().id()), dest.x(), dest.z(),
                        Legends.berries(duty.getLong("Pay"))).withStyle(ChatFormatting.GOLD));
                return true;
            }
        } else if (roll < 60 && xyz.sysaro.roadtolaughtale.world.SeaTrain.stops(level).size() >= 2) {
            net.minecraft.nbt.CompoundTag duty = new net.minecraft.nbt.CompoundTag();
            duty.putString("Type", "escort");
            duty.putLong("Until", now + DUTY_TICKS);
            duty.putLong("Pay", 25_000L);
            duty.putInt("Points", 1);
            net.minecraft.nbt.CompoundTag kept = kept(player);
            kept.put(TAG_DUTY, duty);
            keep(player, kept);
            player.sendSystemMessage(Component.translatable("roadtolaughtale.career.duty.escort",
                    Legends.berries(25_000L)).withStyle(ChatFormatting.GOLD));
            return true;
        }
        // Reached when patrol found no destination, escort lacked stops, or the roll was 60 or
        // more.
        return noOrder.getAsBoolean();
    }

    /**
     * The duty is removed before paying, so a later tick or ride finds nothing left to complete.
     */
    private static void done(ServerPlayer player, net.minecraft.nbt.CompoundTag duty) {
        net.minecraft.nbt.CompoundTag kept = kept(player);
        kept.remove(TAG_DUTY);
        keep(player, kept);
        long pay = duty.getLong("Pay");
        Berries.give(player, pay);
        player.sendSystemMessage(Component.translatable("roadtolaughtale.career.duty.done",
                Legends.berries(pay)).withStyle(ChatFormatting.GOLD));
        player.serverLevel().playSound(null, player.blockPosition(), net.minecraft.sounds.SoundEvents.PLAYER_LEVELUP,
                SoundSource.PLAYERS, 0.8f, 1.2f);
        // Points has a floor of 1, so a duty without the key still grants one point; loyal itself
        // still requires the player to be a marine.
        loyal(player, Math.max(1, duty.getInt("Points")),
                Component.translatable("roadtolaughtale.career.reason.duty"));
    }

    public static void onArrest(ServerPlayer player) {
        // One loyalty point, gated by the game rule, with the duty reason.
        if (on(player.level())) loyal(player, 1, Component.translatable("roadtolaughtale.career.reason.duty"));
    }

    /** Called when the player rides the sea train; completes an escort duty. */
    public static void onTrainRide(ServerPlayer player) {
        // rails is marked on every ride; with no stored duty the lookup yields a tag without an
        // escort Type, so only an active escort completes.
        xyz.sysaro.roadtolaughtale.world.Saga.mark(player, "rails");
        net.minecraft.nbt.CompoundTag duty = kept(player).getCompound(TAG_DUTY);
        if ("escort".equals(duty.getString("Type"))) done(player, duty);
    }

    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase of server-side players is handled.
        if (event.phase != TickEvent.Phase.END || !(event.player instanceof ServerPlayer player)) return;
        // Runs once every 40 ticks, so an arrival or expiry may be noticed up to 40 ticks late.
        if (player.tickCount % 40 != 23) return;
        net.minecraft.nbt.CompoundTag kept = kept(player);
        if (!kept.contains(TAG_DUTY)) return;
        net.minecraft.nbt.CompoundTag duty = kept.getCompound(TAG_DUTY);
        long now = player.serverLevel().getGameTime();
        // Expiry is strict, so the duty still holds at exactly Until; leaving the marines cancels
        // it the same way, with no pay.
        if (now > duty.getLong("Until") || !BaseModFactions.isMarine(player)) {
            kept.remove(TAG_DUTY);
            keep(player, kept); // expired or no longer a marine: the orders lapse
            player.sendSystemMessage(Component.translatable("roadtolaughtale.career.duty.late").withStyle(ChatFormatting.GRAY));
            return;
        }
        // Patrols complete only in the overworld.
        if ("patrol".equals(duty.getString("Type"))
                && player.level().dimension().equals(Level.OVERWORLD)) {
            double dx = player.getX() - duty.getInt("X"), dz = player.getZ() - duty.getInt("Z");
            int reach = duty.getInt("Reach");
            // Squared horizontal distance against squared Reach, height ignored: with Reach 60 the
            // player must be under 60 blocks from the point.
            if (dx * dx + dz * dz < (double) reach * reach) done(player, duty);
        }
    }

    // ===== the ledger command ==================================================

    private static int show(ServerPlayer player) {
        // Marines see rank, loyalty, the next goal and any active duty; pirates see bounty,
        // emperor status and a hint. Both then get will, era, and the Vendetta and Saga lines.
        if (BaseModFactions.isMarine(player)) {
            double loyalty = loyalty(player);
            MarineRank rank = rank(loyalty);
            MarineRank to = next(rank);
            player.sendSystemMessage(Component.translatable("roadtolaughtale.career.show.marine",
                    rank.getLocalizedName(), String.format(java.util.Locale.ROOT, "%.0f", loyalty)).withStyle(ChatFormatting.AQUA));
            player.sendSystemMessage(to == null
                    ? Component.translatable("roadtolaughtale.career.show.top").withStyle(ChatFormatting.GOLD)
                    : Component.translatable("roadtolaughtale.career.show.next", to.getLocalizedName(), to.getRequiredLoyalty())
                    .withStyle(ChatFormatting.GRAY));
            net.minecraft.nbt.CompoundTag duty = kept(player).getCompound(TAG_DUTY);
            if ("patrol".equals(duty.getString("Type"))) {
                player.sendSystemMessage(Component.translatable("roadtolaughtale.career.duty.patrol",
                        Component.translatable("roadtolaughtale.place." + duty.getString("Isle")),
                        duty.getInt("X"), duty.getInt("Z"), Legends.berries(duty.getLong("Pay"))).withStyle(ChatFormatting.GOLD));
            } else if ("escort".equals(duty.getString("Type"))) {
                player.sendSystemMessage(Component.translatable("roadtolaughtale.career.duty.escort",
                        Legends.berries(duty.getLong("Pay"))).withStyle(ChatFormatting.GOLD));
            } else {
                player.sendSystemMessage(Component.translatable("roadtolaughtale.career.show.nomission").withStyle(ChatFormatting.GRAY));
            }
        } else {
            player.sendSystemMessage(Component.translatable("roadtolaughtale.career.show.pirate",
                    Legends.berries(bounty(player))).withStyle(ChatFormatting.RED));
            if (Rivals.isPlayerEmperor(player)) {
                player.sendSystemMessage(Component.translatable("roadtolaughtale.career.show.emperor")
                        .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD));
            }
            player.sendSystemMessage(Component.translatable("roadtolaughtale.career.show.pirate.how").withStyle(ChatFormatting.GRAY));
        }
        player.sendSystemMessage(Component.translatable("roadtolaughtale.career.show.will",
                String.format(java.util.Locale.ROOT, "%.0f", Haki.will(player))).withStyle(ChatFormatting.LIGHT_PURPLE));
        player.sendSystemMessage(Component.translatable("roadtolaughtale.career.show.era",
                WorldEra.level(player.server)).withStyle(ChatFormatting.GRAY));
        for (Component line : Vendetta.lines(player)) player.sendSystemMessage(line);
        for (Component line : xyz.sysaro.roadtolaughtale.world.Saga.lines(player)) player.sendSystemMessage(line);
        // Returns 1 as the command's success count.
        return 1;
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Both names share one executor; getPlayerOrException makes the command fail for
        // non-player sources such as the console.
        for (String name : new String[] {"carriere", "career"}) {
            event.getDispatcher().register(Commands.literal(name)
                    .executes(ctx -> show(ctx.getSource().getPlayerOrException())));
        }
    }
}
