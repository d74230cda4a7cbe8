/*
 * Drives a mob's timed attack: a 13-tick countdown whose server side plays a sound and runs a
 * pending impact at tick 6, and whose client side draws particle trails that depend on the attack
 * Style. start arms the countdown and broadcasts EVENT for the owner; receiveEvent restarts the
 * same countdown without an impact, so the receiving side only plays visuals. tick must be called
 * once per game tick with the current style, and hit adds impact particles and sound on the target
 * afterwards.
 */
package xyz.sysaro.roadtolaughtale.entities;

import java.util.function.Consumer;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

final class CombatAttack {
    enum Style {
        ROGER, RAYLEIGH, GABAN, PIRATE, GUARDIAN, MINK, COMMANDER, SAMURAI, GIANT;

        /**
         * Heavy styles get a ground ring in place of the blade arc, lower pitched sounds and a
         * different hit particle.
         */
        boolean heavy() {
            return this == GUARDIAN || this == GIANT;
        }
    }

    static final byte EVENT = 4;
    static final int DURATION = 13;
    static final int HIT_TICK = 6;

    private final Mob owner;
    /**
     * Ticks left in the current attack; 0 means idle.
     */
    private int remaining;
    /**
     * Pending server action, run at most once and cleared when the owner dies or the hit tick
     * passes.
     */
    private Runnable impact;

    CombatAttack(final Mob owner) {
        this.owner = owner;
    }

    boolean isActive() {
        return remaining > 0;
    }

    boolean start(final Runnable impact) {
        // Starting is refused on the client side, for a dead owner, or while an attack is still
        // running, so a new attack cannot cut one short.
        if (owner.m_9236_().f_46443_ || !owner.m_6084_() || isActive()) return false;
        this.impact = impact;
        remaining = DURATION;
        owner.m_9236_().m_7605_(owner, EVENT);
        return true;
    }

    boolean melee(final Entity target, final Consumer<Entity> hit) {
        return start(() -> {
            // Reach is checked at the hit tick, not at the start, so a target that stepped away in
            // the meantime is missed. With owner and target width 0.6, reach is 1.2 and the limit
            // is 1.44 + 0.6 = 2.04 squared, about 1.43 blocks between positions.
            double reach = owner.m_20205_() * 2.0;
            if (target.m_6084_()
                    && target.m_9236_() == owner.m_9236_()
                    && owner.m_20280_(target) <= reach * reach + target.m_20205_()
                    && owner.m_21574_().m_148306_(target)
            ) hit.accept(target);
        });
    }

    void receiveEvent() {
        remaining = DURATION;
    }

    void tick(final Style style) {
        // A dead owner drops both timer and impact, so a dying mob never lands its pending hit.
        if (!owner.m_6084_()) {
            remaining = 0;
            impact = null;
            return;
        }
        if (!isActive()) return;
        // The countdown is decremented before use: the first tick gives remaining 12 and elapsed
        // 1, the last gives elapsed 13, and HIT_TICK 6 falls on the sixth tick after start.
        int elapsed = DURATION - --remaining;
        if (owner.m_9236_().f_46443_) {
            trail(style, elapsed);
            return;
        }
        // Everything after this runs once per attack on the server, at HIT_TICK.
        if (elapsed != HIT_TICK) return;
        owner.m_9236_().m_5594_(
                null,
                owner.m_20183_(),
                style.heavy() ? SoundEvents.f_12057_ : SoundEvents.f_12317_,
                SoundSource.HOSTILE,
                style == Style.ROGER || style == Style.GIANT ? 1.2f : 0.8f,
                style.heavy() ? 0.65f : style == Style.RAYLEIGH || style == Style.SAMURAI ? 1.35f : 1.0f
        );
        // The field is cleared before running so the action cannot run twice, even if it starts
        // something that calls back into this attack.
        Runnable action = impact;
        impact = null;
        if (action != null) action.run();
    }

    private ParticleOptions dust(final Style style) {
        Vector3f color = switch (style) {
            case ROGER -> new Vector3f(0.85f, 0.04f, 0.12f);
            case RAYLEIGH -> new Vector3f(0.8f, 0.9f, 1.0f);
            case GABAN -> new Vector3f(1.0f, 0.65f, 0.18f);
            case GUARDIAN -> new Vector3f(0.22f, 0.85f, 0.88f);
            case PIRATE -> new Vector3f(0.7f, 0.75f, 0.8f);
            case MINK -> new Vector3f(0.45f, 0.8f, 1.0f);
            case COMMANDER -> new Vector3f(1.0f, 0.55f, 0.8f);
            case SAMURAI -> new Vector3f(0.9f, 0.1f, 0.1f);
            case GIANT -> new Vector3f(0.75f, 0.55f, 0.3f);
        };
        // ROGER's dust is larger at 1.25; every other style uses 0.9.
        return new DustParticleOptions(color, style == Style.ROGER ? 1.25f : 0.9f);
    }

