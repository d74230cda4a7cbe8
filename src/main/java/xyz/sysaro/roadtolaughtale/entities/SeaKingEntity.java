/*
 * Drives a large water mob on the server: a spawn predicate gates natural spawns, a goal set picks
 * targets and positions, and a custom move control plus an overridden travel step push it through
 * water. Summoning stores a player UUID that every later decision reads: `spares` filters targets,
 * the roam and guard goals centre on that player, and the tick counts the summon down until the
 * mob sinks and is removed. Death credit and scale drops apply only while no summoner is stored.
 * The summoner and remaining ticks are saved with the entity, and GeckoLib animations follow
 * movement, targeting and triggered bites.
 */
package xyz.sysaro.roadtolaughtale.entities;

import java.util.EnumSet;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal;
import net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal;
import net.minecraft.world.entity.animal.WaterAnimal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

import xyz.sysaro.roadtolaughtale.campaign.Campaign;
import xyz.sysaro.roadtolaughtale.campaign.DeepSea;
import xyz.sysaro.roadtolaughtale.init.RTLGameRules;
import xyz.sysaro.roadtolaughtale.init.RTLItems;
import xyz.sysaro.roadtolaughtale.items.WeaponTargets;
import xyz.sysaro.roadtolaughtale.world.CalmBelt;

/**
 * A Sea King: a huge sea monster that rises under swimmers and ships and bites. Natural ones
 * spawn in deep water, mostly in the Calm Belt, a few per area.
 * <p>
 * A Sea King called by Poseidon's horn ({@link #setSummonedByPoseidon}) fights for the player who
 * blew it, never against them or their crew, and sinks back into the deep when its time is up.
 * A slain wild Sea King drops its scales and counts for the campaign ({@link DeepSea#onSlain});
 * a summoned one leaves nothing.
 */
public class SeaKingEntity extends WaterAnimal implements Enemy, GeoEntity {

    /**
     * IDLE and SWIM loop on the "main" controller; BITE plays once and runs only when `bite`
     * triggers it on the "action" controller.
     */
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.sea_king.idle");
    private static final RawAnimation SWIM = RawAnimation.begin().thenLoop("animation.sea_king.swim");
    private static final RawAnimation BITE = RawAnimation.begin().thenPlay("animation.sea_king.bite");

    /** Natural spawns only this many blocks below sea level or deeper, in open water. */
    private static final int MIN_DEPTH = 6;
    /** No natural Sea King this close to the world spawn. */
    private static final double SPAWN_FREE = 400.0;
    /** At most this many wild Sea Kings within {@link #CROWD_RANGE} blocks; summoned ones do not count. */
    private static final int MAX_NEARBY = 2;
    /**
     * Used as `new AABB(pos).inflate(64)`, so the crowd check covers a box reaching 64 blocks from
     * the spawn block on every axis, not a sphere.
     */
    private static final double CROWD_RANGE = 64.0;
    /** 1 chance in N for a natural spawn: often in the Calm Belt, rarely in the open sea. */
    private static final int BELT_ODDS = 3;
    /**
     * `nextInt(n) == 0` gives a 1 in 3 chance inside the belt and 1 in 40 outside it.
     */
    private static final int SEA_ODDS = 40;

    /**
     * Ticks between bite attempts, counted down once per server tick in `m_8119_`.
     */
    private static final int BITE_COOLDOWN = 30;
    /** A summoned Sea King guards this far around its summoner. */
    private static final double GUARD_RANGE = 24.0;

    /**
     * GeckoLib's per-entity animation state, handed back by `getAnimatableInstanceCache`.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * A non-null value is what makes this king summoned; it is saved and loaded with the entity.
     */
    @Nullable
    private UUID summoner;
    /**
     * Remaining summon time, decremented each server tick; reaching zero or below triggers `sink`.
     */
    private int summonTicks;
    /**
     * Not saved, so a reloaded king can bite at once.
     */
    private int biteCooldown;

