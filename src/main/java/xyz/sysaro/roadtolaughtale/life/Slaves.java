package xyz.sysaro.roadtolaughtale.life;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import xyz.sysaro.roadtolaughtale.init.RTLAdvancements;
import xyz.sysaro.roadtolaughtale.world.MaryGeoise;

/**
 * Slaves in towns.
 *
 * <p>Sneak-interacting with a slave frees it: this pays Berries, counts towards the
 * {@code story/free_slaves} advancement and alarms any holy guard who sees it. Chained slaves labour
 * by day; freed ones linger for a short while and then leave.
 *
 * <p>The freed state lives in the entity's persistent data.
 */
public final class Slaves {

    /**
     * The game time of freeing is stored here; the key's presence alone marks a slave as freed.
     */
    private static final String TAG_FREED = "RoadToLaughTaleFreedAt";
    private static final String TAG_COUNT = "RoadToLaughTaleSlavesFreed";
    private static final long REWARD = 15000L;
    /** Slaves a player has to free for the advancement. */
    private static final int GOAL = 5;
    /** Ticks a freed slave lingers before leaving. */
    private static final long LEAVES_AFTER = 300L;
    /**
     * Horizontal reach of the guard search box; its vertical reach is 6.
     */
    private static final double GUARDS_SEE = 20;

    private Slaves() {
    }

    public static boolean freed(TownsfolkEntity npc) {
        return npc.getPersistentData().m_128441_(TAG_FREED);
    }

