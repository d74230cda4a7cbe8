/*
 * Defines a hostile stone guardian mob that guards an anchored home spot, wakes with a burst of
 * sound and particles once it has a live target, and goes dormant after a stretch without one.
 * Server ticks run the attack-animation countdown, the wake state and, once per 20 ticks, a leash
 * that walks or teleports it home. Melee hits add slowness plus effects picked by a synced variant
 * string, and the variant and home are kept in NBT across reloads. GeckoLib controllers read the
 * attack countdown, which the server starts and sends to clients as entity event 4. Dying runs its
 * own crumble sequence, a quest hook and extra drops.
 */
package xyz.sysaro.roadtolaughtale.entities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

import xyz.sysaro.roadtolaughtale.init.RTLItems;
import xyz.sysaro.roadtolaughtale.init.RTLSounds;
import xyz.sysaro.roadtolaughtale.quests.RTLQuestHooks;

/**
 * The awake flag, idle counter and wake-effect counter are plain fields that m_7380_ never writes,
 * so a reloaded guardian always starts dormant with no wake effects running.
 */
public class PoneglyphGuardianEntity extends Monster implements GeoEntity {
    // How far it is willing to roam from where it was anchored. When not fighting
    // and further than HOME_RADIUS + LEASH_SLACK away, it walks itself back home.
    private static final double HOME_RADIUS = 22.0;
    /**
     * The walk-home threshold is 22 + 8 = 30 blocks from the home centre: between 30 and 48 it
     * paths back only when not fighting, and past 48 it teleports even mid-fight.
     */
    private static final double LEASH_SLACK = 8.0;    // extra distance past HOME_RADIUS before it walks home
    private static final double LEASH_TELEPORT = 48.0; // safety net: never strand it far from home
    /**
     * Counted once per server tick with no live target, so awake turns false on the 201st
     * consecutive idle tick, about ten seconds at 20 ticks per second.
     */
    private static final int SLEEP_AFTER_TICKS = 200;
    /**
     * NBT key for a compound holding X, Y, Z and Radius; if it is absent on load, the home is left
     * unset and the leash does nothing.
     */
    private static final String TAG_HOME = "RTLHome";

