/*
 * Defines one GeckoLib-animated monster used for every captain. A synced variant index picks the
 * base model, texture and scale. A synced form index, looked up through Forms with an optional fit
 * cap, can override those and multiply the size. A synced mood byte gates targeting (wants, crew,
 * m_6710_), damage (m_6469_) and the cage routine (prisoner, free), which turns a chained captain
 * friendly once every lock block is gone. Combat methods set short tick timers and send an event
 * byte that m_7822_ turns back into the same timers, m_8119_ counts them down, and the two
 * animation controllers read them to choose clips.
 */
package xyz.sysaro.roadtolaughtale.entities;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.cinematic.ScreenFx;
import xyz.sysaro.roadtolaughtale.compat.BaseModFactions;
import xyz.sysaro.roadtolaughtale.compat.BaseModFruits;
import xyz.sysaro.roadtolaughtale.init.RTLAdvancements;
import xyz.sysaro.roadtolaughtale.life.Berries;
import xyz.sysaro.roadtolaughtale.story.VoiceLine;
import xyz.sysaro.roadtolaughtale.story.Voices;
import xyz.sysaro.roadtolaughtale.world.Career;
import xyz.sysaro.roadtolaughtale.world.Diplomacy;
import xyz.sysaro.roadtolaughtale.world.Forms;
import xyz.sysaro.roadtolaughtale.world.Legends;

/**
 * One entity type for every captain. Model, texture and scale come from its {@link Variant}
 * and its active form.
 */
public class CaptainEntity extends Monster implements GeoEntity {

    /** Every captain this entity can be. The id names the model and texture files. */
    public enum Variant {
        /**
         * Synced data stores the ordinal, so reordering or inserting constants changes which
         * captain a live index means; saves use the id string instead. The float multiplies the
         * entity's dimensions through scale().
         */
        ENERU("eneru", 1.15f),
        HODY_JONES("hody_jones", 1.35f),
        ARLONG("arlong", 1.25f),
        BUGGY("buggy", 1.0f),
        DOFLAMINGO("doflamingo", 1.4f),
        GECKO_MORIA("gecko_moria", 1.9f),
        MAGELLAN("magellan", 1.6f),
        CAESAR_CLOWN("caesar_clown", 1.3f),
        HIGUMA("higuma", 1.05f),
        MORGAN("morgan", 1.5f),
        KURO("kuro", 1.1f),
        DON_KRIEG("don_krieg", 1.45f),
        SMOKER("smoker", 1.25f),
        MR_5("mr_5", 1.1f),
        MR_3("mr_3", 1.0f),
        WAPOL("wapol", 1.35f),
        BELLAMY("bellamy", 1.3f),
        FOXY("foxy", 1.1f),
        HUMANDRILL_KING("humandrill_king", 1.4f),
        ONIGUMO("onigumo", 1.35f),
        CROCODILE("crocodile", 1.6f),
        VASCO_SHOT("vasco_shot", 1.8f),
        S_BEAR("s_bear", 1.9f),
        NEZUMI("nezumi", 1.0f),
        REDBEARD("redbeard", 1.25f),
        JONATHAN("jonathan", 1.3f),
        IRON_TURTLE("iron_turtle", 1.45f),
        VERGO("vergo", 1.45f),
        JACK("jack", 2.2f),
        CRACKER("cracker", 1.6f),
        QUEEN("queen", 2.2f),
        KAIDO("kaido", 3.2f),
        KING("king", 2.2f),
        LOKI("loki", 2.8f),
        DOSUN("dosun", 1.6f),
        ZEO("zeo", 1.25f),
        DARUMA("daruma", 0.85f),
        IKAROS_MUCH("ikaros_much", 1.6f),
        HYOUZOU("hyouzou", 1.3f),
        VANDER_DECKEN("vander_decken", 1.5f),
        SATORI("satori", 1.2f),
        SHURA("shura", 1.15f),
        GEDATSU("gedatsu", 1.3f),
        OHM("ohm", 1.4f),
        BLACKBEARD("blackbeard", 2.3f),
        AKAINU("akainu", 1.7f),
        KIZARU("kizaru", 1.7f),
        AOKIJI("aokiji", 1.7f),
        FUJITORA("fujitora", 1.6f),
        GARP("garp", 1.65f),
        SENGOKU("sengoku", 1.65f),
        LUFFY("luffy", 1.0f),
        ZORO("zoro", 1.1f),
        NAMI("nami", 0.95f),
        USOPP("usopp", 1.0f),
        SANJI("sanji", 1.05f),
        CHOPPER("chopper", 0.6f),
        ROBIN("robin", 1.1f),
        CYBORG_FRANKY("cyborg_franky", 1.9f),
        BROOK("brook", 1.5f),
        JINBE("jinbe", 1.9f),
        SHANKS("shanks", 1.25f),
        BENN_BECKMAN("benn_beckman", 1.3f),
        LUCKY_ROUX("lucky_roux", 1.4f),
        YASOPP("yasopp", 1.1f),
        SHIRYU("shiryu", 1.5f),
        VAN_AUGUR("van_augur", 1.5f),
        BURGESS("burgess", 1.7f),
        LAFITTE("lafitte", 1.5f),
        DOC_Q("doc_q", 1.6f),
        CATARINA_DEVON("catarina_devon", 1.7f),
        SANJUAN_WOLF("sanjuan_wolf", 4.2f),
        AVALO_PIZARRO("avalo_pizarro", 2.2f),
        BIG_MOM("big_mom", 3.0f),
        KATAKURI("katakuri", 2.2f),
        SMOOTHIE("smoothie", 2.0f),
        PEROSPERO("perospero", 1.7f),
        OVEN("oven", 2.0f),
        DAIFUKU("daifuku", 2.0f),
        ULTI("ulti", 1.3f),
        PAGE_ONE("page_one", 1.5f),
        WHOS_WHO("whos_who", 1.8f),
        MIHAWK("mihawk", 1.3f),
        LAW("law", 1.3f),
        KID("kid", 1.4f);