    /** Sneak-use frees a slave. True when the interaction was used up by a slave. */
    public static boolean interact(ServerPlayer player, TownsfolkEntity npc) {
        if (npc.kind() != Kind.SLAVE) return false;
        ServerLevel level = player.m_284548_();
        // An already freed slave only answers and uses up the interaction, so each slave pays out
        // once.
        if (freed(npc)) {
            npc.say(Component.m_237115_("roadtolaughtale.slave.thanks." + npc.m_217043_().m_188503_(3)), 80);
            return true;
        }
        // Returning false without sneaking leaves the interaction to the default handling.
        if (!player.m_6144_()) {
            player.m_5661_(Component.m_237115_("roadtolaughtale.slave.hint")
                    .m_130940_(ChatFormatting.GRAY), true);
            return false;
        }
        // Freeing time is recorded first; tick() counts the leaving delay from it.
        npc.getPersistentData().m_128356_(TAG_FREED, level.m_46467_());
        npc.setUnchained(true);
        npc.say(Component.m_237115_("roadtolaughtale.slave.freed." + npc.m_217043_().m_188503_(3)), 120);
        npc.setAction(6, 60);
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_11794_, SoundSource.NEUTRAL, 1.4F, 0.7F);
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_11668_, SoundSource.NEUTRAL, 0.4F, 1.6F);
        level.m_8767_(ParticleTypes.f_123748_, npc.m_20185_(), npc.m_20186_() + 1.2, npc.m_20189_(), 24, 0.4, 0.6, 0.4, 0);
        level.m_8767_(ParticleTypes.f_123797_, npc.m_20185_(), npc.m_20186_() + 1.5, npc.m_20189_(), 16, 0.2, 0.1, 0.2, 0.2);

        // The counter lives in the "PlayerPersisted" compound, which is put back explicitly after
        // the change.
        CompoundTag data = player.getPersistentData().m_128469_("PlayerPersisted");
        int count = data.m_128451_(TAG_COUNT) + 1;
        data.m_128405_(TAG_COUNT, count);
        player.getPersistentData().m_128365_("PlayerPersisted", data);
        Berries.give(player, REWARD);
        player.m_213846_(Component.m_237110_("roadtolaughtale.slave.done", count, REWARD)
                .m_130940_(ChatFormatting.GOLD));
        // Also true on every freeing after the fifth, not just when the goal is reached.
        if (count >= GOAL) {
            RTLAdvancements.grant(player, "story/free_slaves", "freed");
        }
        // Holy guards nearby who can see the player turn on them (not in creative).
        boolean seen = false;
        if (!player.m_7500_()) {
            for (TownsfolkEntity guard : level.m_6443_(TownsfolkEntity.class,
                    npc.m_20191_().m_82377_(GUARDS_SEE, 6, GUARDS_SEE),
                    g -> g.m_6084_() && g.kind() == Kind.HOLY_GUARD)) {
                if (guard.m_142582_(player)) {
                    guard.m_6703_(player);
                    guard.setThreat(player);
                    guard.m_6710_(player);
                    // All guards who see the player target them, but only the first one speaks the
                    // alarm.
                    if (!seen) guard.say(Component.m_237115_("roadtolaughtale.slave.alarm"), 80);
                    seen = true;
                }
            }
        }
        if (seen) {
            player.m_5661_(Component.m_237115_("roadtolaughtale.slave.seen")
                    .m_130940_(ChatFormatting.RED), true);
        }
        return true;
    }

    /**
     * A slave on a repair job that has been running for a while but is still far from its spot is
     * moved to a standable place next to it.
     */
    private static void hurry(ServerLevel level, TownsfolkEntity npc) {
        // 20.25 is 4.5 × 4.5, so as a squared distance the threshold is 4.5 blocks.
        if (npc.job == TownJobs.Job.REPAIR
                && npc.jobPos != null && npc.jobTicks >= 120
                && npc.m_20183_().m_123331_(npc.jobPos) >= 20.25) {
            // With no standable spot the slave stays where it is and is tried again on a later
            // tick.
            BlockPos near = Spots.standableAround(level, npc.jobPos, 2, 5, 4);
            if (near == null) return;
            level.m_8767_(ParticleTypes.f_123759_, npc.m_20185_(), npc.m_20186_() + 0.8,
                    npc.m_20189_(), 10, 0.3, 0.5, 0.3, 0.02);
            // The 0.5 offsets put the slave in the middle of the block.
            npc.m_6021_(near.m_123341_() + 0.5, near.m_123342_(), near.m_123343_() + 0.5);
            npc.m_21573_().m_26573_();
            level.m_8767_(ParticleTypes.f_123796_, npc.m_20185_(), npc.m_20186_() + 0.2,
                    npc.m_20189_(), 8, 0.3, 0.1, 0.3, 0.02);
        }
    }

    /**
     * Work the capstans at Mary Geoise by day, when idle and not busy with anything else.
     */
    private static void push(ServerLevel level, TownsfolkEntity npc) {
        if (npc.m_5803_() || npc.m_7962_() != null || npc.threat() != null || npc.m_21525_()
                || !level.m_46461_() || npc.hasJob()) {
            return;
        }
        MaryGeoise.Anchor anchor = MaryGeoise.great()
                ? MaryGeoise.anchor(level) : null;
        if (anchor == null) return;
        // Each slave picks its capstan by entity id.
        int[] xs = MaryGeoise.CAPSTANS;
        // floorMod keeps the index non-negative for any id; with 3 capstans, id 7 picks index 1.
        int stroke = xs[Math.floorMod(npc.m_19879_(), xs.length)];
        int deck = anchor.floor() - 6 + 1;
        double bxv = anchor.x() + stroke + 0.5;
        double bzv = anchor.z() + 0.5;
        double dx = npc.m_20185_() - bxv;
        double dz = npc.m_20189_() - bzv;
        // d2 is the plain distance, not its square, so the 48, 24 and 5 limits are in blocks.
        double d2 = Math.sqrt(dx * dx + dz * dz);
        boolean onDeck = Math.abs(npc.m_20186_() - deck) <= 2;
        if (d2 > 48) return;
        // Off the deck: walk there now and then, or get put there when far away and no player is near.
        if (!onDeck) {
            // 400 is a multiple of 100 and 27 mod 100 is not 7, so the walk order and the move
            // never fall on the same tick.
            if (npc.f_19797_ % 100 == 7) {
                npc.m_21573_().m_26519_(bxv + 3, deck, bzv, 1.0);
            }
            if (npc.f_19797_ % 400 == 27 && d2 > 24 && level.m_45930_(npc, 12) == null) {
                npc.m_6021_(bxv + 3, deck, bzv);
                npc.m_21573_().m_26573_();
            }
            return;
        }
        // On the deck: walk around the capstan, pushing once close.
        double ang = d2 < 0.5 ? 0 : Math.atan2(dz, dx) + (d2 > 5 ? 0 : 1.05);
        npc.m_21573_().m_26519_(bxv + 3 * Math.cos(ang), deck,
                bzv + 3 * Math.sin(ang), d2 > 5 ? 1.0 : 0.75);
        if (d2 <= 5) {
            npc.setAction(2, 30);
            // The push sound and dust play once every 60 ticks.
            if (npc.f_19797_ % 60 == 7) {
                level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12627_,
                        SoundSource.NEUTRAL, 0.5F, 0.5F);
                level.m_8767_(ParticleTypes.f_123796_, npc.m_20185_(), npc.m_20186_() + 0.1,
                        npc.m_20189_(), 2, 0.2, 0.0, 0.2, 0.01);
            }
        }
    }

    public static void tick(ServerLevel level, TownsfolkEntity npc) {
        // Order matters: push() returns early while a job is set, so a repair job started here
        // takes precedence.
        if (!freed(npc)) {
            // Chained slaves labour by day.
            if (level.m_46461_() && !npc.m_5803_() && !npc.m_21525_()) {
                TownJobs.repairNow(level, npc);
            }
            hurry(level, npc);
            push(level, npc);
            return;
        }
        // A freed slave always stays unchained, then leaves after a while.
        if (!npc.unchained()) npc.setUnchained(true);
        long since = level.m_46467_() - npc.getPersistentData().m_128454_(TAG_FREED);
        if (since < LEAVES_AFTER) {
            // Particles show in the first 20 of every 60 ticks, e.g. at 0–19 and 60–79 after
            // freeing.
            if (since % 60 < 20) {
                level.m_8767_(ParticleTypes.f_123748_, npc.m_20185_(), npc.m_20186_() + 1.4, npc.m_20189_(), 2, 0.3, 0.3, 0.3, 0);
            }
            return;
        }
        level.m_8767_(ParticleTypes.f_123759_, npc.m_20185_(), npc.m_20186_() + 1.0, npc.m_20189_(), 20, 0.3, 0.6, 0.3, 0.02);
        // Removed once 300 ticks have passed since freeing, 15 seconds at 20 ticks per second.
        npc.m_146870_();
    }
}
