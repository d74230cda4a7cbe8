/*
 * Runs a hostile mob that fights either as a generic masked agent or as one of four boss variants,
 * and picks the GeckoLib animations that show each move on the client. On the server, m_8119_
 * counts down timers, updates the boss phase and the home leash, and then either advances the
 * running action through tickAction or, once moveCooldown expires, lets chooseMove start a new
 * one. startAction stores the action and a fixed aim, then packs the action's ordinal and a serial
 * into DATA_ACTION; m_7350_ on the client unpacks them for the "action" controller. Rankyaku
 * slashes and Kalifa's bubbles are server-only lists that tickProjectiles moves every tick.
 * Variant, mask flag and form are synched and saved, and m_7378_ reapplies boss stats when a save
 * is loaded.
 */
package xyz.sysaro.roadtolaughtale.entities;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

import xyz.sysaro.roadtolaughtale.compat.BaseModFruits;
import xyz.sysaro.roadtolaughtale.init.RTLEntities;
import xyz.sysaro.roadtolaughtale.story.VoiceLine;
import xyz.sysaro.roadtolaughtale.story.Voices;
import xyz.sysaro.roadtolaughtale.world.Techniques;

/**
 * A CP9 agent. Masked agents are generic foes; the four named variants are boss
 * fights with their own Rokushiki move sets.
 *
 * <p>Techniques are driven by server ticks; the client only plays the matching animation:
 *
 * <ul>
 *   <li>{@code RANKYAKU} — a crescent travels forward and hits every entity in its
 *       lane (transformed Kaku throws a fan of three),
 *   <li>{@code SHIGAN} — finger strike that hits the target within 3.6 blocks,
 *   <li>{@code SORU} / {@code BLINK} — teleport step, BLINK with a door-frame flash,
 *   <li>{@code GEPPO} — leap into a downward stomp,
 *   <li>{@code ROKUOGAN} — shockwave that hurls everything back (Lucci phase 3),
 *   <li>{@code TEKKAI} / {@code BUBBLES} — damage-reducing stance / floating bubbles.
 * </ul>
 */
public class Cp9Entity extends Monster implements GeoEntity {
    /**
     * Holds a Variant ordinal. Every read goes through Variant.byIndex, which wraps any value with
     * floorMod, so a stale or out-of-range number still resolves to a variant instead of throwing.
     */
    private static final EntityDataAccessor<Integer> DATA_VARIANT =
        SynchedEntityData.m_135353_(Cp9Entity.class, EntityDataSerializers.f_135028_);
    /**
     * True for generic agents. isBoss is only its negation, so an entity left at the defined
     * default of false counts as a boss until setupMasked runs.
     */
    private static final EntityDataAccessor<Boolean> DATA_MASKED =
        SynchedEntityData.m_135353_(Cp9Entity.class, EntityDataSerializers.f_135035_);
    /** 0 = base, 1 = transformed (Zoan form). */
    private static final EntityDataAccessor<Integer> DATA_FORM =
        SynchedEntityData.m_135353_(Cp9Entity.class, EntityDataSerializers.f_135028_);
    /** Client-side trigger: low byte = {@link Action} ordinal, bits above = serial. */
    private static final EntityDataAccessor<Integer> DATA_ACTION =
        SynchedEntityData.m_135353_(Cp9Entity.class, EntityDataSerializers.f_135028_);

    /**
     * Distance in blocks from home before leash teleports the boss back. The check compares
     * squared distance against 400 (20 * 20), so no square root is needed.
     */
    private static final double LEASH = 20.0;
    /**
     * Number of m_6153_ calls after which the dead entity is removed with a final burst of
     * particles.
     */
    private static final int DEATH_TICKS = 32;
    /**
     * Distance in blocks a slash may travel. tickProjectiles drops a slash once its traveled total
     * passes 22, and the same value goes to Techniques.airBlade.
     */
    private static final int RANKYAKU_RANGE = 22;

    /**
     * Dust colours as RGB fractions in 0..1 plus a particle size. IRON marks the Tekkai stance,
     * BUBBLE the bubbles, DOOR the BLINK frame and SHOCK the Rokuogan rings.
     */
    private static final DustParticleOptions IRON = new DustParticleOptions(new Vector3f(0.55F, 0.58F, 0.62F), 1.3F);
    private static final DustParticleOptions BUBBLE = new DustParticleOptions(new Vector3f(0.95F, 0.8F, 0.95F), 1.1F);
    private static final DustParticleOptions DOOR = new DustParticleOptions(new Vector3f(0.95F, 0.85F, 0.55F), 1.0F);
    private static final DustParticleOptions SHOCK = new DustParticleOptions(new Vector3f(1.0F, 1.0F, 1.0F), 1.6F);

    /**
     * Each constant bundles an id, base and transformed model names, boss health and damage, a
     * transformed render scale, a boss bar colour and two voice lines. The id is what gets saved,
     * but the ordinal is what gets synched, so the constant order decides what each DATA_VARIANT
     * value means.
     */
    public enum Variant {
        LUCCI("lucci", "npc_lucci", "npc_lucci_leopard", 520, 15, 1.3F, BossEvent.BossBarColor.RED,
            VoiceLine.LUCCI_BOSS, VoiceLine.LUCCI_DEFEAT),
        KAKU("kaku", "npc_kaku", "npc_kaku_giraffe", 340, 13, 1.15F, BossEvent.BossBarColor.YELLOW,
            VoiceLine.KAKU_BOSS, VoiceLine.KAKU_DEFEAT),
        KALIFA("kalifa", "npc_kalifa", null, 260, 11, 1.0F, BossEvent.BossBarColor.PINK,
            VoiceLine.KALIFA_BOSS, VoiceLine.KALIFA_DEFEAT),
        BLUENO("blueno", "npc_blueno", null, 290, 12, 1.0F, BossEvent.BossBarColor.GREEN,
            VoiceLine.BLUENO_BOSS, VoiceLine.BLUENO_DEFEAT);

        /**
         * Cached once because values() returns a fresh array on every call, and byIndex runs on
         * every getVariant.
         */
        public static final Variant[] ALL = values();

        private final String id;
        private final String model;
        /**
         * Null when the variant has no transformed model. modelName and scale then fall back to
         * the base model at scale 1.0, so KALIFA and BLUENO look the same even with a non-zero
         * form.
         */
        @Nullable
        private final String formModel;
        private final double health;
        private final double damage;
        private final float formScale;
        private final BossEvent.BossBarColor color;
        private final VoiceLine bossLine;
        private final VoiceLine defeatLine;

        Variant(String id, String model, @Nullable String formModel, double health, double damage,
                float formScale, BossEvent.BossBarColor color, VoiceLine bossLine, VoiceLine defeatLine) {
            this.id = id;
            this.model = model;
            this.formModel = formModel;
            this.health = health;
            this.damage = damage;
            this.formScale = formScale;
            this.color = color;
            this.bossLine = bossLine;
            this.defeatLine = defeatLine;
        }

        public String getId() {
            return id;
        }

        /**
         * Only a positive form combined with a form model switches models. For example, KAKU with
         * form 1 gives "npc_kaku_giraffe", while KALIFA with form 1 still gives "npc_kalifa".
         */
        public String modelName(int form) {
            return form > 0 && formModel != null ? formModel : model;
        }

        /**
         * Follows the same rule as modelName. LUCCI with form 1 gives 1.3, and every other
         * combination without a transformed model gives 1.0.
         */
        public float scale(int form) {
            return form > 0 && formModel != null ? formScale : 1.0F;
        }

        /**
         * floorMod keeps negative indexes in range. With four variants, -1 maps to 3 (BLUENO) and
         * 5 maps to 1 (KAKU).
         */
        public static Variant byIndex(int index) {
            return ALL[Math.floorMod(index, ALL.length)];
        }

        /**
         * Matching ignores case. equalsIgnoreCase is false for a null argument, so a null or
         * unknown id returns null, and m_7378_ then leaves DATA_VARIANT as it was.
         */
        @Nullable
        public static Variant byId(String id) {
            for (Variant variant : ALL) {
                if (variant.id.equalsIgnoreCase(id)) {
                    return variant;
                }
            }
            return null;
        }
    }