        /**
         * Cached once because values() returns a fresh array on every call, and getVariant indexes
         * this array each time it runs.
         */
        public static final Variant[] ALL = values();

        private final String id;
        private final float scale;
        private final ResourceLocation model;
        private final ResourceLocation texture;

        /**
         * Paths are built from the id, so "kaido" needs "geo/captain/kaido.geo.json" and
         * "textures/entity/captain/kaido.png" to exist.
         */
        Variant(String id, float scale) {
            this.id = id;
            this.scale = scale;
            this.model = RoadToLaughTale.id("geo/captain/" + id + ".geo.json");
            this.texture = RoadToLaughTale.id("textures/entity/captain/" + id + ".png");
        }

        public String getId() {
            return id;
        }

        public float scale() {
            return scale;
        }

        public ResourceLocation model() {
            return model;
        }

        public ResourceLocation texture() {
            return texture;
        }

        /**
         * Linear search that returns null for an unknown id; m_7378_ then keeps whatever variant
         * is already set.
         */
        public static Variant byId(String id) {
            for (Variant v : ALL) {
                if (v.id.equals(id)) return v;
            }
            return null;
        }
    }

    /**
     * Four values are shared with every watcher: the variant ordinal, the mood, the form index and
     * the form fit. Their defaults are registered in m_8097_, and any change to the variant, form
     * or fit reruns m_6210_ through m_7350_.
     */
    private static final EntityDataAccessor<Integer> DATA_VARIANT =
        SynchedEntityData.m_135353_(CaptainEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Byte> DATA_MOOD =
        SynchedEntityData.m_135353_(CaptainEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Byte> DATA_FORM =
        SynchedEntityData.m_135353_(CaptainEntity.class, EntityDataSerializers.f_135027_);
    private static final EntityDataAccessor<Float> DATA_FIT =
        SynchedEntityData.m_135353_(CaptainEntity.class, EntityDataSerializers.f_135029_);

    /**
     * The default mood. Only in this mood can wants pick targets beyond the attacker, and only
     * here does m_8028_ answer true.
     */
    public static final byte HOSTILE = 0;
    /** Chained in its cage: no AI until freed. */
    public static final byte CHAINED = 1;
    /** Freed: cannot be hurt by ordinary damage and stays near its cage. */
    public static final byte FRIENDLY = 2;
    /** Neither ally nor foe: only strikes when struck. */
    public static final byte NEUTRAL = 3;

    /** Horizontal distance (in blocks) of each cage lock from the cage anchor. */
    public static final int LOCK_REACH = 5;

    /** Height (in blocks) of each cage lock above the cage anchor. */
    public static final int LOCK_UP = 3;

    /**
     * Event bytes passed to m_7605_ and decoded in m_7822_. They must stay clear of each other and
     * of the act range, which is 70 to 84 for the fifteen acts; any other byte falls through to
     * super.
     */
    private static final byte ATTACK_EVENT = 61;
    private static final byte SPECIAL_EVENT = 62;
    private static final byte CHARGE_EVENT = 63;
    private static final byte SMASH_EVENT = 64;
    private static final byte ARM_EVENT = 68;
    private static final byte REST_EVENT = 69;
    /** {@code ACT_EVENT + ordinal} triggers the matching {@link Act}. */
    private static final byte ACT_EVENT = 70;

    /**
     * Timed combat animations a captain plays over whatever they were doing: mode 0 loops,
     * mode 1 plays and holds the last frame, mode 2 plays once.
     */
    public enum Act {
        /**
         * The tick count is how long actTicks stays positive, and so how long the action
         * controller keeps this clip.
         */
        IAI_READY("iai_ready", 70, 0),
        IAI_CUT("iai_cut", 34, 1),
        SHEATHE("sheathe", 22, 2),
        RAISE("raise", 90, 0),
        CLEAVE("cleave", 26, 1),
        DRAW_BACK("draw_back", 90, 0),
        SWEEP("sweep", 26, 1),
        FLURRY("flurry", 70, 0),
        ROAR("roar", 90, 0),
        AIM("aim", 90, 0),
        SKY("sky", 90, 0),
        KICK("kick", 16, 2),
        STOMP("stomp", 16, 2),
        SPIN("spin", 70, 0),
        DASH("dash", 40, 0);

        private static final Act[] ALL = values();

        private final RawAnimation animation;
        private final int ticks;

        /**
         * The clip id gets a prefix, so "cleave" becomes "animation.captain.cleave". Mode 0 loops,
         * mode 1 holds, and any other mode plays once.
         */
        Act(String clip, int ticks, int mode) {
            String name = "animation.captain." + clip;
            this.animation = mode == 0 ? RawAnimation.begin().thenLoop(name)
                : mode == 1 ? RawAnimation.begin().thenPlayAndHold(name)
                : RawAnimation.begin().thenPlay(name);
            this.ticks = ticks;
        }
    }

    /**
     * The move controller chooses among death, chained, walk and idle. The action controller
     * layers attack, special, charge and smash on top, with acts taking precedence.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.captain.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.captain.walk");
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("animation.captain.attack");
    private static final RawAnimation SPECIAL = RawAnimation.begin().thenPlay("animation.captain.special");
    private static final RawAnimation CHARGE = RawAnimation.begin().thenLoop("animation.captain.charge");
    private static final RawAnimation SMASH = RawAnimation.begin().thenPlay("animation.captain.smash");
    private static final RawAnimation DEATH = RawAnimation.begin().thenPlayAndHold("animation.captain.death");
    private static final RawAnimation CHAINED_POSE = RawAnimation.begin().thenLoop("animation.captain.chained");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Countdown timers: each positive value keeps its clip playing. They are set by the methods
     * below and by m_7822_ on receipt of an event, and decremented once per tick in m_8119_.
     */
    private int attackTicks;
    private int specialTicks;
    private int chargeTicks;
    private int smashTicks;
    /**
     * actFresh makes actionAnimation reset its controller once, so starting the same act again
     * restarts the clip instead of continuing it.
     */
    private @Nullable Act act;
    private int actTicks;
    private boolean actFresh;
    private int armTicks;
    private boolean armed;
    /**
     * While positive, shiftTicks blocks damage without the f_268738_ tag and stops the calm check
     * from reverting the form.
     */
    private int shiftTicks;

    /**
     * calm counts consecutive 40-tick checks without a living target. The shown scales start at -1
     * to mean that no tick has eased them yet.
     */
    private int calm;
    private float shownScale = -1;
    private float shownScaleO = -1;

    /** Anchor of the cage; a freed captain stays restricted near it. */
    private @Nullable BlockPos home;

    public CaptainEntity(EntityType<? extends CaptainEntity> type, Level level) {
        super(type, level);
        this.f_21364_ = 60;
        m_21530_();
    }

    /**
     * All variants share these base attributes; variants differ in size only through scale().
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
            .m_22268_(Attributes.f_22276_, 200.0)
            .m_22268_(Attributes.f_22281_, 9.0)
            .m_22268_(Attributes.f_22282_, 1.0)
            .m_22268_(Attributes.f_22279_, 0.3)
            .m_22268_(Attributes.f_22284_, 8.0)
            .m_22268_(Attributes.f_22278_, 0.6)
            .m_22268_(Attributes.f_22277_, 40.0);
    }

    @Override
    protected void m_8099_() {
        // Goal priorities decide which goal wins; lower numbers run first.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.1, false));
        this.f_21345_.m_25352_(6, new WaterAvoidingRandomStrollGoal(this, 0.7));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 16.0f));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this, CaptainEntity.class));
        // The selector predicate is wants, so mood and marine rules also filter automatic player
        // targeting. m_6710_ checks every assignment again anyway.
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false, this::wants));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // Defaults: variant index 0 (ENERU), hostile, base form 0 and fit 0, which means no cap.
        this.f_19804_.m_135372_(DATA_VARIANT, 0);
        this.f_19804_.m_135372_(DATA_MOOD, HOSTILE);
        this.f_19804_.m_135372_(DATA_FORM, (byte) 0);
        this.f_19804_.m_135372_(DATA_FIT, 0f);
    }

    public Variant getVariant() {
        int index = this.f_19804_.m_135370_(DATA_VARIANT);
        // An out-of-range index falls back to the first variant instead of throwing.
        return Variant.ALL[index >= 0 && index < Variant.ALL.length ? index : 0];
    }

    public void setVariant(Variant variant) {
        // m_6210_ runs here, and again on every watcher through m_7350_ when the new ordinal
        // arrives.
        this.f_19804_.m_135381_(DATA_VARIANT, variant.ordinal());
        this.m_6210_();
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // These three keys are exactly the inputs of scale(), so m_6210_ reruns whenever the
        // result of m_6972_ could change.
        if (DATA_VARIANT.equals(key) || DATA_FORM.equals(key) || DATA_FIT.equals(key)) this.m_6210_();
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        // Base dimensions times the full scale. For example, KAIDO (3.2) in a form of scale 1.5
        // with no fit gives a factor of 4.8.
        return super.m_6972_(pose).m_20388_(scale());
    }

    /** The active form (0 = the base body). */
    public int getForm() {
        return this.f_19804_.m_135370_(DATA_FORM);
    }

    /**
     * Returns null when Forms has no entry for this variant and index. Callers then use the
     * variant's own model, texture and scale.
     */
    public @Nullable Forms.Form form() {
        return Forms.get(getVariant().getId(), getForm());
    }

    public void setForm(int index) {
        setForm(index, 0);
    }

    /** Apply a form, its scale capped at {@code fit} (0 = the form's full scale). */
    public void setForm(int index, float fit) {
        // Both values are clamped at zero before being stored. Fit 0 means no cap is applied in
        // scale().
        this.f_19804_.m_135381_(DATA_FIT, Math.max(0, fit));
        this.f_19804_.m_135381_(DATA_FORM, (byte) Math.max(0, index));
        this.m_6210_();
    }

    /** Variant scale times the form's scale, the latter capped at the fit when one is set. */
    public float scale() {
        // Worked case: variant 1.3, form 2.0. Fit 1.5 gives 1.3 × 1.5 = 1.95; fit 0 gives 2.6; fit
        // 2.5 also gives 2.6, because the fit only caps and never enlarges.
        Forms.Form form = form();
        if (form == null) return getVariant().scale();
        float fit = this.f_19804_.m_135370_(DATA_FIT);
        return getVariant().scale() * (fit > 0 ? Math.min(fit, form.scale()) : form.scale());
    }

    /** The drawn scale eased toward the real one, so a form change grows instead of popping. */
    public float shownScale(float partialTick) {
        // Interpolates between the last two eased values by partialTick. Until m_8119_ has run the
        // easing branch, the -1 sentinel makes it return the exact scale.
        return shownScale < 0 ? scale() : Mth.m_14179_(partialTick, shownScaleO, shownScale);
    }

    /** The form's shape overrides the variant's when set. */
    public ResourceLocation model() {
        // A form may override only the model, only the texture, or both; each null falls back to
        // the variant's file.
        Forms.Form form = form();
        return form != null && form.model() != null ? form.model() : getVariant().model();
    }

    public ResourceLocation texture() {
        Forms.Form form = form();
        return form != null && form.texture() != null ? form.texture() : getVariant().texture();
    }

    /** Immune to ordinary damage, and kept from reverting its form, for the given ticks. */
    public void shift(int ticks) {
        // Overwrites any remaining time instead of adding to it, so shift(0) ends the shift at
        // once.
        this.shiftTicks = ticks;
    }

    public boolean shifting() {
        return shiftTicks > 0;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        // The variant is saved by id rather than ordinal, so saves survive changes to the enum
        // order. FormFit is written only when positive, and ChainHome only when a cage exists,
        // packed into a long.
        super.m_7380_(tag);
        tag.m_128359_("Captain", getVariant().getId());
        tag.m_128344_("Mood", mood());
        tag.m_128344_("Form", (byte) getForm());
        if (this.f_19804_.m_135370_(DATA_FIT) > 0) tag.m_128350_("FormFit", this.f_19804_.m_135370_(DATA_FIT));
        if (home != null) tag.m_128356_("ChainHome", home.m_121878_());
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Order matters here. The variant is restored first because the form check looks up Forms
        // with the variant's id. The home is restored before the mood, so that setMood(FRIENDLY)
        // can restrict the captain around it.
        Variant variant = Variant.byId(tag.m_128461_("Captain"));
        if (variant != null) setVariant(variant);
        if (tag.m_128441_("ChainHome")) home = BlockPos.m_122022_(tag.m_128454_("ChainHome"));
        if (tag.m_128441_("Mood")) setMood(tag.m_128445_("Mood"));
        if (tag.m_128441_("Form")) {
            int form = tag.m_128445_("Form");
            // An index with no matching form falls back to the base body. An absent FormFit reads
            // as 0, which means the form's full scale.
            setForm(Forms.get(getVariant().getId(), form) == null ? 0 : form, tag.m_128457_("FormFit"));
        }
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public boolean m_5825_() {
        return true;
    }

    /**
     * Another entity counts as crew when its persistent "RoadToLaughTaleBossCrew" string names
     * this variant, or names a captain that Legends places in the same non-null crew. An entity
     * without that tag is never crew.
     */
    private boolean crew(@Nullable Entity other) {
        if (other == null) return false;
        String crewBoss = other.getPersistentData().m_128461_("RoadToLaughTaleBossCrew");
        if (crewBoss.isEmpty()) return false;
        if (getVariant().getId().equals(crewBoss)) return true;
        var myCrew = Legends.crewOf(getVariant().getId());
        var theirCrew = Legends.crewOf(crewBoss);
        return myCrew != null && theirCrew != null && myCrew.equals(theirCrew);
    }

    @Override
    public boolean m_7307_(Entity other) {
        if (crew(other)) return true;
        if (other instanceof CaptainEntity otherCaptain) {
            if (getVariant() == otherCaptain.getVariant()) return true;
            var myCrew = Legends.crewOf(getVariant().getId());
            var theirCrew = Legends.crewOf(otherCaptain.getVariant().getId());
            return myCrew != null && theirCrew != null && myCrew.equals(theirCrew);
        }
        return super.m_7307_(other);
    }

    @Override
    public void m_6710_(@Nullable LivingEntity target) {
        // Every target assignment passes through here, including those from HurtByTargetGoal. A
        // crew member, or a target that wants rejects, is replaced with null.
        if (crew(target) || !wants(target)) super.m_6710_(null);
        else super.m_6710_(target);
    }

    /** Navy captains spare faction marines and hunt players with a high bounty. */
    public boolean isMarine() {
        // A fixed set of twelve variants. Adding a navy captain requires adding it here.
        Variant v = getVariant();
        return v == Variant.MORGAN || v == Variant.SMOKER || v == Variant.ONIGUMO
            || v == Variant.NEZUMI || v == Variant.JONATHAN || v == Variant.VERGO
            || v == Variant.AKAINU || v == Variant.KIZARU || v == Variant.AOKIJI
            || v == Variant.FUJITORA || v == Variant.GARP || v == Variant.SENGOKU;
    }

    /** Whether the captain is willing to commit violence against this target. */
    private boolean wants(@Nullable LivingEntity target) {
        // A null target passes so that clearing a target is never refused. The next block applies
        // only to a hostile marine captain facing a player.
        if (target == null) return true;
        // Trace: the entity from m_21188_ is always accepted. A player that BaseModFactions marks
        // as marine is refused. Otherwise a bounty of 1,000,000 passes, while 999,999 does not.
        if (target instanceof Player player && isMarine() && mood() == HOSTILE) {
            if (player == m_21188_()) return true;
            if (BaseModFactions.isMarine(player)) return false;
            return Career.bounty(player) >= 1_000_000L;
        }
        // Neutral accepts only the entity from m_21188_. Hostile also accepts anyone Diplomacy
        // does not spare. Chained and friendly refuse everyone.
        byte mood = mood();
        if (mood == NEUTRAL) return target == m_21188_();
        return mood == HOSTILE && (target == m_21188_() || !Diplomacy.spared(this, target));
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Checks run in order: chained or friendly captains, and shifting ones, refuse damage
        // without the f_268738_ tag. Any form above 0 ignores the f_268612_ type. Damage from a
        // crew source is dropped before super is reached.
        byte mood = mood();
        if ((mood == CHAINED || mood == FRIENDLY) && !source.m_269533_(DamageTypeTags.f_268738_)) {
            return false;
        }
        if (shiftTicks > 0 && !source.m_269533_(DamageTypeTags.f_268738_)) return false;
        if (getForm() > 0 && source.m_276093_(DamageTypes.f_268612_)) return false;
        return !crew(source.m_7639_()) && super.m_6469_(source, amount);
    }

    /** One of {@link #HOSTILE}, {@link #CHAINED}, {@link #FRIENDLY} or {@link #NEUTRAL}. */
    public byte mood() {
        return this.f_19804_.m_135370_(DATA_MOOD);
    }

    public void setMood(byte mood) {
        // m_21557_ receives true only for CHAINED, so any later mood passes false. HOSTILE returns
        // early and keeps the current target. Every other mood clears the target through super,
        // bypassing this class's filter, and FRIENDLY with a home calls m_21446_ on that home with
        // 14.
        this.f_19804_.m_135381_(DATA_MOOD, mood);
        this.m_21557_(mood == CHAINED);
        if (mood == HOSTILE) return;
        this.m_21530_();
        super.m_6710_(null);
        if (mood == FRIENDLY && home != null) this.m_21446_(home, 14);
    }

    /** Chain the captain with its cage anchored at {@code feet}. */
    public void chain(BlockPos feet) {
        // The anchor is stored before the mood changes, so a later FRIENDLY restriction and the
        // lock checks in prisoner have a position to use.
        this.home = feet.m_7949_();
        setMood(CHAINED);
    }

    @Override
    public boolean m_6094_() {
        // Answers false while chained, whatever super says.
        return mood() != CHAINED && super.m_6094_();
    }

    @Override
    protected boolean m_8028_() {
        return mood() == HOSTILE;
    }

    /** The four lock positions for a cage anchored at {@code home}. */
    private static BlockPos[] locks(BlockPos home) {
        // For an anchor at (0, 64, 0) the locks are (5, 67, 0), (-5, 67, 0), (0, 67, 5) and (0,
        // 67, -5).
        return new BlockPos[] {
            home.m_7918_(LOCK_REACH, LOCK_UP, 0), home.m_7918_(-LOCK_REACH, LOCK_UP, 0),
            home.m_7918_(0, LOCK_UP, LOCK_REACH), home.m_7918_(0, LOCK_UP, -LOCK_REACH)
        };
    }

    private void prisoner() {
        // Called every 20 ticks for non-hostile captains. The greeting loop applies to any
        // non-hostile mood with a home: players within 48 blocks (compared as squared distance,
        // 2304) who have not yet seen the card get it once. Players for whom m_5833_ is true are
        // skipped.
        if (!(m_9236_() instanceof ServerLevel level) || home == null) return;
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20280_(this) > 48 * 48 || player.m_5833_()) continue;
            // The compound is written back after editing because m_128469_ hands back a new empty
            // tag when "PlayerPersisted" is absent, so an edit to that tag alone would be lost.
            var kept = player.getPersistentData().m_128469_("PlayerPersisted");
            if (kept.m_128471_("RoadToLaughTaleUnderworld")) continue;
            kept.m_128379_("RoadToLaughTaleUnderworld", true);
            player.getPersistentData().m_128365_("PlayerPersisted", kept);
            ScreenFx.card(player, Component.m_237115_("roadtolaughtale.underworld.title"),
                Component.m_237115_("roadtolaughtale.underworld.subtitle"), 0x6FD6E8, 130);
        }
        // The cage effects and the lock check below run only while chained.
        if (mood() != CHAINED) return;

        // Combined with the caller's tick % 20 == 7 gate, this matches ticks 7, 107, 207 and so
        // on, so the sound and particles repeat every 100 ticks.
        if (f_19797_ % 100 == 7) {
            level.m_5594_(null, m_20183_(), SoundEvents.f_11746_, SoundSource.NEUTRAL, 1.6f, 0.5f);
            level.m_8767_(ParticleTypes.f_123746_, m_20185_(), m_20186_() + m_20206_() * 0.6, m_20189_(), 6, 0.8, 1.2, 0.8, 0.01);
        }
        // Any lock block still in place keeps the captain chained.
        for (BlockPos lock : locks(home)) {
            if (level.m_8055_(lock).m_60713_(Blocks.f_50729_)) return;
        }
        free(level);
    }

    /** The bars fall and the judgment follows. */
    private void free(ServerLevel level) {
        // Clears the bars: f_50184_ blocks on the four arms at distances 1 to 4 (distance 5 is the
        // lock itself), and then a column above the anchor.
        BlockPos at = home;
        for (int k = 1; k < 5; k++) {
            for (BlockPos cell : new BlockPos[] { at.m_7918_(k, LOCK_UP, 0), at.m_7918_(-k, LOCK_UP, 0),
                                                  at.m_7918_(0, LOCK_UP, k), at.m_7918_(0, LOCK_UP, -k) }) {
                if (level.m_8055_(cell).m_60713_(Blocks.f_50184_)) level.m_46961_(cell, false);
            }
        }
        // Column above the cage anchor
        for (int up = LOCK_UP + 1; up < LOCK_UP + 37; up++) {
            // This covers heights 4 through 39 above the anchor, 36 cells in total.
            BlockPos cell = at.m_6630_(up);
            if (level.m_8055_(cell).m_60713_(Blocks.f_50184_)) level.m_46961_(cell, false);
        }

        // The mood changes before the effects run, so the captain is already restricted around
        // home and safe from ordinary damage while the lightning strikes.
        setMood(FRIENDLY);
        special();
        Vec3 center = m_20182_().m_82520_(0, 2, 0);
        ScreenFx.haki(level, center, 24, true, this);
        ScreenFx.impact(level, center, 16f, 1f);
        for (int i = 0; i < 4; i++) {
            LightningBolt bolt = EntityType.f_20465_.m_20615_(level);
            if (bolt == null) continue;
            // The four bolts land on the diagonal corners: i = 0 at (+4, +4), 1 at (+4, -4), 2 at
            // (-4, +4), 3 at (-4, -4), relative to the captain.
            bolt.m_6027_(m_20185_() + (i < 2 ? 4 : -4), m_20186_(), m_20189_() + (i % 2 == 0 ? 4 : -4));
            bolt.m_20874_(true);
            level.m_7967_(bolt);
        }
        level.m_5594_(null, m_20183_(), SoundEvents.f_11794_, SoundSource.NEUTRAL, 3f, 0.5f);
        level.m_5594_(null, m_20183_(), SoundEvents.f_11894_, SoundSource.NEUTRAL, 2f, 0.6f);

        // Every player within 64 blocks (squared distance 4096) gets the freed card, the voice
        // line and the advancement.
        for (ServerPlayer player : level.m_6907_()) {
            if (player.m_20280_(this) > 64 * 64) continue;
            ScreenFx.card(player, Component.m_237115_("roadtolaughtale.loki.freed.title"),
                Component.m_237115_("roadtolaughtale.loki.freed.subtitle"), 0xF2C14E, 150);
            Voices.play(player, VoiceLine.LOKI_FREED);
            RTLAdvancements.grant(player, "story/loki_freed", "freed");
        }
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // A non-hostile captain turns to face the player; Loki also speaks: a chained line,
        // a one-time gift once freed, then rotating lines.
        if (mood() == HOSTILE || hand != InteractionHand.MAIN_HAND) {
            return super.m_6071_(player, hand);
        }
        // Other non-hostile variants only turn toward the player, and only when the level's
        // f_46443_ flag is false.
        if (getVariant() != Variant.LOKI) {
            if (!m_9236_().f_46443_) this.m_21563_().m_24960_(player, 30f, 30f);
            return super.m_6071_(player, hand);
        }
        // When f_46443_ is set, this returns SUCCESS with no side effects; everything below needs
        // a ServerPlayer for voices and per-player data.
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer speaker)) return InteractionResult.PASS;

