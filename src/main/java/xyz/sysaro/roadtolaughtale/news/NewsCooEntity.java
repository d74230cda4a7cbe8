/*
 * Runs a courier bird through four synced states: flying to a point in front of its recipient,
 * hovering there, perching on ground below it, and leaving. It hands over one delivery through
 * Courier.handOver and then removes itself. The server step looks up the recipient by UUID each
 * time and steers by blending velocity toward a target. It changes state on distance, recipient
 * stillness and tick counts, and the hand-over happens on the recipient's click, after a delay
 * from first arrival, or on a time-out. State, kind and the delivered flag are synced entity data
 * the animation controllers read; setDelivery must run before the first step, or the bird leaves
 * at once.
 */
package xyz.sysaro.roadtolaughtale.news;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

/**
 * The News Coo: flies to its recipient, hovers in front of them, perches
 * nearby, hands over the delivery, then leaves.
 */
public class NewsCooEntity extends Mob implements GeoEntity {

    /**
     * Stored as an int in DATA_STATE; the step's default branch turns any other value back into
     * FLYING.
     */
    public static final int FLYING = 0;
    public static final int HOVERING = 1;
    public static final int PERCHED = 2;
    public static final int LEAVING = 3;

    private static final EntityDataAccessor<Integer> DATA_STATE =
            SynchedEntityData.m_135353_(NewsCooEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Holds a Delivery.Kind ordinal; getKind maps an out-of-range value to PARCEL.
     */
    private static final EntityDataAccessor<Integer> DATA_KIND =
            SynchedEntityData.m_135353_(NewsCooEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Set once in deliverTo and never cleared; it switches the step into the wait-then-leave
     * branch and the animation into HOVER.
     */
    private static final EntityDataAccessor<Boolean> DATA_DELIVERED =
            SynchedEntityData.m_135353_(NewsCooEntity.class, EntityDataSerializers.f_135035_);

    private static final RawAnimation FLY = RawAnimation.begin().thenLoop("animation.news_coo.fly");
    private static final RawAnimation GLIDE = RawAnimation.begin().thenLoop("animation.news_coo.glide");
    private static final RawAnimation HOVER = RawAnimation.begin().thenLoop("animation.news_coo.hover");
    private static final RawAnimation PERCH = RawAnimation.begin()
            .thenPlay("animation.news_coo.land").thenLoop("animation.news_coo.idle");
    /**
     * Not looped; started by name through triggerAnim on the "action" controller.
     */
    private static final RawAnimation DELIVER = RawAnimation.begin().thenPlay("animation.news_coo.deliver");

    /**
     * Shared by the attribute, the minimum chase speed and the leaving speed.
     */
    private static final double CRUISE_SPEED = 0.70;
    private static final double HOVER_SPEED = 0.25;
    /** Ticks between hand-over and take-off. */
    private static final int DEPART_DELAY = 16;
    /** Ticks the bird keeps climbing before it is removed. */
    private static final int LEAVE_TICKS = 100;

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Kept as a UUID and resolved to a player on every step rather than held as a reference.
     */
    @Nullable
    private UUID recipient;
    @Nullable
    private UUID deliveryId;
    /**
     * Tick of the first arrival, -1 until then; set only once, so chasing again does not restart
     * the hand-over clock.
     */
    private int arrivedAt = -1;
    private int departAt = -1;
    private int leftAt = -1;
    /**
     * Ground spot chosen by groundBelow; null whenever the bird is not perched.
     */
    @Nullable
    private Vec3 perch;
    /**
     * Unit vector; replaced by startLeaving before tickLeaving uses it.
     */
    private Vec3 leaveDirection = new Vec3(0, 1, 0);

    /**
     * The tick override sets the same two flags again before each tick.
     */
    public NewsCooEntity(EntityType<? extends NewsCooEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
        this.m_20331_(true);
        this.f_21364_ = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 4.0D)
                .m_22268_(Attributes.f_22279_, 0.3D)
                .m_22268_(Attributes.f_22280_, CRUISE_SPEED);
    }

    /**
     * Defaults are FLYING, PARCEL and not delivered; setDelivery later overwrites the kind.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(DATA_STATE, FLYING);
        f_19804_.m_135372_(DATA_KIND, Delivery.Kind.PARCEL.ordinal());
        f_19804_.m_135372_(DATA_DELIVERED, false);
    }

    /**
     * Recipient and delivery id stay on the server object; only the kind goes into synced data.
     */
    void setDelivery(ServerPlayer player, Delivery delivery) {
        this.recipient = player.m_20148_();
        this.deliveryId = delivery.id;
        this.f_19804_.m_135381_(DATA_KIND, delivery.kind.ordinal());
    }

    public int getCooState() {
        return f_19804_.m_135370_(DATA_STATE);
    }

    public Delivery.Kind getKind() {
        Delivery.Kind[] values = Delivery.Kind.values();
        int index = f_19804_.m_135370_(DATA_KIND);
        return index >= 0 && index < values.length ? values[index] : Delivery.Kind.PARCEL;
    }

    public boolean hasDelivered() {
        return f_19804_.m_135370_(DATA_DELIVERED);
    }

    private void setCooState(int state) {
        f_19804_.m_135381_(DATA_STATE, state);
    }

    @Override
    public void m_8119_() {
        this.f_19794_ = true;
        this.m_20242_(true);
        super.m_8119_();
    }

    @Override
    public void m_7023_(Vec3 input) {
        // AI drives the motion; no gravity, no drag, no ground checks
        if (this.m_6109_()) {
            // Moves by the current velocity unchanged, so steer, the post-delivery damping and
            // tickLeaving fully decide the motion.
            this.m_6478_(MoverType.SELF, this.m_20184_());
        }
    }

    /**
     * Casts to ServerLevel, so it assumes a server level. Checks run in order: leaving, recipient
     * validity, post-delivery wait, time-out, state machine, then the hand-over delay.
     */
    @Override
    protected void m_8024_() {
        ServerLevel level = (ServerLevel) this.m_9236_();

        // Checked first because startLeaving resets leftAt and reports to Courier; calling it
        // every step would keep the bird from ever being removed.
        if (getCooState() == LEAVING) {
            tickLeaving();
            return;
        }

        ServerPlayer target = recipient == null ? null
                : level.m_7654_().m_6846_().m_11259_(recipient);
        // With no target, startLeaving takes its direction from the bird's own facing.
        if (target == null || !target.m_6084_() || target.m_9236_() != level || deliveryId == null) {
            startLeaving(null);
            return;
        }

        if (hasDelivered()) {
            // Delivery handed over – fly off once the departure delay has passed.
            faceTowards(target.m_20182_());
            // Damps speed by 0.6 per step, e.g. 0.5, 0.3, 0.18, so the bird slows down in front of
            // the recipient.
            this.m_20256_(this.m_20184_().m_82490_(0.6));
            if (this.f_19797_ >= departAt) {
                startLeaving(target);
            }
            return;
        }

        // Not handed over within the time-out – deliver anyway.
        if (this.f_19797_ > NewsConfig.birdTimeoutTicks()) {
            deliverTo(target);
            return;
        }

        Vec3 hoverPoint = hoverPoint(target);
        double distance = this.m_20182_().m_82554_(hoverPoint);

        switch (getCooState()) {
            case FLYING -> {
                // fly faster than the target so it can catch up
                double speed = Math.max(CRUISE_SPEED, target.m_20184_().m_82553_() + 0.3);
                steer(hoverPoint, speed);
                if (this.f_19797_ % 12 == 0) {
                    this.m_5496_(SoundEvents.f_12191_, 0.4f, 1.3f);
                }
                // Enter at under 1.2 and fall back only past 4.0, so small movements do not flip
                // the state back and forth.
                if (distance < 1.2) {
                    setCooState(HOVERING);
                    if (arrivedAt < 0) {
                        arrivedAt = this.f_19797_;
                        this.m_5496_(SoundEvents.f_12188_, 1.0f, 1.5f);
                    }
                }
            }
            case HOVERING -> {
                steer(hoverPoint, HOVER_SPEED);
                faceTowards(target.m_20182_());
                if (distance > 4.0) {
                    // target moved away – chase again
                    setCooState(FLYING);
                    break;
                }
                // settle once the recipient stands still on the ground
                if (this.f_19797_ - arrivedAt > 30
                        && target.m_20096_()
                        && target.m_20184_().m_165925_() < 0.001) {
                    // With no ground or no room, it stays hovering and tries again on the next
                    // step.
                    Vec3 ground = groundBelow(hoverPoint);
                    if (ground != null) {
                        perch = ground;
                        setCooState(PERCHED);
                    }
                }
            }
            case PERCHED -> {
                // A 5-block radius around the perch; beyond it the perch is dropped.
                if (perch == null || perch.m_82554_(target.m_20182_()) > 5.0) {
                    // recipient moved away from the perch – take off and chase again
                    perch = null;
                    setCooState(FLYING);
                    break;
                }
                steer(perch, 0.15);
                faceTowards(target.m_20182_());
            }
            default -> setCooState(FLYING);
        }

        // Runs after the switch in every state, FLYING included, so a recipient who keeps moving
        // still gets the delivery once the hand-over delay since first arrival has passed.
        if (arrivedAt >= 0 && this.f_19797_ - arrivedAt > NewsConfig.handOverTicks()) {
            deliverTo(target);
        }
    }

    /** A spot in front of the recipient a little below eye level, or above their head if that is blocked. */
    private Vec3 hoverPoint(ServerPlayer target) {
        // 1.7 blocks ahead along the recipient's yaw and 0.45 below the eye; if the bird does not
        // fit there, 0.7 above the head.
        Vec3 flat = Vec3.m_82498_(0, target.m_146908_());
        Vec3 preferred = target.m_146892_().m_82549_(flat.m_82490_(1.7)).m_82520_(0, -0.45, 0);
        if (fits(preferred)) {
            return preferred;
        }
        return target.m_20182_().m_82520_(0, target.m_20206_() + 0.7, 0);
    }

    /**
     * True when the level reports the bird's box at that point free for this entity.
     */
    private boolean fits(Vec3 pos) {
        AABB box = this.m_6972_(this.m_20089_()).m_20393_(pos);
        return m_9236_().m_45756_(this, box);
    }

    /** The top of the first sturdy block within four blocks below, if the bird fits there. */
    @Nullable
    private Vec3 groundBelow(Vec3 from) {
        BlockPos pos = BlockPos.m_274446_(from);
        // Example: a start at y=70.3 tests the block pairs 70/69, 69/68, 68/67 and 67/66. A spot
        // needs an empty collision shape over a block with a sturdy top face.
        for (int i = 0; i < 4; i++) {
            BlockPos below = pos.m_7495_();
            if (m_9236_().m_8055_(pos).m_60812_(m_9236_(), pos).m_83281_()
                    && m_9236_().m_8055_(below).m_60783_(m_9236_(), below, Direction.UP)) {
                Vec3 spot = new Vec3(from.f_82479_, pos.m_123342_(), from.f_82481_);
                // The first match ends the search, even if the bird does not fit there.
                return fits(spot) ? spot : null;
            }
            pos = below;
        }
        return null;
    }

    private void steer(Vec3 destination, double maxSpeed) {
        Vec3 to = destination.m_82546_(m_20182_());
        double length = to.m_82553_();
        Vec3 desired = length < 1.0E-4 ? Vec3.f_82478_
                : to.m_82490_(Math.min(maxSpeed, length * 0.3) / length);
        // Moves 20% of the way toward the desired velocity each call, which smooths turns and
        // stops.
        Vec3 velocity = m_20184_().m_165921_(desired, 0.2);
        m_20256_(velocity);
        // Turns only when moving enough, so a near-still bird keeps its heading. The factor
        // converts radians to degrees, and the -90 matches the yaw used by faceTowards and
        // tickLeaving.
        if (velocity.m_165925_() > 1.0E-2) {
            setYawTo((float) (Mth.m_14136_(velocity.f_82481_, velocity.f_82479_) * 57.2957763671875) - 90);
        }
    }

    private void faceTowards(Vec3 pos) {
        setYawTo((float) (Mth.m_14136_(pos.f_82481_ - m_20189_(), pos.f_82479_ - m_20185_()) * 57.2957763671875) - 90);
    }

    private void setYawTo(float yaw) {
        float smoothed = Mth.m_14148_(m_146908_(), yaw, 20.0f);
        m_146922_(smoothed);
        // Writes the smoothed angle to the body and head fields too, so all three agree.
        f_20883_ = smoothed;
        f_20885_ = smoothed;
    }

    private void deliverTo(ServerPlayer target) {
        // The guard means the click, the hand-over delay and the time-out can each call this and
        // deliver only once.
        if (hasDelivered() || deliveryId == null) {
            return;
        }
        // The flag is set before Courier.handOver, and departAt starts the 16-tick wait that ends
        // in startLeaving.
        f_19804_.m_135381_(DATA_DELIVERED, true);
        departAt = this.f_19797_ + DEPART_DELAY;
        triggerAnim("action", "deliver");
        Courier.handOver(target, deliveryId, this.m_20182_());
        this.m_5496_(SoundEvents.f_12188_, 1.0f, 1.7f);
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // On the client it reports success without acting; the decision is made on the server.
        if (this.m_9236_().f_46443_) {
            return InteractionResult.SUCCESS;
        }
        // After delivery, clicks pass through to other handling.
        if (!(player instanceof ServerPlayer serverPlayer) || hasDelivered()) {
            return InteractionResult.PASS;
        }

        if (player.m_20148_().equals(recipient)) {
            deliverTo(serverPlayer);
            return InteractionResult.CONSUME;
        }

        // clicked by someone else – tell them who the bird is for
        ServerPlayer owner = recipient == null ? null
                : serverPlayer.f_8924_.m_6846_().m_11259_(recipient);
        // Shows "?" when the recipient is unknown or not online.
        Component ownerName = owner != null ? owner.m_5446_() : Component.m_237113_("?");
        player.m_5661_(Component.m_237110_(
                "roadtolaughtale.news.coo.not_for_you", ownerName).m_130940_(ChatFormatting.GRAY), true);
        return InteractionResult.CONSUME;
    }

    private void startLeaving(@Nullable ServerPlayer target) {
        // Points away from the recipient on the horizontal plane, or along the bird's facing when
        // there is no target; a zero vector falls back to +x.
        Vec3 away = target == null
                ? Vec3.m_82498_(0, m_146908_())
                : m_20182_().m_82546_(target.m_20182_()).m_82542_(1, 0, 1);
        if (away.m_82556_() < 1.0E-4) {
            away = new Vec3(1, 0, 0);
        }
        // Example: away (3,0,4) becomes (0.6,0,0.8), then (0.6,0.6,0.8), normalized to about
        // (0.51,0.51,0.69).
        leaveDirection = away.m_82541_().m_82520_(0, 0.6, 0).m_82541_();
        leftAt = this.f_19797_;
        perch = null;
        setCooState(LEAVING);

        if (recipient != null) {
            // Removal reports again for the same bird, so Courier.flightEnded can be called twice
            // per flight.
            Courier.flightEnded(recipient, m_20148_());
        }
    }

    private void tickLeaving() {
        // Blends 10% per step toward CRUISE_SPEED along leaveDirection, a gentler ramp than
        // steer's 20%.
        Vec3 velocity = m_20184_().m_165921_(leaveDirection.m_82490_(CRUISE_SPEED), 0.1);
        m_20256_(velocity);
        if (velocity.m_165925_() > 1.0E-2) {
            setYawTo((float) (Mth.m_14136_(velocity.f_82481_, velocity.f_82479_) * 57.2957763671875) - 90);
        }
        // Removed after LEAVE_TICKS or once 8 blocks above the level's m_151558_ value, whichever
        // comes first; a small particle burst marks it.
        if (this.f_19797_ - leftAt > LEAVE_TICKS || this.m_20186_() > m_9236_().m_151558_() + 8) {
            ServerLevel level = (ServerLevel) m_9236_();
            level.m_8767_(ParticleTypes.f_123796_, this.m_20185_(), this.m_20186_() + 0.4, this.m_20189_(),
                    4, 0.2, 0.2, 0.2, 0.01);
            this.m_146870_();
        }
    }

    @Override
    public void m_142687_(RemovalReason reason) {
        // end the flight with the courier however the bird is removed
        if (!this.m_9236_().f_46443_ && recipient != null) {
            Courier.flightEnded(recipient, m_20148_());
        }
        super.m_142687_(reason);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Only sources with this tag act, and they remove the bird on the server; the call never
        // reports damage taken.
        if (source.m_269533_(DamageTypeTags.f_268738_) && !this.m_9236_().f_46443_) {
            this.m_146870_();
        }
        return false;
    }

    @Override
    public boolean m_6673_(DamageSource source) {
        // Pairs with the check above: the same tag is the only exception here.
        return !source.m_269533_(DamageTypeTags.f_268738_);
    }

    @Override
    public boolean m_6097_() {
        return false;
    }

    @Override
    public boolean m_142066_() {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected void m_7324_(Entity entity) {
    }

    @Override
    protected void m_6138_() {
    }

    @Override
    public boolean m_6573_(Player player) {
        return false;
    }

    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    public boolean m_6072_() {
        return false;
    }

    @Override
    public boolean m_6785_(double distanceToClosestPlayer) {
        return false;
    }

    @Override
    public void m_6043_() {
    }

    @Override
    public boolean m_142391_() {
        return false;
    }

    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_12188_;
    }

    @Override
    public int m_8100_() {
        return 240;
    }

    @Override
    public float m_6100_() {
        return 1.45f;
    }

    @Override
    public SoundSource m_5720_() {
        return SoundSource.NEUTRAL;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Decided each frame from synced data. PERCHED wins first, then hovering or the
        // post-delivery wait, then gliding, else flapping.
        controllers.add(new AnimationController<>(this, "main", 4, state -> {
            int coo = getCooState();
            if (coo == PERCHED) {
                return state.setAndContinue(PERCH);
            }
            // hovering, or waiting after the hand-over
            if (coo == HOVERING || (hasDelivered() && coo != LEAVING)) {
                return state.setAndContinue(HOVER);
            }
            // Movement since the f_19854_/f_19855_/f_19856_ values. Example: dy -0.1 with 0.3
            // horizontal (0.09 squared) picks GLIDE while flying.
            double dy = this.m_20186_() - this.f_19855_;
            double horizontal = (this.m_20185_() - this.f_19854_) * (this.m_20185_() - this.f_19854_)
                    + (this.m_20189_() - this.f_19856_) * (this.m_20189_() - this.f_19856_);
            if (coo == FLYING && dy < -0.06 && horizontal > 0.04) {
                return state.setAndContinue(GLIDE);
            }
            return state.setAndContinue(FLY);
        }));
        // Idle until deliverTo triggers "deliver"; its zero transition starts the clip at once.
        controllers.add(new AnimationController<>(this, "action", 0, state -> PlayState.STOP)
                .triggerableAnim("deliver", DELIVER));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }
}