    /** One logical ability — the animation to play and how long it runs. */
    public enum Action {
        /**
         * ticks is how long tickAction keeps the action running. NONE has 0 ticks, so it is never
         * ticked. BLINK reuses the "soru" animation and BUBBLES reuses "shigan" on the client.
         */
        NONE("idle", 0),
        ATTACK("attack", 13),
        SORU("soru", 10),
        GEPPO("geppo", 16),
        SHIGAN("shigan", 14),
        RANKYAKU("rankyaku", 16),
        TEKKAI("tekkai", 40),
        ROKUOGAN("rokuogan", 30),
        TRANSFORM("transform", 30),
        BLINK("soru", 12),
        BUBBLES("shigan", 16);

        private static final Action[] ALL = values();

        /**
         * Suffix that once() appends to "animation.<model>." to name the clip.
         */
        final String animation;
        final int ticks;

        Action(String animation, int ticks) {
            this.animation = animation;
            this.ticks = ticks;
        }

        /**
         * An ordinal outside the table, for example a low byte of 200, falls back to NONE, so a
         * bad value just plays nothing.
         */
        static Action byIndex(int index) {
            return index >= 0 && index < ALL.length ? ALL[index] : NONE;
        }
    }

    // === server-side logic state ===
    private final ServerBossEvent bossEvent = new ServerBossEvent(
        Component.m_237115_("entity.roadtolaughtale.cp9_agent"),
        BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.NOTCHED_10);
    /**
     * Per-instance GeckoLib cache, returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * The block a boss is tied to. It stays null for masked agents and for bosses set up without a
     * position, and leash does nothing then.
     */
    @Nullable
    private BlockPos home;
    /**
     * Boss phase. It starts at 1, only ever goes up in updatePhase, and is saved with a floor of
     * 1.
     */
    private int phase = 1;
    /**
     * Saved to NBT so the intro voice line in onBossArrival plays at most once per entity, even
     * across reloads.
     */
    private boolean announced;
    /**
     * Server-side current action. While actionTicks is above zero, m_8119_ hands the tick to
     * tickAction and chooseMove is skipped.
     */
    private Action action = Action.NONE;
    private int actionTicks;
    /**
     * 24-bit counter bumped by every startAction. Starting the same action twice still changes
     * DATA_ACTION, which is how the client knows to restart the clip.
     */
    private int actionSerial;
    /**
     * Ticks until the next chooseMove. It starts at 60 so a new agent waits before its first
     * technique, and it only counts down while a live target exists and no action runs.
     */
    private int moveCooldown = 60;
    /**
     * Extra ticks a GEPPO has been kept open in the air waiting to land. startGeppo resets it, and
     * tickAction stops extending at 60.
     */
    private int geppoAir;
    /**
     * Blocks a new Soru until it reaches zero. startSoru sets it to 120 for masked agents and 80
     * for bosses.
     */
    private int soruCooldown;
    /**
     * Remaining Tekkai stance ticks. It counts down in m_8119_ separately from actionTicks, and
     * while it is positive m_6469_ cuts damage to a quarter.
     */
    private int tekkaiTicks;
    /**
     * Successful hits taken inside the current window. Each counted hit resets hitsWindow to 60,
     * so the count only clears after 60 ticks with no hits. Lucci needs 4 and Blueno 3 before
     * Tekkai becomes a choice.
     */
    private int hitsTaken;
    private int hitsWindow;
    /**
     * Unit vector from this entity's chest to the target's middle, captured in startAction.
     * RANKYAKU and BUBBLES fire along it after their wind-up even if the target has moved.
     */
    private Vec3 aim = Vec3.f_82478_;
    /**
     * Live projectiles. They are only touched on the server, never saved, and cleared in m_6667_
     * on death.
     */
    private final List<Slash> slashes = new ArrayList<>();
    private final List<Bubble> bubbles = new ArrayList<>();

    // === client animation state and arming flag ===
    private Action clientAction = Action.NONE;
    /**
     * Client countdown, set from Action.ticks whenever DATA_ACTION changes. The action controller
     * stops once it reaches zero.
     */
    private int clientActionTicks;
    /**
     * Set once BaseModFruits.arm has run. It is not saved, so a reloaded entity calls arm again.
     */
    private boolean armed;
    /**
     * Last serial the action controller reacted to. Starting at -1 guarantees the first action
     * resets the controller.
     */
    private int lastSerial = -1;

    /**
     * Masked defaults: f_21364_ starts at 40 and setupBoss raises it. The boss bar starts with
     * m_8321_(false), and setupBoss and m_7378_ set it back to true for bosses.
     */
    public Cp9Entity(EntityType<? extends Cp9Entity> type, Level level) {
        super(type, level);
        this.f_21364_ = 40;
        this.bossEvent.m_8321_(false);
    }

    public static AttributeSupplier.Builder createAttributes() {
        // These base values match the masked-agent stats. setupMasked writes 70 and 8 again, and
        // m_7378_ treats a base of 70 or less on the first attribute as meaning boss stats were
        // never applied.
        return Monster.m_33035_()
            .m_22268_(Attributes.f_22276_, 70.0)
            .m_22268_(Attributes.f_22281_, 8.0)
            .m_22268_(Attributes.f_22282_, 0.6)
            .m_22268_(Attributes.f_22279_, 0.32)
            .m_22268_(Attributes.f_22284_, 6.0)
            .m_22268_(Attributes.f_22278_, 0.6)
            .m_22268_(Attributes.f_22277_, 40.0);
    }

    // === variant / state synching ===

    public Variant getVariant() {
        // Decodes the synched ordinal each call, so client and server agree once the data has
        // arrived.
        return Variant.byIndex(this.f_19804_.m_135370_(DATA_VARIANT));
    }

    public boolean isMasked() {
        return this.f_19804_.m_135370_(DATA_MASKED);
    }

    public int getForm() {
        return this.f_19804_.m_135370_(DATA_FORM);
    }

    public String modelName() {
        return this.getVariant().modelName(this.getForm());
    }

    public float renderScale() {
        return this.getVariant().scale(this.getForm());
    }

    /** Configures this entity as a generic, masked agent. */
    public void setupMasked(Variant variant) {
        // Resets variant, mask and form together. It rewrites the two attributes before calling
        // m_21153_ with m_21233_, so the value passed reflects the new maximum.
        this.f_19804_.m_135381_(DATA_VARIANT, variant.ordinal());
        this.f_19804_.m_135381_(DATA_MASKED, true);
        this.f_19804_.m_135381_(DATA_FORM, 0);
        this.m_21051_(Attributes.f_22276_).m_22100_(70.0);
        this.m_21051_(Attributes.f_22281_).m_22100_(8.0);
        this.m_21153_(this.m_21233_());
        // The masked name uses a fixed translation key, so every masked agent shows the same
        // dark-gray name whatever the variant.
        this.m_6593_(Component.m_237115_("entity.roadtolaughtale.cp9.masked").m_130940_(ChatFormatting.DARK_GRAY));
        this.m_20340_(false);
        this.bossEvent.m_8321_(false);
    }

    /** Promotes this entity to a unique boss duel. */
    public void setupBoss(Variant variant, @Nullable BlockPos home) {
        // Form is reset to 0 and phase to 1, so calling this again on a transformed boss restarts
        // the whole fight.
        this.f_19804_.m_135381_(DATA_VARIANT, variant.ordinal());
        this.f_19804_.m_135381_(DATA_MASKED, false);
        this.f_19804_.m_135381_(DATA_FORM, 0);
        this.phase = 1;
        // Health and damage come from the variant, e.g. 520 and 15 for LUCCI or 260 and 11 for
        // KALIFA. The other three attributes are shared boss values.
        this.m_21051_(Attributes.f_22276_).m_22100_(variant.health);
        this.m_21051_(Attributes.f_22281_).m_22100_(variant.damage);
        this.m_21051_(Attributes.f_22284_).m_22100_(10.0);
        this.m_21051_(Attributes.f_22278_).m_22100_(0.85);
        // Blueno is the one variant with a lower movement value, 0.30 against 0.34.
        this.m_21051_(Attributes.f_22279_).m_22100_(variant == Variant.BLUENO ? 0.30 : 0.34);
        this.m_21153_(this.m_21233_());
        // The same component goes to both the entity name and the boss bar, so the bar reads the
        // translated variant name.
        Component name = Component.m_237115_("entity.roadtolaughtale.cp9." + variant.id)
            .m_130940_(ChatFormatting.WHITE);
        this.m_6593_(name);
        this.m_20340_(true);
        this.bossEvent.m_6456_(name);
        this.bossEvent.m_6451_(variant.color);
        this.bossEvent.m_8321_(true);
        // Lucci gets 400 and the others 200, replacing the 40 set in the constructor.
        this.f_21364_ = variant == Variant.LUCCI ? 400 : 200;
        this.m_21530_();
        // The home position and the m_21446_ radius of 12 are only set when a position is given,
        // and leash keeps the boss within 20 blocks of it.
        if (home != null) {
            this.home = home.m_7949_();
            this.m_21446_(this.home, 12);
        }
    }

