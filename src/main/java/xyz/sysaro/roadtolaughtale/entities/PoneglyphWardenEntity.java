/*
 * One boss mob class serves every warden form: a synced variant index picks stats, hitbox, name
 * and bar colours, GeckoLib assets and the CombatAttack style. setVariant pushes a Variant's
 * numbers into attributes, health, name and the boss bar. The load override (m_7378_) restores the
 * index and reapplies the variant only when the save lacks the applied flag. Each tick the shared
 * CombatAttack helper runs with the variant's style. On the server the tick then updates bar
 * progress, refreshes viewers every 10 ticks and counts down toward an ability, which is queued
 * through combat.start so that abilities, melee and the attack animation share one active state.
 */
package xyz.sysaro.roadtolaughtale.entities;

import java.util.HashSet;
import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MeleeAttackGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.RandomStrollGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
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
import xyz.sysaro.roadtolaughtale.init.RTLItems;
import xyz.sysaro.roadtolaughtale.protectors.Protectors;
import xyz.sysaro.roadtolaughtale.quests.RTLQuestHooks;
import xyz.sysaro.roadtolaughtale.story.RoadPoneglyph;

/**
 * The four Poneglyph wardens. A single entity class covers all four forms by swapping
 * the GeckoLib model and texture, so they share AI, boss-bar behaviour and protector
 * immunity; per-variant {@link Variant} data carries the stats, assets and attack style.
 */
