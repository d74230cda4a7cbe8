/*
 * Plays the captain's boss techniques as timed sequences of particles, sounds, screen effects,
 * moving block displays, damage and knockback, and also handles hit sparks and knock-outs. Every
 * delayed step goes through after(), which adds a Runnable to the static QUEUE; onServerTick runs
 * the due entries at the end of each server tick. The seven named techniques each claim the boss
 * through begin(), which writes a deadline into TAG_BUSY, then announce, call windUp and schedule
 * their strike and aftermath relative to that moment. Temporary block displays carry the PROP tag
 * and are removed by scheduled tasks, and onJoin refuses them when reloaded. Knock-outs keep their
 * end tick and prior AI flag in persistent data, which onLivingTick reads every tick to end the
 * knock-out and restore the entity.
 */
package xyz.sysaro.roadtolaughtale.world;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector3f;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.cinematic.ScreenFx;
import xyz.sysaro.roadtolaughtale.entities.CaptainEntity;
import xyz.sysaro.roadtolaughtale.fx.Vfx;
import xyz.sysaro.roadtolaughtale.life.TownsfolkEntity;

/**
 * Les techniques spectaculaires du capitaine (et l'impact de ses frappes).
 * Un ordonnanceur unique planifie les « tics » : une annonce de nom, une charge, puis la frappe
 * et son onde — éclairs d'énergie, blocs de pierre animés, ondes au sol, pluie de feu.
 * Les particules ne sont envoyées qu'aux joueurs à portée.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class BossMoves {
    // ===== Couleurs du Haki =====

    private static final String TAG_BUSY = "RoadToLaughTaleMoveUntil";

    /**
     * Particle range in blocks; emit compares it squared, so a player farther than 96 blocks (9216
     * squared) from the point gets no packet.
     */
    private static final double SIGHT = 96;
    /**
     * Dust options take an RGB colour with components from 0 to 1 and a size scale; these three
     * Haki tones recur across techniques, onHurt and knock.
     */
    private static final DustParticleOptions HAKI_BLACK = new DustParticleOptions(new Vector3f(0.04f, 0.0f, 0.05f), 1.6f);
    private static final DustParticleOptions HAKI_RED = new DustParticleOptions(new Vector3f(0.62f, 0.02f, 0.06f), 1.3f);
    private static final DustParticleOptions HAKI_PURPLE = new DustParticleOptions(new Vector3f(0.38f, 0.02f, 0.50f), 1.1f);

    /**
     * Theme colours for the gold, ice, magma and light techniques; MAGMA is the largest of these
     * at scale 1.8, LIGHT the smallest at 1.2.
     */
    private static final DustParticleOptions GOLD = new DustParticleOptions(new Vector3f(1.0f, 0.82f, 0.25f), 1.5f);
    private static final DustParticleOptions ICE = new DustParticleOptions(new Vector3f(0.75f, 0.92f, 1.0f), 1.6f);
    private static final DustParticleOptions MAGMA = new DustParticleOptions(new Vector3f(1.0f, 0.35f, 0.05f), 1.8f);
    private static final DustParticleOptions LIGHT = new DustParticleOptions(new Vector3f(1.0f, 0.96f, 0.55f), 1.2f);

    // ===== Ordonnanceur de « tics » =====

    private static final class Task {
        /**
         * Level whose own clock decides when the task is due, so tasks queued from different
         * dimensions are timed independently.
         */
        final ServerLevel level;
        /**
         * Absolute due tick on that level's clock, fixed when the task is queued, not a countdown.
         */
        final long due;
        final Runnable run;

        Task(ServerLevel level, long due, Runnable run) {
            this.level = level;
            this.due = due;
            this.run = run;
        }
    }

    /**
     * One shared list for every level and every technique, with no locking; entries are added by
     * event handlers and by tasks run from it, and removed only by onServerTick or
     * onServerStopped.
     */
    private static final java.util.List<Task> QUEUE = new java.util.ArrayList<>();
    /**
     * Count of scheduled steps that threw a RuntimeException; it only grows and is never reset,
     * not even on server stop.
     */
    private static int errors;

    /**
     * Entity tag put on every temporary block display, so onJoin can recognise one when it is
     * reloaded from a save.
     */
    private static final String PROP = "rtl_prop";
    /**
     * Persistent key holding the tick at which a knock-out ends; its presence alone is what out()
     * reports.
     */
    private static final String TAG_KO = "RoadToLaughTaleKoUntil";
    /**
     * Persistent key recording whether knock switched the mob's AI off, so onLivingTick turns it
     * back on only in that case.
     */
    private static final String TAG_KO_AI = "RoadToLaughTaleKoHadAi";
    /** Seuil de santé maximale des créatures qu'un choc peut assommer. */
    private static final float WEAK = 60f;
    /** Date de la dernière étincelle d'impact d'un capitaine. */
    private static final String TAG_SPARK = "RoadToLaughTaleSparkAt";

    /** Nombre d'étapes planifiées qui ont échoué. */
    public static int errors() {
        return errors;
    }

    private BossMoves() {
    }

    /**
     * Due tick is the level clock plus the delay. A zero delay queued before the end-of-tick drain
     * runs in that same drain; one queued from inside a running task waits for the next tick,
     * because the drain has already collected its list.
     */
    private static void after(ServerLevel level, int ticks, Runnable run) {
        QUEUE.add(new Task(level, level.m_46467_() + ticks, run));
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // The queue is static and outlives a server session, and its tasks keep references to
        // levels and entities, so clearing it stops steps of a stopped world from running once
        // another world starts.
        QUEUE.clear();                                         // pas de tics orphelins à la fermeture
    }

    @SuppressWarnings("unused")
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase drains, so due tasks run once per server tick, after the tick's other
        // work.
        if (event.phase != TickEvent.Phase.END || QUEUE.isEmpty()) {
            return;
        }
        // Due tasks are moved to a separate list before any of them runs. Tasks often call after()
        // themselves, and adding to QUEUE while its iterator is open would break the iteration;
        // this way new entries simply wait for a later tick.
        List<Task> due = new ArrayList<>();
        Iterator<Task> it = QUEUE.iterator();
        while (it.hasNext()) {
            Task task = it.next();
            // Compares against the task's own level clock, not one shared time, and runs late
            // tasks as well as exactly due ones.
            if (task.level.m_46467_() >= task.due) {
                due.add(task);
                it.remove();
            }
        }
        for (Task task : due) {
            // Each step is isolated: one failing lambda is counted and logged, and the remaining
            // due steps of this tick still run. Only RuntimeException is caught.
            try {
                task.run.run();
            } catch (RuntimeException exception) {
                errors++;
                RoadToLaughTale.LOGGER.error("Technique de capitaine : erreur", exception);
            }
        }
    }

    // ===== Mise en forme commune =====

    /** Le capitaine chorégraphie déjà une technique ? (évite les chevauchements). */
    public static boolean busy(LivingEntity boss) {
        // True while the stored deadline lies after the boss level's current tick; it uses the
        // level the boss is in, not the level passed to begin.
        return boss.getPersistentData().m_128454_(TAG_BUSY) > boss.m_9236_().m_46467_();
    }

    /**
     * Claims the boss for the given number of ticks, or returns false without touching anything if
     * a technique is already running. For example, galaxyImpact asks for 40 + 50 = 90 ticks, so
     * any other technique started in those 90 ticks returns at once.
     */
    private static boolean begin(ServerLevel level, LivingEntity boss, int ticks) {
        if (busy(boss)) {
            return false;
        }
        boss.getPersistentData().m_128356_(TAG_BUSY, level.m_46467_() + ticks);
        return true;
    }

    /** Envoie des particules à portée visuelle (et force le rendu à distance). */
    private static void emit(ServerLevel level, ParticleOptions particle, double x, double y, double z,
                             int count, double dx, double dy, double dz, double speed) {
        // Sends per player rather than level-wide, so the 96-block cut-off is measured from each
        // player to the particle point, not to the boss.
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20275_(x, y, z) < SIGHT * SIGHT) {
                level.m_8624_(player, particle, true, x, y, z, count, dx, dy, dz, speed);
            }
        }
    }

    /**
     * Convenience form that spreads evenly on all three axes.
     */
    private static void emit(ServerLevel level, ParticleOptions particle, Vec3 at, int count, double spread, double speed) {
        emit(level, particle, at.f_82479_, at.f_82480_, at.f_82481_, count, spread, spread, spread, speed);
    }

    /**
     * All technique sounds go out on the HOSTILE channel.
     */
    private static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.HOSTILE, volume, pitch);
    }

    /** Éclair en zigzag de {@code from} à {@code to}, en traînée de points. */
    private static void arc(ServerLevel level, Vec3 from, Vec3 to, DustParticleOptions core, DustParticleOptions glow) {
        // Splits the path into max(4, length / 1.2) segments, so 12 blocks give 10. Each inner
        // joint is jittered by up to 0.7 on every axis, but the last joint is left exact so the
        // bolt ends on to. Each segment is filled with max(2, length × 3) dots, with core on every
        // dot and glow on the even ones.
        var r = level.f_46441_;
        int segments = Math.max(4, (int) (from.m_82554_(to) / 1.2));
        Vec3 last = from;
        for (int i = 1; i <= segments; i++) {
            double t = i / (double) segments;
            Vec3 next = from.m_165921_(to, t);
            // The final joint skips the jitter so chained effects, such as arcs aimed at the fist,
            // really meet their target.
            if (i < segments) {
                next = next.m_82520_((r.m_188500_() - 0.5) * 1.4,
                        (r.m_188500_() - 0.5) * 1.4,
                        (r.m_188500_() - 0.5) * 1.4);
            }
            // Dot density follows the jittered segment's own length, so longer zigzags are not
            // drawn thinner than short ones.
            int dots = Math.max(2, (int) (last.m_82554_(next) * 3));
            for (int k = 0; k < dots; k++) {
                Vec3 p = last.m_165921_(next, k / (double) dots);
                emit(level, core, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
                if ((k & 1) == 0) {
                    emit(level, glow, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.05, 0.05, 0.05, 0);
                }
            }
            last = next;
        }
        // A small burst of four particles marks the end point of every arc.
        emit(level, ParticleTypes.f_175830_, to.f_82479_, to.f_82480_, to.f_82481_, 4, 0.2, 0.2, 0.2, 0.3);
    }

    /** Anneau horizontal au sol. */
    private static void ring(ServerLevel level, Vec3 center, double radius, ParticleOptions particle, int count, double speed) {
        // Points are spread evenly around the circle at 2π/count steps and all share the centre's
        // height; a count of 0 draws nothing.
        for (int i = 0; i < count; i++) {
            double a = Math.PI * 2.0 * i / count;
            emit(level, particle, center.f_82479_ + Math.cos(a) * radius, center.f_82480_,
                    center.f_82481_ + Math.sin(a) * radius, 1, 0.1, 0.1, 0.1, speed);
        }
    }

    /** Particules du bloc de sol sous un point (gravats de choc). */
    private static BlockParticleOption debris(ServerLevel level, Vec3 at) {
        // Checks five block states, from the point's own block down to four below, and uses the
        // first one that passes both state checks. If none does, it falls back to the default
        // state of a fixed block, so the caller always gets a usable particle.
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int down = 0; down <= 4; down++) {
            cursor.m_122169_(at.f_82479_, at.f_82480_ - down, at.f_82481_);
            BlockState state = level.m_8055_(cursor);
            if (!state.m_60795_() && state.m_60819_().m_76178_()) {
                return new BlockParticleOption(ParticleTypes.f_123794_, state);
            }
        }
        return new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50069_.m_49966_());
    }

    /** L'annonce : titre de la technique pour les joueurs proches, avec effets d'écran. */
    public static void announce(ServerLevel level, LivingEntity boss, String move, int color) {
        // The title is a translation key built from the move id, so each move needs a matching
        // language entry. Only players within 56 blocks of the boss (3136 squared) see the title,
        // focus, bars and vignette.
        Component title = Component.m_237115_("roadtolaughtale.move." + move);
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20280_(boss) < 56 * 56) {
                Vfx.title(player, title, boss.m_5446_(), color, 60);
                Vfx.focus(player, 0xFFFFFF, 0.75f, 36);
                Vfx.bars(player, 70);
                ScreenFx.vignette(player, 0.8f, 56);
            }
        }
    }

    /** Début de charge : le capitaine s'arrête et est fortement ralenti. */
    private static void windUp(LivingEntity boss, int ticks) {
        // Halts current pathing first, so the slow effect is not fighting an active path.
        if (boss instanceof Mob mob) {
            mob.m_21573_().m_26573_();
        }
        // Ralentissement massif, sans particules visibles.
        boss.m_7292_(new MobEffectInstance(MobEffects.f_19597_, ticks + 6, 10, true, false));
        // Non-captain bosses get the stop and slowdown but no charge animation.
        if (boss instanceof CaptainEntity captain) {
            captain.charge(ticks);
        }
    }

    /** Déclenche l'animation de frappe du capitaine. */
    private static void strike(LivingEntity boss) {
        if (boss instanceof CaptainEntity captain) {
            captain.smash();
        }
    }

    /** Position du « poing » du capitaine, à l'avant de son regard. */
    private static Vec3 fist(LivingEntity boss) {
        // Uses yaw only with pitch 0, so the fist sits 0.9 blocks straight ahead horizontally at
        // 62% of height; for a boss 2 blocks tall that is 1.24 above the feet.
        Vec3 look = Vec3.m_82498_(0, boss.m_146908_());
        return boss.m_20182_().m_82520_(look.f_82479_ * 0.9, boss.m_20206_() * 0.62, look.f_82481_ * 0.9);
    }

    // ===== Effets réutilisables =====

    /**
     * L'aura de charge : des traînées d'énergie convergent de l'air vers le poing, l'anneau se
     * resserre au sol, le son monte.
     */
    private static void converge(ServerLevel level, LivingEntity boss, int ticks,
                                 DustParticleOptions core, DustParticleOptions glow, ParticleOptions extra) {
        // Queues one step every 2 ticks from 0 up to ticks - 2, so a 40-tick charge gives 20
        // steps. Each step reads the boss position again, so the aura follows a moving boss, and
        // skips itself if m_6084_() is false.
        for (int t = 0; t < ticks; t += 2) {
            // Copy of the loop index, because a lambda may only capture effectively final
            // variables.
            int at = t;
            after(level, t, () -> {
                if (!boss.m_6084_()) {
                    return;
                }
                Vec3 fist = fist(boss);
                var r = level.f_46441_;
                // Arc sources lie within reach horizontally and up to reach above the fist; a boss
                // 2 tall gets reach 5.5.
                double reach = 3.5 + boss.m_20206_();
                for (int k = 0; k < 2; k++) {
                    Vec3 from = fist.m_82520_((r.m_188500_() - 0.5) * 2 * reach,
                            r.m_188500_() * reach,
                            (r.m_188500_() - 0.5) * 2 * reach);
                    arc(level, from, fist, core, glow);
                }
                // Ground ring shrinks from reach + 0.8 at the first step towards 0.8. With reach
                // 5.5 and 40 ticks it goes from 6.3 down to 1.075 at step 38.
                double radius = reach * (1 - at / (double) ticks) + 0.8;
                ring(level, boss.m_20182_().m_82520_(0, 0.15, 0), radius, glow, 18, 0);
                emit(level, extra, fist, 6, 0.25, 0.02);
                emit(level, debris(level, boss.m_20182_()), boss.m_20185_(), boss.m_20186_() + 0.2, boss.m_20189_(),
                        10, 1.2, 0.1, 1.2, 0.2);
                // Steps land on even ticks, so this fires at 0, 10, 20 and 30 for a 40-tick
                // charge. Pitch rises from 0.6 to 0.6 + 0.75 × 0.6 = 1.05 and shake strength from
                // 0.5 to 1.25.
                if (at % 10 == 0) {
                    sound(level, boss.m_20182_(), SoundEvents.f_215762_, 3.0f, 0.6f + (at / (float) ticks) * 0.6f);
                    for (ServerPlayer p : level.m_6907_()) {
                        if (p.m_20280_(boss) < 40 * 40) {
                            ScreenFx.shake(p, 0.5f + (float) at / ticks, 10);
                        }
                    }
                }
            });
        }
    }

    /** Anneaux qui s'élargissent au sol — la signature des ondes de choc. */
    private static void shockRings(ServerLevel level, Vec3 center, double reach, ParticleOptions dust, ParticleOptions burst) {
        // Twelve rings, one per tick, with radius going from 1.5 up to 1.5 + reach; for reach 20
        // that is 1.5, about 3.32, and so on to 21.5. The centre is fixed when called, and the
        // debris block is looked up again at each step.
        int steps = 12;
        for (int i = 0; i < steps; i++) {
            double radius = 1.5 + reach * i / (double) (steps - 1);
            after(level, i, () -> {
                Vec3 ground = center.m_82520_(0, 0.3, 0);
                // At least 14 points, and 5 per block of radius beyond that, so a 21.5 ring uses
                // 107 dust points and half as many burst and debris points.
                int count = (int) Math.max(14, radius * 5);
                ring(level, ground, radius, dust, count, 0);
                ring(level, ground.m_82520_(0, 0.6, 0), radius, burst, count / 2, 0.02);
                ring(level, ground, radius, debris(level, center), count / 2, 0.35);
                // Anneau intérieur, juste derrière le front d'onde.
                ring(level, ground, radius * 0.85, ParticleTypes.f_123796_, count / 3, 0.05);
            });
        }
    }

    /** Souffle d'impact : dégâts dégressifs avec la distance et éjection à portée. */
    private static void blast(ServerLevel level, LivingEntity boss, Vec3 center, double reach, float damage, double push) {
        // Distance is measured in 3D from the centre, and players outside reach or passing
        // m_5833_() or m_7500_() are skipped.
        for (ServerPlayer player : level.m_6907_()) {
            double d = Math.sqrt(player.m_20238_(center));
            if (d > reach || player.m_5833_() || player.m_7500_()) {
                continue;
            }
            // Damage is the full amount at the centre and 35% at the edge, but never under 4. For
            // example, reach 18, damage 26 and a player 9 away give near 0.5 and 26 × 0.675 =
            // 17.55.
            float near = (float) (1 - d / reach);
            player.m_6469_(level.m_269111_().m_269333_(boss), Math.max(4f, damage * (0.35f + 0.65f * near)));
            Vec3 away = player.m_20182_().m_82546_(center);
            Vec3 flat = new Vec3(away.f_82479_, 0, away.f_82481_);
            // Knockback is horizontal only; a player standing almost exactly on the centre gets
            // pushed along +X, so a zero vector is never normalised.
            Vec3 dir = flat.m_82556_() < 1.0E-4 ? new Vec3(1, 0, 0) : flat.m_82541_();
            // Horizontal push scales from 0.4 × push at the edge to 1.4 × push at the centre, and
            // upward lift from 0.45 to 1.05.
            player.m_5997_(dir.f_82479_ * push * (0.4 + near), 0.45 + 0.6 * near, dir.f_82481_ * push * (0.4 + near));
            player.f_19864_ = true;                           // sinon la poussée reste invisible côté client
        }
    }

    /** Effets d'écran (et inversion pour les coups les plus forts) près du lieu d'une technique. */
    private static void screens(ServerLevel level, Vec3 center, double reach, int color, float strength) {
        // Players within reach get flash, punch and shake scaled by nearness and strength; the
        // brief inversion is kept for strength 0.75 and above, so fall with 0.5 never inverts.
        for (ServerPlayer player : level.m_6907_()) {
            double d = Math.sqrt(player.m_20238_(center));
            if (d <= reach) {
                if (strength >= 0.75f) {
                    Vfx.invert(player, 3);
                }
                float near = (float) (1 - d / reach);
                // Flash opacity is capped at 0.95 before strength is applied. At the centre with
                // strength 1.0 that gives 0.95; at the edge it gives 0.3.
                ScreenFx.flash(player, color, Math.min(0.95f, 0.3f + 0.7f * near) * strength, 9);
                ScreenFx.punch(player, 0.3f * near * strength, 14);
                ScreenFx.shake(player, 3.4f * near * strength, 30);
            }
        }
    }

    // ===== Fragments d'environnement : vrais blocs, vrai mouvement =====

    private static ListTag floats(double... values) {
        // Display transformations are stored as NBT float lists, so every double is narrowed to
        // float here.
        ListTag list = new ListTag();
        for (double v : values) {
            list.add(FloatTag.m_128566_((float) v));
        }
        return list;
    }

    /** Prisme de {@code width}×{@code height}×{@code width} dont la base est centrée sur {@code offset}. */
    private static CompoundTag transform(Vec3 offset, double width, double height) {
        // The translation is shifted by half the width on X and Z, so the scaled unit block stands
        // centred on offset with its base at offset's height. Both rotations are the identity
        // quaternion (0, 0, 0, 1).
        CompoundTag t = new CompoundTag();
        t.m_128365_("translation", floats(offset.f_82479_ - width / 2, offset.f_82480_, offset.f_82481_ - width / 2));
        t.m_128365_("scale", floats(width, height, width));
        t.m_128365_("left_rotation", floats(0, 0, 0, 1));
        t.m_128365_("right_rotation", floats(0, 0, 0, 1));
        return t;
    }

    /**
     * Fait apparaître un bloc affiché : part du prisme {@code (w0,h0)} en {@code from}, rejoint
     * {@code (w1,h1)} en {@code to} en {@code ticks}, puis disparaît après {@code life} ticks.
     */
    private static void prop(ServerLevel level, Vec3 at, BlockState state,
                             double w0, double h0, double w1, double h1,
                             Vec3 from, Vec3 to, int ticks, int life) {
        // Does nothing if the display cannot be created. The display is configured by saving it to
        // NBT, editing the keys, and loading the result back. Full sky and block brightness keep
        // the block lit whatever its surroundings.
        Display.BlockDisplay display = EntityType.f_268573_.m_20615_(level);
        if (display == null) {
            return;
        }
        display.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0, 0);
        display.m_20049_(PROP);
        CompoundTag tag = display.m_20240_(new CompoundTag());
        tag.m_128365_("block_state", NbtUtils.m_129202_(state));
        tag.m_128365_("transformation", transform(from, w0, h0));
        tag.m_128350_("view_range", 8f);
        CompoundTag light = new CompoundTag();
        light.m_128405_("sky", 15);
        light.m_128405_("block", 15);
        tag.m_128365_("brightness", light);
        display.m_20258_(tag);
        level.m_7967_(display);

        // The target transformation is applied two ticks after spawning, together with an
        // interpolation duration and start delay 0, so the starting shape from the spawn data is
        // in place first and the move is tweened towards it.
        after(level, 2, () -> {
            // The move is skipped if the display reports m_213877_(); the removal task below is
            // scheduled regardless.
            if (display.m_213877_()) {
                return;
            }
            CompoundTag moved = display.m_20240_(new CompoundTag());
            moved.m_128365_("transformation", transform(to, w1, h1));
            moved.m_128405_("interpolation_duration", ticks);
            moved.m_128405_("start_interpolation", 0);
            display.m_20258_(moved);
        });
        // Total lifetime is 2 + ticks + life: the spawn delay, the tween, then the hold. With life
        // 0 the display vanishes as soon as its move ends.
        after(level, 2 + ticks + life, display::m_146870_);
    }

    /** Variante cubique. */
    private static void prop(ServerLevel level, Vec3 at, BlockState state, double size,
                             Vec3 from, Vec3 to, int ticks, int life) {
        // Same size at start and end, so the block only moves.
        prop(level, at, state, size, size, size, size, from, to, ticks, life);
    }

    /** Un décor rechargé depuis une sauvegarde n'est jamais remis en jeu. */
    @SubscribeEvent
    public static void onJoin(EntityJoinLevelEvent event) {
        // Removal tasks live only in the in-memory queue, so a prop loaded back from a save would
        // have nothing left to remove it; refusing it keeps props from piling up across restarts.
        if (event.loadedFromDisk() && event.getEntity().m_19880_().contains(PROP)) {
            event.setCanceled(true);
        }
    }

    private static BlockState block(Block block) {
        return block.m_49966_();
    }

    /** Gerbe de blocs de sol soulevés autour d'un point d'impact, qui retombent plus loin. */
    private static void debrisBurst(ServerLevel level, Vec3 center, int count, double reach, BlockState state) {
        // Pieces are spread evenly around the circle with up to 0.4 rad of jitter. Each lands
        // 45–100% of reach out and measures 0.5 to 1.6 blocks. The peak sits at 55% of the landing
        // distance and 3 to 8 blocks up.
        var r = level.f_46441_;
        for (int i = 0; i < count; i++) {
            double a = Math.PI * 2 * i / count + r.m_188500_() * 0.4;
            double d = reach * (0.45 + r.m_188500_() * 0.55);
            double size = 0.5 + r.m_188500_() * 1.1;
            Vec3 peak = new Vec3(Math.cos(a) * d * 0.55, 3 + r.m_188500_() * 5, Math.sin(a) * d * 0.55);
            Vec3 land = new Vec3(Math.cos(a) * d, 0.1, Math.sin(a) * d);
            // Surgit du sol, monte en arc, retombe plus loin, puis disparaît.
            prop(level, center, state, size, new Vec3(0, 0.3, 0), peak, 7, 0);
            // The falling copy is spawned at tick 9, just as the rising one is removed, so each
            // piece looks continuous. It then holds 30 to 59 ticks on the ground.
            after(level, 9, () -> prop(level, center, state, size, peak, land, 8, 30 + r.m_188503_(30)));
        }
    }

    /** Mare brûlante temporaire : dégâts et feu à qui s'y tient. */
    private static void pool(ServerLevel level, LivingEntity boss, Vec3 center, double radius, int seconds, BlockState state) {
        // A flat slab 0.12 thick grows from 1 block wide to the full diameter over 8 ticks without
        // moving, then stays for seconds × 20 ticks.
        prop(level, center.m_82520_(0, 0.05, 0), state, 1.0, 0.12, radius * 2, 0.12, Vec3.f_82478_, Vec3.f_82478_, 8, seconds * 20);
        // Checks every 10 ticks from 10 to seconds × 20, so 7 seconds give 14 rounds of damage 4
        // plus fire.
        for (int t = 10; t <= seconds * 20; t += 10) {
            after(level, t, () -> {
                emit(level, ParticleTypes.f_123744_, center.f_82479_, center.f_82480_ + 0.3, center.f_82481_, 14, radius * 0.5, 0.1, radius * 0.5, 0.02);
                emit(level, ParticleTypes.f_123756_, center.f_82479_, center.f_82480_ + 0.3, center.f_82481_, 4, radius * 0.5, 0.1, radius * 0.5, 0);
                for (ServerPlayer p : level.m_6907_()) {
                    // Inside means within radius in 3D distance and within 2.5 blocks of the
                    // pool's height.
                    if (p.m_20238_(center) < radius * radius && Math.abs(p.m_20186_() - center.f_82480_) < 2.5
                            && !p.m_7500_() && !p.m_5833_()) {
                        p.m_6469_(level.m_269111_().m_269047_(), 4);
                        p.m_20254_(4);
                    }
                }
            });
        }
    }

    /**
     * Poing géant de {@code size} de large, de {@code from} à {@code to} (relatifs à {@code at}) :
     * bloc principal, épaulement en retrait et quatre phalanges devant.
     */
    private static void giantFist(ServerLevel level, Vec3 at, Vec3 from, Vec3 to, double size,
                                  BlockState hand, BlockState knuckle, int ticks) {
        // Builds five or six displays from from and to, which are offsets from at. The main block
        // is moved along the full path. A shoulder block at 72% size trails 0.8 × size behind it.
        // Four knuckles at 42% size sit ±0.28 × size across and up, and 0.45 × size ahead.
        Vec3 dir = to.m_82546_(from).m_82541_();
        prop(level, at, hand, size, from, to, ticks, 4);
        prop(level, at, knuckle, size * 0.72, from.m_82546_(dir.m_82490_(size * 0.8)), to.m_82546_(dir.m_82490_(size * 0.8)), ticks, 4);
        // La rangée des phalanges, en carré devant le poing.
        Vec3 side = Math.abs(dir.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(-dir.f_82481_, 0, dir.f_82479_).m_82541_();
        // The cross product of dir and side gives the third axis of the knuckle square, so the
        // four knuckles face the punch from any direction.
        Vec3 up = dir.m_82537_(side).m_82541_();
        for (int i = 0; i < 4; i++) {
            Vec3 off = side.m_82490_((i % 2 == 0 ? -1 : 1) * size * 0.28)
                    .m_82549_(up.m_82490_((i < 2 ? -1 : 1) * size * 0.28))
                    .m_82549_(dir.m_82490_(size * 0.45));
            prop(level, at, knuckle, size * 0.42, from.m_82549_(off), to.m_82549_(off), ticks, 4);
        }
    }

    // ===== Techniques =====

    /** Effet de lancement : anneaux au sol, étincelles à la main, éclairs de Haki si le capitaine est puissant. */
    public static void cast(ServerLevel level, LivingEntity boss) {
        // A boss whose m_21233_() is 500 or more counts as strong; that changes ring colour, adds
        // two Haki arcs and doubles the shake (0.7 instead of 0.3).
        boolean strong = boss.m_21233_() >= 500;
        Vec3 feet = boss.m_20182_().m_82520_(0, 0.15, 0);
        // Ring radius is 1.2 blocks plus m_20205_(), so wider bosses get wider rings.
        double reach = 1.2 + boss.m_20205_();
        ring(level, feet, reach, strong ? HAKI_RED : LIGHT, 22, 0);
        ring(level, feet, reach * 0.55, ParticleTypes.f_123797_, 10, 0.1);
        Vec3 hand = fist(boss);
        emit(level, ParticleTypes.f_123808_, hand, 10, 0.25, 0.2);
        if (strong) {
            var r = level.f_46441_;
            for (int k = 0; k < 2; k++) {
                // Arc ends are random within ±3.5 horizontally and 0 to 4 above the hand.
                arc(level, hand, hand.m_82520_((r.m_188500_() - 0.5) * 7, r.m_188500_() * 4, (r.m_188500_() - 0.5) * 7),
                        HAKI_BLACK, HAKI_RED);
            }
        }
        // Shake only reaches players within 14 blocks (196 squared).
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_20280_(boss) < 14 * 14) {
                ScreenFx.shake(p, strong ? 0.7f : 0.3f, 5);
            }
        }
    }

    /** Rayon de particules de {@code from} à {@code to}, avec un éclat à l'arrivée. */
    public static void beam(ServerLevel level, Vec3 from, Vec3 to, ParticleOptions particle) {
        // Three particle points per block of length with a minimum of 8 steps, so a 10-block beam
        // has 30 steps and 10 extra accent particles (every third step).
        int steps = Math.max(8, (int) (from.m_82554_(to) * 3));
        for (int i = 1; i <= steps; i++) {
            Vec3 p = from.m_165921_(to, i / (double) steps);
            emit(level, particle, p.f_82479_, p.f_82480_, p.f_82481_, 3, 0.07, 0.07, 0.07, 0);
            if (i % 3 == 0) {
                emit(level, ParticleTypes.f_175830_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.05, 0.05, 0.05, 0.02);
            }
        }
        emit(level, particle, to, 26, 0.45, 0.06);
        emit(level, ParticleTypes.f_123797_, to, 12, 0.3, 0.4);
        emit(level, ParticleTypes.f_123766_, to.f_82479_, to.f_82480_, to.f_82481_, 1, 0, 0, 0, 0);
    }

    // ===== Entrées et chutes =====

    /** Entrée du capitaine : ondes de choc et gerbe de débris, éclairs de Haki s'il est puissant. */
    public static void entrance(ServerLevel level, Vec3 at, boolean strong) {
        // Strong entrances use reach 12, 14 pieces and 9-block debris range; the others use 7, 8
        // and 5. The debris block is read from the ground under the arrival point.
        shockRings(level, at, strong ? 12 : 7, strong ? HAKI_RED : LIGHT, ParticleTypes.f_123796_);
        debrisBurst(level, at, strong ? 14 : 8, strong ? 9 : 5, debris(level, at).m_123642_());
        if (strong) {
            // Six éclairs de Haki qui jaillissent du sol, l'un après l'autre.
            var r = level.f_46441_;
            for (int k = 0; k < 6; k++) {
                // Each foot is fixed now within ±3 blocks, but the arc's random top end is drawn
                // only when its task runs, 0 to 15 ticks later.
                Vec3 foot = at.m_82520_((r.m_188500_() - 0.5) * 6, 0.3, (r.m_188500_() - 0.5) * 6);
                after(level, k * 3, () -> arc(level, foot,
                        foot.m_82520_((r.m_188500_() - 0.5) * 4, 9 + r.m_188500_() * 7, (r.m_188500_() - 0.5) * 4),
                        HAKI_BLACK, HAKI_RED));
            }
            sound(level, at, SoundEvents.f_12090_, 3f, 0.6f);
        }
    }

    /** Chute du capitaine : onde d'or, débris, et une colonne de lumière qui s'élève. */
    public static void fall(ServerLevel level, LivingEntity boss) {
        // The position is read once, so every column step and ring stays where the boss went down
        // even if its body moves.
        Vec3 at = boss.m_20182_();
        boolean strong = boss.m_21233_() >= 500;
        shockRings(level, at, strong ? 16 : 9, GOLD, ParticleTypes.f_123810_);
        debrisBurst(level, at, strong ? 18 : 10, strong ? 11 : 6, debris(level, at).m_123642_());
        // Eleven steps at ticks 0, 4, … 40; the particle band rises from 1 to 1 + 40 × 0.18 = 8.2
        // blocks above the ground.
        for (int t = 0; t <= 40; t += 4) {
            double up = 1 + t * 0.18;
            after(level, t, () -> {
                emit(level, ParticleTypes.f_123815_, at.f_82479_, at.f_82480_ + up, at.f_82481_, 14, 0.5, 0.4, 0.5, 0.12);
                emit(level, GOLD, at.f_82479_, at.f_82480_ + up, at.f_82481_, 10, 0.7, 0.5, 0.7, 0);
            });
        }
        sound(level, at, SoundEvents.f_12513_, 1.6f, 0.7f);
        sound(level, at, SoundEvents.f_11913_, 2.0f, 0.6f);
        screens(level, at, strong ? 40 : 24, 0xFFF2C0, strong ? 0.8f : 0.5f);
    }

    /** Choc galactique : un poing géant s'abat du ciel, onde en anneaux et éclairs de Haki. */
    public static void galaxyImpact(ServerLevel level, Mob boss, LivingEntity target, boolean rage) {
        // Timeline from the call: charge runs 0–40; at 31 the impact point is chosen and the fist
        // is spawned; at 40 the strike lands; the aftershock comes 9 ticks later. The 90-tick lock
        // covers all of this plus the trailing rings and arcs.
        int charge = 40;
        if (!begin(level, boss, charge + 50)) {
            return;
        }
        announce(level, boss, "galaxy_impact", 0xB0101C);
        windUp(boss, charge);
        sound(level, boss.m_20182_(), SoundEvents.f_215772_, 4.0f, 0.6f);
        sound(level, boss.m_20182_(), SoundEvents.f_11894_, 2.0f, 0.5f);
        ScreenFx.haki(level, boss.m_20182_().m_82520_(0, 1, 0), 16, true);
        converge(level, boss, charge, HAKI_BLACK, HAKI_RED, ParticleTypes.f_175830_);
        // Le capitaine s'élève et reste en l'air le temps de la charge.
        boss.m_20334_(0, 1.45, 0);
        boss.m_7292_(new MobEffectInstance(MobEffects.f_19591_, charge, 0, true, false));
        // La cible est prise en chasse : le coup s'abat sur sa position du dernier instant.
        Vec3[] spot = new Vec3[1];
        after(level, charge - 9, () -> {
            if (!boss.m_6084_()) {
                return;
            }
            Vec3 look = Vec3.m_82498_(0, boss.m_146908_());
            Vec3 ground = boss.m_20182_();
            if (target != null) {                            // sol ramené à la hauteur de la cible
                // The boss is airborne, so its position is lowered by its height above the target,
                // but never raised. A boss 10 above the target gets a ground point 10 lower.
                ground = boss.m_20182_().m_82492_(0, Math.max(0, boss.m_20186_() - target.m_20186_()), 0);
            }
            // The target's position is used only if it passes m_6084_() and is within 18 blocks
            // (324 squared) of that ground point; otherwise the hit lands 7 blocks ahead along the
            // boss's yaw.
            spot[0] = target != null && target.m_6084_() && target.m_20238_(ground) < 18 * 18
                    ? target.m_20182_() : ground.m_82520_(look.f_82479_ * 7, 0, look.f_82481_ * 7);
            // Le poing descend du ciel vers le point d'impact.
            Vec3 from = boss.m_20182_().m_82520_(0, 14, 0).m_82546_(spot[0]);
            giantFist(level, spot[0], from, new Vec3(0, 1, 0), 6.5, block(Blocks.f_50505_), block(Blocks.f_50723_), 8);
            sound(level, spot[0], SoundEvents.f_11886_, 4.0f, 0.5f);
            for (int k = 0; k < 6; k++) {
                // Six arcs run from the fist's starting point down to random spots within ±5
                // blocks of the impact.
                arc(level, spot[0].m_82549_(from), spot[0].m_82520_(
                        (level.f_46441_.m_188500_() - 0.5) * 10, 0.2, (level.f_46441_.m_188500_() - 0.5) * 10), HAKI_BLACK, LIGHT);
            }
        });
        after(level, charge, () -> {
            if (!boss.m_6084_()) {
                return;
            }
            strike(boss);
            Vec3 look = Vec3.m_82498_(0, boss.m_146908_());
            // If the aiming step was skipped, the strike falls back to 7 blocks ahead of the boss.
            Vec3 center = spot[0] != null ? spot[0] : boss.m_20182_().m_82520_(look.f_82479_ * 7, 0, look.f_82481_ * 7);
            boss.m_21195_(MobEffects.f_19591_);
            // The boss is placed 2 blocks short of the centre, back along its own facing, so it
            // lands at the edge of its own crater.
            boss.m_6021_(center.f_82479_ - look.f_82479_ * 2, center.f_82480_, center.f_82481_ - look.f_82481_ * 2);
            boss.f_19789_ = 0;                              // pas de dégâts de chute après le saut
            debrisBurst(level, center, 22, 15, debris(level, center).m_123642_());
            // Traînée du poing jusqu'au point d'impact.
            Vec3 from = fist(boss);
            // About one trail point per block from the fist to 1 block above the centre, with at
            // least 4.
            int steps = Math.max(4, (int) from.m_82554_(center));
            for (int i = 1; i <= steps; i++) {
                Vec3 p = from.m_165921_(center.m_82520_(0, 1, 0), i / (double) steps);
                emit(level, ParticleTypes.f_235902_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
                emit(level, HAKI_RED, p.f_82479_, p.f_82480_, p.f_82481_, 6, 0.3, 0.3, 0.3, 0);
            }
            emit(level, ParticleTypes.f_123812_, center.f_82479_, center.f_82480_ + 1, center.f_82481_, 4, 1.6, 0.6, 1.6, 0);
            emit(level, ParticleTypes.f_123747_, center.f_82479_, center.f_82480_ + 1.5, center.f_82481_, 2, 0, 0, 0, 0);
            emit(level, debris(level, center), center.f_82479_, center.f_82480_ + 0.5, center.f_82481_, 260, 2.5, 0.6, 2.5, 1.2);
            sound(level, center, SoundEvents.f_215771_, 5.0f, 0.55f);
            sound(level, center, SoundEvents.f_11913_, 5.0f, 0.5f);
            sound(level, center, SoundEvents.f_12090_, 4.0f, 0.6f);
            sound(level, center, SoundEvents.f_11668_, 2.0f, 0.4f);
            ScreenFx.wave(level, center.m_82520_(0, 0.5, 0), 30, 24, 1);
            ScreenFx.wave(level, center.m_82520_(0, 1.2, 0), 22, 34, 0);
            screens(level, center, 48, 0xFFFFFF, 1.0f);
            shockRings(level, center, 20, HAKI_RED, HAKI_BLACK);
            // Des éclairs de Haki jaillissent du sol autour du cratère.
            var r = level.f_46441_;
            // Ten arcs, one every 2 ticks (0 to 18), rooted at random angles 2 to 11 blocks from
            // the centre and rising 12 to 20 blocks.
            for (int k = 0; k < 10; k++) {
                int delay = k * 2;
                double a = r.m_188500_() * Math.PI * 2;
                double d = 2 + r.m_188500_() * 9;
                Vec3 foot = center.m_82520_(Math.cos(a) * d, 0.2, Math.sin(a) * d);
                after(level, delay, () -> arc(level, foot,
                        foot.m_82520_((r.m_188500_() - 0.5) * 5, 12 + r.m_188500_() * 8, (r.m_188500_() - 0.5) * 5),
                        HAKI_BLACK, HAKI_RED));
            }
            // Same ring of influence as the visuals, 18 blocks; rage raises peak damage from 26 to
            // 34.
            blast(level, boss, center, 18, rage ? 34 : 26, 3.0);
            // Réplique du choc.
            after(level, 9, () -> {
                ScreenFx.wave(level, center.m_82520_(0, 0.4, 0), 16, 18, 1);
                sound(level, center, SoundEvents.f_11913_, 3.0f, 0.8f);
                emit(level, ParticleTypes.f_123777_, center.f_82479_, center.f_82480_ + 0.5, center.f_82481_, 60, 5.0, 0.6, 5.0, 0.02);
            });
        });
    }

    /** Dai Funka : un poing de magma file vers la cible, explose et laisse une mare brûlante. */
    public static void daiFunka(ServerLevel level, Mob boss, LivingEntity target, boolean rage) {
        // Lock of 70 ticks: 30 of charge, then up to 40 for the flight, impact and pillars. In
        // rage the extra fists run past the lock, up to tick 30 + steps / 2 + 1 + 49 + 14.
        int charge = 30;
        if (!begin(level, boss, charge + 40)) {
            return;
        }
        announce(level, boss, "dai_funka", 0xE0531A);
        windUp(boss, charge);
        sound(level, boss.m_20182_(), SoundEvents.f_12030_, 4.0f, 0.5f);
        sound(level, boss.m_20182_(), SoundEvents.f_11705_, 3.0f, 0.5f);
        converge(level, boss, charge, MAGMA, HAKI_BLACK, ParticleTypes.f_123756_);

        after(level, charge, () -> {
            if (!boss.m_6084_()) {
                return;
            }
            strike(boss);
            Vec3 from = fist(boss);
            // A live target is aimed at 1 block above its feet; otherwise the aim point is 16
            // blocks straight ahead of the fist.
            Vec3 aim;                                            // la cible est prise en chasse
            if (target != null && target.m_6084_()) {
                aim = target.m_20182_().m_82520_(0, 1.0, 0);
            } else {
                Vec3 look = Vec3.m_82498_(0, boss.m_146908_());
                aim = from.m_82549_(look.m_82490_(16));
            }
            sound(level, from, SoundEvents.f_11913_, 4.0f, 0.6f);
            sound(level, from, SoundEvents.f_11874_, 4.0f, 0.5f);
            // Le poing de feu parcourt le chemin du coup.
            int steps = Math.max(5, (int) (from.m_82554_(aim) / 1.6));
            // The fist travels from the launch point to the aim over steps / 2 + 1 ticks. The
            // impact task below uses that same delay, so the blast fires when the fist's tween is
            // set to finish.
            giantFist(level, from, Vec3.f_82478_, aim.m_82546_(from), 5.0, block(Blocks.f_50450_), block(Blocks.f_50701_), steps / 2 + 1);
            for (int i = 1; i <= steps; i++) {
                Vec3 p = from.m_165921_(aim, i / (double) steps);
                after(level, i / 2, () -> {
                    emit(level, MAGMA, p, 30, 0.9, 0.0);
                    emit(level, ParticleTypes.f_123756_, p, 10, 0.7, 0.0);
                    emit(level, ParticleTypes.f_123744_, p, 16, 0.8, 0.04);
                    emit(level, ParticleTypes.f_123755_, p, 6, 0.8, 0.02);
                });
            }
            // Choc au point d'arrivée.
            after(level, steps / 2 + 1, () -> {
                emit(level, ParticleTypes.f_123812_, aim.f_82479_, aim.f_82480_, aim.f_82481_, 3, 1.2, 0.6, 1.2, 0);
                emit(level, ParticleTypes.f_123801_, aim.f_82479_, aim.f_82480_ + 6, aim.f_82481_, 160, 3.5, 3.0, 3.5, 0);
                sound(level, aim, SoundEvents.f_11913_, 5.0f, 0.5f);
                sound(level, aim, SoundEvents.f_12031_, 4.0f, 0.5f);
                ScreenFx.wave(level, aim, 18, 20, 1);
                screens(level, aim, 36, 0xFF5A14, 0.9f);
                shockRings(level, aim.m_82520_(0, -1, 0), 10, MAGMA, ParticleTypes.f_123744_);
                blast(level, boss, aim, 9, rage ? 30 : 23, 1.6);
                // Mare brûlante sous l'impact.
                Vec3 ground = aim.m_82492_(0, 1, 0);
                pool(level, boss, ground, 7, 7, block(Blocks.f_50450_));
                debrisBurst(level, ground, 16, 11, block(Blocks.f_50450_));
                var random = level.f_46441_;
                // Les pinacles : des colonnes jaillissent autour de l'impact puis disparaissent.
                for (int k = 0; k < 9; k++) {
                    double a = Math.PI * 2 * k / 9.0;
                    double d = 2.5 + random.m_188500_() * 5.0;
                    Vec3 foot = ground.m_82520_(Math.cos(a) * d, 0, Math.sin(a) * d);
                    double height = 6 + random.m_188500_() * 7.0;
                    after(level, k * 2, () -> {
                        prop(level, foot, block(Blocks.f_50450_), 1.6, 0.3, 1.3, height, Vec3.f_82478_, Vec3.f_82478_, 5, 6);
                        prop(level, foot, block(Blocks.f_50701_), 0.9, 0.3, 0.7, height + 1, Vec3.f_82478_, Vec3.f_82478_, 5, 6);
                        emit(level, ParticleTypes.f_123756_, foot.f_82479_, foot.f_82480_ + height * 0.5, foot.f_82481_, 20, 0.5, height * 0.4, 0.5, 0.0);
                        sound(level, foot, SoundEvents.f_12032_, 3.0f, 0.6f);
                    });
                }
                // Rage adds eight smaller fists at random spots within ±8 blocks, started at ticks
                // 14, 19, … 49 after the impact. Each falls from offset (-8, 30, 5) over 12 ticks
                // and strikes 14 ticks after it spawns.
                if (rage) {
                    // En rage, d'autres poings s'abattent autour de l'impact.
                    for (int k = 0; k < 8; k++) {
                        Vec3 hit = aim.m_82520_((random.m_188500_() - 0.5) * 16, -1, (random.m_188500_() - 0.5) * 16);
                        after(level, 14 + k * 5, () -> {
                            giantFist(level, hit, new Vec3(-8, 30, 5), new Vec3(0, 1, 0), 3.2, block(Blocks.f_50450_), block(Blocks.f_50701_), 12);
                            after(level, 14, () -> {
                                emit(level, ParticleTypes.f_123812_, hit.f_82479_, hit.f_82480_ + 1, hit.f_82481_, 1, 0.5, 0.3, 0.5, 0);
                                emit(level, ParticleTypes.f_123756_, hit.f_82479_, hit.f_82480_ + 1, hit.f_82481_, 30, 1.5, 0.6, 1.5, 0);
                                sound(level, hit, SoundEvents.f_11913_, 3.0f, 0.7f);
                                ScreenFx.impact(level, hit, 10, 0.7f);
                                blast(level, boss, hit, 4.5, 14, 0.9);
                            });
                        });
                    }
                }
                // Anyone within 9 blocks (81 squared) of the aim is set alight for 10 seconds in
                // rage, 6 otherwise, on top of the pool's damage.
                for (ServerPlayer p : level.m_6907_()) {     // mise à feu des joueurs proches
                    if (p.m_20238_(aim) < 9 * 9 && !p.m_7500_() && !p.m_5833_()) {
                        p.m_20254_(rage ? 10 : 6);
                    }
                }
            });
        });
    }

    /** Yasakani : une pluie de rayons de lumière s'abat autour de la cible. */
    public static void yasakani(ServerLevel level, Mob boss, LivingEntity target, boolean rage) {
        // The lock covers the 24-tick charge, one shot every 2 ticks and 20 ticks of margin: 96
        // ticks in rage with 26 shots, 76 with 18.
        int shots = rage ? 26 : 18;
        if (!begin(level, boss, 24 + shots * 2 + 20)) {
            return;
        }
        announce(level, boss, "yasakani", 0xF5E05A);
        windUp(boss, 24);
        sound(level, boss.m_20182_(), SoundEvents.f_11736_, 4.0f, 1.6f);
        converge(level, boss, 24, LIGHT, GOLD, ParticleTypes.f_123810_);
        after(level, 24, () -> strike(boss));
        var r = level.f_46441_;
        for (int i = 0; i < shots; i++) {
            after(level, 24 + i * 2, () -> {
                if (!boss.m_6084_()) {
                    return;
                }
                // Each ray starts above the boss's head, 5 to 8 blocks higher, within ±2 blocks
                // horizontally.
                Vec3 from = boss.m_20182_().m_82520_((r.m_188500_() - 0.5) * 4,
                        boss.m_20206_() + 5 + r.m_188500_() * 3, (r.m_188500_() - 0.5) * 4);
                // The target is read again for every shot, so the volley follows a moving target.
                // Hits land within ±3.5 blocks of it.
                Vec3 targetPos = target != null && target.m_6084_() ? target.m_20182_() : boss.m_20182_().m_82549_(
                        Vec3.m_82498_(0, boss.m_146908_()).m_82490_(12));
                Vec3 hit = targetPos.m_82520_((r.m_188500_() - 0.5) * 7, 0.2, (r.m_188500_() - 0.5) * 7);
                // About 1.5 trail points per block, with at least 6; the loop includes both ends.
                int steps = Math.max(6, (int) (from.m_82554_(hit) * 1.5));
                for (int k = 0; k <= steps; k++) {
                    Vec3 p = from.m_165921_(hit, k / (double) steps);
                    emit(level, ParticleTypes.f_123810_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
                    emit(level, LIGHT, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.04, 0.04, 0.04, 0);
                }
                emit(level, ParticleTypes.f_123747_, hit.f_82479_, hit.f_82480_ + 0.5, hit.f_82481_, 1, 0, 0, 0, 0);
                emit(level, ParticleTypes.f_123813_, hit.f_82479_, hit.f_82480_ + 0.5, hit.f_82481_, 2, 0.3, 0.2, 0.3, 0);
                emit(level, debris(level, hit), hit.f_82479_, hit.f_82480_ + 0.3, hit.f_82481_, 24, 0.5, 0.2, 0.5, 0.4);
                sound(level, hit, SoundEvents.f_11928_, 2.5f, 1.7f);
                for (ServerPlayer p : level.m_6907_()) {
                    // The limit compares a squared distance, so a shot hurts players within about
                    // 2.55 blocks (the square root of 6.5).
                    if (p.m_20238_(hit) < 6.5 && !p.m_7500_() && !p.m_5833_()) {
                        p.m_6469_(level.m_269111_().m_269333_(boss), rage ? 7 : 5);
                        ScreenFx.flash(p, 0xFFF6B0, 0.5f, 5);
                        ScreenFx.shake(p, 1.2f, 6);
                    }
                }
            });
        }
    }

    /** Ice Age : un front de glace s'élargit autour du capitaine et gèle ceux qu'il atteint. */
    public static void iceAge(ServerLevel level, Mob boss, LivingEntity target, boolean rage) {
        // Lock of 70 ticks: the 30-tick charge plus the 14-tick spreading front and margin.
        int charge = 30;
        if (!begin(level, boss, charge + 40)) {
            return;
        }
        announce(level, boss, "ice_age", 0x8FD8FF);
        windUp(boss, charge);
        sound(level, boss.m_20182_(), SoundEvents.f_144204_, 4.0f, 0.5f);
        converge(level, boss, charge, ICE, new DustParticleOptions(new Vector3f(0.4f, 0.6f, 1.0f), 1.2f), ParticleTypes.f_175821_);
        after(level, charge, () -> {
            if (!boss.m_6084_()) {
                return;
            }
            strike(boss);
            Vec3 center = boss.m_20182_();
            // The front reaches 18 blocks in rage and 14 otherwise. Its 14 rings grow from radius
            // 1 to 1 + reach, one per tick, so with reach 14 each step adds about 1.08 blocks.
            double reach = rage ? 18 : 14;
            sound(level, center, SoundEvents.f_11983_, 5.0f, 0.5f);
            sound(level, center, SoundEvents.f_144205_, 4.0f, 0.6f);
            ScreenFx.wave(level, center.m_82520_(0, 0.4, 0), (float) reach + 4, 26, 1);
            screens(level, center, 40, 0xCFEFFF, 0.8f);
            int steps = 14;
            // Le front de froid s'élargit ; ceux qu'il atteint sont gelés sur place.
            boolean[] caught = new boolean[1];
            for (int i = 0; i < steps; i++) {
                double radius = 1 + reach * i / (double) (steps - 1);
                after(level, i, () -> {
                    int count = (int) Math.max(16, radius * 6);
                    ring(level, center.m_82520_(0, 0.2, 0), radius, ICE, count, 0);
                    ring(level, center.m_82520_(0, 0.9, 0), radius, ParticleTypes.f_175821_, count, 0.02);
                    ring(level, center.m_82520_(0, 0.3, 0), radius, new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50354_.m_49966_()),
                            count / 2, 0.3);
                    for (ServerPlayer p : level.m_6907_()) {
                        double d = Math.sqrt(p.m_20238_(center));
                        // A player is caught when within 1.3 of the current ring radius and within
                        // 4 blocks vertically. That band is 2.6 wide while rings advance about
                        // 1.08 to 1.38 per tick, so one player can fall in the band on more than
                        // one step.
                        if (Math.abs(d - radius) < 1.3 && Math.abs(p.m_20186_() - center.f_82480_) < 4
                                && !p.m_7500_() && !p.m_5833_()) {
                            p.m_6469_(level.m_269111_().m_269109_(), rage ? 16 : 12);
                            // m_146917_ gets at least 320, and a larger current m_146888_() value
                            // is kept rather than lowered.
                            p.m_146917_(Math.max(p.m_146888_(), 320));
                            p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 70, 4));
                            p.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 70, 2));
                            emit(level, ICE, p.m_20182_().m_82520_(0, 1, 0), 40, 0.5, 0);
                            caught[0] = true;
                        }
                    }
                });
            }
        });
    }

    /** Météore : un amas de roches descend du ciel sur le point marqué, puis l'impact. */
    public static void meteor(ServerLevel level, Mob boss, LivingEntity target, boolean rage) {
        // Lock of 96 ticks: 56 of fall plus 40 for the impact. Charge visuals and windUp take only
        // the first 24, when the strike animation also plays.
        int fall = 56;
        if (!begin(level, boss, fall + 40)) {
            return;
        }
        announce(level, boss, "meteor", 0x9A5AD8);
        windUp(boss, 24);
        // The mark is fixed at cast time, on the target's feet or 14 blocks ahead; a target that
        // moves away afterwards is not followed.
        Vec3 mark = target != null && target.m_6084_() ? target.m_20182_() : boss.m_20182_().m_82549_(
                Vec3.m_82498_(0, boss.m_146908_()).m_82490_(14));
        Vec3 sky = mark.m_82520_(-26, 58, 15);
        sound(level, boss.m_20182_(), SoundEvents.f_11739_, 4.0f, 0.5f);
        sound(level, mark, SoundEvents.f_11886_, 3.0f, 0.5f);
        converge(level, boss, 24, HAKI_PURPLE, HAKI_BLACK, ParticleTypes.f_123789_);
        // L'amas : un noyau et cinq blocs qui descendent ensemble et arrivent au même instant.
        Vec3 above = sky.m_82546_(mark);
        Vec3 rest = new Vec3(0, 0.5, 0);
        prop(level, mark, block(Blocks.f_50450_), 9.0, above, rest, fall, 2);                       // le noyau
        prop(level, mark, block(Blocks.f_50730_), 6.0, above.m_82520_(3.5, 2.5, 1.0), rest.m_82520_(3.5, 2.5, 1.0), fall, 2);
        prop(level, mark, block(Blocks.f_50730_), 5.0, above.m_82520_(-3.0, 4.0, -2.5), rest.m_82520_(-3.0, 4.0, -2.5), fall, 2);
        prop(level, mark, block(Blocks.f_50080_), 5.5, above.m_82520_(0.5, 5.0, 3.5), rest.m_82520_(0.5, 5.0, 3.5), fall, 2);
        prop(level, mark, block(Blocks.f_50701_), 4.0, above.m_82520_(-2.0, -1.0, 2.0), rest.m_82520_(-2.0, -1.0, 2.0), fall, 2);
        prop(level, mark, block(Blocks.f_50450_), 4.5, above.m_82520_(2.0, 6.5, -3.0), rest.m_82520_(2.0, 6.5, -3.0), fall, 2);
        // Balisage au sol du point d'impact, et traînée qui suit la descente.
        for (int t = 0; t < fall; t += 2) {
            double k = t / (double) fall;
            after(level, t, () -> {
                ring(level, mark.m_82520_(0, 0.2, 0), 7, HAKI_PURPLE, 36, 0);
                ring(level, mark.m_82520_(0, 0.2, 0), 7 * (1 - k), ParticleTypes.f_123789_, 16, 0);
                Vec3 rock = sky.m_165921_(mark, k);
                emit(level, new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50450_.m_49966_()),
                        rock, 70, 1.6, 0.05);
                emit(level, ParticleTypes.f_123744_, rock, 50, 1.5, 0.02);
                emit(level, ParticleTypes.f_123756_, rock, 12, 1.2, 0.0);
                emit(level, ParticleTypes.f_123755_, rock.m_82520_(-1, 3, 0.6), 20, 1.4, 0.02);
            });
        }
        after(level, 24, () -> strike(boss));
        // Impact at tick 56, when the cluster's tween is set to end two ticks later; the props are
        // then removed at tick 60.
        after(level, fall, () -> {
            emit(level, ParticleTypes.f_123812_, mark.f_82479_, mark.f_82480_ + 1, mark.f_82481_, 6, 2.5, 1.0, 2.5, 0);
            emit(level, ParticleTypes.f_123747_, mark.f_82479_, mark.f_82480_ + 2, mark.f_82481_, 2, 0, 0, 0, 0);
            emit(level, ParticleTypes.f_123756_, mark.f_82479_, mark.f_82480_ + 1, mark.f_82481_, 80, 3.0, 1.0, 3.0, 0);
            emit(level, debris(level, mark), mark.f_82479_, mark.f_82480_ + 0.5, mark.f_82481_, 300, 3.0, 0.8, 3.0, 1.4);
            sound(level, mark, SoundEvents.f_11913_, 6.0f, 0.4f);
            sound(level, mark, SoundEvents.f_11892_, 5.0f, 0.5f);
            sound(level, mark, SoundEvents.f_12090_, 4.0f, 0.5f);
            ScreenFx.wave(level, mark.m_82520_(0, 0.5, 0), 26, 24, 1);
            ScreenFx.wave(level, mark.m_82520_(0, 1.0, 0), 16, 30, 0);
            screens(level, mark, 44, 0xFFB060, 1.0f);
            shockRings(level, mark, 15, HAKI_PURPLE, ParticleTypes.f_123744_);
            blast(level, boss, mark, 11, rage ? 32 : 25, 2.4);
            debrisBurst(level, mark, 26, 16, block(Blocks.f_50730_));
            debrisBurst(level, mark, 10, 9, block(Blocks.f_50450_));
            pool(level, boss, mark, 5.5, 6, block(Blocks.f_50450_));
            // Follow-up particles 8 ticks after the impact.
            after(level, 8, () -> emit(level, ParticleTypes.f_123778_, mark.f_82479_, mark.f_82480_ + 1.0, mark.f_82481_, 40, 2.5, 0.5, 2.5, 0.03));
        });
    }

    /** Onde du Bouddha : une onde d'or s'élargit devant le capitaine et projette les joueurs. */
    public static void buddhaWave(ServerLevel level, Mob boss, LivingEntity target, boolean rage) {
        // Lock of 62 ticks: 26 of charge and 36 for the wave, which itself spans only 8 ticks.
        int charge = 26;
        if (!begin(level, boss, charge + 36)) {
            return;
        }
        announce(level, boss, "buddha_wave", 0xF2C744);
        windUp(boss, charge);
        sound(level, boss.m_20182_(), SoundEvents.f_11700_, 4.0f, 0.6f);
        converge(level, boss, charge, GOLD, LIGHT, ParticleTypes.f_175828_);
        after(level, charge, () -> {
            if (!boss.m_6084_()) {
                return;
            }
            strike(boss);
            Vec3 from = fist(boss);
            // With a live target the wave goes straight towards it, with the vertical part zeroed
            // before normalising; otherwise it follows the boss's yaw.
            Vec3 dir = target != null && target.m_6084_()
                    ? target.m_20182_().m_82546_(boss.m_20182_()).m_82542_(1, 0, 1).m_82541_()
                    : Vec3.m_82498_(0, boss.m_146908_());
            sound(level, from, SoundEvents.f_11699_, 5.0f, 0.5f);
            sound(level, from, SoundEvents.f_215771_, 4.0f, 0.9f);
            // L'onde avance case par case en s'élargissant ; ce qu'elle touche est projeté.
            ScreenFx.wave(level, from, 22, 22, 2);
            screens(level, from, 36, 0xFFE9A0, 0.8f);
            // Sixteen wave points, one block apart, laid two per tick (ticks 0 to 8). Width grows
            // from 0.88 at the first point to 5.08 at the last.
            for (int i = 1; i <= 16; i++) {
                Vec3 p = from.m_82549_(dir.m_82490_(i));
                double width = 0.6 + i * 0.28;
                after(level, i / 2, () -> {
                    emit(level, GOLD, p, (int) (20 + width * 14), width, 0);
                    emit(level, ParticleTypes.f_235902_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
                    emit(level, debris(level, p), p.f_82479_, p.f_82480_ - 0.8, p.f_82481_, 14, width, 0.2, width, 0.5);
                    for (ServerPlayer pl : level.m_6907_()) {
                        // A player is hit when within width + 1.4 of the point and f_19802_ is not
                        // above zero. They are thrown 2.6 along the wave's direction and 0.7
                        // upward.
                        if (pl.m_20238_(p) < (width + 1.4) * (width + 1.4) && pl.f_19802_ <= 0
                                && !pl.m_7500_() && !pl.m_5833_()) {
                            pl.m_6469_(level.m_269111_().m_269333_(boss), rage ? 24 : 18);
                            pl.m_5997_(dir.f_82479_ * 2.6, 0.7, dir.f_82481_ * 2.6);
                            pl.f_19864_ = true;
                        }
                    }
                });
            }
        });
    }

    /**
     * Kurouzu : un vortex sombre se forme autour du capitaine et attire les joueurs proches ;
     * puis « Kaishin » libère l'énergie en éclairs et en ondes de choc, suivies de répliques.
     */
    public static void darkQuake(ServerLevel level, Mob boss, LivingEntity target, boolean rage) {
        // Lock of 100 ticks: 40 of pull, the Kaishin strike at 54, and aftershocks reaching 54 +
        // 56 = 110, which run past the lock.
        int pull = 40;
        if (!begin(level, boss, pull + 60)) {
            return;
        }
        announce(level, boss, "kurouzu", 0x5A2A8A);
        // The boss is held for pull + 14 = 54 ticks, so it stays in place through the Kaishin
        // announcement until the strike.
        windUp(boss, pull + 14);
        sound(level, boss.m_20182_(), SoundEvents.f_12286_, 4.0f, 0.5f);
        sound(level, boss.m_20182_(), SoundEvents.f_215772_, 3.0f, 0.5f);
        // Le cœur sombre : un bloc qui grossit devant le capitaine pendant l'aspiration.
        DustParticleOptions dark = new DustParticleOptions(new Vector3f(0.02f, 0.0f, 0.04f), 2.2f);
        Vec3 heart = boss.m_20182_().m_82520_(0, boss.m_20206_() * 0.6, 0);
        // The dark core prop grows from 0.6 to 5 blocks and sinks from -0.3 to -2.5 over the
        // 40-tick pull, then holds 10 ticks.
        prop(level, heart, block(Blocks.f_50505_), 0.6, 0.6, 5.0, 5.0, new Vec3(0, -0.3, 0), new Vec3(0, -2.5, 0), pull, 10);
        // Phase d'aspiration : les rubans tournent, les joueurs sont attirés.
        for (int t = 0; t < pull; t += 2) {
            int at = t;
            after(level, t, () -> {
                if (!boss.m_6084_()) {
                    return;
                }
                Vec3 core = boss.m_20182_().m_82520_(0, boss.m_20206_() * 0.6, 0);
                for (int k = 0; k < 10; k++) {           // les rubans qui s'enroulent vers le cœur
                    // Ten ribbons spin by 0.5 rad per tick. Their distance restarts every 20
                    // ticks: d = 14 × (1 - (at % 20) / 20) + 1 goes from 15 at at = 0 down to 2.4
                    // at at = 18.
                    double a = at * 0.5 + Math.PI * 2 * k / 10;
                    double d = 14 * (1 - (at % 20) / 20.0) + 1;
                    emit(level, dark, core.f_82479_ + Math.cos(a) * d, core.f_82480_ + Math.sin(a * 0.7) * 2,
                            core.f_82481_ + Math.sin(a) * d, 2, 0.1, 0.1, 0.1, 0);
                }
                emit(level, ParticleTypes.f_123765_, core, 12, 1.5, 0);
                emit(level, ParticleTypes.f_123755_, core, 8, 2.5, 0.01);
                for (ServerPlayer p : level.m_6907_()) {
                    double distance = Math.sqrt(p.m_20280_(boss));
                    // Players 2.5 to 22 blocks from the boss get a small pull towards the core
                    // each step (0.32 horizontally, 0.04 up). Those closer than 2.5 are left
                    // alone, so no one is dragged into the core.
                    if (distance < 22 && distance > 2.5 && !p.m_7500_() && !p.m_5833_()) {
                        Vec3 to = core.m_82546_(p.m_20182_()).m_82541_();
                        p.m_5997_(to.f_82479_ * 0.32, 0.04, to.f_82481_ * 0.32);
                        p.f_19864_ = true;
                        // Every 10 ticks (at = 0, 10, 20, 30) the pulled players also get a
                        // vignette and a 40-tick effect.
                        if (at % 10 == 0) {
                            ScreenFx.vignette(p, 0.9f, 14);
                            p.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 40, 0, true, false));
                        }
                    }
                }
            });
        }
        // Annonce de « Kaishin », puis le choc libère l'énergie.
        after(level, pull, () -> {
            if (boss.m_6084_()) {
                announce(level, boss, "kaishin", 0xE8F4FF);
                sound(level, boss.m_20182_(), SoundEvents.f_11983_, 5.0f, 0.4f);
            }
        });
        after(level, pull + 14, () -> {
            if (!boss.m_6084_()) {
                return;
            }
            strike(boss);
            // The Kaishin burst centres on the fist, but the rings, debris, blast and aftershocks
            // use the boss's feet.
            Vec3 center = fist(boss);
            // Kaishin : éclairs blancs en étoile autour du poing.
            var random = level.f_46441_;
            DustParticleOptions crack = new DustParticleOptions(new Vector3f(0.95f, 0.98f, 1.0f), 1.8f);
            // Sixteen arcs 22.5° apart, 8 to 18 blocks out and from 3.15 below to 5.85 above the
            // fist.
            for (int k = 0; k < 16; k++) {
                double a = Math.PI * 2 * k / 16.0;
                Vec3 end = center.m_82520_(Math.cos(a) * (8 + random.m_188500_() * 10),
                        (random.m_188500_() - 0.35) * 9, Math.sin(a) * (8 + random.m_188500_() * 10));
                arc(level, center, end, crack, ICE);
            }
            emit(level, ParticleTypes.f_123747_, center.f_82479_, center.f_82480_, center.f_82481_, 3, 0.5, 0.5, 0.5, 0);
            emit(level, ParticleTypes.f_235902_, center.f_82479_, center.f_82480_, center.f_82481_, 4, 1.5, 0.5, 1.5, 0);
            sound(level, center, SoundEvents.f_215771_, 6.0f, 0.4f);
            sound(level, center, SoundEvents.f_11913_, 6.0f, 0.4f);
            sound(level, center, SoundEvents.f_11983_, 6.0f, 0.3f);
            sound(level, center, SoundEvents.f_12090_, 5.0f, 0.4f);
            ScreenFx.wave(level, center, 34, 30, 1);
            ScreenFx.wave(level, center.m_82520_(0, 0.6, 0), 24, 40, 0);
            screens(level, center, 56, 0xFFFFFF, 1.0f);
            Vec3 ground = boss.m_20182_();
            shockRings(level, ground, 24, crack, HAKI_BLACK);
            debrisBurst(level, ground, 30, 20, debris(level, ground).m_123642_());
            // Widest blast of all the techniques: reach 22, peak 40 in rage or 30 otherwise, push
            // 3.2.
            blast(level, boss, ground, 22, rage ? 40 : 30, 3.2);
            // Les répliques : secousses, grondement et gravats pendant trois secondes.
            for (int t = 8; t <= 60; t += 8) {
                after(level, t, () -> {
                    for (ServerPlayer p : level.m_6907_()) {
                        if (p.m_20238_(ground) < 40 * 40) {
                            ScreenFx.shake(p, 2f, 10);
                        }
                    }
                    sound(level, ground, SoundEvents.f_11913_, 2.0f, 0.5f);
                    emit(level, debris(level, ground), ground.f_82479_, ground.f_82480_ + 0.3, ground.f_82481_, 60, 8.0, 0.2, 8.0, 0.6);
                });
            }
        });
    }

    // ===== Haki des rois et impacts =====

    /**
     * Haki des rois : carte d'annonce, ralentissement et obscurité pour les joueurs proches,
     * éclairs et anneaux de Haki autour du capitaine pendant trois secondes.
     */
    public static void conqueror(ServerLevel level, LivingEntity boss) {
        // The particle point is taken now, so the final puff at the end appears where the boss
        // stood at cast time.
        Vec3 at = boss.m_20182_().m_82520_(0, boss.m_20206_() * 0.5, 0);
        // The flag passed on is m_21233_() of 900 or more, a higher bar than the 500 used
        // elsewhere in this class.
        Techniques.conqueror(level, boss, boss.m_21233_() >= 900);
        for (ServerPlayer p : level.m_6907_()) {
            if (p.m_20280_(boss) < 40 * 40) {
                ScreenFx.card(p, Component.m_237115_("roadtolaughtale.move.conqueror"),
                        boss.m_5446_(), 0x7A0010, 60);
                // Every player within 40 blocks gets the card, but only those within 20 who pass
                // both checks also get the two effects.
                if (!p.m_7500_() && !p.m_5833_() && p.m_20280_(boss) < 20 * 20) {
                    p.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 2));
                    p.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 50, 0, true, false));
                }
            }
        }
        var r = level.f_46441_;
        // Twenty steps every 3 ticks over 60 ticks, each with three random arcs 3 to 12 blocks
        // out.
        for (int t = 0; t < 60; t += 3) {
            after(level, t, () -> {
                if (!boss.m_6084_()) {
                    return;
                }
                Vec3 core = boss.m_20182_().m_82520_(0, boss.m_20206_() * 0.5, 0);
                for (int k = 0; k < 3; k++) {
                    double a = r.m_188500_() * Math.PI * 2;
                    double d = 3.0 + r.m_188500_() * 9;
                    arc(level, core, core.m_82520_(Math.cos(a) * d, (r.m_188500_() - 0.3) * 7,
                            Math.sin(a) * d), HAKI_BLACK, HAKI_RED);
                }
                // Anneau de Haki dont le rayon varie avec le temps de jeu.
                ring(level, boss.m_20182_().m_82520_(0, 0.2, 0), 2.0 + (level.m_46467_() % 12), HAKI_RED, 30, 0);
            });
        }
        // Pulses at ticks 0, 20 and 40, on the boss's position at each pulse.
        for (int t = 0; t < 60; t += 20) {
            after(level, t, () -> {
                ScreenFx.wave(level, boss.m_20182_().m_82520_(0, 1.0, 0), 20, 26, 0);
                sound(level, boss.m_20182_(), SoundEvents.f_12090_, 3.0f, 0.5f);
                sound(level, boss.m_20182_(), SoundEvents.f_215771_, 3.0f, 0.5f);
            });
        }
        emit(level, ParticleTypes.f_123813_, at, 6, 1.0, 0);
    }

    /** Impact des coups portés par un capitaine, et parade de Haki des capitaines puissants. */
    @SuppressWarnings("unused")
    @SubscribeEvent
    public static void onHurt(LivingHurtEvent event) {
        // Only server-side, positive damage is handled. The two branches are exclusive: a captain
        // dealing the blow, or a strong captain receiving a player's blow.
        LivingEntity victim = event.getEntity();
        if (!(victim.m_9236_() instanceof ServerLevel level) || event.getAmount() <= 0) {
            return;
        }
        if (event.getSource().m_7639_() instanceof CaptainEntity captain && captain != victim) {
            // The limiter also gates the melee technique, so a hit within 5 ticks of this
            // captain's last recorded spark starts nothing and shows nothing.
            if (!ready(level, captain)) {
                return;
            }
            // Hors technique en cours, la frappe déclenche une technique de mêlée.
            if (!busy(captain)) {
                // The melee technique is chosen from the captain's variant id. While a named
                // technique holds the busy lock, hits still show sparks but start nothing new.
                Techniques.melee(level, captain, victim, captain.getVariant().getId());
            }
            Vec3 at = victim.m_20182_().m_82520_(0, victim.m_20206_() * 0.6, 0);
            boolean strong = captain.m_21233_() >= 500;
            // These calls use level.m_8767_ directly rather than emit, so the 96-block check and
            // per-player sending of this class do not apply.
            level.m_8767_(ParticleTypes.f_123797_, at.f_82479_, at.f_82480_, at.f_82481_, 14, 0.3, 0.3, 0.3, 0.5);
            level.m_8767_(ParticleTypes.f_123766_, at.f_82479_, at.f_82480_, at.f_82481_, 1, 0, 0, 0, 0);
            level.m_8767_(strong ? HAKI_RED : new DustParticleOptions(new Vector3f(1f, 0.9f, 0.6f), 1f),
                    at.f_82479_, at.f_82480_, at.f_82481_, strong ? 24 : 10, 0.4, 0.4, 0.4, 0);
            if (strong) {   // les coups des capitaines puissants arrachent un éclat d'obscurité
                level.m_8767_(HAKI_BLACK, at.f_82479_, at.f_82480_, at.f_82481_, 16, 0.5, 0.5, 0.5, 0);
                level.m_8767_(ParticleTypes.f_175830_, at.f_82479_, at.f_82480_, at.f_82481_, 10, 0.4, 0.4, 0.4, 0.4);
                level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12521_, SoundSource.HOSTILE, 0.5f, 1.6f);
            }
            level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12313_, SoundSource.HOSTILE, 1.2f, 0.7f);
            if (victim instanceof ServerPlayer player) {       // secousse proportionnelle aux dégâts, flash sur les gros coups
                // Shake grows with damage and is capped: 10 damage gives 0.5 + 0.9 = 1.4, and the
                // 2.4 cap is reached at about 21 damage. Punch is 3% of that weight, and a flash
                // is added from 12 damage up.
                float weight = Math.min(2.4f, 0.5f + event.getAmount() * 0.09f);
                ScreenFx.shake(player, weight, 8);
                ScreenFx.punch(player, 0.03f * weight, 6);
                if (event.getAmount() >= 12) {
                    ScreenFx.flash(player, strong ? 0x7A0010 : 0xFFFFFF, 0.25f, 5);
                }
            }
        } else if (victim instanceof CaptainEntity captain && captain.m_21233_() >= 500
                && event.getSource().m_7639_() instanceof ServerPlayer && ready(level, captain)) {
            // Coup de joueur sur un capitaine puissant : son Haki encaisse.
            Vec3 at = captain.m_20182_().m_82520_(0, captain.m_20206_() * 0.6, 0);
            // Uses the same spark limiter as the attacking branch, because both read TAG_SPARK on
            // the captain. A captain that both hits and gets hit shows at most one effect every 5
            // ticks.
            level.m_8767_(HAKI_BLACK, at.f_82479_, at.f_82480_, at.f_82481_, 18, 0.5, 0.6, 0.5, 0);
            level.m_8767_(HAKI_PURPLE, at.f_82479_, at.f_82480_, at.f_82481_, 8, 0.5, 0.6, 0.5, 0);
            level.m_8767_(ParticleTypes.f_123808_, at.f_82479_, at.f_82480_, at.f_82481_, 10, 0.4, 0.4, 0.4, 0.3);
            level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11669_, SoundSource.HOSTILE, 0.35f, 1.7f);
        }
    }

    /** Limiteur d'étincelles : au plus un effet d'impact par capitaine toutes les 5 ticks. */
    private static boolean ready(ServerLevel level, LivingEntity captain) {
        // With the last spark at tick 100, a call at 103 returns false and changes nothing, while
        // a call at 105 returns true and stores 105. The absolute value also blocks a stored time
        // that lies within 5 ticks ahead of now.
        long now = level.m_46467_();
        if (Math.abs(now - captain.getPersistentData().m_128454_(TAG_SPARK)) < 5) {
            return false;
        }
        captain.getPersistentData().m_128356_(TAG_SPARK, now);
        return true;
    }

    // ===== Mise K.O. =====

    /** La créature est-elle assommée ? */
    public static boolean out(LivingEntity entity) {
        // Only checks that the key exists, not its deadline, so an entity counts as out until
        // onLivingTick removes the key.
        return entity.getPersistentData().m_128441_(TAG_KO);
    }

    /**
     * Assomme les créatures vivantes ordinaires dans la sphère (hors joueurs, capitaines,
     * supports d'armure et créatures robustes) pendant environ {@code ticks}. Renvoie le
     * nombre de créatures assommées.
     */
    public static int faint(ServerLevel level, Vec3 center, double radius, int ticks) {
        // The box reaches radius sideways and 8 blocks up and down. The later squared-distance
        // test trims it to a sphere, so the vertical reach is the smaller of 8 and radius.
        int count = 0;
        AABB box = new AABB(center.f_82479_ - radius, center.f_82480_ - 8, center.f_82481_ - radius,
                center.f_82479_ + radius, center.f_82480_ + 8, center.f_82481_ + radius);
        for (var entity : level.m_6443_(LivingEntity.class, box, LivingEntity::m_6084_)) {
            // Skips players, captains, armour stands, anything with m_21233_() above 60, and
            // anything already knocked out, so a second faint never lengthens an existing
            // knock-out.
            if (entity instanceof Player
                    || entity instanceof CaptainEntity
                    || entity instanceof ArmorStand
                    || entity.m_21233_() > 60
                    || entity.getPersistentData().m_128441_(TAG_KO)
                    || entity.m_20238_(center) > radius * radius) {
                continue;
            }
            // Each creature stays down for ticks plus 0 to 39 extra, so a group does not all get
            // up on the same tick.
            knock(level, entity, ticks + level.f_46441_.m_188503_(40));
            count++;
        }
        // One sound for the whole group, and none when nobody was affected.
        if (count > 0) {
            level.m_6263_(null, center.f_82479_, center.f_82480_, center.f_82481_, SoundEvents.f_12276_,
                    SoundSource.HOSTILE, 1.6f, 0.6f);
        }
        return count;
    }

    /**
     * Public entry for a single target; unlike faint, it does not check an existing knock-out, so
     * calling it again overwrites the end tick and the recorded AI flag.
     */
    public static void knock(ServerLevel level, LivingEntity entity, int ticks) {
        CompoundTag data = entity.getPersistentData();
        // Stores an absolute end tick, which onLivingTick compares against the clock of the level
        // the entity is in.
        data.m_128356_(TAG_KO, level.m_46467_() + ticks);
        if (entity instanceof Mob mob) {
            // The negation of m_21525_() is stored so that onLivingTick calls m_21557_(false) only
            // when this knock-out was what switched it on.
            data.m_128379_(TAG_KO_AI, !mob.m_21525_());
            mob.m_6710_(null);
            mob.m_21573_().m_26573_();
            mob.m_21557_(true);
        }
        // Townsfolk use their own action 5, lasting 40 ticks more than the knock-out; every other
        // creature is posed SLEEPING instead.
        if (entity instanceof TownsfolkEntity villager) {
            villager.setAction(5, ticks + 40);
        } else {
            entity.m_20124_(Pose.SLEEPING);
        }
        // Horizontal motion is cleared, and vertical motion is kept only if it is downward, so a
        // creature knocked out mid-jump falls rather than rising.
        entity.m_20334_(0, Math.min(0, entity.m_20184_().f_82480_), 0);
        level.m_8767_(HAKI_BLACK, entity.m_20185_(), entity.m_20186_() + entity.m_20206_(), entity.m_20189_(),
                8, 0.3, 0.2, 0.3, 0);
        level.m_8767_(ParticleTypes.f_123796_, entity.m_20185_(), entity.m_20186_() + 0.2, entity.m_20189_(),
                5, 0.3, 0.05, 0.3, 0.02);
    }

    /** Pendant le K.O. : quelques particules ; à la fin, l'IA et la pose debout sont rendues. */
    @SuppressWarnings("unused")
    @SubscribeEvent
    public static void onLivingTick(LivingEvent.LivingTickEvent event) {
        LivingEntity entity = event.getEntity();
        CompoundTag data = entity.getPersistentData();
        // Cheap early exit for the vast majority of entities, which never carry the key;
        // non-server copies are never touched.
        if (!data.m_128441_(TAG_KO) || !(entity.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // The knock-out ends at its deadline, or early once m_6084_() is false, so no tags are
        // left on an entity that leaves the fight another way.
        if (level.m_46467_() >= data.m_128454_(TAG_KO) || !entity.m_6084_()) {
            // AI is restored only if knock recorded having switched it; the absent flag reads as
            // false for entities that never had it stored.
            if (entity instanceof Mob mob && data.m_128471_(TAG_KO_AI)) {
                mob.m_21557_(false);
            }
            data.m_128473_(TAG_KO);
            data.m_128473_(TAG_KO_AI);
            // Only a SLEEPING pose is reset, which leaves townsfolk, who took the action path
            // instead, to their own timer.
            if (entity.m_217003_(Pose.SLEEPING)) {
                entity.m_20124_(Pose.STANDING);
            }
            return;
        }
        // Uses the entity's own tick counter, so several knocked-out creatures puff out of step
        // every 12 ticks.
        if (entity.f_19797_ % 12 == 0) {
            level.m_8767_(ParticleTypes.f_123808_, entity.m_20185_(), entity.m_20186_() + 0.9,
                    entity.m_20189_(), 3, 0.3, 0.1, 0.3, 0.02);
        }
    }
}