        if (mood() == CHAINED) {
            // A click during a line already playing for this player's id is accepted but starts
            // nothing new.
            if (!Voices.isBusy(speaker.m_20148_())) Voices.play(speaker, VoiceLine.LOKI_CHAINED);
            return InteractionResult.SUCCESS;
        }

        var kept = speaker.getPersistentData().m_128469_("PlayerPersisted");
        // The gift is given once per player, tracked by a flag in PlayerPersisted. That click ends
        // here, so the rotating lines begin with the next one.
        if (!kept.m_128471_("RoadToLaughTaleLokiGift")) {
            kept.m_128379_("RoadToLaughTaleLokiGift", true);
            speaker.getPersistentData().m_128365_("PlayerPersisted", kept);
            long gift = 5_000_000L;
            Berries.give(speaker, gift);
            speaker.m_213846_(Component.m_237110_("roadtolaughtale.loki.gift", gift)
                .m_130940_(ChatFormatting.GOLD));
            Voices.play(speaker, VoiceLine.LOKI_GIFT);
            special();
            return InteractionResult.SUCCESS;
        }

        // Returning before the counter moves means a click during speech never skips a line.
        if (Voices.isBusy(speaker.m_20148_())) return InteractionResult.SUCCESS;
        // floorMod keeps a negative stored value in 0 to 5. Stored 5 plays LOKI_LINE_5 and writes
        // back 0. VoiceLine must define LOKI_LINE_0 through LOKI_LINE_5, or valueOf throws.
        int line = Math.floorMod(kept.m_128451_("RoadToLaughTaleLokiLine"), 6);
        kept.m_128405_("RoadToLaughTaleLokiLine", (line + 1) % 6);
        speaker.getPersistentData().m_128365_("PlayerPersisted", kept);
        Voices.play(speaker, VoiceLine.valueOf("LOKI_LINE_" + line));
        this.m_21563_().m_24960_(speaker, 30f, 30f);
        return InteractionResult.SUCCESS;
    }

    @Override
    public boolean m_7327_(Entity target) {
        // The timer and event are sent before super runs, so the swing animation plays whether or
        // not the hit lands.
        attackTicks = 10;
        if (!m_9236_().f_46443_) m_9236_().m_7605_(this, ATTACK_EVENT);
        return super.m_7327_(target);
    }

    public void special() {
        // Drives the special clip for 24 ticks. The event makes watchers set the same count.
        specialTicks = 24;
        if (!m_9236_().f_46443_) m_9236_().m_7605_(this, SPECIAL_EVENT);
    }

    /** Hold the charge pose for {@code ticks}. */
    public void charge(int ticks) {
        // Clears smash and any act so the charge clip can win in actionAnimation. The event
        // carries no length, so m_7822_ uses a fixed 60 on receipt whatever was passed here.
        chargeTicks = ticks;
        smashTicks = 0;
        actTicks = 0;
        if (!m_9236_().f_46443_) m_9236_().m_7605_(this, CHARGE_EVENT);
    }

    public void smash() {
        // Ends the charge and any act, so the 18-tick smash is the highest-priority clip left.
        chargeTicks = 0;
        smashTicks = 18;
        actTicks = 0;
        if (!m_9236_().f_46443_) m_9236_().m_7605_(this, SMASH_EVENT);
    }

    /** Play a discrete {@link Act}, broadcast to every watcher. */
    public void act(Act act) {
        // The event byte is ACT_EVENT plus the ordinal: KICK, ordinal 11, sends 81. Charge and
        // smash are cleared so that they do not resume after the act ends.
        this.act = act;
        actTicks = act.ticks;
        actFresh = true;
        chargeTicks = 0;
        smashTicks = 0;
        if (!m_9236_().f_46443_) m_9236_().m_7605_(this, (byte) (ACT_EVENT + act.ordinal()));
    }

    /** Start the armament hardening for 60 ticks. */
    public void harden() {
        // Sixty ticks on both sides. armament reads the remaining count.
        armTicks = 60;
        if (!m_9236_().f_46443_) m_9236_().m_7605_(this, ARM_EVENT);
    }

    /** 0-1 strength of the hardening, fading out over its last ten ticks. */
    public float armament(float partialTick) {
        // Worked values: 60 ticks gives 1, capped. 5 ticks at partial 0.5 gives 0.45. 0 gives 0.
        return armTicks <= 0 ? 0 : Math.min(1f, (armTicks - partialTick) / 10f);
    }

    /** Resume idling over the finished act. */
    public void rest() {
        // Clears only the act; charge, smash, special and attack timers keep running.
        actTicks = 0;
        if (!m_9236_().f_46443_) m_9236_().m_7605_(this, REST_EVENT);
    }

    @Override
    public void m_7822_(byte event) {
        // Mirrors the server-side setters with the same constants. The act branch bounds the byte
        // by Act.ALL.length, so bytes from 85 upward reach super.
        if (event == ATTACK_EVENT) attackTicks = 10;
        else if (event == SPECIAL_EVENT) specialTicks = 24;
        else if (event == CHARGE_EVENT) { chargeTicks = 60; smashTicks = 0; actTicks = 0; }
        else if (event == SMASH_EVENT) { chargeTicks = 0; smashTicks = 18; actTicks = 0; }
        else if (event == ARM_EVENT) armTicks = 60;
        else if (event == REST_EVENT) actTicks = 0;
        else if (event >= ACT_EVENT && event < ACT_EVENT + Act.ALL.length) {
            act = Act.ALL[event - ACT_EVENT];
            actTicks = act.ticks;
            actFresh = true;
            chargeTicks = 0;
            smashTicks = 0;
        }
        else super.m_7822_(event);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Runs once per entity instance, from the server side, after the tick counter passes 2.
        // armed is not saved, so a loaded captain is armed again.
        if (!armed && !m_9236_().f_46443_ && f_19797_ > 2) {
            armed = true;
            BaseModFruits.arm(this, getVariant().getId());
        }
        // Non-hostile captains greet nearby players and, while chained, check their cage.
        if (!m_9236_().f_46443_ && mood() != HOSTILE && f_19797_ % 20 == 7) prisoner();
        if (attackTicks > 0) attackTicks--;
        if (specialTicks > 0) specialTicks--;
        if (chargeTicks > 0) chargeTicks--;
        if (smashTicks > 0) smashTicks--;
        if (actTicks > 0) actTicks--;
        if (armTicks > 0) armTicks--;
        if (shiftTicks > 0) shiftTicks--;
        if (m_9236_().f_46443_) {
            // The drawn scale closes 22% of the gap each tick. A jump from 1.0 to 2.0 reads 1.22,
            // then 1.3916, and so on, snapping to the target once within 0.004.
            float wanted = scale();
            if (shownScale < 0) shownScale = wanted;
            shownScaleO = shownScale;
            shownScale += (wanted - shownScale) * 0.22f;
            if (Math.abs(wanted - shownScale) < 0.004f) shownScale = wanted;
        } else if (getForm() > 0 && m_9236_() != null && f_19797_ % 40 == 3) {
            LivingEntity target = m_5448_();
            calm = target == null || !target.m_6084_() ? calm + 1 : 0;
            // If the count is reached during a shift, calm keeps growing and the form reverts at
            // the first check after shiftTicks runs out. Every check that does not revert calls
            // refit.
            if (calm >= 20 && shiftTicks <= 0) { // twenty calm checks, 40 ticks apart, end the form
                calm = 0;
                Forms.revert(this);
            } else {
                Forms.refit(this);
            }
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Two layered controllers. Movement blends over 4 ticks, while actions switch instantly
        // with no transition.
        controllers.add(new AnimationController<>(this, "move", 4, this::moveAnimation));
        controllers.add(new AnimationController<>(this, "action", 0, this::actionAnimation));
    }

    private PlayState moveAnimation(AnimationState<CaptainEntity> state) {
        // Death takes precedence over the chained pose, which takes precedence over walking or
        // idling.
        if (this.m_21224_()) return state.setAndContinue(DEATH);
        if (mood() == CHAINED) return state.setAndContinue(CHAINED_POSE);
        return state.setAndContinue(state.isMoving() ? WALK : IDLE);
    }

    private PlayState actionAnimation(AnimationState<CaptainEntity> state) {
        // Priority: act, smash, charge, special, attack. With nothing active the controller is
        // reset and stopped, so the next action clip starts from its first frame.
        if (this.m_21224_()) return PlayState.STOP;
        if (actTicks > 0 && act != null) {
            if (actFresh) {
                state.getController().forceAnimationReset();
                actFresh = false;
            }
            return state.setAndContinue(act.animation);
        }
        if (smashTicks > 0) return state.setAndContinue(SMASH);
        if (chargeTicks > 0) return state.setAndContinue(CHARGE);
        if (specialTicks > 0) return state.setAndContinue(SPECIAL);
        if (attackTicks > 0) return state.setAndContinue(ATTACK);
        state.getController().forceAnimationReset();
        return PlayState.STOP;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }
}