public class PoneglyphWardenEntity extends Monster implements GeoEntity {
    /**
     * Holds the Variant ordinal and is read back through byIndex, which wraps values that are out
     * of range: 5 gives ALL[1], COMMANDER, and -1 gives GIANT.
     */
    private static final EntityDataAccessor<Integer> VARIANT =
            SynchedEntityData.m_135353_(PoneglyphWardenEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Squared to 1024 in updateBossBarViewers, and that one limit is used both to add viewers and
     * to drop them.
     */
    private static final double BOSS_BAR_RANGE = 32;
    /**
     * tryAbility re-arms the timer with this base plus a random amount bounded by 40, so gaps
     * between abilities vary from one to the next.
     */
    private static final int ABILITY_COOLDOWN = 110;

    /**
     * Starts with a generic name and yellow colour; setVariant and the load override replace both
     * per variant.
     */
    private final ServerBossEvent bossEvent = new ServerBossEvent(
            Component.m_237115_("entity.roadtolaughtale.poneglyph_warden"),
            BossEvent.BossBarColor.YELLOW, BossEvent.BossBarOverlay.NOTCHED_10);
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * One instance shared by melee, abilities and the attack controller; while it reports
     * isActive, tryAbility does nothing.
     */
    private final CombatAttack combat = new CombatAttack(this);
    /**
     * Not written by m_7380_, so a reloaded warden starts again from the full cooldown.
     */
    private int abilityTimer = ABILITY_COOLDOWN;

    public PoneglyphWardenEntity(EntityType<? extends PoneglyphWardenEntity> entityType, Level level) {
        super(entityType, level);
        this.m_21530_();
        this.f_21364_ = 150;
    }

    /**
     * setVariant later overwrites three of these values from the Variant; the rest stay the same
     * for every form.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Monster.m_33035_()
                .m_22268_(Attributes.f_22276_, 260.0)
                .m_22268_(Attributes.f_22281_, 15.0)
                .m_22268_(Attributes.f_22282_, 1.2)
                .m_22268_(Attributes.f_22279_, 0.3)
                .m_22268_(Attributes.f_22284_, 10.0)
                .m_22268_(Attributes.f_22285_, 4.0)
                .m_22268_(Attributes.f_22278_, 0.8)
                .m_22268_(Attributes.f_22277_, 32.0);
    }

    @Override
    protected void m_8099_() {
        // Lower numbers take precedence: melee at 1 outranks wandering and looking, and
        // retaliation targeting at 1 comes before seeking the nearest player.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new MeleeAttackGoal(this, 1.05, true));
        this.f_21345_.m_25352_(3, new MoveTowardsRestrictionGoal(this, 1.0));
        this.f_21345_.m_25352_(6, new RandomStrollGoal(this, 0.6, 80));
        this.f_21345_.m_25352_(7, new LookAtPlayerGoal(this, Player.class, 14.0f));
        this.f_21345_.m_25352_(8, new RandomLookAroundGoal(this));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new NearestAttackableTargetGoal<>(this, Player.class, true));
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        // A warden that never receives setVariant keeps index 0 and behaves as MINK.
        this.f_19804_.m_135372_(VARIANT, 0);
    }

    public Variant getVariant() {
        return Variant.byIndex(this.f_19804_.m_135370_(VARIANT));
    }

    /** Assigns a variant and syncs its stats, name, size and boss bar. */
    public void setVariant(Variant variant) {
        // The enum's constant order is what gets synced and saved, so reordering Variant changes
        // which form existing wardens load as.
        this.f_19804_.m_135381_(VARIANT, variant.ordinal());
        this.m_21051_(Attributes.f_22276_).m_22100_(variant.health);
        this.m_21051_(Attributes.f_22281_).m_22100_(variant.damage);
        this.m_21051_(Attributes.f_22279_).m_22100_(variant.speed);
        // Applied after the attribute changes, so the warden starts at the variant's full value,
        // e.g. 380 for GIANT.
        this.m_21153_((float) variant.health);
        // The key is built from the variant id, e.g. GIANT gives
        // "entity.roadtolaughtale.warden.giant", shown gold and bold.
        this.m_6593_(Component.m_237115_("entity.roadtolaughtale.warden." + variant.id)
                .m_130944_(variant.nameColor, ChatFormatting.BOLD));
        this.m_20340_(true);
        // Read after the custom name is set, so the bar shows the variant's name.
        this.bossEvent.m_6456_(this.m_5446_());
        this.bossEvent.m_6451_(variant.barColor);
        this.m_6210_();
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Makes the same m_6210_ call setVariant makes whenever VARIANT changes through synced
        // data.
        if (VARIANT.equals(key)) this.m_6210_();
    }

    @Override
    public EntityDimensions m_6972_(Pose pose) {
        Variant variant = getVariant();
        // Pose is ignored; GIANT is 1.40 by 4.4, and the other forms are 0.70 to 0.75 wide and 2.0
        // to 2.2 tall.
        return EntityDimensions.m_20395_(variant.width, variant.height);
    }

    /** Wardens never despawn when players are far away. */
    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    /** Protectors count as allies. */
    @Override
    public boolean m_7307_(Entity other) {
        // Because isEnemy tests this, protectors are never struck by warden abilities.
        return Protectors.isProtector(other) || super.m_7307_(other);
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Runs before the server-level check, so combat state advances on every side, not only the
        // server.
        combat.tick(getVariant().style);
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        // In either case every viewer is cleared and no ability is attempted this tick.
        if (this.m_213877_() || this.m_21224_()) {
            this.bossEvent.m_7706_();
            return;
        }
        // Progress is m_21223_ divided by m_21233_; for example, 130 over 260 gives 0.5.
        this.bossEvent.m_142711_(this.m_21223_() / this.m_21233_());
        // Viewers are refreshed every 10 ticks, while progress updates every tick.
        if (this.f_19797_ % 10 == 0) updateBossBarViewers(server);
        tryAbility();
    }

    /** Each cooldown, the warden fires one signature ability if a target is in its range band. */
    private void tryAbility() {
        LivingEntity target = this.m_5448_();
        if (target == null || !target.m_6084_() || combat.isActive()) return;
        // The countdown runs only with a live target and no attack in progress; once it reaches
        // zero the ability fires on the first tick the range check passes.
        if (--this.abilityTimer > 0) return;
        double distSq = this.m_20280_(target);
        // Distances are squared: MINK within 5 blocks, COMMANDER within 12 with m_142582_, SAMURAI
        // between 3 and 10 with m_142582_, GIANT within 6. A samurai target 7 blocks away (49) is
        // ready; one 2 blocks away (4) is not.
        boolean ready = switch (getVariant()) {
            case MINK -> distSq <= 5.0 * 5;
            case COMMANDER -> distSq <= 12.0 * 12 && this.m_142582_(target);
            case SAMURAI -> distSq >= 3.0 * 3 && distSq <= 10.0 * 10 && this.m_142582_(target);
            case GIANT -> distSq <= 6.0 * 6;
        };
        if (!ready) return;
        // Re-armed only after a range check succeeds, so a failed check retries on the next tick.
        this.abilityTimer = ABILITY_COOLDOWN + this.f_19796_.m_188503_(40);
        Runnable ability = switch (getVariant()) {
            case MINK -> this::electro;
            case COMMANDER -> this::sweetSnare;
            case SAMURAI -> this::iaiDash;
            case GIANT -> this::groundSlam;
        };
        // CombatAttack decides when the Runnable runs; until it finishes, isActive makes
        // tryAbility return early.
        combat.start(ability);
    }

    private float abilityDamage(double multiplier) {
        // Uses the current damage attribute that setVariant set; SAMURAI's 17 times 0.8 gives
        // 13.6, and MINK's electro gives 15 times 0.6, or 9.
        return (float) (this.m_21133_(Attributes.f_22281_) * multiplier);
    }

    /** Mink electro: 4.5-block shockwave that damages and slows. */
    private void electro() {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        server.m_8767_(ParticleTypes.f_175830_, this.m_20185_(), this.m_20186_() + 1, this.m_20189_(),
                80, 2.2, 1.0, 2.2, 0.25);
        server.m_5594_(null, this.m_20183_(), SoundEvents.f_12089_, SoundSource.HOSTILE, 0.8f, 1.6f);
        // The area is a box grown 4.5 blocks on each side, so targets in its corners can be
        // farther than 4.5 blocks away.
        for (LivingEntity hit : enemiesAround(4.5)) {
            // The debuff is applied only when m_6469_ reports that the damage landed.
            if (hit.m_6469_(this.m_269291_().m_269333_(this), abilityDamage(0.6))) {
                hit.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 50, 2));
            }
        }
    }

    /** Commander sweet snare: a particle band drawn to the target, plus damage and two debuffs. */
    private void sweetSnare() {
        LivingEntity target = this.m_5448_();
        if (target == null || !target.m_6084_() || !(this.m_9236_() instanceof ServerLevel server)) return;
        Vec3 from = this.m_146892_();
        Vec3 to = target.m_146892_();
        // Draws 13 points, from i = 0 to 12, spaced evenly from the warden's eyes to the target's,
        // including both ends.
        for (int i = 0; i <= 12; i++) {
            Vec3 point = from.m_165921_(to, i / 12.0);
            server.m_8767_(ParticleTypes.f_123780_, point.f_82479_, point.f_82480_, point.f_82481_, 3, 0.15, 0.15, 0.15, 0.0);
        }
        server.m_5594_(null, target.m_20183_(), SoundEvents.f_11968_, SoundSource.HOSTILE, 1.0f, 0.8f);
        // Both 70-tick debuffs are applied only if the damage call returns true.
        if (target.m_6469_(this.m_269291_().m_269333_(this), abilityDamage(0.4))) {
            target.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 70, 3));
            target.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 70, 0));
        }
    }

    /** Samurai iai-kiri: a dash toward the target that cuts everything along an 8-block line. */
    private void iaiDash() {
        LivingEntity target = this.m_5448_();
        if (target == null || !target.m_6084_() || !(this.m_9236_() instanceof ServerLevel server)) return;
        // Y is zeroed before normalising, so the dash and the cut line stay horizontal even when
        // the target is above or below.
        Vec3 dir = target.m_20182_().m_82546_(this.m_20182_()).m_82542_(1, 0, 1).m_82541_();
        this.m_20256_(dir.m_82490_(1.8).m_82520_(0, 0.15, 0));
        this.f_19864_ = true;
        server.m_5594_(null, this.m_20183_(), SoundEvents.f_12317_, SoundSource.HOSTILE, 1.2f, 0.6f);
        // The eight boxes overlap (each is 2.4 wide, one block apart), so this set ensures each
        // entity takes the cut at most once.
        HashSet<UUID> struck = new HashSet<>();
        for (int i = 1; i <= 8; i++) {
            // Points sit 1 to 8 blocks along dir from the warden's current position, raised one
            // block.
            Vec3 point = this.m_20182_().m_82549_(dir.m_82490_(i)).m_82520_(0, 1, 0);
            server.m_8767_(ParticleTypes.f_123766_, point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.2, 0.2, 0.2, 0.0);
            AABB blade = new AABB(point.m_82492_(1.2, 1.4, 1.2), point.m_82520_(1.2, 1.4, 1.2));
            for (LivingEntity hit : this.m_9236_().m_6443_(LivingEntity.class, blade, this::isEnemy)) {
                if (struck.add(hit.m_20148_()) && hit.m_6469_(this.m_269291_().m_269333_(this), abilityDamage(0.8))) {
                    // Applies the SAMURAI style directly because only that variant reaches
                    // iaiDash.
                    combat.hit(hit, Variant.SAMURAI.style);
                }
            }
        }
    }

    /** Giant stomp: 5.5-block shockwave that damages and knocks enemies away. */
    private void groundSlam() {
        if (!(this.m_9236_() instanceof ServerLevel server)) return;
        server.m_8767_(ParticleTypes.f_123813_, this.m_20185_(), this.m_20186_() + 0.3, this.m_20189_(),
                6, 2.5, 0.2, 2.5, 0.0);
        server.m_5594_(null, this.m_20183_(), SoundEvents.f_11913_, SoundSource.HOSTILE, 0.7f, 0.6f);
        // Uses the same box area as electro, but grown 5.5 blocks.
        for (LivingEntity hit : enemiesAround(5.5)) {
            if (hit.m_6469_(this.m_269291_().m_269333_(this), abilityDamage(0.8))) {
                // Pushes from the warden toward the victim at 1.1 horizontally, plus 0.6 upward.
                Vec3 push = hit.m_20182_().m_82546_(this.m_20182_()).m_82541_().m_82490_(1.1).m_82520_(0, 0.6, 0);
                hit.m_5997_(push.f_82479_, push.f_82480_, push.f_82481_);
                hit.f_19864_ = true;
            }
        }
    }

    private List<LivingEntity> enemiesAround(double radius) {
        // Box-shaped search filtered by isEnemy; the corners reach past the nominal radius.
        return this.m_9236_().m_6443_(LivingEntity.class, this.m_20191_().m_82400_(radius), this::isEnemy);
    }

    private boolean isEnemy(LivingEntity entity) {
        // Excludes the warden itself, dead entities, allies (protectors included) and players for
        // whom m_7500_ or m_5833_ is true.
        return entity != this && entity.m_6084_() && !this.m_7307_(entity)
                && !(entity instanceof Player player && (player.m_7500_() || player.m_5833_()));
    }

    @Override
    public boolean m_7327_(Entity target) {
        // combat.melee wraps the swing; the callback runs the base attack and applies the variant
        // style only when that attack succeeds.
        return combat.melee(target, hit -> {
            if (super.m_7327_(hit)) combat.hit(hit, getVariant().style);
        });
    }

    /** Event 4 is the melee attack event. */
    @Override
    public void m_7822_(byte event) {
        // Any other event falls through to the base handling.
        if (event == 4) combat.receiveEvent();
        else super.m_7822_(event);
    }

    /** Only live players within range in the same level see the boss bar. */
    private void updateBossBarViewers(ServerLevel server) {
        double rangeSq = BOSS_BAR_RANGE * BOSS_BAR_RANGE;
        // Iterates over a copy because players are removed from the same collection inside the
        // loop.
        for (ServerPlayer player : List.copyOf(this.bossEvent.m_8324_())) {
            if (player.m_213877_() || player.m_9236_() != this.m_9236_() || player.m_20280_(this) > rangeSq) {
                this.bossEvent.m_6539_(player);
            }
        }
        // Adds any player within range of this level's players.
        for (ServerPlayer player : server.m_8795_(p -> p.m_20280_(this) <= rangeSq)) {
            this.bossEvent.m_6543_(player);
        }
    }

    @Override
    public void m_6452_(ServerPlayer player) {
        super.m_6452_(player);
        // Drops the player from the bar as soon as they stop tracking this entity, without waiting
        // for the next 10-tick refresh.
        this.bossEvent.m_6539_(player);
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        super.m_142687_(reason);
        // Clears every viewer however the warden is removed, alongside the tick-time clearing.
        this.bossEvent.m_7706_();
    }

    /** Killing a warden reports a guardian kill to the quest hooks. */
    @Override
    public void m_6667_(DamageSource source) {
        // Quest credit goes only on the server, and only when m_7639_ of the source is a
        // ServerPlayer.
        if (!this.m_9236_().f_46443_ && source.m_7639_() instanceof ServerPlayer player) {
            RTLQuestHooks.onGuardianKilled(player);
        }
        super.m_6667_(source);
    }

    @Override
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
        super.m_7472_(source, looting, recentlyHit);
        // Adds three tracing paper and one to three coins on top of the base drops.
        this.m_19983_(new ItemStack(RTLItems.TRACING_PAPER.get(), 3));
        this.m_19983_(new ItemStack(RTLItems.ROGERS_COIN.get(), 1 + this.f_19796_.m_188503_(3)));
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return this.getVariant() == Variant.GIANT ? SoundEvents.f_12360_ : SoundEvents.f_12579_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return this.getVariant() == Variant.GIANT ? SoundEvents.f_12359_ : SoundEvents.f_12578_;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        tag.m_128405_("Variant", this.f_19804_.m_135370_(VARIANT));
        // Marks saves written by this class, so loading them keeps stored attributes and health
        // instead of refilling them.
        tag.m_128379_("VariantApplied", true);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        this.f_19804_.m_135381_(VARIANT, tag.m_128451_("Variant"));
        // Covers saves without the flag; a missing Variant reads as 0 (MINK), and setVariant then
        // applies full stats and refills health.
        if (!tag.m_128471_("VariantApplied")) {
            setVariant(getVariant());
        }
        this.m_6210_();
        // Restores bar colour and name, which the bar does not keep across a reload.
        this.bossEvent.m_6451_(getVariant().barColor);
        if (this.m_8077_()) this.bossEvent.m_6456_(this.m_5446_());
    }

    /** The four Poneglyph guardian lines keyed by which road is guarded. */
    public enum Variant {
        MINK("mink", "warden_mink", 260.0, 15.0, 0.31, 0.70f, 2.0f, 1.0f,
                ChatFormatting.AQUA, BossEvent.BossBarColor.BLUE, CombatAttack.Style.MINK),
        COMMANDER("commander", "warden_commander", 280.0, 14.0, 0.27, 0.75f, 2.2f, 1.0f,
                ChatFormatting.LIGHT_PURPLE, BossEvent.BossBarColor.PINK, CombatAttack.Style.COMMANDER),
        SAMURAI("samurai", "warden_samurai", 250.0, 17.0, 0.33, 0.70f, 2.0f, 1.0f,
                ChatFormatting.RED, BossEvent.BossBarColor.RED, CombatAttack.Style.SAMURAI),
        GIANT("giant", "warden_giant", 380.0, 19.0, 0.24, 1.40f, 4.4f, 2.2f,
                ChatFormatting.GOLD, BossEvent.BossBarColor.YELLOW, CombatAttack.Style.GIANT);

        /**
         * Cached once for byIndex, so lookups don't build a new array each time.
         */
        public static final Variant[] ALL = values();

        private final String id;
        private final ResourceLocation model;
        private final ResourceLocation texture;
        private final ResourceLocation animations;
        private final RawAnimation idle;
        private final RawAnimation walk;
        private final RawAnimation attack;
        private final double health;
        private final double damage;
        private final double speed;
        private final float width;
        private final float height;
        private final float renderScale;
        private final ChatFormatting nameColor;
        private final BossEvent.BossBarColor barColor;
        private final CombatAttack.Style style;

        Variant(String id, String model, double health, double damage, double speed,
                float width, float height, float renderScale,
                ChatFormatting nameColor, BossEvent.BossBarColor barColor, CombatAttack.Style style) {
            this.id = id;
            // Asset paths all come from the model string; "warden_giant" gives
            // geo/warden_giant.geo.json, textures/entity/warden_giant.png and
            // animation.warden_giant.idle.
            this.model = RoadToLaughTale.id("geo/" + model + ".geo.json");
            this.texture = RoadToLaughTale.id("textures/entity/" + model + ".png");
            this.animations = RoadToLaughTale.id("animations/" + model + ".animation.json");
            this.idle = RawAnimation.begin().thenLoop("animation." + model + ".idle");
            this.walk = RawAnimation.begin().thenLoop("animation." + model + ".walk");
            // Attack plays once, while idle and walk loop.
            this.attack = RawAnimation.begin().thenPlay("animation." + model + ".attack");
            this.health = health;
            this.damage = damage;
            this.speed = speed;
            this.width = width;
            this.height = height;
            this.renderScale = renderScale;
            this.nameColor = nameColor;
            this.barColor = barColor;
            this.style = style;
        }

        public String getId() {
            return id;
        }

        public ResourceLocation getModel() {
            return model;
        }

        public ResourceLocation getTexture() {
            return texture;
        }

        public ResourceLocation getAnimations() {
            return animations;
        }

        public float getRenderScale() {
            return renderScale;
        }

        public static Variant of(RoadPoneglyph road) {
            // A switch expression over the enum must cover every RoadPoneglyph constant, so adding
            // a road requires a matching case here.
            return switch (road) {
                case ZOU -> MINK;
                case WHOLE_CAKE -> COMMANDER;
                case WANO -> SAMURAI;
                case ELBAPH -> GIANT;
            };
        }

        public static Variant byIndex(int index) {
            return ALL[Math.floorMod(index, ALL.length)];
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The move controller blends over 4 ticks; the attack controller switches instantly.
        controllers.add(new AnimationController<>(this, "move", 4, this::moveAnimation));
        controllers.add(new AnimationController<>(this, "attack", 0, this::attackAnimation));
    }

    private PlayState moveAnimation(AnimationState<PoneglyphWardenEntity> state) {
        Variant variant = getVariant();
        return state.setAndContinue(state.isMoving() ? variant.walk : variant.idle);
    }

    /** Plays the attack animation while an attack is active; otherwise resets and stops. */
    private PlayState attackAnimation(AnimationState<PoneglyphWardenEntity> state) {
        if (combat.isActive()) return state.setAndContinue(getVariant().attack);
        // Resetting here makes the next attack play from its first frame.
        state.getController().forceAnimationReset();
        return PlayState.STOP;
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