    public SeaKingEntity(EntityType<? extends SeaKingEntity> type, Level level) {
        super(type, level);
        // Replaces the default move control so the goals' wanted positions become velocity pushes
        // through water.
        this.f_21342_ = new SwimControl(this);
    }

    /**
     * Starts from the Mob attribute defaults and overrides six values.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return Mob.m_21552_()
                .m_22268_(Attributes.f_22276_, 160.0)
                .m_22268_(Attributes.f_22281_, 12.0)
                .m_22268_(Attributes.f_22279_, 1.0)
                .m_22268_(Attributes.f_22284_, 6.0)
                .m_22268_(Attributes.f_22278_, 0.8)
                .m_22268_(Attributes.f_22277_, 40.0);
    }

    /**
     * Natural spawn rule: deep water in the overworld, away from the world spawn, with the game
     * rule on and not too many wild Sea Kings around already.
     */
    public static boolean canSpawnNaturally(EntityType<SeaKingEntity> type, ServerLevelAccessor level, MobSpawnType reason,
                                            BlockPos pos, RandomSource random) {
        ServerLevel server = level.m_6018_();
        if (!RTLGameRules.bool(server, RTLGameRules.SEA_KINGS) || !server.m_46472_().equals(Level.f_46428_))
            return false;
        // The spawn block must lie at least MIN_DEPTH below sea level; with a sea level of 63, y
        // must be 57 or lower.
        if (pos.m_123342_() > server.m_5736_() - MIN_DEPTH)
            return false;
        // Offsets -1 to 2 require the block below, the spawn block and the two above to all be
        // water, so the body has room.
        for (int dy = -1; dy <= 2; dy++) {
            if (!level.m_6425_(pos.m_6630_(dy)).m_205070_(FluidTags.f_13131_))
                return false;
        }
        // Compares squared distances to avoid a square root: 400 squared is 160000.
        if (pos.m_123331_(server.m_220360_()) < SPAWN_FREE * SPAWN_FREE)
            return false;
        // Only wild kings count toward the cap, so summoned ones near the spot never block a
        // natural spawn.
        if (server.m_6443_(SeaKingEntity.class, new AABB(pos).m_82400_(CROWD_RANGE), k -> !k.isSummoned()).size() >= MAX_NEARBY)
            return false;
        boolean belt = CalmBelt.isInside(server, pos.m_123341_(), pos.m_123343_());
        return random.m_188503_(belt ? BELT_ODDS : SEA_ODDS) == 0;
    }

    /** Called up by Poseidon's horn: fights for {@code player} and leaves after {@code ticks} ticks. */
    public void setSummonedByPoseidon(Player player, int ticks) {
        this.summoner = player.m_20148_();
        // Clamped to at least one tick. The target is cleared afterwards, so a player targeted
        // before the summon is not attacked.
        this.summonTicks = Math.max(1, ticks);
        this.m_6710_(null);
    }

    public boolean isSummoned() {
        return this.summoner != null;
    }

    /** The player who blew the horn, if online in this level. */
    @Nullable
    private ServerPlayer summonerPlayer() {
        // Resolves the stored UUID through the server's player list. It yields null when the
        // player is offline or in another level, which stops guarding and makes roaming centre on
        // the king itself.
        if (this.summoner == null || !(this.m_9236_() instanceof ServerLevel server))
            return null;
        ServerPlayer player = server.m_7654_().m_6846_().m_11259_(this.summoner);
        return player != null && player.m_9236_() == server ? player : null;
    }

    /** A summoned Sea King never turns on its summoner, their crew or the other kings they called. */
    private boolean spares(LivingEntity target) {
        // Wild kings spare nobody. For a summoned king the checks run in order: the summoner, then
        // kings sharing the same summoner, then the weapon rules asked on the online owner's
        // behalf. While the owner is offline, only the first two protect.
        if (!this.isSummoned())
            return false;
        if (this.summoner.equals(target.m_20148_()))
            return true;
        if (target instanceof SeaKingEntity other && this.summoner.equals(other.summoner))
            return true;
        ServerPlayer owner = this.summonerPlayer();
        return owner != null && !WeaponTargets.canHarm(owner, target);
    }

