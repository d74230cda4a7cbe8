/*
 * Holds the AI goals of a TownsfolkEntity, each deciding whether it may run from the npc's state:
 * resting, threat, task, job, trading player, anchor and day phase. Goals that claim the same flag
 * cannot run together in a vanilla goal selector, so the MOVE, LOOK and JUMP sets below decide
 * which goals exclude one another. TaskGoal and JobGoal drive the npc's own tickTask and tickJob
 * and stop once those return false, calling endTask or endJob on stop. ScheduleGoal walks the npc
 * back to its anchor and teleports it near the anchor when progress stalls. StrollGoal wanders
 * only when nothing else applies.
 */
package xyz.sysaro.roadtolaughtale.life;

import java.util.EnumSet;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.util.DefaultRandomPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/** Les goals des habitants : rester sur place, se defendre, travailler, rejoindre sa place, se promener. */
final class LifeGoals {

    private LifeGoals() {
    }

    /** Reste immobile au repos et regarde le joueur avec qui il echange. */
    static final class StayPutGoal extends Goal {

        private final TownsfolkEntity npc;

        StayPutGoal(TownsfolkEntity npc) {
            this.npc = npc;
            // Claims MOVE and JUMP but not LOOK, so it can keep turning toward the trading player
            // in m_8037_.
            m_7021_(EnumSet.of(Flag.MOVE, Flag.JUMP));
        }

        @Override
        public boolean m_8036_() {
            return npc.isResting() && npc.m_20096_() && !npc.m_20069_();
        }

        @Override
        public void m_8056_() {
            // Halts the navigator once on start so the npc stops where it stands.
            npc.m_21573_().m_26573_();
        }

        @Override
        public void m_8037_() {
            Player near = npc.m_7962_();
            if (near != null) {
                npc.m_21563_().m_24960_(near, 30.0f, 30.0f);
            }
        }
    }

    /** Riposte des combattants : ils poursuivent la menace et la frappent a portee. */
    static final class DefendGoal extends Goal {

        private final TownsfolkEntity npc;
        /**
         * cooldown counts calls until the next strike allowed, reset to 20 after each hit. repath
         * counts calls until the path to the foe is refreshed, every 10.
         */
        private int cooldown;
        private int repath;

        DefendGoal(TownsfolkEntity npc) {
            this.npc = npc;
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            return npc.isFighter() && npc.threat() != null;
        }

        @Override
        public void m_8056_() {
            // Resetting repath to 0 makes the first m_8037_ call pathfind at once, since --repath
            // gives -1.
            npc.wakeForFight();
            repath = 0;
        }

        @Override
        public void m_8041_() {
            // Clearing the threat on stop means the goal cannot start again until something sets a
            // new threat.
            npc.setThreat(null);
            npc.m_21573_().m_26573_();
        }

        @Override
        public boolean m_183429_() {
            // Returning true here means the 10 and 20 counts below are measured in calls to
            // m_8037_.
            return true;
        }

        @Override
        public void m_8037_() {
            LivingEntity foe = npc.threat();
            if (foe == null) {
                return;
            }
            npc.m_21563_().m_24960_(foe, 30.0f, 30.0f);
            if (--repath <= 0) {
                repath = 10;
                npc.m_21573_().m_5624_(foe, 0.8);
            }
            if (cooldown > 0) {
                cooldown--;
            }
            // The reach is the sum of both entities' m_20205_ widths plus 1.2. With widths of 0.6
            // and 0.6 it is 2.4, which is compared squared (5.76) against m_20280_, so no square
            // root is taken.
            double reach = npc.m_20205_() + foe.m_20205_() + 1.2;
            // A strike also needs m_142582_ to pass, and the reset to 20 allows at most one hit
            // per 20 calls.
            if (cooldown <= 0 && npc.m_20280_(foe) <= reach * reach && npc.m_142582_(foe)) {
                cooldown = 20;
                npc.strike(foe);
            }
        }
    }