    private static final DustParticleOptions WAKE_GLOW = new DustParticleOptions(new Vector3f(0.35f, 0.75f, 1.0f), 1.4f);
    private static final DustParticleOptions STONE_DUST = new DustParticleOptions(new Vector3f(0.55f, 0.52f, 0.48f), 1.8f);
    /**
     * Shared by the hit effects and the death sequence, so changing it changes both.
     */
    private static final BlockParticleOption STONE_DEBRIS = new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50069_.m_49966_());

    private boolean awake; // asleep/dormant until first provoked
    private int idleTicks;
    /**
     * Set to 30 on waking and counted down by tickWake, driving the rising glow.
     */
    private int wakeFxTicks;

    public PoneglyphGuardianEntity(EntityType<? extends PoneglyphGuardianEntity> type, Level level) {
        super(type, level);
        this.m_21530_();           // never despawns
        this.f_21364_ = 80;        // experience dropped on death
    }

    /**
     * Extends the base monster attribute set with eight overrides; the entity type needs this
     * builder registered for those values to apply.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 180.0)
                .m_22268_(Attributes.f_22281_, 13.0)
                .m_22268_(Attributes.f_22282_, 1.6)
                .m_22268_(Attributes.f_22279_, 0.24)
                .m_22268_(Attributes.f_22284_, 16.0)
                .m_22268_(Attributes.f_22285_, 6.0)
                .m_22268_(Attributes.f_22278_, 0.9)
                .m_22268_(Attributes.f_22277_, 32.0);
    }

    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // Melee at priority 2 outranks the home-return goal at 3, so a chase can drag it past its
        // restriction; tickHomeLeash covers that case.
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.0, true));
        // Home leash: get home first (outranks strolling), stroll when content.
        this.f_21345_.m_25352_(3, new MoveTowardsRestrictionGoal(this, 1.0));
        this.f_21345_.m_25352_(6, new RandomStrollGoal(this, 0.6, 60));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 12.0F));
        // Retaliation at priority 1 beats nearest-player targeting at 2; either one setting a
        // target is what tickWake treats as provocation.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, new Class[0]));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal(this, Player.class, true));
    }

    /** Plants it at its current block: wanders no more than HOME_RADIUS from here. */
    public void anchorHere() {
        // The cast turns 22.0 into a radius of 22, and anchoring at a block position means the
        // saved X, Y, Z restore exactly.
        this.m_21446_(this.m_20183_(), (int) HOME_RADIUS);
    }

    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason, SpawnGroupData data, CompoundTag compound) {
        // Guard the spot where it spawned.
        anchorHere();
        // Anchoring happens before super, and only on this spawn path; a guardian loaded from disk
        // gets its home from TAG_HOME instead.
        return super.m_6518_(level, difficulty, reason, data, compound);
    }

    /**
     * Holds the variant's id string rather than the enum, and getVariant parses it back through
     * GuardianVariant.byName on every call, including every melee hit.
     */
    private static final EntityDataAccessor<String> DATA_VARIANT =
            SynchedEntityData.m_135353_(PoneglyphGuardianEntity.class, EntityDataSerializers.f_135030_);

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Sets DEFAULT before any NBT is read, so a save without GuardianVariant keeps this value.
        this.f_19804_.m_135372_(DATA_VARIANT, GuardianVariant.DEFAULT.getId());
    }

    public GuardianVariant getVariant() {
        return GuardianVariant.byName(this.f_19804_.m_135370_(DATA_VARIANT));
    }

    public void setVariant(GuardianVariant variant) {
        this.f_19804_.m_135381_(DATA_VARIANT, variant.getId());
    }

    @Override
    public void m_7380_(CompoundTag compound) {
        super.m_7380_(compound);
        compound.m_128359_("GuardianVariant", this.getVariant().getId());
        // The home compound is written only when m_21536_ is true, so an unanchored guardian saves
        // no TAG_HOME and loads unanchored.
        if (this.m_21536_()) {
            BlockPos home = this.m_21534_();
            CompoundTag homeTag = new CompoundTag();
            homeTag.m_128405_("X", home.m_123341_());
            homeTag.m_128405_("Y", home.m_123342_());
            homeTag.m_128405_("Z", home.m_123343_());
            // Radius goes in through m_128350_ and comes back through m_128457_ plus Math.round,
            // so a radius of 22 round-trips as 22.0 and then 22.
            homeTag.m_128350_("Radius", this.m_21535_());
            compound.m_128365_(TAG_HOME, homeTag);
        }
    }

    @Override
    public void m_7378_(CompoundTag compound) {
        super.m_7378_(compound);
        if (compound.m_128441_("GuardianVariant")) {
            this.setVariant(GuardianVariant.byName(compound.m_128461_("GuardianVariant")));
        }
        if (compound.m_128441_(TAG_HOME)) {
            CompoundTag homeTag = compound.m_128469_(TAG_HOME);
            BlockPos home = new BlockPos(homeTag.m_128451_("X"), homeTag.m_128451_("Y"), homeTag.m_128451_("Z"));
            // Falls back to 22 when the home compound has no Radius entry.
            int radius = homeTag.m_128441_("Radius") ? Math.round(homeTag.m_128457_("Radius")) : (int) HOME_RADIUS;
            this.m_21446_(home, radius);
        }
    }

    public boolean m_6785_(double distance) {
        return false; // guards its spot: never despawns when far away
    }

    public boolean m_6126_() {
        return false;
    }

    @Override
    public void m_8107_() {
        super.m_8107_();
        // Runs before the server check so the client copy of the countdown also reaches zero and
        // the attack controller stops.
        this.tickAttackAnimation();
        // Everything below is server-only and skipped when m_21224_ is true, so a dying guardian
        // neither wakes nor gets leashed.
        if (!(this.m_9236_() instanceof ServerLevel server) || this.m_21224_()) {
            return;
        }
        // Two particles every 10 ticks while m_5448_ is non-null; unlike tickWake, this check does
        // not test m_6084_.
        if (this.f_19797_ % 10 == 0 && this.m_5448_() != null) {
            server.m_8767_(ParticleTypes.f_123797_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), 2, 0.3, 0.5, 0.3, 0.01);
        }
        this.tickWake(server);
        // The leash is checked once per 20 ticks (every second at normal tick rate), not every
        // tick.
        if (this.f_19797_ % 20 == 0) {
            this.tickHomeLeash();
        }
    }

    private void tickWake(ServerLevel server) {
        LivingEntity target = this.m_5448_();
        // A target counts only when it is non-null and m_6084_ is true; any such tick resets the
        // idle count, even while already awake.
        if (target != null && target.m_6084_()) {
            this.idleTicks = 0;
            // Only the transition from dormant to awake plays the animation, sound and burst, so
            // holding a target for many ticks does not repeat them.
            if (!this.awake) {
                this.awake = true;
                this.wakeFxTicks = 30;
                this.triggerAnim("action", "awaken"); // waking-up animation plays once
                this.m_5496_(RTLSounds.GUARDIAN_WAKE.get(), 2.0f, 0.8f);
                // 24 particles at steps of 2π/24 (15 degrees), with horizontal offsets of cos and
                // sin times 2.5 spreading them around a circle at 1.6 above the feet.
                for (int i = 0; i < 24; i++) { // burst radiating out
                    double angle = Math.PI * 2 * i / 24.0;
                    server.m_8767_(ParticleTypes.f_123809_, this.m_20185_(), this.m_20186_() + 1.6, this.m_20189_(),
                            0, Math.cos(angle) * 2.5, 0.6, Math.sin(angle) * 2.5, 1.0);
                }
            }
        } else if (this.awake && ++this.idleTicks > SLEEP_AFTER_TICKS) {
            // Once asleep, idleTicks is not reset here; the next wake resets it to 0 and replays
            // the full wake effects.
            this.awake = false;
        }
        if (this.wakeFxTicks > 0) { // blue light rising up from the feet
            // Progress runs from 0 at wakeFxTicks 30 to 29/30 at 1, so at 15 the glow sits at half
            // the entity height, climbing from the feet to near the top.
            float progress = 1.0F - this.wakeFxTicks / 30.0F;
            double height = this.m_20206_() * progress;
            server.m_8767_(WAKE_GLOW, this.m_20185_(), this.m_20186_() + height, this.m_20189_(),
                    6, this.m_20205_() * 0.4, 0.15, this.m_20205_() * 0.4, 0.0);
            // True at countdown values 30, 27, … 3, ten times in all, each placing three particles
            // 1.4 blocks out at an angle advancing 0.6 radians per game tick.
            if (this.wakeFxTicks % 3 == 0) { // orbiting glow
                double angle = this.f_19797_ * 0.6;
                server.m_8767_(ParticleTypes.f_123809_, this.m_20185_() + Math.cos(angle) * 1.4, this.m_20186_() + 2.4,
                        this.m_20189_() + Math.sin(angle) * 1.4, 3, 0.1, 0.3, 0.1, 0.4);
            }
            this.wakeFxTicks--;
        }
    }

    // Enforces the leash: walks itself home when idle, teleports home when far away.
    private void tickHomeLeash() {
        // Without m_21536_ true there is no home, and the guardian is never pulled back.
        if (!this.m_21536_()) {
            return;
        }
        BlockPos home = this.m_21534_();
        // Measures to the X + 0.5, Z + 0.5 centre of the home block at its Y, using the square
        // root of m_20275_.
        double distance = Math.sqrt(this.m_20275_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5));
        if (distance > LEASH_TELEPORT) {
            // Drops the target and the current path before moving, so it does not keep a chase
            // from the old spot.
            this.m_6710_(null);
            this.m_21573_().m_26573_();
            this.m_6021_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5);
            return;
        }
        boolean fighting = this.m_5448_() != null && this.m_5448_().m_6084_();
        // Requires m_21573_().m_26571_() so a path already underway is not restarted every second;
        // at 35 blocks with no target it walks home, at 25 it does nothing, at 50 it teleports.
        if (!fighting && distance > HOME_RADIUS + LEASH_SLACK && this.m_21573_().m_26571_()) {
            this.m_21573_().m_26519_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5, 1.0);
        }
    }

    @Override
    public boolean m_7327_(Entity target) {
        // Starts the animation before super, so it plays even when the swing does not land.
        this.triggerAttackAnimation();
        boolean hit = super.m_7327_(target);
        if (hit && target instanceof LivingEntity living) {
            // Slows everything it strikes...
            living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 1));
            GuardianVariant variant = this.getVariant();
            if (variant == GuardianVariant.ZOU) {
                // Severe slowness plus an extra burst of damage.
                living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 40, 4));
                // A separate 5.0 damage from m_269548_ on top of the melee hit itself.
                living.m_6469_(this.m_9236_().m_269111_().m_269548_(), 5.0f);
                this.m_5496_(SoundEvents.f_12089_, 1.4f, 1.5f);
                if (this.m_9236_() instanceof ServerLevel server) {
                    server.m_8767_(net.minecraft.core.particles.ParticleTypes.f_175830_,
                            living.m_20185_(), living.m_20186_() + 1.0, living.m_20189_(), 25, 0.4, 0.5, 0.4, 0.1);
                }
            } else if (variant == GuardianVariant.WANO) {
                // Cleaving strike: splashes nearby players as well.
                this.m_5496_(SoundEvents.f_12317_, 1.5f, 0.7f);
                if (this.m_9236_() instanceof ServerLevel server) {
                    server.m_8767_(ParticleTypes.f_123766_, living.m_20185_(), living.m_20186_() + 1.0,
                            living.m_20189_(), 3, 0.3, 0.3, 0.3, 0.0);
                    // The box is the struck target's bounds grown by 3 in every direction; the
                    // filter leaves out the guardian, the struck target and anything that is not a
                    // Player, and each match takes 8.0 damage.
                    AABB sweepArea = living.m_20191_().m_82400_(3.0);
                    for (LivingEntity nearby : server.m_6443_(LivingEntity.class, sweepArea,
                            e -> e != this && e != living && e instanceof Player)) {
                        nearby.m_6469_(this.m_269291_().m_269333_(this), 8.0f);
                    }
                }
            } else if (variant == GuardianVariant.ELBAPH) {
                // Launches the target into the air.
                this.m_5496_(SoundEvents.f_11913_, 1.4f, 0.8f);
                // Adds (0, 0.7, 0) to the struck target through m_5997_ and nothing horizontal.
                living.m_5997_(0.0, 0.7, 0.0);
                if (this.m_9236_() instanceof ServerLevel server) {
                    server.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123813_,
                            living.m_20185_(), living.m_20186_(), living.m_20189_(), 2, 0.3, 0.1, 0.3, 0.0);
                }
            } else if (variant == GuardianVariant.WHOLE_CAKE) {
                // Long slowness and mining fatigue at once.
                living.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 100, 3));
                living.m_7292_(new MobEffectInstance(MobEffects.f_19599_, 100, 2));
                this.m_5496_(SoundEvents.f_11965_, 1.4f, 0.9f);
            }
        }
        // Impact effects need a landed hit on the server and run after the variant effects.
        if (hit && this.m_9236_() instanceof ServerLevel server) {
            this.impactEffects(server, target);
        }
        return hit;
    }

    /**
     * Debris bursts at the target's mid-height, then rings of stone dust at the guardian's feet:
     * ring 1 has radius 1.2 with 12 points (30 degrees apart), ring 2 has radius 2.4 with 24
     * points (15 degrees apart), 36 dust particles in all, followed by 16 wider debris particles
     * and a low-pitched sound.
     */
    private void impactEffects(ServerLevel server, Entity target) {
        server.m_8767_(STONE_DEBRIS, target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(),
                24, 0.3, 0.4, 0.3, 0.15);
        double y = this.m_20186_() + 0.1;
        for (int ring = 1; ring <= 2; ring++) { // shockwave rings of stone dust
            double radius = 1.2 * ring;
            int points = 12 * ring;
            for (int i = 0; i < points; i++) {
                double angle = Math.PI * 2 * i / points;
                server.m_8767_(STONE_DUST, this.m_20185_() + Math.cos(angle) * radius, y,
                        this.m_20189_() + Math.sin(angle) * radius, 1, 0.05, 0.02, 0.05, 0.0);
            }
        }
        server.m_8767_(STONE_DEBRIS, this.m_20185_(), y, this.m_20189_(), 16, 1.2, 0.05, 1.2, 0.2);
        this.m_5496_(SoundEvents.f_12442_, 1.2f, 0.5f);
    }

    /**
     * IDLE and WALK loop, ATTACK and AWAKEN play once, and DEATH plays then holds its last frame;
     * the quoted names must match the animation file.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.poneglyph_guardian.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.poneglyph_guardian.walk");
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("animation.poneglyph_guardian.attack");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.poneglyph_guardian.death");
    private static final RawAnimation AWAKEN = RawAnimation.begin().thenPlay("animation.poneglyph_guardian.awaken");

    // m_7822_ event id for the attack animation
    private static final byte ATTACK_EVENT = 4;
    /**
     * Server and client both count down from 13 through tickAttackAnimation, and the attack
     * controller plays ATTACK while the count is above zero.
     */
    private static final int ATTACK_ANIMATION_TICKS = 13;
    // ticks of death animation before the guardian crumbles
    private static final int DEATH_TICKS = 32;

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    private int attackAnimTicks;

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The move controller blends over 4 ticks between idle, walk and death; the other two
        // switch instantly.
        controllers.add(new AnimationController<>(this, "move", 4, this::moveAnimation));
        controllers.add(new AnimationController<>(this, "attack", 0, this::attackAnimation));
        // Returns STOP on its own and plays only when triggerAnim("action", "awaken") fires from
        // tickWake; both names must match the ones here.
        controllers.add(new AnimationController<>(this, "action", 0, state -> PlayState.STOP)
                .triggerableAnim("awaken", AWAKEN));
    }

    private PlayState moveAnimation(AnimationState<PoneglyphGuardianEntity> state) {
        if (this.m_21224_()) {
            // Death takes precedence over walking and idling, and the held final frame lasts until
            // removal.
            return state.setAndContinue(DEATH);
        }
        return state.setAndContinue(state.isMoving() ? WALK : IDLE);
    }

    private PlayState attackAnimation(AnimationState<PoneglyphGuardianEntity> state) {
        if (this.attackAnimTicks > 0 && !this.m_21224_()) {
            return state.setAndContinue(ATTACK);
        }
        // Resetting once the countdown ends makes the next attack play from its start rather than
        // resuming where it stopped.
        state.getController().forceAnimationReset();
        return PlayState.STOP;
    }

    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    /** Plays the attack animation and tells clients to play it too. */
    protected void triggerAttackAnimation() {
        this.attackAnimTicks = ATTACK_ANIMATION_TICKS;
        // Only the side where f_46443_ is false sends the event; m_7822_ on the receiving side
        // sets the same 13-tick countdown.
        if (!this.m_9236_().f_46443_) {
            this.m_9236_().m_7605_(this, ATTACK_EVENT);
        }
    }

    @Override
    public void m_7822_(byte event) {
        if (event == ATTACK_EVENT) {
            this.attackAnimTicks = ATTACK_ANIMATION_TICKS;
        } else {
            // Every other id goes to super, including the 60 sent from m_6153_.
            super.m_7822_(event);
        }
    }

    protected void tickAttackAnimation() {
        if (this.attackAnimTicks > 0) {
            // Stops at zero, so the count never goes negative.
            this.attackAnimTicks--;
        }
    }

    @Override
    protected void m_6153_() {
        // Increments f_20919_ itself without calling super, so the timing below is the whole death
        // sequence; clients return right after the increment.
        this.f_20919_++;
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        // Fires at death ticks 4, 8, … 32, eight crumbling bursts before removal.
        if (this.f_20919_ % 4 == 0) { // stone debris crumbling off while dying
            server.m_8767_(STONE_DEBRIS, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.6, this.m_20189_(),
                    10, this.m_20205_() * 0.4, this.m_20206_() * 0.3, this.m_20205_() * 0.4, 0.05);
        }
        // At tick 32 with m_213877_ false, it plays the final large burst, sound and event 60,
        // then calls m_142687_ with KILLED.
        if (this.f_20919_ >= DEATH_TICKS && !this.m_213877_()) {
            server.m_8767_(STONE_DEBRIS, this.m_20185_(), this.m_20186_() + this.m_20206_() * 0.5, this.m_20189_(),
                    60, this.m_20205_() * 0.5, this.m_20206_() * 0.4, this.m_20205_() * 0.5, 0.2);
            server.m_8767_(ParticleTypes.f_123796_, this.m_20185_(), this.m_20186_() + 0.5, this.m_20189_(),
                    30, this.m_20205_() * 0.5, 0.4, this.m_20205_() * 0.5, 0.03);
            this.m_5496_(SoundEvents.f_12442_, 1.5f, 0.4f);
            this.m_9236_().m_7605_(this, (byte) 60); // death particles on clients
            this.m_142687_(RemovalReason.KILLED);
        }
    }

    @Override
    public void m_6667_(DamageSource source) {
        // Only a server-side death with m_7639_ being a ServerPlayer advances the quest; other
        // causes of death do not count, and the hook runs before super.
        if (!this.m_9236_().f_46443_ && source.m_7639_() instanceof ServerPlayer player) {
            RTLQuestHooks.onGuardianKilled(player);
        }
        super.m_6667_(source);
    }

    @Override
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
        super.m_7472_(source, looting, recentlyHit);
        // Two to four Tracing Papers, plus a coin half the time
        this.m_19983_(new ItemStack(RTLItems.TRACING_PAPER.get(), 2 + this.f_19796_.m_188503_(3)));
        // m_188501_ below 0.5 adds exactly one coin.
        if (this.f_19796_.m_188501_() < 0.5f) {
            this.m_19983_(new ItemStack(RTLItems.ROGERS_COIN.get()));
        }
    }

    // Ambient sound reuses the wake sound
    @Override
    protected SoundEvent m_7515_() {
        return RTLSounds.GUARDIAN_WAKE.get();
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return RTLSounds.GUARDIAN_HURT.get();
    }

    @Override
    protected SoundEvent m_5592_() {
        return RTLSounds.GUARDIAN_DEATH.get();
    }

    @Override
    protected void m_7355_(BlockPos pos, BlockState state) {
        // The same sound plays whatever block it steps on, since pos and state are ignored.
        this.m_5496_(SoundEvents.f_12450_, 0.8f, 0.6f);
    }

    @Override
    protected float m_6121_() {
        return 1.2f; // louder than usual
    }

    public SoundSource m_5720_() {
        // Puts all its sounds in the hostile category.
        return SoundSource.HOSTILE;
    }
}
