/*
 * A hostile GeckoLib-animated crew fighter comes in three variants, each fixing its health,
 * damage, yellow name and model, texture and animation paths. It is tied to a master UUID kept in
 * persistent data and to an optional expedition id kept in its own save tag. Every CHECK_INTERVAL
 * ticks the server checks the master and the matching LaughTaleData expedition record, and the
 * entity vanishes in particles when the master is dead, the expedition no longer fits, or the
 * master has been missing too long. Attacks set a short counter on the server and on clients via
 * an entity event, and that counter drives the attack animation. Anything
 * GolDRogerEntity.isRogerSide accepts is treated as an ally and is never kept as a target.
 */
package xyz.sysaro.roadtolaughtale.entities;

import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.data.LaughTaleData;
import xyz.sysaro.roadtolaughtale.init.RTLSounds;

public class RogerCrewEntity extends Monster implements GeoEntity {

    /**
     * Variant ordinal synced to clients, so both sides pick the same animations and resources; it
     * starts at 0, which byIndex maps to RAYLEIGH.
     */
    private static final EntityDataAccessor<Integer> VARIANT =
            SynchedEntityData.m_135353_(RogerCrewEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Only this event value is caught in m_7822_; every other byte goes on to super.
     */
    private static final byte ATTACK_EVENT = 4;
    private static final int ATTACK_ANIMATION_TICKS = 13;
    /**
     * Key in getPersistentData, stored apart from expeditionId, which m_7380_ writes under its own
     * key.
     */
    private static final String TAG_MASTER = "RoadToLaughTaleMaster";
    private static final int CHECK_INTERVAL = 40;
    /**
     * At one check every 40 ticks, this limit means 30 checks in a row with no master found.
     */
    private static final int LONELY_LIMIT = 1200;
    /**
     * The death animation holds its last frame through these 32 increments before removal.
     */
    private static final int DEATH_TICKS = 32;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Set to ATTACK_ANIMATION_TICKS on both sides and counted down in m_8107_; the attack
     * animation plays only while it is above zero.
     */
    private int attackAnimTicks;
    @Nullable private UUID expeditionId;
    /**
     * Never saved, so it restarts at 0 after a reload.
     */
    private int lonelyTicks;

    public RogerCrewEntity(EntityType<? extends RogerCrewEntity> type, Level level) {
        super(type, level);
        this.m_21530_();
        this.f_21364_ = 60;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 140.0D)
                .m_22268_(Attributes.f_22281_, 12.0D)
                .m_22268_(Attributes.f_22282_, 1.0D)
                .m_22268_(Attributes.f_22279_, 0.31D)
                .m_22268_(Attributes.f_22284_, 8.0D)
                .m_22268_(Attributes.f_22278_, 0.5D)
                .m_22268_(Attributes.f_22277_, 48.0D);
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.05D, false));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 14.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        // GolDRogerEntity and RogerCrewEntity are passed as classes whose damage this goal
        // ignores, so hits from the boss or other crew do not start retaliation.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, GolDRogerEntity.class, RogerCrewEntity.class).m_26044_());
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override public boolean m_7307_(Entity other) {
        // Roger-side entities count as allies on top of whatever super already treats as allied.
        return GolDRogerEntity.isRogerSide(other) || super.m_7307_(other);
    }

    @Override public void m_6710_(@Nullable LivingEntity target) {
        // A Roger-side target is swapped for null, so no goal or hit can lock onto an ally, and
        // any earlier target is cleared too.
        if (GolDRogerEntity.isRogerSide(target)) {
            super.m_6710_(null);
            return;
        }
        super.m_6710_(target);
    }

    @Override protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(VARIANT, 0);
    }

    public Variant getVariant() { return Variant.byIndex(this.f_19804_.m_135370_(VARIANT)); }

    /**
     * The attributes are overwritten before health is set, so health equals the new maximum, e.g.
     * GABAN gets 180 health, 14 damage and the name key entity.roadtolaughtale.crew.gaban.
     */
    public void setVariant(Variant variant) {
        this.f_19804_.m_135381_(VARIANT, variant.ordinal());
        this.m_21051_(Attributes.f_22276_).m_22100_(variant.health);
        this.m_21051_(Attributes.f_22281_).m_22100_(variant.damage);
        this.m_21153_((float) variant.health);
        this.m_6593_(Component.m_237115_("entity.roadtolaughtale.crew." + variant.id)
                .m_130940_(ChatFormatting.YELLOW));
        this.m_20340_(true);
    }

    public void setMaster(UUID master) { this.getPersistentData().m_128362_(TAG_MASTER, master); }

    /**
     * Returns null when the key was never written.
     */
    @Nullable public UUID getMaster() {
        return this.getPersistentData().m_128403_(TAG_MASTER)
                ? this.getPersistentData().m_128342_(TAG_MASTER) : null;
    }

    public void setExpedition(@Nullable UUID id) { this.expeditionId = id; }

    @Nullable public UUID getExpeditionId() { return expeditionId; }

    @Override public void m_8119_() {
        super.m_8119_();
        // Runs only on a server level and while m_6084_ is true, once every 40 values of f_19797_.
        if (m_9236_() instanceof ServerLevel server && m_6084_() && f_19797_ % CHECK_INTERVAL == 0) {
            checkMaster(server);
        }
    }

    // Vanishes once the master is dead, the expedition no longer matches, or the master stayed unloaded too long.
    private void checkMaster(ServerLevel server) {
        UUID master = getMaster();
        if (master == null) return;
        // A lookup that yields no LivingEntity, including null, falls through to the expedition
        // and loneliness checks.
        Entity boss = server.m_8791_(master);
        if (boss instanceof LivingEntity living) {
            if (!living.m_6084_()) {
                vanish(server);
            } else {
                // A living master resets the loneliness count, so only unbroken absence adds up to
                // the limit.
                lonelyTicks = 0;
            }
            return;
        }
        // With no expedition id or no matching record, expedition stays null and only the
        // loneliness timer can remove the entity.
        LaughTaleData.Expedition expedition = expeditionId == null
                ? null : LaughTaleData.get(server.m_7654_()).byId(expeditionId);
        // A null rogerId on a live, awakened, undefeated expedition does not trigger vanishing by
        // itself.
        if (expedition != null && (expedition.rogerDefeated || !expedition.rogerAwakened
                || expedition.rogerId != null && !expedition.rogerId.equals(master))) {
            vanish(server);
            return;
        }
        // Reached only when the master is not found and the expedition still fits, e.g. 30 such
        // checks bring lonelyTicks from 0 to 1200 and vanish.
        lonelyTicks += CHECK_INTERVAL;
        if (lonelyTicks >= LONELY_LIMIT) {
            vanish(server);
        }
    }

    /**
     * Public so other code can dismiss the crew member with the same two particle bursts one block
     * above its feet before m_146870_.
     */
    public void vanish(ServerLevel server) {
        server.m_8767_(ParticleTypes.f_123746_, m_20185_(), m_20186_() + 1.0D, m_20189_(),
                30, 0.3D, 0.6D, 0.3D, 0.03D);
        server.m_8767_(ParticleTypes.f_123796_, m_20185_(), m_20186_() + 1.0D, m_20189_(),
                12, 0.3D, 0.6D, 0.3D, 0.02D);
        m_146870_();
    }

    /**
     * Replaces the inherited handling: the counter climbs by one each call, and at 32 on the
     * server it spawns particles, broadcasts event 60 and removes the entity with KILLED.
     */
    @Override protected void m_6153_() {
        this.f_20919_++;
        // The m_213877_ check keeps the particles and removal from repeating once the entity is
        // already removed.
        if (f_20919_ >= DEATH_TICKS && m_9236_() instanceof ServerLevel server && !m_213877_()) {
            server.m_8767_(ParticleTypes.f_123796_, m_20185_(), m_20186_() + 0.8D, m_20189_(),
                    25, 0.4D, 0.5D, 0.4D, 0.04D);
            m_9236_().m_7605_(this, (byte) 60);
            m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    /**
     * Returns false for every distance.
     */
    @Override public boolean m_6785_(double distance) { return false; }

    @Override public boolean m_7327_(Entity target) {
        // The counter is set locally first, and only the server broadcasts, since clients already
        // get it through m_7822_.
        this.attackAnimTicks = ATTACK_ANIMATION_TICKS;
        if (!m_9236_().f_46443_) m_9236_().m_7605_(this, ATTACK_EVENT);
        return super.m_7327_(target);
    }

    @Override public void m_7822_(byte event) {
        if (event == ATTACK_EVENT) this.attackAnimTicks = ATTACK_ANIMATION_TICKS;
        else super.m_7822_(event);
    }

    @Override public void m_8107_() {
        super.m_8107_();
        // Stops at zero; from 13 it takes 13 calls to end the attack animation.
        if (attackAnimTicks > 0) attackAnimTicks--;
    }

    @Override public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The raw ordinal is stored; reading it back goes through byIndex, which wraps any value
        // into range.
        tag.m_128405_("Variant", this.f_19804_.m_135370_(VARIANT));
        if (expeditionId != null) tag.m_128362_("Expedition", expeditionId);
    }

    @Override public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing key reads as 0, giving RAYLEIGH.
        this.f_19804_.m_135381_(VARIANT, tag.m_128451_("Variant"));
        expeditionId = tag.m_128403_("Expedition") ? tag.m_128342_("Expedition") : null;
    }

    @Override protected SoundEvent m_7975_(DamageSource source) {
        return RTLSounds.ROGER_HURT.get();
    }
    @Override protected SoundEvent m_5592_() { return RTLSounds.ROGER_DEATH.get(); }

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The move controller blends over 4 ticks, while the attack controller switches instantly.
        controllers.add(new AnimationController<>(this, "move", 4, this::moveAnimation));
        controllers.add(new AnimationController<>(this, "attack", 0, this::attackAnimation));
    }

    private PlayState moveAnimation(AnimationState<RogerCrewEntity> state) {
        Variant variant = getVariant();
        // The death animation wins over walk and idle once m_21224_ is true.
        if (m_21224_()) return state.setAndContinue(variant.death);
        return state.setAndContinue(state.isMoving() ? variant.walk : variant.idle);
    }

    private PlayState attackAnimation(AnimationState<RogerCrewEntity> state) {
        if (attackAnimTicks > 0 && !m_21224_()) return state.setAndContinue(getVariant().attack);
        // Resetting when the counter ends lets the next attack play from its first frame instead
        // of staying finished.
        state.getController().forceAnimationReset();
        return PlayState.STOP;
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    public enum Variant {
        /**
         * Arguments: name-key id, resource base name, health, damage.
         */
        RAYLEIGH("rayleigh", "crew_rayleigh", 220.0D, 16.0D),
        GABAN("gaban", "crew_gaban", 180.0D, 14.0D),
        CREWMATE("pirate", "crew_pirate", 120.0D, 10.0D);

        /**
         * Cached once, so byIndex does not copy the array on every call.
         */
        public static final Variant[] ALL = values();
        private final String id;
        private final ResourceLocation model;
        private final ResourceLocation texture;
        private final ResourceLocation animations;
        private final RawAnimation idle;
        private final RawAnimation walk;
        private final RawAnimation attack;
        private final RawAnimation death;
        private final double health;
        private final double damage;

        Variant(String id, String modelName, double health, double damage) {
            this.id = id;
            // For RAYLEIGH this gives geo/crew_rayleigh.geo.json,
            // textures/entity/crew_rayleigh.png and animations/crew_rayleigh.animation.json in the
            // mod's namespace.
            this.model = RoadToLaughTale.id("geo/" + modelName + ".geo.json");
            this.texture = RoadToLaughTale.id("textures/entity/" + modelName + ".png");
            this.animations = RoadToLaughTale.id("animations/" + modelName + ".animation.json");
            // Idle and walk loop, attack plays once, and death plays and holds its final pose.
            this.idle = RawAnimation.begin().thenLoop("animation." + modelName + ".idle");
            this.walk = RawAnimation.begin().thenLoop("animation." + modelName + ".walk");
            this.attack = RawAnimation.begin().thenPlay("animation." + modelName + ".attack");
            this.death = RawAnimation.begin().thenPlayAndHold("animation." + modelName + ".death");
            this.health = health;
            this.damage = damage;
        }

        public String getId() { return id; }
        public ResourceLocation getTexture() { return texture; }
        public ResourceLocation getModel() { return model; }
        public ResourceLocation getAnimations() { return animations; }
        public static Variant byIndex(int index) {
            // floorMod wraps both ways: index 3 gives RAYLEIGH and -1 gives CREWMATE.
            return ALL[Math.floorMod(index, ALL.length)];
        }
    }
}