    /** Creates a boss of the given variant at {@code pos}, or null if the entity could not be created. */
    @Nullable
    public static Cp9Entity createBoss(ServerLevel level, BlockPos pos, Variant variant) {
        // m_20615_ may return null, in which case no boss is made.
        Cp9Entity boss = RTLEntities.CP9_AGENT.get().m_20615_(level);
        if (boss == null) {
            return null;
        }
        // Places the boss at the centre of the block (x and z + 0.5) with a random yaw of 0..360
        // degrees.
        boss.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, level.f_46441_.m_188501_() * 360.0F, 0.0F);
        // Called with MobSpawnType.EVENT so the m_6518_ override does not pick a random boss.
        // setupBoss then applies the requested variant afterwards, so it always wins.
        boss.m_6518_(level, level.m_6436_(pos), MobSpawnType.EVENT, null, null);
        boss.setupBoss(variant, pos);
        return boss;
    }

    /** Arrival flourish for bosses; the intro line plays only once. */
    public void onBossArrival() {
        // Does nothing on the client or for masked agents. Particles and sound replay on every
        // call, but the voice line is guarded by announced.
        if (this.m_9236_() instanceof ServerLevel level && this.isBoss()) {
            level.m_8767_(ParticleTypes.f_123796_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(),
                30, 0.5, 0.8, 0.5, 0.05);
            level.m_5594_(null, this.m_20183_(), SoundEvents.f_12052_, SoundSource.HOSTILE, 1.4F, 0.8F);
            if (!this.announced) {
                this.announced = true;
                Voices.playAround(this, this.getVariant().bossLine, 32.0);
            }
        }
    }

    public boolean isBoss() {
        return !this.isMasked();
    }

    @Nullable
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  @Nullable SpawnGroupData data, @Nullable CompoundTag tag) {
        // The superclass result is returned unchanged, so only the variant setup is added.
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, data, tag);
        // Spawn eggs and /summon produce a random boss.
        if (reason == MobSpawnType.SPAWN_EGG || reason == MobSpawnType.COMMAND) {
            // m_188503_(4) picks 0..3, so each of the four bosses is equally likely. The spawn
            // position becomes home, so a summoned boss is leashed where it appeared.
            this.setupBoss(Variant.byIndex(level.m_213780_().m_188503_(Variant.ALL.length)), this.m_20183_());
        }
        return result;
    }

    // === synched data ===

    @Override
    protected void m_8097_() {
        // Defaults are variant 0 (LUCCI), unmasked, form 0, and action 0, which decodes as serial
        // 0 with action NONE.
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_VARIANT, 0);
        this.f_19804_.m_135372_(DATA_MASKED, false);
        this.f_19804_.m_135372_(DATA_FORM, 0);
        this.f_19804_.m_135372_(DATA_ACTION, 0);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Form or variant changes call m_6210_ so the hitbox picks up the new renderScale from
        // m_6972_.
        if (DATA_FORM.equals(key) || DATA_VARIANT.equals(key)) {
            this.m_6210_();
        }
        // Only the client decodes the action. For example, a raw value of 0x305 gives ordinal 5
        // (RANKYAKU) in the low byte, serial 3 above it, and clientActionTicks of 16.
        if (DATA_ACTION.equals(key) && this.m_9236_().f_46443_) {
            int raw = this.f_19804_.m_135370_(DATA_ACTION);
            this.clientAction = Action.byIndex(raw & 0xFF);
            this.clientActionTicks = this.clientAction.ticks;
        }
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Scales the normal dimensions by renderScale, e.g. a transformed Lucci gets a 1.3x
        // hitbox.
        EntityDimensions base = super.m_6972_(pose);
        // May be called before the synched data has been set up.
        if (this.f_19804_ == null) {
            return base;
        }
        try {
            return base.m_20388_(this.renderScale());
        } catch (RuntimeException notYetDefined) {
            return base; // data not defined yet — a later refresh applies the scale
        }
    }

    // === persistence ===

    @Override
    public void m_7380_(CompoundTag tag) {
        // The variant is saved by id rather than ordinal, so reordering Variant constants does not
        // remap saved entities.
        super.m_7380_(tag);
        tag.m_128359_("Variant", this.getVariant().id);
        tag.m_128379_("Masked", this.isMasked());
        tag.m_128405_("Form", this.getForm());
        tag.m_128405_("Phase", this.phase);
        tag.m_128379_("Announced", this.announced);
        if (this.home != null) {
            tag.m_128365_("Home", NbtUtils.m_129224_(this.home));
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // If the id is unknown, the synched variant keeps its default of LUCCI.
        Variant variant = Variant.byId(tag.m_128461_("Variant"));
        if (variant != null) {
            this.f_19804_.m_135381_(DATA_VARIANT, variant.ordinal());
        }
        this.f_19804_.m_135381_(DATA_MASKED, tag.m_128471_("Masked"));
        this.f_19804_.m_135381_(DATA_FORM, tag.m_128451_("Form"));
        // A missing tag reads as 0, and max lifts that to phase 1.
        this.phase = Math.max(1, tag.m_128451_("Phase"));
        this.announced = tag.m_128471_("Announced");
        // Restores the home position and the radius of 12 exactly as setupBoss does.
        if (tag.m_128441_("Home")) {
            this.home = NbtUtils.m_129239_(tag.m_128469_("Home"));
            this.m_21446_(this.home, 12);
        }
        // Restore the boss stats if the base health is still the agent default
        if (!this.isMasked()) {
            // Only re-applied when the saved base value is still at or below the agent default of
            // 70, so boss stats already on the entity are not overwritten.
            if (variant != null && this.m_21051_(Attributes.f_22276_).m_22115_() <= 70.0) {
                this.m_21051_(Attributes.f_22276_).m_22100_(variant.health);
                this.m_21051_(Attributes.f_22281_).m_22100_(variant.damage);
                this.m_21051_(Attributes.f_22284_).m_22100_(10.0);
                this.m_21051_(Attributes.f_22278_).m_22100_(0.85);
                this.m_21051_(Attributes.f_22279_).m_22100_(variant == Variant.BLUENO ? 0.30 : 0.34);
            }
            // Boss bar visibility and colour are not saved, so they are rebuilt here. The bar name
            // is only set when the entity reports m_8077_ true.
            this.bossEvent.m_8321_(true);
            this.bossEvent.m_6451_(this.getVariant().color);
            if (this.m_8077_()) {
                this.bossEvent.m_6456_(this.m_5446_());
            }
        }
    }

    // === goals ===

    @Override
    protected void m_8099_() {
        // Lower numbers run first: staying afloat comes before melee, and melee before looking
        // around.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(2, new MeleeAttackGoal(this, 1.1, false));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 16.0F));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        // Targets come from retaliation first and then the nearest player. m_6710_ below drops any
        // Cp9Entity these goals might pick.
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, Cp9Entity.class));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    public boolean m_7307_(Entity other) {
        // Every Cp9Entity counts as allied with every other, on top of the superclass rules.
        return other instanceof Cp9Entity || super.m_7307_(other);
    }

    @Override
    public void m_6710_(@Nullable LivingEntity target) {
        // Asking to target another agent clears the target instead, so agents never fight each
        // other.
        if (target instanceof Cp9Entity) {
            super.m_6710_(null);
        } else {
            super.m_6710_(target);
        }
    }

    // Never despawns.
    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    // Immune to fall damage.
    @Override
    public boolean m_142535_(float distance, float multiplier, DamageSource source) {
        return false;
    }

    @Override
    protected boolean m_6107_() {
        // Adds three extra cases: a running Tekkai stance, TRANSFORM, or ROKUOGAN. tickAction also
        // calls m_26573_ on the navigation during those actions.
        return super.m_6107_() || this.tekkaiTicks > 0 || this.action == Action.TRANSFORM
            || this.action == Action.ROKUOGAN;
    }

    @Override
    public void m_6457_(ServerPlayer player) {
        // The boss bar's player list follows these two per-player callbacks. A masked agent keeps
        // its bar hidden even though players are still added.
        super.m_6457_(player);
        this.bossEvent.m_6543_(player);
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        this.bossEvent.m_6539_(player);
    }

    // === combat tick ===

    @Override
    public void m_8119_() {
        // Server order matters. The bar and projectiles update before the death check, timers and
        // phase update before any action, and a new move is only chosen when nothing is running.
        super.m_8119_();

        // The client only counts down the animation timer; all combat logic stays on the server.
        if (this.m_9236_().f_46443_) {
            if (this.clientActionTicks > 0) {
                this.clientActionTicks--;
            }
            return;
        }

        // Arm once, a couple of ticks after spawning.
        if (!this.armed && this.f_19797_ > 2) {
            this.armed = true;
            BaseModFruits.arm(this, this.getVariant().getId());
        }
        if (!(this.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // The bar progress is the ratio of m_21223_ to m_21233_, from 0 to 1.
        this.bossEvent.m_142711_(this.m_21223_() / this.m_21233_());
        // Runs before the death check, but m_6667_ empties both lists on death, so in practice
        // nothing is left to move afterwards.
        this.tickProjectiles(level);

        if (this.m_21224_()) {
            return;
        }

        // Forget the counted hits once the window runs out.
        if (this.hitsWindow > 0 && --this.hitsWindow == 0) {
            this.hitsTaken = 0;
        }

        if (this.soruCooldown > 0) {
            this.soruCooldown--;
        }
        if (this.tekkaiTicks > 0) {
            this.tekkaiTicks--;
            // Tekkai particles appear every third tick to keep the count low.
            if (this.f_19797_ % 3 == 0) {
                level.m_8767_(IRON, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), 4, 0.4, 0.7, 0.4, 0.0);
            }
        }

        // Bosses change phase with their health and stay near home.
        if (this.isBoss()) {
            // Phase changes can start TRANSFORM before the action check below, so the transform
            // begins on this same tick.
            this.updatePhase(level);
            this.leash(level);
        }

        // While an action runs, moveCooldown is frozen and no new move is chosen.
        if (this.actionTicks > 0) {
            this.tickAction(level);
            return;
        }

        LivingEntity target = this.m_5448_();
        // With no live target, the cooldown does not drop either, so a returning target faces the
        // remaining wait.
        if (target == null || !target.m_6084_()) {
            return;
        }

        if (this.moveCooldown > 0) {
            this.moveCooldown--;
            return;
        }
        // chooseMove sets a new moveCooldown for masked agents and for all four boss variants,
        // even when no technique was started.
        this.chooseMove(level, target);
        // Ambient particles every 10th tick, and only on the ticks when a move is chosen.
        if (this.isBoss() && this.f_19797_ % 10 == 0) {
            level.m_8767_(ParticleTypes.f_123797_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(),
                1, 0.3, 0.5, 0.3, 0.0);
        }
    }

    private void leash(ServerLevel level) {
        // Checked once every 20 ticks rather than every tick.
        if (this.home == null || this.f_19797_ % 20 != 0) {
            return;
        }
        if (this.m_20238_(Vec3.m_82539_(this.home)) > LEASH * LEASH) {
            level.m_8767_(ParticleTypes.f_123796_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(),
                16, 0.3, 0.6, 0.3, 0.05);
            // The boss returns to the centre of the home block, with a burst of particles at both
            // the old and new spots.
            this.m_6021_(this.home.m_123341_() + 0.5, this.home.m_123342_(), this.home.m_123343_() + 0.5);
            level.m_8767_(ParticleTypes.f_123796_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(),
                16, 0.3, 0.6, 0.3, 0.05);
        }
    }

    private void updatePhase(ServerLevel level) {
        // Lucci phases come from the health ratio: above 0.66 is 1, above 0.33 is 2, otherwise 3.
        // For example, 0.5 gives 2 and 0.2 gives 3. Only increases are acted on.
        float ratio = this.m_21223_() / this.m_21233_();
        Variant variant = this.getVariant();
        if (variant == Variant.LUCCI) {
            int wanted = ratio > 0.66F ? 1 : ratio > 0.33F ? 2 : 3;
            if (wanted > this.phase) {
                this.phase = wanted;
                // Phase 2 starts the TRANSFORM action and plays a voice line. Phase 3 only plays a
                // line and cuts the wait before the next move to 20 ticks.
                if (wanted == 2) {
                    this.startAction(Action.TRANSFORM);
                    Voices.playAround(this, VoiceLine.LUCCI_PHASE_2, 40.0);
                } else {
                    Voices.playAround(this, VoiceLine.LUCCI_PHASE_3, 40.0);
                    this.moveCooldown = 20;
                }
            }
        } else if (variant == Variant.KAKU && this.phase < 2 && ratio <= 0.5F) {
            this.phase = 2;
            this.startAction(Action.TRANSFORM);
        }
    }

    private void chooseMove(ServerLevel level, LivingEntity target) {
        // Straight-line distance to the target, measured once and used by every branch below.
        double dist = this.m_20270_(target);
        RandomSource random = this.f_19796_;
        Variant variant = this.getVariant();

        if (this.isMasked()) {
            // Masked agents Soru in from between 5 and 18 blocks, or use Shigan up close with a
            // 1-in-3 chance, and then wait 40 to 79 ticks.
            if (dist > 5.0 && dist < 18.0 && this.soruCooldown <= 0) {
                this.startSoru(level, target);
            } else if (dist < 3.2 && random.m_188503_(3) == 0) {
                this.startAction(Action.SHIGAN);
            }
            this.moveCooldown = 40 + random.m_188503_(40);
            return;
        }

        // From phase 2 on, the base wait between boss moves drops from 40 to 25 ticks.
        int pace = this.phase >= 2 ? 25 : 40;
        switch (variant) {
            case LUCCI:
                // Lucci checks in order: Rokuogan in phase 3 (1 in 3), Tekkai after 4 hits (1 in
                // 3), Soru beyond 6 blocks, Geppo or Rankyaku beyond 4 blocks, otherwise Shigan.
                if (this.phase >= 3 && random.m_188503_(3) == 0) {
                    this.startAction(Action.ROKUOGAN);
                } else if (this.hitsTaken >= 4 && random.m_188503_(3) == 0) {
                    this.startTekkai(level);
                } else if (dist > 6.0 && this.soruCooldown <= 0) {
                    this.startSoru(level, target);
                } else if (dist > 4.0) {
                    if (random.m_188503_(3) == 0) {
                        this.startGeppo(target);
                    } else {
                        this.startAction(Action.RANKYAKU);
                    }
                } else {
                    this.startAction(Action.SHIGAN);
                }
                this.moveCooldown = pace + random.m_188503_(25);
                break;
            case KAKU:
                // Kaku uses Soru only beyond 16 blocks. Once transformed it always picks Rankyaku
                // at shorter range, because getForm() > 0 makes the second branch true.
                if (dist > 16.0 && this.soruCooldown <= 0) {
                    this.startSoru(level, target);
                } else if (dist > 3.0 || this.getForm() > 0) {
                    this.startAction(Action.RANKYAKU); // transformed: a fan of three
                } else if (random.m_188503_(3) == 0) {
                    this.startGeppo(target);
                } else {
                    this.startAction(Action.SHIGAN);
                }
                // A transformed Kaku waits 30 to 54 ticks instead of 45 to 69.
                this.moveCooldown = (this.getForm() > 0 ? 30 : 45) + random.m_188503_(25);
                break;
            case KALIFA:
                // Kalifa uses Soru beyond 12 blocks and bubbles beyond 3.5, and up close picks
                // Shigan or Rankyaku with equal chance.
                if (dist > 12.0 && this.soruCooldown <= 0) {
                    this.startSoru(level, target);
                } else if (dist > 3.5) {
                    this.startAction(Action.BUBBLES);
                } else if (random.m_188499_()) {
                    this.startAction(Action.SHIGAN);
                } else {
                    this.startAction(Action.RANKYAKU);
                }
                this.moveCooldown = 40 + random.m_188503_(30);
                break;
            case BLUENO:
                // Blueno tries Tekkai after 3 hits (1 in 2), uses BLINK beyond 5 blocks, and may
                // use Shigan or Geppo up close. If no branch fires, only the cooldown is set.
                if (this.hitsTaken >= 3 && random.m_188503_(2) == 0) {
                    this.startTekkai(level);
                } else if (dist > 5.0) {
                    this.startAction(Action.BLINK); // door-step close-in
                } else if (dist < 3.4 && random.m_188499_()) {
                    this.startAction(Action.SHIGAN);
                } else if (random.m_188503_(4) == 0) {
                    this.startGeppo(target);
                }
                this.moveCooldown = 45 + random.m_188503_(30);
                break;
            default:
                break;
        }
    }

    // === action dispatch ===

    private void startAction(Action next) {
        // A new action replaces any running one and restarts the countdown from the full
        // Action.ticks.
        this.action = next;
        this.actionTicks = next.ticks;
        LivingEntity target = this.m_5448_();
        if (target != null) {
            // Aims from 55% of this entity's height to 50% of the target's. If the two points
            // nearly coincide, the look vector from m_20154_ is used so aim never becomes a zero
            // vector.
            Vec3 dir = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0)
                .m_82546_(this.m_20182_().m_82520_(0, this.m_20206_() * 0.55, 0));
            this.aim = dir.m_82556_() < 1.0e-4 ? this.m_20154_() : dir.m_82541_();
        }
        // The 24-bit mask makes serial << 8 fit in an int. At 0xFFFFFF the shifted value is
        // negative, but actionAnimation reads it back with >>> 8, and the next increment wraps to
        // 0.
        this.actionSerial = (this.actionSerial + 1) & 0xFFFFFF;
        this.f_19804_.m_135381_(DATA_ACTION, this.actionSerial << 8 | next.ordinal());
    }

    private void startSoru(ServerLevel level, LivingEntity target) {
        // The cooldown is set before the teleport, so a blocked teleport still costs the full
        // wait, and the SORU action runs either way.
        this.soruCooldown = this.isMasked() ? 120 : 80;
        this.startAction(Action.SORU);
        // Land just short of the target, on the near side.
        Vec3 from = target.m_20182_().m_82546_(this.m_20182_());
        Vec3 dir = from.m_82556_() < 1.0e-4 ? this.m_20154_()
            : new Vec3(from.f_82479_, 0, from.f_82481_).m_82541_();
        Vec3 dest = target.m_20182_().m_82546_(dir.m_82490_(1.8));
        level.m_8767_(ParticleTypes.f_123796_, this.m_20185_(), this.m_20186_() + 0.8, this.m_20189_(),
            14, 0.3, 0.5, 0.3, 0.04);
        // Departure particles always show; arrival particles and sound only follow a successful
        // tryTeleport.
        if (this.tryTeleport(dest)) {
            level.m_8767_(ParticleTypes.f_123796_, this.m_20185_(), this.m_20186_() + 0.8, this.m_20189_(),
                10, 0.3, 0.5, 0.3, 0.04);
            level.m_5594_(null, this.m_20183_(), SoundEvents.f_12230_,
                SoundSource.HOSTILE, 1.2F, 1.8F);
        }
    }

    private void startGeppo(LivingEntity target) {
        // An ongoing GEPPO keeps its countdown; only the velocity and geppoAir are reset.
        if (this.action != Action.GEPPO) {
            this.startAction(Action.GEPPO);
        }
        this.geppoAir = 0;
        // Keeps 20% of the horizontal speed and sets an upward speed of 0.85. f_19812_ is raised
        // after each velocity change here and in tickAction.
        this.m_20334_(this.m_20184_().f_82479_ * 0.2, 0.85, this.m_20184_().f_82481_ * 0.2);
        this.f_19812_ = true;
        this.geppoRing();
    }

    private void startTekkai(ServerLevel level) {
        this.startAction(Action.TEKKAI);
        // tekkaiTicks copies the 40-tick length but counts down on its own in m_8119_, so the
        // damage cut lasts the full 40 ticks even if another action replaces TEKKAI.
        this.tekkaiTicks = Action.TEKKAI.ticks;
        // Clears the hit count so the next Tekkai needs a fresh run of hits.
        this.hitsTaken = 0;
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_11668_, SoundSource.HOSTILE, 0.8F, 0.6F);
    }

    private void geppoRing() {
        if (this.m_9236_() instanceof ServerLevel level) {
            // Ten particles at 36-degree steps on a circle of radius 0.7 at foot height.
            for (int i = 0; i < 10; i++) {
                double a = 2 * Math.PI * i / 10.0;
                level.m_8767_(ParticleTypes.f_123796_, this.m_20185_() + Math.cos(a) * 0.7, this.m_20186_(),
                    this.m_20189_() + Math.sin(a) * 0.7, 1, 0, 0, 0, 0.0);
            }
            level.m_5594_(null, this.m_20183_(), SoundEvents.f_12230_, SoundSource.HOSTILE, 1.0F, 1.4F);
        }
    }

    /** @return true if {@code dest} (or one block above it) was free and we teleported into it. */
    private boolean tryTeleport(Vec3 dest) {
        // Moves the current bounding box by the offset to dest, so the check uses the entity's
        // real size at the destination.
        net.minecraft.world.phys.AABB moved = this.m_20191_().m_82383_(dest.m_82546_(this.m_20182_()));
        if (!this.m_9236_().m_45756_(this, moved)) {
            // Try one block up.
            moved = moved.m_82386_(0, 1, 0);
            if (!this.m_9236_().m_45756_(this, moved)) {
                return false;
            }
            dest = dest.m_82520_(0, 1, 0);
        }
        this.m_6021_(dest.f_82479_, dest.f_82480_, dest.f_82481_);
        return true;
    }

    // === action ticking (tick-derived flourishes) ===

    private void tickAction(ServerLevel level) {
        // Computed before the decrement, so the first tick after startAction sees elapsed 0 and
        // the last sees ticks - 1.
        int elapsed = this.action.ticks - this.actionTicks;
        this.actionTicks--;
        LivingEntity target = this.m_5448_();
        // Faces the target every tick except during GEPPO, when the jump velocity controls
        // movement.
        if (target != null && this.action != Action.GEPPO) {
            this.m_21563_().m_24960_(target, 30.0F, 30.0F);
        }

        switch (this.action) {
            case SHIGAN: {
                Vec3 hand = this.handPos();
                // Shigan charges particles for elapsed 0 to 5 and strikes once at 6.
                if (elapsed < 6) {
                    level.m_8767_(ParticleTypes.f_123797_, hand.f_82479_, hand.f_82480_, hand.f_82481_, 2,
                        0.05, 0.05, 0.05, 0.05);
                } else if (elapsed == 6) {
                    this.shigan(level, target);
                }
                break;
            }
            case RANKYAKU: {
                Vec3 foot = this.m_20182_().m_82520_(0, 0.5, 0);
                // Rankyaku gathers at elapsed 0 and releases the slashes at 8.
                if (elapsed == 0) {
                    Techniques.gather(level, foot);
                } else if (elapsed == 8) {
                    this.rankyaku(level);
                }
                break;
            }
            case GEPPO:
                // Geppo hops toward the target at 6 with horizontal speed min(1.1, 0.12 *
                // distance), e.g. 0.6 at 5 blocks, capped at 1.1 from about 9.2 blocks. It slams
                // down at 11 and lands after that.
                if (elapsed == 6 && target != null) {
                    Vec3 to = target.m_20182_().m_82546_(this.m_20182_());
                    Vec3 flat = new Vec3(to.f_82479_, 0, to.f_82481_);
                    Vec3 push = flat.m_82556_() < 1.0e-4 ? Vec3.f_82478_
                        : flat.m_82541_().m_82490_(Math.min(1.1, flat.m_82553_() * 0.12));
                    this.m_20334_(push.f_82479_, 0.55, push.f_82481_);
                    this.f_19812_ = true;
                    this.geppoRing();
                } else if (elapsed == 11) {
                    this.m_20334_(this.m_20184_().f_82479_, -1.1, this.m_20184_().f_82481_);
                    this.f_19812_ = true;
                } else if (elapsed > 11 && this.m_20096_()) {
                    this.geppoImpact(level);
                    // Landing ends the action at once, so the stomp hits only once.
                    this.actionTicks = 0;
                }
                break;
            case BLINK:
                // BLINK draws the door at 0 and teleports at 6, to 2.2 blocks opposite the
                // target's look direction. A target at (0,64,0) facing +z puts the agent at
                // (0,64,-2.2).
                if (elapsed == 0) {
                    this.door(level, this.m_20182_(), this.m_146908_());
                    level.m_5594_(null, this.m_20183_(), SoundEvents.f_12627_,
                        SoundSource.HOSTILE, 1.4F, 0.7F);
                } else if (elapsed == 6 && target != null) {
                    Vec3 look = target.m_20154_();
                    Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
                    // If the target looks straight up or down, +x is used so dest is still
                    // defined.
                    flat = flat.m_82556_() < 1.0e-4 ? new Vec3(1, 0, 0) : flat.m_82541_();
                    Vec3 dest = target.m_20182_().m_82546_(flat.m_82490_(2.2));
                    if (this.tryTeleport(dest)) {
                        this.door(level, this.m_20182_(), target.m_146908_());
                        level.m_5594_(null, this.m_20183_(), SoundEvents.f_12626_,
                            SoundSource.HOSTILE, 1.4F, 0.7F);
                        // A successful blink clears the wait, so a new move can be chosen as soon
                        // as the action ends.
                        this.moveCooldown = 0;
                    }
                }
                break;
            case BUBBLES: {
                Vec3 hand = this.handPos();
                // Bubbles charge for elapsed 0 to 7 and are all released at 8.
                if (elapsed < 8) {
                    level.m_8767_(BUBBLE, hand.f_82479_, hand.f_82480_, hand.f_82481_, 3, 0.2, 0.2, 0.2, 0.0);
                } else if (elapsed == 8) {
                    this.bubbles(level);
                }
                break;
            }
            case TEKKAI:
                this.m_21573_().m_26573_();
                break;
            case ROKUOGAN:
                this.m_21573_().m_26573_();
                // Rokuogan draws a 24-point ring of radius 7 every other tick for elapsed 0 to 19,
                // strikes at 20, then grows a shock ring from radius 2.5 at 21 to 8.5 at 27.
                if (elapsed < 20) {
                    if (elapsed % 2 == 0) {
                        for (int i = 0; i < 24; i++) {
                            double a = 2 * Math.PI * i / 24.0;
                            level.m_8767_(ParticleTypes.f_123797_, this.m_20185_() + Math.cos(a) * 7.0,
                                this.m_20186_() + 0.1, this.m_20189_() + Math.sin(a) * 7.0, 1, 0, 0, 0, 0.0);
                        }
                    }
                    Vec3 hand = this.handPos();
                    level.m_8767_(ParticleTypes.f_123810_, hand.f_82479_, hand.f_82480_, hand.f_82481_, 2, 0.3, 0.3, 0.3, 0.02);
                    if (elapsed == 0) {
                        level.m_5594_(null, this.m_20183_(), SoundEvents.f_215772_,
                            SoundSource.HOSTILE, 1.5F, 1.2F);
                    }
                } else if (elapsed == 20) {
                    this.rokuogan(level);
                } else if (elapsed < 28) {
                    this.shockRing(level, 1.5 + (elapsed - 20) * 1.0);
                }
                break;
            case TRANSFORM:
                this.m_21573_().m_26573_();
                level.m_8767_(ParticleTypes.f_123755_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(),
                    3, 0.5, 0.8, 0.5, 0.02);
                // The form switch happens halfway through at elapsed 14. It refreshes size, calls
                // m_5634_ with 8% of max, and raises movement to 0.38 and attack to 1.35 times the
                // variant damage, e.g. Lucci 15 becomes 20.25.
                if (elapsed == 14) {
                    this.f_19804_.m_135381_(DATA_FORM, 1);
                    this.m_6210_();
                    this.m_5634_(this.m_21233_() * 0.08F);
                    this.m_21051_(Attributes.f_22279_).m_22100_(0.38);
                    this.m_21051_(Attributes.f_22281_).m_22100_(this.getVariant().damage * 1.35);
                    level.m_8767_(ParticleTypes.f_123813_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(),
                        3, 0.6, 0.6, 0.6, 0.0);
                    level.m_5594_(null, this.m_20183_(), SoundEvents.f_12363_, SoundSource.HOSTILE, 1.8F,
                        this.getVariant() == Variant.LUCCI ? 1.1F : 1.4F);
                }
                break;
            default:
                break;
        }

        if (this.actionTicks <= 0) {
            // An airborne GEPPO is extended one tick at a time for up to 60 extra ticks so it can
            // still land and hit. After that, or on the ground, the action returns to NONE.
            if (this.action == Action.GEPPO && !this.m_20096_() && this.geppoAir++ < 60) {
                this.actionTicks = 1;
                return;
            }
            this.action = Action.NONE;
        }
    }

    private Vec3 handPos() {
        // A point 0.9 blocks ahead along f_20883_ at 62% of the height. Yaw 0 gives (x, z + 0.9).
        double yaw = Math.toRadians(this.f_20883_);
        return new Vec3(this.m_20185_() - Math.sin(yaw) * 0.9, this.m_20186_() + this.m_20206_() * 0.62,
            this.m_20189_() + Math.cos(yaw) * 0.9);
    }

    private void shigan(ServerLevel level, @Nullable LivingEntity target) {
        Vec3 hand = this.handPos();
        level.m_8767_(ParticleTypes.f_123797_, hand.f_82479_, hand.f_82480_, hand.f_82481_, 12, 0.2, 0.2, 0.2, 0.3);
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_12316_, SoundSource.HOSTILE, 1.2F, 1.4F);

        // The same 3.6-block check decides both whether fingerPistol gets the target and whether
        // damage is dealt.
        Techniques.fingerPistol(level, hand, target != null && this.m_20270_(target) <= 3.6 ? target : null);
        // The strike only lands at close range.
        if (target != null && this.m_20270_(target) <= 3.6) {
            // 1.4 times the current attack value, e.g. 21 for an untransformed Lucci at 15. The
            // effect and particles only follow if m_6469_ reports a hit.
            float damage = (float) this.m_21133_(Attributes.f_22281_) * 1.4F;
            if (target.m_6469_(this.m_269291_().m_269333_(this), damage)) {
                target.m_147207_(new MobEffectInstance(MobEffects.f_19615_, 40, 0), this);
                level.m_8767_(ParticleTypes.f_123798_, target.m_20185_(), target.m_20186_() + 1.2, target.m_20189_(),
                    6, 0.2, 0.3, 0.2, 0.1);
            }
        }
    }

    private void rankyaku(ServerLevel level) {
        // Fires from 45% of the height. Each Slash stores 1.1 times the attack value at release,
        // so later stat changes do not alter slashes already in flight.
        Vec3 origin = this.m_20182_().m_82520_(0, this.m_20206_() * 0.45, 0);
        Vec3 dir = this.aim.m_82556_() < 1.0e-4 ? this.m_20154_() : this.aim;
        float damage = (float) this.m_21133_(Attributes.f_22281_) * 1.1F;
        boolean fan = this.getVariant() == Variant.KAKU && this.getForm() > 0;
        int count = fan ? 3 : 1;
        for (int i = 0; i < count; i++) {
            // Transformed Kaku rotates the aim around the vertical axis by -0.22, 0 and +0.22
            // radians (about 12.6 degrees) for a fan of three. Others fire one slash straight
            // along aim.
            double spread = fan ? (i - 1) * 0.22 : 0.0;
            Vec3 d = new Vec3(dir.f_82479_ * Math.cos(spread) - dir.f_82481_ * Math.sin(spread), dir.f_82480_,
                dir.f_82479_ * Math.sin(spread) + dir.f_82481_ * Math.cos(spread)).m_82541_();
            this.slashes.add(new Slash(origin, d, damage));
            Techniques.airBlade(level, origin, d, RANKYAKU_RANGE);
        }
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_12317_, SoundSource.HOSTILE, 1.6F, 0.7F);
    }

    private void bubbles(ServerLevel level) {
        Vec3 origin = this.handPos();
        Vec3 dir = this.aim.m_82556_() < 1.0e-4 ? this.m_20154_() : this.aim;
        // Five bubbles spread from -0.32 to +0.32 radians in steps of 0.16. Each gets a random
        // vertical nudge of up to 0.05 before normalising.
        for (int i = 0; i < 5; i++) {
            double spread = (i - 2) * 0.16;
            Vec3 d = new Vec3(dir.f_82479_ * Math.cos(spread) - dir.f_82481_ * Math.sin(spread),
                dir.f_82480_ + (this.f_19796_.m_188500_() - 0.5) * 0.1,
                dir.f_82479_ * Math.sin(spread) + dir.f_82481_ * Math.cos(spread)).m_82541_();
            this.bubbles.add(new Bubble(origin, d));
        }
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_11774_, SoundSource.HOSTILE, 1.5F, 1.4F);
    }

    private void geppoImpact(ServerLevel level) {
        level.m_8767_(ParticleTypes.f_123813_, this.m_20185_(), this.m_20186_() + 0.2, this.m_20189_(),
            2, 0.5, 0.1, 0.5, 0.0);
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 0.8F, 1.3F);
        Techniques.landing(level, this.m_20182_());
        float damage = (float) this.m_21133_(Attributes.f_22281_);
        // Hits every living entity in the bounding box grown by 3, except itself and other agents,
        // for the plain attack value. The push's vertical part is replaced by 0.4.
        for (LivingEntity hit : this.m_9236_().m_6443_(LivingEntity.class,
            this.m_20191_().m_82400_(3.0), e -> e != this && !(e instanceof Cp9Entity))) {
            hit.m_6469_(this.m_269291_().m_269333_(this), damage);
            Vec3 push = hit.m_20182_().m_82546_(this.m_20182_()).m_82541_().m_82490_(0.8);
            hit.m_5997_(push.f_82479_, 0.4, push.f_82481_);
        }
    }

    private void rokuogan(ServerLevel level) {
        level.m_8767_(ParticleTypes.f_235902_, this.m_20185_(), this.m_20186_() + 1.2, this.m_20189_(),
            1, 0, 0, 0, 0.0);
        level.m_5594_(null, this.m_20183_(), SoundEvents.f_215771_, SoundSource.HOSTILE, 2.0F, 0.9F);
        Techniques.shockwave(level, this.m_20182_().m_82520_(0, 1.2, 0), 7.5F);
        float damage = (float) this.m_21133_(Attributes.f_22281_) * 2.2F;
        // The box grown by 7 is filtered again to entities within 7.5 blocks, so corners of the
        // box are excluded. Each hit takes 2.2 times the attack value, a push of 1.6 with 0.6
        // upward, and an 80-tick effect.
        for (LivingEntity hit : this.m_9236_().m_6443_(LivingEntity.class,
            this.m_20191_().m_82400_(7.0), e -> e != this && !(e instanceof Cp9Entity)
                && e.m_20270_(this) <= 7.5)) {
            hit.m_6469_(this.m_269291_().m_269333_(this), damage);
            Vec3 push = hit.m_20182_().m_82546_(this.m_20182_()).m_82541_().m_82490_(1.6);
            hit.m_5997_(push.f_82479_, 0.6, push.f_82481_);
            hit.m_147207_(new MobEffectInstance(MobEffects.f_19604_, 80, 0), this);
        }
    }

    private void shockRing(ServerLevel level, double radius) {
        // The particle count grows with radius but never drops below 12, e.g. 12 at radius 2.5 and
        // 42 at 8.5. Each passes count 0 with an outward offset scaled by 0.3.
        int n = Math.max(12, (int) (radius * 5));
        for (int i = 0; i < n; i++) {
            double a = 2 * Math.PI * i / n;
            level.m_8767_(SHOCK, this.m_20185_() + Math.cos(a) * radius, this.m_20186_() + 0.8,
                this.m_20189_() + Math.sin(a) * radius, 0, Math.cos(a) * 0.3, 0.2, Math.sin(a) * 0.3, 1.0);
        }
    }

    /** Draws a door frame of dust (two posts and a lintel) in front of {@code at}, plus a burst inside it. */
    private void door(ServerLevel level, Vec3 at, float yaw) {
        // (fx, fz) points along yaw and (sx, sz) is perpendicular to it. The frame sits 0.6 ahead:
        // two posts at plus and minus 0.6 sideways with 9 points up to 2.2, and a 9-point lintel
        // across at 2.2.
        double rad = Math.toRadians(yaw);
        double fx = -Math.sin(rad), fz = Math.cos(rad);
        double sx = fz, sz = -fx;
        Vec3 base = at.m_82520_(fx * 0.6, 0, fz * 0.6);
        for (int i = 0; i <= 8; i++) {
            double t = i / 8.0;
            for (int side = -1; side <= 1; side += 2) {
                level.m_8767_(DOOR, base.f_82479_ + sx * 0.6 * side, base.f_82480_ + t * 2.2, base.f_82481_ + sz * 0.6 * side,
                    1, 0, 0, 0, 0.0);
            }
            level.m_8767_(DOOR, base.f_82479_ + sx * (t * 1.2 - 0.6), base.f_82480_ + 2.2, base.f_82481_ + sz * (t * 1.2 - 0.6),
                1, 0, 0, 0, 0.0);
        }
        level.m_8767_(ParticleTypes.f_123760_, base.f_82479_, base.f_82480_ + 1.1, base.f_82481_, 20, 0.3, 0.8, 0.3, 0.2);
    }

    // === travelling technique projectiles ===

    private static final class Slash {
        /**
         * pos and traveled change as the slash moves. struck keeps entity ids so each entity is
         * damaged at most once by the same slash.
         */
        Vec3 pos;
        final Vec3 dir;
        final float damage;
        double traveled;
        final Set<Integer> struck = new HashSet<>();

        Slash(Vec3 pos, Vec3 dir, float damage) {
            this.pos = pos;
            this.dir = dir;
            this.damage = damage;
        }
    }

    private static final class Bubble {
        /**
         * age counts ticks since release; a bubble pops after 40.
         */
        Vec3 pos;
        final Vec3 dir;
        int age;

        Bubble(Vec3 pos, Vec3 dir) {
            this.pos = pos;
            this.dir = dir;
        }
    }

    private void tickProjectiles(ServerLevel level) {
        Iterator<Slash> slashes = this.slashes.iterator();
        while (slashes.hasNext()) {
            Slash slash = slashes.next();
            boolean done = false;
            // Two 0.65-block steps per tick give 1.3 blocks per tick. traveled first exceeds 22 on
            // step 34 (22.1 blocks), so an unblocked slash lasts 17 ticks. Checking each half-step
            // keeps it from skipping through thin blocks.
            for (int step = 0; step < 2 && !done; step++) {
                slash.pos = slash.pos.m_82549_(slash.dir.m_82490_(0.65));
                slash.traveled += 0.65;
                BlockPos block = BlockPos.m_274446_(slash.pos);
                // A non-empty block shape at the new point ends the slash there.
                if (!this.m_9236_().m_8055_(block).m_60812_(this.m_9236_(), block).m_83281_()
                    || slash.traveled > RANKYAKU_RANGE) {
                    level.m_8767_(ParticleTypes.f_123759_, slash.pos.f_82479_, slash.pos.f_82480_, slash.pos.f_82481_,
                        6, 0.2, 0.2, 0.2, 0.02);
                    done = true;
                    break;
                }
                level.m_8767_(ParticleTypes.f_123796_, slash.pos.f_82479_, slash.pos.f_82480_,
                    slash.pos.f_82481_, 1, 0.1, 0.1, 0.1, 0.0);
                // Anything within 0.9 blocks on each axis of the slash point counts as hit.
                AABB box = new AABB(slash.pos.m_82492_(0.9, 0.9, 0.9), slash.pos.m_82520_(0.9, 0.9, 0.9));
                for (LivingEntity hit : this.m_9236_().m_6443_(LivingEntity.class, box,
                    e -> e != this && !(e instanceof Cp9Entity) && !slash.struck.contains(e.m_19879_()))) {
                    slash.struck.add(hit.m_19879_());
                    hit.m_6469_(this.m_269291_().m_269333_(this), slash.damage);
                    // The knockback follows the slash direction at half strength horizontally plus
                    // 0.25 upward.
                    hit.m_5997_(slash.dir.f_82479_ * 0.5, 0.25, slash.dir.f_82481_ * 0.5);
                }
            }
            if (done) {
                slashes.remove();
            }
        }

        Iterator<Bubble> bubbles = this.bubbles.iterator();
        while (bubbles.hasNext()) {
            Bubble bubble = bubbles.next();
            bubble.age++;
            // Moves 0.55 per tick with a small sine bob of amplitude 0.03. Over 40 ticks a bubble
            // covers about 22 blocks.
            bubble.pos = bubble.pos.m_82549_(bubble.dir.m_82490_(0.55)).m_82520_(0, Math.sin(bubble.age * 0.5) * 0.03, 0);
            level.m_8767_(BUBBLE, bubble.pos.f_82479_, bubble.pos.f_82480_, bubble.pos.f_82481_, 2, 0.12, 0.12, 0.12, 0.0);
            BlockPos block = BlockPos.m_274446_(bubble.pos);
            // A bubble pops from age, from hitting a solid block, or from a hit below. All three
            // lead to the same particle burst and removal.
            boolean pop = bubble.age > 40 || !this.m_9236_().m_8055_(block).m_60812_(this.m_9236_(), block).m_83281_();
            AABB box = new AABB(bubble.pos.m_82492_(0.7, 0.7, 0.7), bubble.pos.m_82520_(0.7, 0.7, 0.7));
            // A bubble catches only the first entity it touches.
            Iterator<LivingEntity> hits = this.m_9236_().m_6443_(LivingEntity.class, box,
                e -> e != this && !(e instanceof Cp9Entity)).iterator();
            if (hits.hasNext()) {
                LivingEntity hit = hits.next();
                // Fixed 3 damage that does not scale with attributes, plus two 100-tick effects at
                // amplifier 1.
                hit.m_6469_(this.m_269291_().m_269333_(this), 3.0F);
                hit.m_147207_(new MobEffectInstance(MobEffects.f_19597_, 100, 1), this);
                hit.m_147207_(new MobEffectInstance(MobEffects.f_19613_, 100, 1), this);
                pop = true;
            }
            if (pop) {
                level.m_8767_(ParticleTypes.f_123772_, bubble.pos.f_82479_, bubble.pos.f_82480_, bubble.pos.f_82481_,
                    8, 0.2, 0.2, 0.2, 0.05);
                bubbles.remove();
            }
        }
    }

    // === combat ===

    @Override
    public boolean m_7327_(Entity target) {
        // Starts ATTACK only when idle, so a melee hit during a technique does not cut it short.
        // super performs the hit itself.
        if (this.action == Action.NONE) {
            this.startAction(Action.ATTACK);
        }
        return super.m_7327_(target);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Sources with this tag go straight to super: no Tekkai cut, no boss cap, and no hit
        // counting.
        if (source.m_269533_(DamageTypeTags.f_268738_)) {
            return super.m_6469_(source, amount);
        }
        // Damage caused by any agent is ignored, so area techniques and slashes never hurt allies.
        if (source.m_7639_() instanceof Cp9Entity) {
            return false;
        }
        float dealt = amount;
        if (this.tekkaiTicks > 0) {
            // Tekkai takes a quarter of the damage before the boss cap, e.g. 100 becomes 25.
            dealt *= 0.25F;
            if (this.m_9236_() instanceof ServerLevel level) {
                level.m_8767_(ParticleTypes.f_123797_, this.m_20185_(), this.m_20186_() + 1.2, this.m_20189_(),
                    6, 0.3, 0.4, 0.3, 0.1);
            }
            this.m_5496_(SoundEvents.f_11669_, 0.5F, 1.6F);
        }
        if (this.isBoss()) {
            // Each hit on a boss is capped at a share of its max health.
            float cap = this.m_21233_() * (this.getVariant() == Variant.LUCCI ? 0.07F : 0.1F);
            dealt = Math.min(dealt, cap);
        }
        boolean result = super.m_6469_(source, dealt);
        // Only hits that super accepts count toward Tekkai and refresh the 60-tick window.
        if (result) {
            this.hitsTaken++;
            this.hitsWindow = 60;
        }
        return result;
    }

    @Override
    public void m_6667_(DamageSource source) {
        // Captured before super changes state, so the voice line or particles and the list
        // clearing run only once.
        boolean wasAlive = !this.m_213877_() && !this.f_20890_;
        super.m_6667_(source);
        if (wasAlive && this.m_9236_() instanceof ServerLevel level) {
            this.slashes.clear();
            this.bubbles.clear();
            if (this.isBoss()) {
                Voices.playAround(this, this.getVariant().defeatLine, 40.0);
            } else {
                level.m_8767_(ParticleTypes.f_123759_, this.m_20185_(), this.m_20186_() + 1.6, this.m_20189_(),
                    10, 0.2, 0.2, 0.2, 0.02);
            }
        }
    }

    @Override
    protected void m_6153_() {
        // Replaces the superclass death tick. A counter advances each call, and removal with event
        // byte 60 happens at DEATH_TICKS, only on the server and only if not already removed.
        this.f_20919_++;
        if (this.f_20919_ >= DEATH_TICKS && this.m_9236_() instanceof ServerLevel level && !this.m_213877_()) {
            level.m_8767_(ParticleTypes.f_123796_, this.m_20185_(), this.m_20186_() + 0.8, this.m_20189_(), 25, 0.4, 0.5, 0.4, 0.04);
            this.m_9236_().m_7605_(this, (byte) 60);
            this.m_142687_(Entity.RemovalReason.KILLED);
        }
    }

    @Override
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
        super.m_7472_(source, looting, recentlyHit);
        // Masked agents get only the superclass drops.
        if (this.isMasked()) {
            return;
        }
        // Extra drops for bosses only.
        if (this.getVariant() == Variant.LUCCI) {
            this.m_19983_(new ItemStack(Items.f_42415_, 4));
            this.m_19983_(new ItemStack(Items.f_42417_, 8));
        } else {
            this.m_19983_(new ItemStack(Items.f_42417_, 4));
            this.m_19983_(new ItemStack(Items.f_42616_, 3));
        }
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        // Only a transformed Lucci uses the alternate hurt sound.
        return this.getForm() > 0 && this.getVariant() == Variant.LUCCI
            ? SoundEvents.f_12172_ : SoundEvents.f_12323_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12322_;
    }

    // === animation controllers ===

    /** Built animations, cached by model, play mode and action name. */
    private static final Map<String, RawAnimation> ANIMATIONS = new ConcurrentHashMap<>();

    /**
     * The cache is static and shared by all instances. For example, the key
     * "npc_lucci|once|shigan" builds "animation.npc_lucci.shigan" once and reuses it.
     */
    private static RawAnimation loop(String model, String action) {
        return ANIMATIONS.computeIfAbsent(model + "|loop|" + action,
            key -> RawAnimation.begin().thenLoop("animation." + model + "." + action));
    }

    private static RawAnimation once(String model, String action) {
        return ANIMATIONS.computeIfAbsent(model + "|once|" + action,
            key -> RawAnimation.begin().thenPlay("animation." + model + "." + action));
    }

    private static RawAnimation hold(String model, String action) {
        return ANIMATIONS.computeIfAbsent(model + "|hold|" + action,
            key -> RawAnimation.begin().thenPlayAndHold("animation." + model + "." + action));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // "move" blends over 4 ticks. "action" uses 0 so a technique clip starts at once.
        controllers.add(new AnimationController<>(this, "move", 4, this::moveAnimation));
        controllers.add(new AnimationController<>(this, "action", 0, this::actionAnimation));
    }

    private PlayState moveAnimation(AnimationState<Cp9Entity> state) {
        String model = this.modelName();
        // A dying entity plays the death clip and holds its last frame.
        if (this.m_21224_()) {
            return state.setAndContinue(hold(model, "death"));
        }
        return state.setAndContinue(loop(model, state.isMoving() ? "walk" : "idle"));
    }

    private PlayState actionAnimation(AnimationState<Cp9Entity> state) {
        // With nothing to play, the controller is reset and stopped, so the next action starts
        // from its first frame.
        if (this.m_21224_() || this.clientActionTicks <= 0 || this.clientAction == Action.NONE) {
            state.getController().forceAnimationReset();
            return PlayState.STOP;
        }
        // A changed serial restarts the clip even when the name is the same, e.g. two SHIGANs in a
        // row, or SORU followed by BLINK, which both use "soru".
        int serial = this.f_19804_.m_135370_(DATA_ACTION) >>> 8;
        if (serial != this.lastSerial) {
            this.lastSerial = serial;
            state.getController().forceAnimationReset();
        }
        return state.setAndContinue(once(this.modelName(), this.clientAction.animation));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    // === cleanup ===

    @Override
    public void m_142687_(RemovalReason reason) {
        // The bar is cleared on the server before super runs, so no player keeps a bar for a
        // removed boss.
        if (!this.m_9236_().f_46443_) {
            this.bossEvent.m_7706_();
        }
        super.m_142687_(reason);
    }
}