    @Override
    public void m_6710_(@Nullable LivingEntity target) {
        // Every target assignment passes through here, including those from vanilla goals. A
        // spared entity is silently ignored, while null always goes through so targets can be
        // cleared.
        if (target != null && this.spares(target))
            return;
        super.m_6710_(target);
    }

    @Override
    protected void m_8099_() {
        // Lower numbers win. BiteGoal holds MOVE and LOOK, so it outranks roaming whenever a
        // target is in range. Among target goals, retaliation comes before guarding, and guarding
        // comes before the nearest-player search. That search's predicate excludes every player
        // once the king is summoned.
        this.f_21345_.m_25352_(1, new BiteGoal(this));
        this.f_21345_.m_25352_(4, new RoamGoal(this));
        this.f_21345_.m_25352_(5, new LookAtPlayerGoal(this, Player.class, 16f));
        this.f_21346_.m_25352_(1, new HurtByTargetGoal(this));
        this.f_21346_.m_25352_(2, new GuardSummonerGoal(this));
        /* Wild kings go for players in the water or aboard something floating. */
        this.f_21346_.m_25352_(3, new NearestAttackableTargetGoal<>(this, Player.class, 10, true, false,
                p -> !this.isSummoned() && (p.m_20069_() || p.m_20201_() != p)));
    }

    /* In water it glides: the swim control pushes it, the sea slows it down, and idle it slowly sinks. */
    @Override
    public void m_7023_(Vec3 input) {
        // On the server, with AI on and in water, vanilla travel is skipped. The king moves by its
        // current velocity, which then decays by 0.9 each tick (0.5 becomes 0.45, then 0.405).
        // Without a target it also loses 0.004 vertical speed per tick. The input vector is
        // ignored; SwimControl adds speed directly to the velocity.
        if (!this.m_9236_().f_46443_ && !this.m_21525_() && this.m_20069_()) {
            this.m_6478_(MoverType.SELF, this.m_20184_());
            this.m_20256_(this.m_20184_().m_82490_(0.9));
            if (this.m_5448_() == null)
                this.m_20256_(this.m_20184_().m_82520_(0.0, -0.004, 0.0));
            return;
        }
        super.m_7023_(input);
    }

    @Override
    public void m_8119_() {
        // Vanilla ticking runs first; the cooldown, target cleanup and summon timer below run only
        // on the server.
        super.m_8119_();
        if (!(this.m_9236_() instanceof ServerLevel server))
            return;
        if (this.biteCooldown > 0)
            this.biteCooldown--;

        LivingEntity target = this.m_5448_();
        // Drops a dead target, or one that has become spared since it was chosen, for example when
        // crew relations change.
        if (target != null && (!target.m_6084_() || this.spares(target)))
            this.m_6710_(null);

        // The pre-decrement means a king given N ticks sinks on its Nth server tick.
        if (this.isSummoned() && --this.summonTicks <= 0)
            this.sink(server);
    }

    /** The summon is over: the king dives back into the deep. */
    private void sink(ServerLevel server) {
        // Spawns 50 particles one block above the feet, spread 1.5, 1.0 and 1.5 on the three axes.
        // The king is then removed outright rather than killed, so no death credit and no loot
        // follow.
        server.m_8767_(ParticleTypes.f_123769_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(),
                50, 1.5, 1.0, 1.5, 0.3);
        server.m_5594_(null, this.m_20183_(), SoundEvents.f_11880_, SoundSource.HOSTILE, 2.0F, 0.6F);
        this.m_146870_();
    }