    /** Fait avancer la tache en cours. */
    static final class TaskGoal extends Goal {

        private final TownsfolkEntity npc;
        /**
         * Set on start and cleared once tickTask returns false. That makes m_8045_ false, so the
         * goal is stopped at the next check.
         */
        private boolean running;

        TaskGoal(TownsfolkEntity npc) {
            this.npc = npc;
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            return npc.hasTask();
        }

        @Override
        public void m_8056_() {
            running = true;
        }

        @Override
        public boolean m_8045_() {
            return running && npc.hasTask();
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            if (!npc.tickTask()) {
                running = false; // le goal s'arrete
            }
        }

        @Override
        public void m_8041_() {
            running = false;
            npc.m_21573_().m_26573_();
            // This branch also covers a tickTask that returned false while leaving the task set;
            // stop then ends it.
            if (npc.hasTask()) {
                // Interruption externe : la tache est abandonnee
                npc.endTask();
            }
        }
    }

    /** Fait avancer le metier en cours, sauf pendant un echange avec un joueur. */
    static final class JobGoal extends Goal {

        private final TownsfolkEntity npc;
        private boolean running;

        JobGoal(TownsfolkEntity npc) {
            this.npc = npc;
            m_7021_(EnumSet.of(Flag.MOVE, Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            // Will not start while a task is pending or a trading player is set. m_8045_ re-checks
            // only the job and the trading player.
            return npc.hasJob() && !npc.hasTask() && npc.m_7962_() == null;
        }

        @Override
        public void m_8056_() {
            running = true;
        }

        @Override
        public boolean m_8045_() {
            return running && npc.hasJob() && npc.m_7962_() == null;
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            if (!npc.tickJob()) {
                running = false;
            }
        }

        @Override
        public void m_8041_() {
            running = false;
            npc.m_21573_().m_26573_();
            // Called on every stop, unconditionally, unlike TaskGoal: a trade starting or a
            // preemption by another goal sharing its flags ends the job.
            npc.endJob();
        }
    }

    /** Retourne vers son point d'ancrage quand il s'en est eloigne. */
    static final class ScheduleGoal extends Goal {

        private final TownsfolkEntity npc;
        @Nullable
        private BlockPos target;
        /**
         * repath counts calls until the next path attempt, every 40. ticks counts calls since
         * start, capped at 1200. lastDistance holds the best distance seen so far, and stuck
         * counts attempts that failed to improve it.
         */
        private int repath;
        private int ticks;
        private double lastDistance;
        private int stuck;

        ScheduleGoal(TownsfolkEntity npc) {
            this.npc = npc;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            // Besides the state checks, a random draw against 10 must come out as 0, which
            // throttles how often the anchor test runs.
            if (npc.isResting() || npc.hasTask() || npc.hasJob() || npc.m_217043_().m_188503_(10) != 0) {
                return false;
            }
            BlockPos anchor = npc.anchor();
            if (anchor == null) {
                return false;
            }
            // Starts only beyond anchorRadius + 1. m_8045_ keeps it running until the npc is
            // within max(1, 0.6 × radius). With a radius of 4, the goal starts past 5 blocks (25
            // squared) and stops inside 2.4 blocks (5.76 squared), so the npc ends well inside its
            // zone.
            int r = npc.anchorRadius() + 1;
            if (npc.m_20183_().m_123331_(anchor) <= (double) r * r) {
                return false; // deja sur place
            }
            this.target = anchor;
            return true;
        }

        @Override
        public void m_8056_() {
            this.repath = 0;
            this.ticks = 0;
            this.stuck = 0;
            this.lastDistance = Double.MAX_VALUE;
        }

        @Override
        public boolean m_8045_() {
            if (this.target == null || npc.hasTask() || npc.hasJob() || npc.isResting()) {
                return false;
            }
            // Gives up after 1200 calls even if the anchor has not been reached.
            if (this.ticks > 1200) {
                return false; // 1 min max
            }
            // Si la place a bouge, suivre la nouvelle
            BlockPos anchor = npc.anchor();
            if (anchor != null && !anchor.equals(this.target)) {
                this.target = anchor;
                this.repath = 0;
            }
            double r = Math.max(1.0, npc.anchorRadius() * 0.6);
            return npc.m_20183_().m_123331_(this.target) > r * r;
        }

        @Override
        public void m_8037_() {
            this.ticks++;
            // Path attempts happen once every 40 calls. Starting at 0 makes the first call attempt
            // a path right away.
            if (--this.repath > 0 || this.target == null) {
                return;
            }
            this.repath = 40;
            Vec3 dest = Vec3.m_82539_(this.target);
            double distance = npc.m_20182_().m_82554_(dest);
            // Chemin direct si la cible est proche, sinon une etape au hasard en direction de la cible.
            boolean direct = distance < 40.0
                && npc.m_21573_().m_26519_(dest.f_82479_, dest.f_82480_, dest.f_82481_, 0.6);
            // Falls back to a random step, built from 16, 7 and a π/2 angle toward dest, when the
            // target is 40 or more blocks away or the direct path request fails. A null step
            // leaves the npc without a new path.
            if (!direct) {
                Vec3 step = DefaultRandomPos.m_148412_(npc, 16, 7, dest, Math.PI / 2.0);
                if (step != null) {
                    npc.m_21573_().m_26519_(step.f_82479_, step.f_82480_, step.f_82481_, 0.6);
                }
            }

            // Coince : si la distance ne baisse plus depuis plusieurs essais et
            // qu'aucun joueur n'est proche, teleporter pres de la cible.
            if (distance > this.lastDistance - 0.5) {
                this.stuck++;
            } else {
                this.stuck = 0;
            }
            this.lastDistance = Math.min(this.lastDistance, distance);
            // Teleports only when m_45930_ finds no player within 32 blocks. Clearance is 4 blocks
            // for giants and 2 otherwise, and a spot is searched only if the target column is
            // loaded. The counters reset even when no spot is found, so six more failed attempts
            // must pass before the next try.
            if (this.stuck >= 6 && npc.m_9236_() instanceof ServerLevel server
                    && server.m_45930_(npc, 32.0) == null) {
                int height = npc.kind().isGiant() ? 4 : 2;
                BlockPos spot = Spots.loaded(server, this.target.m_123341_(), this.target.m_123343_())
                    ? Spots.standableAround(server, this.target, height, 4, 2) : null;
                if (spot != null) {
                    npc.m_21573_().m_26573_();
                    npc.m_6021_(spot.m_123341_() + 0.5, spot.m_123342_(), spot.m_123343_() + 0.5);
                }
                this.stuck = 0;
                this.lastDistance = Double.MAX_VALUE;
            }
        }

        @Override
        public void m_8041_() {
            this.target = null;
        }
    }

    /** Balade au hasard, hors repos, tache et metier ; pas de nouvelle balade la nuit. */
    static final class StrollGoal extends WaterAvoidingRandomStrollGoal {

        private final TownsfolkEntity npc;

        StrollGoal(TownsfolkEntity npc) {
            // Passes 0.5 and 0.001F to the vanilla water-avoiding stroll; m_25746_(160) then sets
            // its interval.
            super(npc, 0.5, 0.001F);
            this.npc = npc;
            this.m_25746_(160);
        }

        @Override
        public boolean m_8036_() {
            // The night check applies only when starting. m_8045_ omits it, so a stroll begun
            // before night runs to its end.
            return !npc.isResting() && !npc.hasTask() && !npc.hasJob()
                && npc.phase() != TownsfolkEntity.Phase.NIGHT && super.m_8036_();
        }

        @Override
        public boolean m_8045_() {
            return !npc.isResting() && !npc.hasTask() && !npc.hasJob() && super.m_8045_();
        }
    }
}