    private void trail(final Style style, final int elapsed) {
        // Facing comes from the owner's rotation with zero pitch, so the trail stays horizontal;
        // right is that vector turned 90 degrees in the ground plane.
        Vec3 forward = Vec3.m_82498_(0.0f, owner.f_20883_);
        Vec3 right = new Vec3(forward.f_82481_, 0.0, -forward.f_82479_);
        Vec3 center = owner.m_20182_().m_82520_(0.0, owner.m_20206_() * 0.58, 0.0);

        // sweeping blade arc for light styles
        if (elapsed >= 3 && elapsed <= 7 && !style.heavy()) {
            int blades = style == Style.GABAN ? 2 : 1;
            for (int blade = 0; blade < blades; blade++) {
                for (int i = 0; i < 5; i++) {
                    // Over elapsed 3 to 7 the angle sweeps from -1.15 to about +1.15 radians, five
                    // points per tick; at elapsed 5 and i 0 it is exactly 0, which places the
                    // point 1.35 blocks straight ahead.
                    double angle = -1.15 + ((elapsed - 3 + i / 5.0) / 4.0) * 2.3;
                    // GABAN's second blade mirrors the first to the other side and both tilt more
                    // steeply in height (0.7 against 0.3).
                    double side = blade == 0 ? 1.0 : -1.0;
                    Vec3 point = center
                            .m_82549_(forward.m_82490_(Math.cos(angle) * 1.35))
                            .m_82549_(right.m_82490_(Math.sin(angle) * 1.35 * side))
                            .m_82520_(0.0, -Math.sin(angle) * (style == Style.GABAN ? 0.7 : 0.3), 0.0);
                    owner.m_9236_().m_7106_(dust(style), point.f_82479_, point.f_82480_, point.f_82481_, 0, 0, 0);
                    // ROGER adds a dark dust drifting upward at every other arc point.
                    if (style == Style.ROGER && i % 2 == 0) {
                        owner.m_9236_().m_7106_(
                                new DustParticleOptions(new Vector3f(0.06f, 0.02f, 0.04f), 0.8f),
                                point.f_82479_, point.f_82480_ + 0.12, point.f_82481_, 0, 0.015, 0
                        );
                    }
                }
            }
        }

        // expanding ground ring for heavy styles
        if (style.heavy() && elapsed >= 6 && elapsed <= 9) {
            Vec3 ground = owner.m_20182_().m_82549_(forward.m_82490_(0.9)).m_82520_(0.0, 0.08, 0.0);
            // The ring grows 0.45 blocks per tick, with radius 0.4, 0.85, 1.3 and 1.75 over
            // elapsed 6 to 9, doubled for GIANT, and is drawn with 16 points spaced π/8 apart.
            double radius = (0.4 + (elapsed - 6) * 0.45) * (style == Style.GIANT ? 2.0 : 1.0);
            for (int i = 0; i < 16; i++) {
                double angle = i * Math.PI / 8.0;
                owner.m_9236_().m_7106_(
                        dust(style),
                        ground.f_82479_ + Math.cos(angle) * radius,
                        ground.f_82480_,
                        ground.f_82481_ + Math.sin(angle) * radius,
                        0, 0.015, 0
                );
            }
            // The burst of block particles from the block under the owner coincides with the
            // server's hit tick; each particle gets random horizontal speed within ±0.1 and upward
            // speed 0.15.
            if (elapsed == HIT_TICK) {
                BlockState state = owner.m_9236_().m_8055_(owner.m_20183_().m_7495_());
                if (!state.m_60795_()) {
                    for (int i = 0; i < 12; i++) {
                        owner.m_9236_().m_7106_(
                                new BlockParticleOption(ParticleTypes.f_123794_, state),
                                ground.f_82479_, ground.f_82480_, ground.f_82481_,
                                (owner.m_217043_().m_188500_() - 0.5) * 0.2,
                                0.15,
                                (owner.m_217043_().m_188500_() - 0.5) * 0.2
                        );
                    }
                }
            }
        }
    }

    void hit(final Entity target, final Style style) {
        // Does nothing unless the owner's level is a ServerLevel, which then sends the particles
        // to clients.
        if (!(owner.m_9236_() instanceof ServerLevel server)) return;
        server.m_8767_(
                style.heavy() ? ParticleTypes.f_123797_ : ParticleTypes.f_123808_,
                target.m_20185_(),
                target.m_20186_() + target.m_20206_() * 0.5,
                target.m_20189_(),
                10, 0.2, 0.25, 0.2, 0.08
        );
        server.m_5594_(
                null,
                target.m_20183_(),
                style.heavy() ? SoundEvents.f_12442_ : SoundEvents.f_12316_,
                SoundSource.HOSTILE,
                0.75f,
                style.heavy() ? 0.65f : 1.0f
        );
    }
}