    private void bite(LivingEntity target) {
        // The bite animation, swing and sound run only when the hit lands. The sound pitch is
        // randomised between 0.7 and 0.9.
        if (this.m_7327_(target)) {
            this.m_6674_(InteractionHand.MAIN_HAND);
            this.triggerAnim("action", "bite");
            this.m_5496_(SoundEvents.f_11878_, 1.5F, 0.7F + this.f_19796_.m_188501_() * 0.2F);
        }
        // Set whether or not the hit landed, so a failed bite also waits the full cooldown.
        this.biteCooldown = BITE_COOLDOWN;
    }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        // Credit runs only on the server, for a wild king, and only when `f_20890_` is set after
        // the superclass call.
        if (this.m_9236_().f_46443_ || !this.f_20890_ || this.isSummoned())
            return;
        // Credit goes to the killer named by the source, else to the last player who hit it.
        ServerPlayer killer = Campaign.killer(source.m_7639_());
        if (killer == null && this.m_21232_() instanceof ServerPlayer credited)
            killer = credited;
        if (killer != null)
            DeepSea.onSlain(killer, this);
    }

    /* Wild Sea Kings drop their scales; summoned ones leave nothing. */
    @Override
    protected void m_7472_(DamageSource source, int looting, boolean recentlyHit) {
        super.m_7472_(source, looting, recentlyHit);
        if (this.isSummoned())
            return;
        // `nextInt(2 + looting)` gives 0 to 1 + looting, so the drop is 1 to 2 scales without
        // looting and 1 to 5 with looting 3.
        this.m_19983_(new ItemStack(RTLItems.SEA_KING_SCALE.get(), 1 + this.f_19796_.m_188503_(2 + looting)));
    }

    /**
     * The ambient sound reuses the bite sound. The two overrides below fix its interval at 240 and
     * its volume at 2.0.
     */
    @Nullable
    @Override
    protected SoundEvent m_7515_() {
        return SoundEvents.f_11878_;
    }

    @Override
    public int m_8100_() {
        return 240;
    }

    @Override
    protected float m_6121_() {
        return 2.0F;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // Only summoned kings write these keys; a wild king saves nothing extra.
        if (this.summoner != null) {
            tag.m_128362_("Summoner", this.summoner);
            tag.m_128405_("SummonTicks", this.summonTicks);
        }
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // Wild kings have no "Summoner" key, so they load with no summoner and stay wild. The
        // remaining ticks are clamped to at least one, as in `setSummonedByPoseidon`.
        if (tag.m_128403_("Summoner")) {
            this.summoner = tag.m_128342_("Summoner");
            this.summonTicks = Math.max(1, tag.m_128451_("SummonTicks"));
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends over 6 ticks. A king that has a target shows SWIM even while standing still.
        controllers.add(new AnimationController<>(this, "main", 6,
                state -> state.setAndContinue(state.isMoving() || this.m_5448_() != null ? SWIM : IDLE)));
        // Returning STOP keeps this controller idle until `triggerAnim("action", "bite")` starts
        // the one-shot bite.
        controllers.add(new AnimationController<SeaKingEntity>(this, "action", 0, state -> PlayState.STOP)
                .triggerableAnim("bite", BITE));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }

    // ---- AI -------------------------------------------------------------------------------------

    /** Steers the king through the water toward the wanted position, turning its bulk slowly. */
    private static final class SwimControl extends MoveControl {
        private final SeaKingEntity king;

        SwimControl(SeaKingEntity king) {
            super(king);
            this.king = king;
        }

        @Override
        public void m_8126_() {
            // Out of water, vanilla movement applies. In water, any operation other than MOVE_TO
            // zeroes the speed.
            if (!this.king.m_20069_()) {
                super.m_8126_();
                return;
            }
            if (this.f_24981_ != Operation.MOVE_TO) {
                this.king.m_21564_(0.0F);
                return;
            }
            // Each wanted position yields only a single push, so the goals re-issue it every tick
            // to keep the king moving.
            this.f_24981_ = Operation.WAIT;
            double dx = this.f_24975_ - this.king.m_20185_();
            double dy = this.f_24976_ - this.king.m_20186_();
            double dz = this.f_24977_ - this.king.m_20189_();
            double distance = Math.sqrt(dx * dx + dy * dy + dz * dz);
            if (distance < 0.5) {
                this.king.m_21564_(0.0F);
                return;
            }
            // Converts atan2 to a yaw in degrees, offset by 90 to Minecraft's facing convention.
            // The rotation is limited to 10 degrees per tick, and the body yaw follows it.
            float yaw = (float) (Mth.m_14136_(dz, dx) * (180.0 / Math.PI)) - 90.0F;
            this.king.m_146922_(this.m_24991_(this.king.m_146908_(), yaw, 10.0F));
            this.king.f_20883_ = this.king.m_146908_();
            // The push is the speed modifier times the attribute value times 0.025. At modifier
            // 1.6 and a value of 1.0 that is 0.04 per tick. Combined with the 0.9 drag in
            // `m_7023_`, movement settles near 0.4 blocks per tick.
            double accel = this.f_24978_ * this.king.m_21133_(Attributes.f_22279_) * 0.025;
            this.king.m_20256_(this.king.m_20184_().m_82520_(dx / distance * accel, dy / distance * accel, dz / distance * accel));
        }
    }

    /** Charges its target through the water and bites when in reach. */
    private static final class BiteGoal extends Goal {
        private final SeaKingEntity king;

        BiteGoal(SeaKingEntity king) {
            this.king = king;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
        }

        @Override
        public boolean m_8036_() {
            LivingEntity target = this.king.m_5448_();
            // Only runs in water, against a live target within 48 blocks (2304 squared). The goal
            // keeps running as long as these conditions hold.
            return target != null && target.m_6084_() && this.king.m_20069_() && this.king.m_20280_(target) < 48.0 * 48.0;
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            LivingEntity target = this.king.m_5448_();
            if (target == null)
                return;
            this.king.m_21563_().m_24960_(target, 30f, 30f);
            // Aims at the target's mid-height, using the feet Y plus half its height.
            this.king.m_21566_().m_6849_(target.m_20185_(), target.m_20186_() + target.m_20206_() * 0.5, target.m_20189_(), 1.6);
            // Reach grows with both widths. For example, widths of 4.0 and 0.6 give 5.8 blocks,
            // compared against a squared distance of 33.64.
            double reach = this.king.m_20205_() * 1.3 + target.m_20205_();
            if (this.king.biteCooldown <= 0 && this.king.m_20280_(target) <= reach * reach)
                this.king.bite(target);
        }
    }

    /** Swims about at random; a summoned king keeps near its summoner. */
    private static final class RoamGoal extends Goal {
        private final SeaKingEntity king;
        private Vec3 wanted = Vec3.f_82478_;
        private int ticks;

        RoamGoal(SeaKingEntity king) {
            this.king = king;
            this.m_7021_(EnumSet.of(Goal.Flag.MOVE));
        }

        @Override
        public boolean m_8036_() {
            // Starts only without a target and in water. A random draw lets summoned kings pick a
            // new spot about three times as often as wild ones (1 in 20 versus 1 in 60).
            if (this.king.m_5448_() != null || !this.king.m_20069_())
                return false;
            if (this.king.f_19796_.m_188503_(this.king.isSummoned() ? 20 : 60) != 0)
                return false;
            ServerPlayer owner = this.king.summonerPlayer();
            Vec3 center = owner != null ? owner.m_20182_() : this.king.m_20182_();
            int sea = this.king.m_9236_().m_5736_();
            // Up to 10 tries for a loaded water block within ±16 blocks horizontally and ±6
            // vertically of the centre. The height is capped two blocks below sea level, so the
            // king does not surface. If every try fails, the goal does not start.
            for (int attempt = 0; attempt < 10; attempt++) {
                double x = center.f_82479_ + (this.king.f_19796_.m_188500_() - 0.5) * 32.0;
                double y = Math.min(sea - 2, center.f_82480_ + (this.king.f_19796_.m_188500_() - 0.5) * 12.0);
                double z = center.f_82481_ + (this.king.f_19796_.m_188500_() - 0.5) * 32.0;
                BlockPos pos = BlockPos.m_274561_(x, y, z);
                if (this.king.m_9236_().m_46805_(pos) && this.king.m_9236_().m_6425_(pos).m_205070_(FluidTags.f_13131_)) {
                    this.wanted = new Vec3(x, y, z);
                    return true;
                }
            }
            return false;
        }

        @Override
        public void m_8056_() {
            this.ticks = 0;
        }

        @Override
        public boolean m_8045_() {
            // Gives up after 200 ticks, when a target appears, when the king leaves the water, or
            // once within 2 blocks of the spot (4 squared).
            return this.king.m_5448_() == null && this.king.m_20069_() && this.ticks < 200
                    && this.king.m_20238_(this.wanted) > 4.0;
        }

        @Override
        public boolean m_183429_() {
            return true;
        }

        @Override
        public void m_8037_() {
            this.ticks++;
            // Summoned kings swim faster so they can keep up with the summoner.
            this.king.m_21566_().m_6849_(this.wanted.f_82479_, this.wanted.f_82480_, this.wanted.f_82481_,
                    this.king.isSummoned() ? 1.2 : 0.8);
        }
    }

    /** A summoned king takes on whoever hurts its summoner, whoever they hit, or the nearest hostile. */
    private static final class GuardSummonerGoal extends Goal {
        private final SeaKingEntity king;
        @Nullable
        private LivingEntity foe;

        GuardSummonerGoal(SeaKingEntity king) {
            this.king = king;
            this.m_7021_(EnumSet.of(Goal.Flag.TARGET));
        }

        @Override
        public boolean m_8036_() {
            // Needs the summoner online in the same level, and only fills an empty slot or
            // replaces a dead target.
            ServerPlayer owner = this.king.summonerPlayer();
            if (owner == null)
                return false;
            LivingEntity current = this.king.m_5448_();
            if (current != null && current.m_6084_())
                return false;
            this.foe = this.pick(owner);
            return this.foe != null;
        }

        @Nullable
        private LivingEntity pick(ServerPlayer owner) {
            // Priority runs in this order: whoever hurt the owner, then whoever the owner hit,
            // each only within the last 200 ticks. Last comes the hostile mob closest to the
            // owner, not to the king, within GUARD_RANGE. Other Sea Kings and spared entities are
            // never picked.
            LivingEntity attacker = owner.m_21188_();
            if (attacker != null && attacker.m_6084_() && owner.f_19797_ - owner.m_21213_() < 200
                    && !this.king.spares(attacker))
                return attacker;
            LivingEntity victim = owner.m_21214_();
            if (victim != null && victim.m_6084_() && owner.f_19797_ - owner.m_21215_() < 200
                    && !this.king.spares(victim))
                return victim;
            LivingEntity nearest = null;
            double best = Double.MAX_VALUE;
            for (Mob mob : owner.m_284548_().m_6443_(Mob.class, owner.m_20191_().m_82400_(GUARD_RANGE),
                    m -> m.m_6084_() && m instanceof Enemy && !(m instanceof SeaKingEntity) && !this.king.spares(m))) {
                double d = mob.m_20280_(owner);
                if (d < best) {
                    best = d;
                    nearest = mob;
                }
            }
            return nearest;
        }

        @Override
        public void m_8056_() {
            // The assignment passes through the overridden target setter, so the spares check runs
            // again.
            this.king.m_6710_(this.foe);
        }

        @Override
        public boolean m_8045_() {
            // The goal ends right after setting the target; the target then stays on the king
            // until the tick clears it.
            return false;
        }
    }
}
