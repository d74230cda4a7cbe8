/*
 * A town-resident mob that keeps a day schedule, chats with and trades with other residents, sells
 * to players, hands out errands and saves its whole life state. Server-side, m_8119_ runs timers,
 * particles and population pings, while m_8024_ calls the private planner every 60 to 100 calls.
 * The planner picks one of these: a job, sleep, a delivery, a shopping trip, a conversation, an
 * errand or an idle pose. Tasks link two residents through taskTarget, and each side advances its
 * own half through tickTask. Synced data keys carry kind, variant, action, speech, status and
 * flags to clients, where the animation controller reads the action code.
 */
package xyz.sysaro.roadtolaughtale.life;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.OpenDoorGoal;
import net.minecraft.world.entity.ai.goal.PanicGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.BlockPathTypes;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

import xyz.sysaro.roadtolaughtale.compat.BaseModFactions;
import xyz.sysaro.roadtolaughtale.world.Egghead;
import xyz.sysaro.roadtolaughtale.world.FactionWar;
import xyz.sysaro.roadtolaughtale.world.IslandDeeds;
import xyz.sysaro.roadtolaughtale.world.SeaTrain;

/**
 * Both a pathfinding mob and a Merchant: the trading player and lazily built offers live in fields
 * here, and GeckoLib reads the synced action to pick an animation.
 */
public class TownsfolkEntity extends PathfinderMob implements GeoEntity, Merchant {

    /**
     * Computed from the level's day time in phase(). The anchor, radius and planner choices all
     * branch on it.
     */
    public enum Phase { MORNING, DAY, EVENING, NIGHT }

    /**
     * Action codes stored in DATA_ACTION and mapped to animations in registerControllers. ACT_NONE
     * and any unmapped code fall back to walk or idle.
     */
    public static final int ACT_NONE = 0, ACT_TALK = 1, ACT_WORK = 2, ACT_TRADE = 3, ACT_SIT = 4, ACT_SLEEP = 5,
            ACT_CHEER = 6, ACT_FISH = 7, ACT_ATTACK = 8;

    /**
     * The kind id string is synced so clients can rebuild the kind field in m_7350_. The server
     * writes it only through setKind.
     */
    private static final EntityDataAccessor<String> DATA_KIND = SynchedEntityData.m_135353_(TownsfolkEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Integer> DATA_VARIANT = SynchedEntityData.m_135353_(TownsfolkEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_ACTION = SynchedEntityData.m_135353_(TownsfolkEntity.class, EntityDataSerializers.f_135028_);
    /**
     * An empty Optional means no speech bubble. say fills it, and the countdown in m_8119_ empties
     * it again.
     */
    private static final EntityDataAccessor<Optional<Component>> DATA_SPEECH = SynchedEntityData.m_135353_(TownsfolkEntity.class, EntityDataSerializers.f_135032_);
    /**
     * The status string is shown to clients and also picks the job line key in jobLine. It holds
     * "relax" until refreshStatus sets another value.
     */
    private static final EntityDataAccessor<String> DATA_STATUS = SynchedEntityData.m_135353_(TownsfolkEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Boolean> DATA_REQUEST = SynchedEntityData.m_135353_(TownsfolkEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Only this class's getter and setter touch this flag.
     */
    private static final EntityDataAccessor<Boolean> DATA_UNCHAINED = SynchedEntityData.m_135353_(TownsfolkEntity.class, EntityDataSerializers.f_135035_);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.townsfolk.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.townsfolk.walk");
    private static final RawAnimation TALK = RawAnimation.begin().thenLoop("animation.townsfolk.talk");
    private static final RawAnimation WORK = RawAnimation.begin().thenLoop("animation.townsfolk.work");
    private static final RawAnimation TRADE = RawAnimation.begin().thenLoop("animation.townsfolk.trade");
    private static final RawAnimation SIT = RawAnimation.begin().thenLoop("animation.townsfolk.sit");
    private static final RawAnimation SLEEP = RawAnimation.begin().thenLoop("animation.townsfolk.sleep");
    private static final RawAnimation CHEER = RawAnimation.begin().thenLoop("animation.townsfolk.cheer");
    private static final RawAnimation FISH = RawAnimation.begin().thenLoop("animation.townsfolk.fish");
    /**
     * The only animation built with thenPlay instead of thenLoop, so each strike plays once.
     */
    private static final RawAnimation ATTACK = RawAnimation.begin().thenPlay("animation.townsfolk.attack");

    /**
     * Upper bound for every stock slot, enforced in addStock and again on load.
     */
    private static final int STOCK_MAX = 32;

    /**
     * GeckoLib per-entity animation state, returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Mirrors DATA_KIND. It starts as W7_CITIZEN until setup, load or a sync replaces it.
     */
    private Kind kind = Kind.W7_CITIZEN;
    /**
     * An empty island means the resident is not counted in any population. ping, forget and errand
     * generation all skip it then, and culture() reads the text after ':' from this id.
     */
    private String island = "";
    @Nullable private BlockPos home;
    @Nullable private BlockPos work;
    @Nullable private BlockPos social;
    /**
     * The patrol route for leading marines. patrolIndex may exceed the list size, because anchor()
     * wraps it with floorMod.
     */
    private final List<BlockPos> patrol = new ArrayList<>();
    private int patrolIndex;
    /**
     * Set in pairs by pairWith. The follower side anchors on the partner while it is alive and
     * within 48 blocks.
     */
    @Nullable private UUID partner;
    private boolean follower;
    /**
     * A stale threat is dropped lazily the next time threat() is read, not when it is set.
     */
    @Nullable private LivingEntity threat;

    /** indexed by Good.ordinal() */
    private final int[] stock = new int[Good.ALL.length];
    /**
     * Goods made but not yet delivered. The planner raises it to at most 6 and addProduced to at
     * most 8; a delivery at talkTicks 20 resets it to 0.
     */
    private int produced;
    /**
     * This and the cooldowns below count down by one in m_8119_ and block their planner branch
     * while positive.
     */
    private int tradeCooldown;
    private int shopCooldown;
    private int socialCooldown;
    private int requestCooldown;
    /**
     * The pending errand payload. setRequest keeps DATA_REQUEST equal to request != null, so
     * clients can show the marker particles.
     */
    @Nullable private CompoundTag request;

    // tasks
    enum Task { NONE, SOCIAL, TRADE_RUN, SHOP }
    /**
     * The current paired activity. Anything other than NONE makes plan() return early and
     * isResting() return false.
     */
    private Task task = Task.NONE;
    /**
     * The other resident of the task. tickTask stops the task when this is null or no longer
     * alive.
     */
    @Nullable private TownsfolkEntity taskTarget;
    /**
     * The leader walks to the target, speaks first in a chat and ends the partner's task when the
     * chat finishes. The non-leader only waits.
     */
    private boolean taskLeader;
    /**
     * Counts every tickTask call. Past 600 the task gives up, whether or not the two ever met.
     */
    private int taskTicks;
    /**
     * Counts calls spent within reach of the partner. Zero means they have not met yet, which is
     * the only time the leader re-paths.
     */
    private int talkTicks;

    /**
     * The remaining duration of the current action. Zero means no timer, so an action set with 0
     * ticks (such as sleep) stays until something replaces it.
     */
    private int actionTicks;
    /**
     * Speech countdown. The bubble is cleared on the call where it reaches 0.
     */
    private int speechTicks;
    /**
     * Starts at 20 so a fresh resident plans about one second after it begins ticking, then every
     * 60 to 100 calls.
     */
    private int plannerDelay = 20;
    /**
     * The first population ping comes after 40 calls, later ones every 600 to 699.
     */
    private int pingDelay = 40;

    /**
     * The player whose trade menu is open. Non-null makes the resident busy for the planner, for
     * partner search and for other shoppers.
     */
    @Nullable private Player tradingPlayer;
    /**
     * Offers are cached here by m_6616_ and cleared in openTrade, so every menu opening rebuilds
     * them.
     */
    @Nullable private MerchantOffers offers;
    final List<Good> offerGoods = new ArrayList<>();
    final List<Boolean> offerBuys = new ArrayList<>();

    // ---- daily work (jobs) ----
    TownJobs.Job job = TownJobs.Job.NONE;
    /**
     * For REPAIR jobs, jobLine names the block found at this position.
     */
    @Nullable BlockPos jobPos;
    final ArrayDeque<BlockPos> jobQueue = new ArrayDeque<>();
    final List<UUID> jobItems = new ArrayList<>();
    int jobTicks;
    int jobTimer;
    int jobDone;
    /**
     * Starts at 100, so no job is attempted before 100 calls have passed.
     */
    int jobCooldown = 100;
    final List<BlockPos> stallProps = new ArrayList<>();
    /**
     * Item stacks held by the resident. They are saved, loaded without empty stacks, and dropped
     * on death.
     */
    final List<ItemStack> carried = new ArrayList<>();

    /**
     * Gives WATER a path cost of 8, DANGER_FIRE 16 and DAMAGE_FIRE -1. Door handling is also
     * switched on for the ground navigator, which goes with the OpenDoorGoal in m_8099_.
     */
    public TownsfolkEntity(EntityType<? extends TownsfolkEntity> type, Level level) {
        super(type, level);
        this.m_21530_();
        this.f_21364_ = 0;
        if (this.m_21573_() instanceof GroundPathNavigation ground) {
            ground.m_26477_(true);
            ground.m_7008_(true);
        }
        m_21441_(BlockPathTypes.WATER, 8.0F);
        m_21441_(BlockPathTypes.DANGER_FIRE, 16.0F);
        m_21441_(BlockPathTypes.DAMAGE_FIRE, -1.0F);
    }

    /**
     * Three base attributes, at 20, 0.5 and 48. The first is the one that setup and load raise to
     * 60 for giant kinds.
     */
    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 20.0)
                .m_22268_(Attributes.f_22279_, 0.5)
                .m_22268_(Attributes.f_22277_, 48.0);
    }

    /**
     * Every synced key gets a default here. Their order must stay in step with the define calls
     * above, and the kind default matches the field's W7_CITIZEN.
     */
    @Override
    protected void m_8097_() {
        super.m_8097_();
        f_19804_.m_135372_(DATA_KIND, Kind.W7_CITIZEN.getId());
        f_19804_.m_135372_(DATA_VARIANT, 0);
        f_19804_.m_135372_(DATA_ACTION, ACT_NONE);
        f_19804_.m_135372_(DATA_SPEECH, Optional.empty());
        f_19804_.m_135372_(DATA_REQUEST, false);
        f_19804_.m_135372_(DATA_STATUS, "relax");
        f_19804_.m_135372_(DATA_UNCHAINED, false);
    }

    /**
     * Lower numbers are higher priority in the goal selector. Defense and panic share level 1, and
     * panic is overridden so that fighters never flee.
     */
    @Override
    protected void m_8099_() {
        f_21345_.m_25352_(0, new FloatGoal(this));
        f_21345_.m_25352_(1, new LifeGoals.DefendGoal(this));
        f_21345_.m_25352_(1, new PanicGoal(this, 0.75) {
            @Override
            public boolean m_8036_() {
                return !isFighter() && super.m_8036_();
            }
        });
        f_21345_.m_25352_(2, new LifeGoals.StayPutGoal(this));
        f_21345_.m_25352_(3, new OpenDoorGoal(this, true));
        f_21345_.m_25352_(4, new LifeGoals.TaskGoal(this));
        f_21345_.m_25352_(5, new LifeGoals.JobGoal(this));
        f_21345_.m_25352_(6, new LifeGoals.ScheduleGoal(this));
        f_21345_.m_25352_(7, new LifeGoals.StrollGoal(this));
        f_21345_.m_25352_(8, new LookAtPlayerGoal(this, Player.class, 6.0F));
        f_21345_.m_25352_(9, new LookAtPlayerGoal(this, TownsfolkEntity.class, 5.0F, 0.02F));
        f_21345_.m_25352_(10, new RandomLookAroundGoal(this));
    }

    // ---- accessors ----

    public Kind kind() { return kind; }

    /**
     * The kind is written to both the field and the synced key. The following m_6210_ call is the
     * same one m_7350_ makes on clients after a kind change, so size scaling follows kind.scale()
     * on both sides.
     */
    public void setKind(Kind kind) {
        this.kind = kind;
        f_19804_.m_135381_(DATA_KIND, kind.getId());
        m_6210_();
    }

    public int variant() { return f_19804_.m_135370_(DATA_VARIANT); }

    /**
     * Wraps any value into the kind's variant range. With 3 variants, 7 becomes 1 and -1 becomes
     * 2, so the kind must be set before the variant.
     */
    public void setVariant(int variant) {
        f_19804_.m_135381_(DATA_VARIANT, Math.floorMod(variant, kind.variants()));
    }

    /** Id of the island this townsperson belongs to; the part after ':' names its culture. */
    public String island() { return island; }

    /**
     * A culture fixed by the kind wins. Otherwise the island id is cut between ':' and '@', or the
     * end: "a:b@c" gives "b", "a:b" gives "b", and an id without ':' gives null. An '@' before the
     * colon is ignored.
     */
    @Nullable
    public Culture culture() {
        if (kind.culture() != null) return kind.culture();
        int colon = island.indexOf(':');
        int at = island.indexOf('@');
        if (colon < 0) return null;
        return Culture.byId(island.substring(colon + 1, at > colon ? at : island.length()));
    }

    /**
     * Clients never run setKind, so the kind field there is rebuilt from the synced id here,
     * followed by the same m_6210_ call.
     */
    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        if (DATA_KIND.equals(key)) {
            this.kind = Kind.byId(f_19804_.m_135370_(DATA_KIND));
            this.m_6210_();
        }
    }

    /**
     * The base dimensions for the pose are scaled by the kind's factor, so larger kinds get larger
     * boxes.
     */
    @Override
    public EntityDimensions m_6972_(Pose pose) {
        return super.m_6972_(pose).m_20388_(kind.scale());
    }

    /**
     * The display name key is built from the kind id, giving each kind its own name.
     */
    @Override
    protected Component m_5677_() {
        return Component.m_237115_("entity.roadtolaughtale.townsfolk." + kind.getId());
    }

    public int action() { return f_19804_.m_135370_(DATA_ACTION); }

    /**
     * Passing 0 ticks leaves the action without a timer. The countdown in m_8119_ only runs while
     * actionTicks is positive.
     */
    public void setAction(int action, int ticks) {
        f_19804_.m_135381_(DATA_ACTION, action);
        this.actionTicks = ticks;
    }

    @Nullable
    public Component speech() {
        return f_19804_.m_135370_(DATA_SPEECH).orElse(null);
    }

    public boolean hasRequest() { return f_19804_.m_135370_(DATA_REQUEST); }

    public boolean unchained() { return f_19804_.m_135370_(DATA_UNCHAINED); }

    public void setUnchained(boolean unchained) { f_19804_.m_135381_(DATA_UNCHAINED, unchained); }

    /**
     * Being asleep is simply the ACT_SLEEP action. Clearing that action wakes the resident.
     */
    @Override
    public boolean m_5803_() { return action() == ACT_SLEEP; }

    /** True while trading with a player, or while holding a stationary action with no task or job. */
    public boolean isResting() {
        if (tradingPlayer != null) return true;
        // An active task or job always counts as not resting, even when the current action is a
        // stationary one.
        if (task != Task.NONE || job != TownJobs.Job.NONE) return false;
        int a = action();
        return a == ACT_FISH || a == ACT_SLEEP || a == ACT_SIT || a == ACT_WORK
                || a == ACT_TRADE || a == ACT_TALK;
    }

    /**
     * Kind is set before variant, because setVariant wraps by the kind's variant count. For
     * merchants with a culture, each culture good starts at 6 to 11 stock (6 + nextInt(6)), and
     * giants get 60 health, both base and current.
     */
    public void setup(Kind kind, int variant, String island, BlockPos home, BlockPos work,
                      @Nullable BlockPos social, List<BlockPos> patrol) {
        setKind(kind);
        setVariant(variant);
        this.island = island;
        this.home = home.m_7949_();
        this.work = work.m_7949_();
        this.social = social != null ? social.m_7949_() : null;
        this.patrol.clear();
        this.patrol.addAll(patrol);
        if (kind.isMerchant()) {
            Culture c = kind.culture();
            if (c != null) {
                for (Good g : c.goods()) stock[g.ordinal()] = 6 + f_19796_.m_188503_(6);
            }
        }
        if (kind.isGiant()) {
            AttributeInstance hp = m_21051_(Attributes.f_22276_);
            hp.m_22100_(60.0);
            m_21153_(60.0F);
        }
    }

    /**
     * This resident becomes the leader (follower false) and the other becomes the follower. Each
     * stores the other's UUID, so anchor() on the follower can look the leader up by id.
     */
    public void pairWith(TownsfolkEntity other) {
        this.partner = other.m_20148_();
        other.partner = this.m_20148_();
        this.follower = false;
        other.follower = true;
    }

    @Nullable
    public UUID partner() { return partner; }

    @Nullable
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty,
                                  MobSpawnType reason, @Nullable SpawnGroupData data,
                                  @Nullable CompoundTag tag) {
        SpawnGroupData result = super.m_6518_(level, difficulty, reason, data, tag);
        // townsfolk spawned without an island pick their kind from the site they stand in
        if (island.isEmpty() && reason != MobSpawnType.EVENT && level instanceof ServerLevel server) {
            var site = Sites.at(server, this.m_20183_());
            // The resident draws from the site's composition list of 12 when it stands inside a
            // site, or from every kind otherwise. An empty list falls back to W7_CITIZEN. The
            // island stays empty, so such residents are never counted by ping or forget.
            List<Kind> kinds = site != null ? site.culture.composition(12) : java.util.List.of(Kind.ALL);
            Kind picked = kinds.isEmpty() ? Kind.W7_CITIZEN : kinds.get(f_19796_.m_188503_(kinds.size()));
            setup(picked, f_19796_.m_188503_(picked.variants()), "", m_20183_(),
                    m_20183_(), null, List.of());
        }
        return result;
    }

    // ---- schedule ----

    public Phase phase() {
        // The day time is reduced modulo 24000. MORNING wraps over the boundary (23500 to 23999
        // and 0 to 999), DAY runs from 1000 to 10999, EVENING from 11000 to 12999 and NIGHT from
        // 13000 to 23499. For example, a time of 24500 reduces to 500, which is MORNING.
        long time = m_9236_().m_46468_() % 24000L;
        if (time >= 23500L || time < 1000L) return Phase.MORNING;
        if (time < 11000L) return Phase.DAY;
        if (time < 13000L) return Phase.EVENING;
        return Phase.NIGHT;
    }

    @Nullable public BlockPos home() { return home; }

    @Nullable
    public BlockPos anchor() {
        // Checks run in a fixed order. Pirates always use work. Others go home at night unless on
        // night duty. Marines in DAY or NIGHT follow a live leader within 48 blocks, or use their
        // patrol point. Non-guards go to the social spot in the evening. Everyone else uses work,
        // then home.
        Phase phase = phase();
        Kind.Role role = kind.role();

        if (role == Kind.Role.PIRATE) return work;
        if (phase == Phase.NIGHT && !onNightDuty()) return home;

        if (role == Kind.Role.MARINE && (phase == Phase.DAY || phase == Phase.NIGHT)) {
            if (this.follower && m_9236_() instanceof ServerLevel server && partner != null
                    && server.m_8791_(partner) instanceof TownsfolkEntity leader && leader.m_6084_()
                    && leader.m_20280_(this) < 48.0 * 48.0) {
                return leader.m_20183_();
            }
            if (!patrol.isEmpty()) return patrol.get(Math.floorMod(patrolIndex, patrol.size()));
        }

        if (phase == Phase.EVENING && role != Kind.Role.GUARD && social != null) return social;
        return work != null ? work : home;
    }

    public int anchorRadius() {
        // Sleepers keep radius 1 around home. Otherwise the radius depends on role and phase, so a
        // citizen has 14 by day but 9 in the evening. plan() restricts the resident to this radius
        // plus 1 (plus 3 for giants) and treats radius plus 2 as "here".
        Phase phase = phase();
        Kind.Role role = kind.role();
        if (phase == Phase.NIGHT && role != Kind.Role.PIRATE && !onNightDuty()) return 1;
        return switch (role) {
            case MERCHANT -> phase == Phase.EVENING ? 8 : 2;
            case GUARD -> 3;
            case MARINE -> follower ? 3 : 2;
            case PIRATE -> 5;
            case PRODUCER -> phase == Phase.EVENING ? 9 : 8;
            case CITIZEN -> phase == Phase.EVENING ? 9 : 14;
        };
    }

    public boolean onNightDuty() {
        // Only guards and marines qualify, and only while the config enables night patrols. Such
        // residents skip the night-time return home.
        Kind.Role role = kind.role();
        return (role == Kind.Role.GUARD || role == Kind.Role.MARINE) && LifeConfig.nightPatrols();
    }

    /** The work spot, or null if none is set. */
    @Nullable BlockPos workPos() { return work; }

    @Nullable BlockPos socialPos() { return social; }

    /** Adds to the produced goods, capped at 8. */
    void addProduced(int n) { produced = Math.min(8, produced + n); }

    int actionTicksLeft() { return actionTicks; }

    public String status() { return f_19804_.m_135370_(DATA_STATUS); }

    void setStatus(String status) {
        if (!status.equals(f_19804_.m_135370_(DATA_STATUS))) f_19804_.m_135381_(DATA_STATUS, status);
    }

    /**
     * Clearing the island stops population pings, forget and errand generation. The job is dropped
     * here without TownJobs.end, and setRequest(null) also starts a new request cooldown.
     */
    void joinCrew() {
        this.island = "";
        this.job = TownJobs.Job.NONE;
        this.jobPos = null;
        setAction(ACT_NONE, 0);
        setRequest(null);
        m_147271_();
        m_21530_();
        m_21573_().m_26573_();
    }

    boolean hasJob() { return job != TownJobs.Job.NONE; }

    /**
     * Always false on the client, so goals driven by this method stop there.
     */
    boolean tickJob() {
        return m_9236_() instanceof ServerLevel server && TownJobs.tick(server, this);
    }

    void endJob() {
        if (m_9236_() instanceof ServerLevel server && job != TownJobs.Job.NONE) {
            TownJobs.end(server, this);
        }
    }

    /**
     * REPAIR names the block at jobPos. Any other status becomes the key
     * "roadtolaughtale.life.job.<status>.say", so the "hammer" status gives ".job.hammer.say".
     */
    Component jobLine() {
        String s = status();
        if (job == TownJobs.Job.REPAIR && jobPos != null) {
            return Component.m_237110_("roadtolaughtale.life.job.repair.say",
                    new Object[]{m_9236_().m_8055_(jobPos).m_60734_().m_49954_()});
        }
        return Component.m_237115_("roadtolaughtale.life.job." + s + ".say");
    }

    /**
     * Checks are made in priority order: job, then task, sleep, guard or marine patrol, merchant
     * selling, hammering during DAY, and finally relax. The first match wins.
     */
    private void refreshStatus() {
        if (job != TownJobs.Job.NONE) { setStatus(job.status()); return; }
        if (task == Task.SOCIAL) { setStatus("chat"); return; }
        if (task == Task.TRADE_RUN) { setStatus("deliver"); return; }
        if (task == Task.SHOP) { setStatus("shop"); return; }
        if (m_5803_()) { setStatus("sleep"); return; }
        if (kind.role() == Kind.Role.GUARD || kind.role() == Kind.Role.MARINE) {
            setStatus("patrol");
            return;
        }
        if (kind.isMerchant()) { setStatus("sell"); return; }
        if (kind.hammers() && phase() == Phase.DAY) { setStatus("hammer"); return; }
        setStatus("relax");
    }

    // ---- ticking ----

    @Override
    public void m_8119_() {
        // The superclass runs first. On the client the method stops right after it, so every timer
        // and effect below is server-only.
        super.m_8119_();
        if (!(m_9236_() instanceof ServerLevel server)) return;

        // Slave logic runs once per 20 counter values, at offset 7. The m_213877_ check after it
        // ends this call once the entity is marked removed.
        if (kind == Kind.SLAVE && f_19797_ % 20 == 7) {
            Slaves.tick(server, this);
            if (m_213877_()) return;
        }

        // hovering kinds shed particles beneath them
        if (kind().hovers() && f_19797_ % 6 == 0) {
            server.m_8767_(ParticleTypes.f_123810_, m_20185_(), m_20186_() + 0.25, m_20189_(),
                    1, 0.12, 0.02, 0.12, 0.0);
        }
        // Speech is cleared only when the countdown reaches exactly zero, so a speechTicks of 0
        // means no pending clear.
        if (speechTicks > 0 && --speechTicks == 0) {
            f_19804_.m_135381_(DATA_SPEECH, Optional.empty());
        }
        // An expired timer resets any action except sleep. A timed sleep therefore persists until
        // the planner or an interaction clears it.
        if (actionTicks > 0 && --actionTicks == 0 && action() != ACT_SLEEP) {
            f_19804_.m_135381_(DATA_ACTION, ACT_NONE);
        }
        // 64 is the squared distance, so the player is released beyond 8 blocks or on death. The
        // player's menu is closed only when their two container fields differ.
        if (tradingPlayer != null && (!tradingPlayer.m_6084_() || tradingPlayer.m_20280_(this) > 64.0)) {
            if (tradingPlayer instanceof ServerPlayer sp && sp.f_36096_ != sp.f_36095_) sp.m_6915_();
            tradingPlayer = null;
        }
        // The ping interval is 600 to 699 calls. Pinging may remove the resident, so it comes
        // after the timer and speech updates.
        if (--pingDelay <= 0) {
            pingDelay = 600 + f_19796_.m_188503_(100);
            ping(server);
        }
        if (tradeCooldown > 0) tradeCooldown--;
        if (shopCooldown > 0) shopCooldown--;
        if (socialCooldown > 0) socialCooldown--;
        if (requestCooldown > 0) requestCooldown--;
        if (jobCooldown > 0) jobCooldown--;

        // Every 60 counter values, a resident with an open errand emits two particles above its
        // head.
        if (f_19797_ % 60 == 0 && hasRequest()) {
            server.m_8767_(ParticleTypes.f_175828_, m_20185_(), m_20186_() + m_20206_() + 0.4, m_20189_(),
                    2, 0.15, 0.1, 0.15, 0.0);
        }
        if (action() == ACT_WORK && kind.hammers() && f_19797_ % 12 == 0) {
            TownJobs.hammerEffects(server, this);
        }
        // The lantern effect is shown only at night, for awake guards and marines on duty.
        if (f_19797_ % 10 == 0 && phase() == Phase.NIGHT && onNightDuty() && !m_5803_()) {
            TownJobs.lanternGlow(server, this);
        }
    }

    @Override
    protected void m_8024_() {
        // Crew members bypass the town planner entirely and return after Crew.tick.
        super.m_8024_();
        if (!(m_9236_() instanceof ServerLevel server)) return;

        if (Crew.member(this)) {
            Crew.tick(server, this);
            return;
        }

        // A resident loaded or spawned without positions adopts its current block as home, and
        // home as work, so anchor() never returns null afterwards.
        if (home == null) home = m_20183_();
        if (work == null) work = home;

        if (--plannerDelay <= 0) {
            plannerDelay = 60 + f_19796_.m_188503_(41);
            plan(server);
        }
    }

    private void ping(ServerLevel server) {
        // Only island residents with a home are counted. The target is the site's value when the
        // home lies in the site of the same island, and 64 otherwise.
        if (island.isEmpty() || home == null) return;
        BaseModFactions.apply(this);
        Site site = Sites.at(server, home);
        int target = site != null && site.id.equals(island) ? site.target() : 64;
        // A refused ping makes the resident call m_146870_ on itself, so the population register
        // controls how many residents stay.
        if (!LifePopulation.get(server).ping(island, m_20148_(), kind, home, server.m_46467_(), target)) {
            m_146870_();
        }
    }

    private void plan(ServerLevel server) {
        Phase phase = phase();
        BlockPos anchor = anchor();
        int radius = anchorRadius();
        // The home restriction is refreshed before anything else, so even busy residents stay tied
        // to the current anchor.
        if (anchor != null) this.m_21446_(anchor, radius + (kind.isGiant() ? 3 : 1));
        // The status is refreshed before the busy check, so it also updates for residents that are
        // trading, on a task, on a job or under attack.
        refreshStatus();

        if (tradingPlayer != null || task != Task.NONE || job != TownJobs.Job.NONE || m_21188_() != null) return;

        // This is a squared distance test against (radius + 2)². With radius 2, that means within
        // 4 blocks, or 16 squared.
        boolean here = anchor != null
                && m_20183_().m_123331_(anchor) <= (double) (radius + 2) * (radius + 2);

        // try to take up a daily job
        if (jobCooldown <= 0 && !(phase == Phase.NIGHT && m_5803_())) {
            jobCooldown = 200 + f_19796_.m_188503_(200);
            if (TownJobs.choose(server, this, phase)) {
                if (m_5803_()) setAction(ACT_NONE, 0);
                return;
            }
        }

        long time = m_9236_().m_46468_() % 24000L;
        boolean night = phase == Phase.NIGHT;

        if (night && kind.role() != Kind.Role.PIRATE && !onNightDuty()) {
            // Residents lie down only once they are within range and navigation reports done, so
            // they do not sleep mid-walk.
            if (here && action() != ACT_SLEEP && m_21573_().m_26571_()) {
                m_21573_().m_26573_();
                setAction(ACT_SLEEP, 0);
            }
            return;
        }
        // Any sleep left over from the night is cleared on the first plan outside the night-rest
        // branch.
        if (action() == ACT_SLEEP) setAction(ACT_NONE, 0);

        if (kind.role() == Kind.Role.PIRATE && night) {
            // After time 18000, pirates sit at their spot. Otherwise a 25% roll makes them cheer
            // or work for 60 to 99 ticks, with an occasional line.
            if (time > 18000L && here) {
                setAction(ACT_SIT, 200);
            } else if (f_19796_.m_188501_() < 0.25F) {
                setAction(f_19796_.m_188499_() ? ACT_CHEER : ACT_WORK, 60 + f_19796_.m_188503_(40));
                if (f_19796_.m_188501_() < 0.3F) say(line(), 60);
            }
            return;
        }

        if (kind.role() == Kind.Role.MARINE && !follower && here && !patrol.isEmpty()) {
            // A leading marine moves to the next patrol point each time it plans while standing at
            // the current one.
            patrolIndex = (patrolIndex + 1) % patrol.size();
        }

        // production and trade runs
        Good produces = kind.produce(variant());
        // Each daytime plan at the anchor adds one good, up to 6. Once 3 are held, the resident
        // seeks the nearest same-island merchant within 64 blocks. If none is found, it waits 400
        // calls before trying again.
        if (produces != null && phase == Phase.DAY && here && produced < 6) produced++;
        if (produces != null && produced >= 3 && tradeCooldown <= 0 && phase != Phase.NIGHT) {
            TownsfolkEntity merchant = findMerchant(server, 64.0);
            if (merchant != null) {
                startTask(Task.TRADE_RUN, merchant, true);
                return;
            }
            tradeCooldown = 400;
        }
        // Merchants restock themselves slowly: each plan has a 5% chance of adding one unit of a
        // random culture good.
        if (kind.isMerchant() && f_19796_.m_188501_() < 0.05F) {
            Culture c = kind.culture();
            if (c != null) {
                Good[] goods = c.goods();
                addStock(goods[f_19796_.m_188503_(goods.length)], 1);
            }
        }

        // shopping trips: citizens going to the merchant to buy
        if (shopCooldown <= 0 && kind.role() == Kind.Role.CITIZEN && phase == Phase.DAY
                && f_19796_.m_188501_() < 0.3F) {
            // The cooldown of 1200 to 2999 is set before the search, so a failed search also waits
            // the full cooldown. The merchant must be idle, not trading and awake.
            shopCooldown = 1200 + f_19796_.m_188503_(1800);
            TownsfolkEntity merchant = findMerchant(server, 48.0);
            if (merchant != null && merchant.task == Task.NONE && merchant.tradingPlayer == null
                    && !merchant.m_5803_()) {
                startTask(Task.SHOP, merchant, true);
                return;
            }
        }

        // social conversations
        double socialRate = LifeConfig.socialChance() * (phase == Phase.EVENING ? 1.4 : 0.3);
        if (socialCooldown <= 0 && !kind.isMerchant() && f_19796_.m_188500_() < socialRate) {
            TownsfolkEntity other = findPartner(server);
            if (other != null) {
                startTask(Task.SOCIAL, other, true);
                other.startTask(Task.SOCIAL, this, false);
                return;
            }
            socialCooldown = 200;
        }

        // errands
        if (request == null && requestCooldown <= 0 && LifeConfig.requests()
                && !kind.isMerchant() && kind.role() != Kind.Role.PIRATE && !island.isEmpty()
                && f_19796_.m_188500_() < LifeConfig.requestChance()) {
            CompoundTag offer = LifeRequests.generate(server, this);
            if (offer != null) setRequest(offer);
            else requestCooldown = 1200;
        }

        // idle actions while standing around during the day
        if (here && action() == ACT_NONE && phase == Phase.DAY) {
            // Idle animations start only at the anchor with no action running, and the rolls
            // differ by role. Merchants animate only when a player is within 16 blocks.
            float roll = f_19796_.m_188501_();
            boolean playersNear = server.m_45930_(this, 16.0) != null;
            switch (kind.role()) {
                case MERCHANT -> {
                    if (playersNear && roll < 0.35F) {
                        setAction(ACT_WORK, 60);
                        if (f_19796_.m_188501_() < 0.3F) say(line(), 60);
                    }
                }
                case GUARD, MARINE -> {
                    if (roll < 0.10F) setAction(ACT_WORK, 50);
                }
                case PRODUCER -> {
                    if (roll < 0.35F) setAction(ACT_WORK, 60 + f_19796_.m_188503_(60));
                }
                case CITIZEN -> {
                    if (roll < 0.08F) setAction(ACT_SIT, 200 + f_19796_.m_188503_(200));
                    else if (roll < 0.12F) setAction(ACT_CHEER, 40);
                }
                default -> {}
            }
        } else if (phase == Phase.EVENING && here && action() == ACT_NONE && f_19796_.m_188501_() < 0.12F) {
            // Evening idles choose sit 60% of the time and cheer otherwise, lasting 80 to 199
            // ticks.
            setAction(f_19796_.m_188501_() < 0.6F ? ACT_SIT : ACT_CHEER, 80 + f_19796_.m_188503_(120));
        }
    }

    @Nullable
    private TownsfolkEntity findMerchant(ServerLevel server, double range) {
        TownsfolkEntity best = null;
        double bestDist = Double.MAX_VALUE;
        for (TownsfolkEntity other : server.m_6443_(TownsfolkEntity.class,
                m_20191_().m_82400_(range),
                e -> e != this && e.m_6084_() && e.kind.isMerchant() && e.island.equals(island))) {
            double d = other.m_20280_(this);
            if (d < bestDist) {
                bestDist = d;
                best = other;
            }
        }
        return best;
    }

    @Nullable
    private TownsfolkEntity findPartner(ServerLevel server) {
        List<TownsfolkEntity> near = server.m_6443_(TownsfolkEntity.class,
                m_20191_().m_82400_(12.0),
                e -> e != this && e.m_6084_() && e.task == Task.NONE
                        && e.tradingPlayer == null && e.socialCooldown <= 0 && !e.m_5803_()
                        && !e.kind.isMerchant() && e.m_21188_() == null);
        return near.isEmpty() ? null : near.get(f_19796_.m_188503_(near.size()));
    }

    // ---- tasks (walk-over conversations, deliveries, shopping) ----

    boolean hasTask() { return task != Task.NONE; }

    /**
     * Counters are reset so tickTask's timeline restarts. Sit and work poses are cleared because
     * they would otherwise keep playing while the resident walks.
     */
    void startTask(Task task, TownsfolkEntity target, boolean leader) {
        this.task = task;
        this.taskTarget = target;
        this.taskLeader = leader;
        this.taskTicks = 0;
        this.talkTicks = 0;
        if (action() == ACT_SIT || action() == ACT_WORK) setAction(ACT_NONE, 0);
    }

    /**
     * Only conversations set a social cooldown, of 1200 to 2399. Deliveries and shopping rely on
     * their own cooldowns.
     */
    void endTask() {
        if (task == Task.SOCIAL) {
            socialCooldown = 1200 + f_19796_.m_188503_(1200);
        }
        task = Task.NONE;
        taskTarget = null;
        talkTicks = 0;
    }

    /** @return true while the task is still running. */
    boolean tickTask() {
        // Returning false tells the caller to stop. Each side checks its own conditions, so the
        // pair can end on different calls.
        TownsfolkEntity other = taskTarget;
        if (other == null || !other.m_6084_()) return false;
        // a conversation ends once the partner has moved on
        if (other.task == Task.NONE && task == Task.SOCIAL) return false;
        // The task is capped at 600 calls, and it is abandoned as soon as m_21188_ is set.
        if (++taskTicks > 600 || m_21188_() != null) return false;

        m_21563_().m_24960_(other, 30.0F, 30.0F);
        // Reach grows with both widths. Two widths of 0.6 give 1.6 + 1.2 × 0.9 = 2.68 blocks,
        // compared here as a squared distance.
        double reach = 1.6 + (m_20205_() + other.m_20205_()) * 0.9;
        if (m_20280_(other) > reach * reach) {
            // Only the leader walks. It re-paths at taskTicks 1, 21, 41 and so on, until they
            // first meet. The follower waits and drops out after 400 calls.
            if (taskLeader && talkTicks == 0 && taskTicks % 20 == 1) {
                m_21573_().m_5624_(other, 0.6);
            }
            return taskLeader || taskTicks < 400;
        }

        // close enough: stop and interact
        m_21573_().m_26573_();
        talkTicks++;
        // The chat runs on a fixed timeline. The leader speaks at talk tick 1, the follower
        // answers at 50, the leader may reply again at 105, and the chat ends at 140. The leader
        // ends the partner's task so both leave together.
        if (task == Task.SOCIAL) {
            if (talkTicks == 1) {
                setAction(ACT_TALK, 140);
                if (taskLeader) say(line(), 60);
            }
            if (!taskLeader && talkTicks == 50) {
                say(f_19796_.m_188501_() < 0.5F ? line()
                        : Component.m_237115_("roadtolaughtale.life.reply." + f_19796_.m_188503_(8)), 60);
            }
            if (taskLeader && talkTicks == 105 && f_19796_.m_188499_()) {
                say(Component.m_237115_("roadtolaughtale.life.reply." + f_19796_.m_188503_(8)), 40);
            }
            if (talkTicks >= 140) {
                if (taskLeader) other.endTask();
                return false;
            }
            return true;
        }
        if (task == Task.SHOP) {
            // Shopping is only shown, with no stock change. The customer asks at talk tick 1, item
            // particles and a sale line from the merchant's culture goods follow at 35, and the
            // task ends at 80. The merchant is animated only if no player is trading with it.
            if (talkTicks == 1) {
                setAction(ACT_TRADE, 70);
                say(Component.m_237115_("roadtolaughtale.life.shop.ask." + f_19796_.m_188503_(4)), 50);
                if (other.tradingPlayer == null) {
                    other.setAction(ACT_TRADE, 70);
                    other.m_21563_().m_24960_(this, 30.0F, 30.0F);
                }
            }
            if (talkTicks == 35 && m_9236_() instanceof ServerLevel server) {
                Culture c = other.kind.culture() != null ? other.kind.culture() : other.culture();
                Good[] goods = c.goods();
                if (goods.length > 0) {
                    Good g = goods[f_19796_.m_188503_(goods.length)];
                    Vec3 mid = m_20182_().m_82549_(other.m_20182_()).m_82490_(0.5).m_82520_(0, m_20206_() * 0.6, 0);
                    server.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_, g.sellStack()),
                            mid.f_82479_, mid.f_82480_, mid.f_82481_, 8, 0.25, 0.15, 0.25, 0.05);
                    server.m_6263_(null, mid.f_82479_, mid.f_82480_, mid.f_82481_, SoundEvents.f_11871_,
                            SoundSource.NEUTRAL, 0.35F, 1.2F + f_19796_.m_188501_() * 0.3F);
                }
                if (other.tradingPlayer == null) {
                    other.say(Component.m_237115_("roadtolaughtale.life.shop.sold." + f_19796_.m_188503_(4)), 50);
                }
            }
            return talkTicks < 80;
        }

        // trade run -> hand over goods
        if (talkTicks == 1) {
            setAction(ACT_TRADE, 40);
            if (other.tradingPlayer == null) {
                other.setAction(ACT_TRADE, 40);
                other.m_21563_().m_24960_(this, 30.0F, 30.0F);
            }
        }
        if (talkTicks == 20 && m_9236_() instanceof ServerLevel server) {
            Good g = kind.produce(variant());
            if (g != null) {
                other.addStock(g, Math.max(1, produced / 2));
                Vec3 mid = m_20182_().m_82549_(other.m_20182_()).m_82490_(0.5).m_82520_(0, m_20206_() * 0.6, 0);
                server.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_, g.sellStack()),
                        mid.f_82479_, mid.f_82480_, mid.f_82481_, 8, 0.25, 0.15, 0.25, 0.05);
                server.m_8767_(ParticleTypes.f_123748_, mid.f_82479_, mid.f_82480_ + 0.3, mid.f_82481_,
                        3, 0.3, 0.2, 0.3, 0.0);
                server.m_6263_(null, mid.f_82479_, mid.f_82480_, mid.f_82481_, SoundEvents.f_11871_,
                        SoundSource.NEUTRAL, 0.35F, 1.5F + f_19796_.m_188501_() * 0.3F);
                if (f_19796_.m_188501_() < 0.5F) {
                    say(Component.m_237115_("roadtolaughtale.life.trade." + f_19796_.m_188503_(4)), 50);
                }
            }
            // The produce count and trade cooldown reset even when the kind produces nothing, so
            // the next run starts from zero.
            produced = 0;
            tradeCooldown = LifeConfig.tradeInterval() + f_19796_.m_188503_(600);
        }
        return talkTicks < 40;
    }

    // ---- combat / roster ----

    public boolean isFighter() {
        // Fighters never panic, are not shielded from faction-war mobs in the damage handler, and
        // are the only ones that record a threat.
        return kind.role() == Kind.Role.GUARD || kind.role() == Kind.Role.MARINE || kind.fightsToo()
                || Crew.member(this);
    }

    @Nullable
    public LivingEntity threat() {
        // A threat is forgotten when it is dead, in another level, or more than 40 blocks away
        // (1600 squared).
        LivingEntity t = threat;
        if (t == null) return null;
        if (!t.m_6084_() || t.m_9236_() != m_9236_() || t.m_20280_(this) > 40.0 * 40.0) {
            threat = null;
            return null;
        }
        return t;
    }

    public void setThreat(@Nullable LivingEntity threat) {
        this.threat = threat;
    }

    void wakeForFight() {
        // Clears the current pose, task and job so the combat goal starts from a neutral state.
        if (action() != ACT_NONE) setAction(ACT_NONE, 0);
        if (task != Task.NONE) endTask();
        endJob();
    }

    void strike(LivingEntity target) {
        // A short attack animation plays with a swing. Damage is 10 for giants and 5 otherwise.
        setAction(ACT_ATTACK, 10);
        m_6674_(InteractionHand.MAIN_HAND);
        target.m_6469_(m_269291_().m_269333_(this), kind.isGiant() ? 10.0F : 5.0F);
        m_5496_(SoundEvents.f_12316_, 0.8F, 0.9F + f_19796_.m_188501_() * 0.2F);
    }

    // ---- speech ----

    public Component line() {
        // The key joins the kind's line group for its culture with a random index below lineCount.
        // With a count of 5, the suffix runs from .0 to .4.
        String group = kind.lineGroup(culture());
        return Component.m_237115_("roadtolaughtale.life.line." + group + "." + f_19796_.m_188503_(kind.lineCount()));
    }

    public void say(Component text, int ticks) {
        // When speech is off in the config, nothing is shown. Any shorter duration is raised to 20
        // ticks.
        if (!LifeConfig.speech()) return;
        f_19804_.m_135381_(DATA_SPEECH, Optional.of(text));
        speechTicks = Math.max(20, ticks);
    }

    // ---- interaction ----

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // Only the main hand is handled. The client reports SUCCESS without acting, and all real
        // handling happens on the server.
        if (!m_6084_() || hand != InteractionHand.MAIN_HAND) return InteractionResult.PASS;
        if (m_9236_().f_46443_) return InteractionResult.SUCCESS;
        if (!(player instanceof ServerPlayer sp)) return InteractionResult.PASS;

        boolean wasSleeping = m_5803_();
        if (wasSleeping) setAction(ACT_NONE, 0);
        if (task != Task.NONE) {
            // The partner's task is ended only when it points back at this resident, so an
            // unrelated task of the target is left alone.
            if (taskTarget != null && taskTarget.taskTarget == this) taskTarget.endTask();
            endTask();
        }
        m_21573_().m_26573_();
        m_21563_().m_24960_(player, 30.0F, 30.0F);
        // The yaw comes from atan2(dz, dx) in degrees minus 90. A player straight toward +z gives
        // 90 - 90 = 0, and head and body are then aligned to it.
        m_146922_((float) (Math.atan2(player.m_20189_() - m_20189_(), player.m_20185_() - m_20185_()) * 180.0 / Math.PI) - 90.0F);
        f_20885_ = m_146908_();
        f_20883_ = m_146908_();

        // Handlers are tried in this order, and the first that accepts consumes the click. Their
        // order decides which feature wins when several apply to the same resident.
        if (Egghead.interact(sp, this)) return InteractionResult.CONSUME;
        if (SeaTrain.interact(sp, this)) return InteractionResult.CONSUME;
        if (Crew.of(this, sp) && Crew.interact(sp, this)) return InteractionResult.CONSUME;
        if (kind == Kind.SLAVE && Slaves.interact(sp, this)) return InteractionResult.CONSUME;
        if (LifeRequests.interact(sp, this)) return InteractionResult.CONSUME;

        if (kind.isMerchant()) {
            // Sneaking opens banking. A merchant busy with another player refuses, and otherwise
            // the trade menu opens.
            if (player.m_6144_()) {
                LifeTrades.bank(sp, this);
            } else if (tradingPlayer != null && tradingPlayer != player) {
                say(Component.m_237115_("roadtolaughtale.life.merchant.busy"), 40);
            } else {
                openTrade(sp);
            }
        } else {
            if (Crew.interact(sp, this)) return InteractionResult.CONSUME;
            Component said;
            if (wasSleeping) {
                said = Component.m_237115_("roadtolaughtale.life.woken." + f_19796_.m_188503_(3));
            } else if (!"relax".equals(status()) && f_19796_.m_188501_() < 0.65F) {
                said = jobLine();
            } else {
                said = line();
            }
            say(said, 70);
            setAction(ACT_TALK, 40);
        }
        return InteractionResult.CONSUME;
    }

    private void openTrade(ServerPlayer player) {
        // Clearing the cache forces m_6616_ to rebuild offers from the current stock. An empty
        // result makes the merchant just talk, without opening a menu.
        this.offers = null;
        MerchantOffers built = m_6616_();
        if (built.isEmpty()) {
            say(line(), 60);
            return;
        }
        m_7189_(player);
        setAction(ACT_WORK, 30);
        if (f_19796_.m_188501_() < 0.6F) {
            say(Component.m_237115_("roadtolaughtale.life.merchant.greet." + f_19796_.m_188503_(4)), 50);
        }
        m_45301_(player, m_5446_(), 1);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Non-fighters take no damage from mobs that belong to a faction-war side. They pass the
        // attacker to m_6703_ and report no hurt.
        if (!m_9236_().f_46443_ && !isFighter()
                && source.m_7639_() instanceof Mob m && FactionWar.sideOf(m) != null) {
            m_6703_(m);
            return false;
        }
        boolean hurt = super.m_6469_(source, amount);
        // Real damage interrupts everything on the server: the pose, task, job and any open trade
        // menu are all cleared.
        if (hurt && !m_9236_().f_46443_) {
            if (action() != ACT_NONE) setAction(ACT_NONE, 0);
            if (task != Task.NONE) endTask();
            if (this.job != TownJobs.Job.NONE) endJob();
            if (tradingPlayer instanceof ServerPlayer sp) {
                sp.m_6915_();
                tradingPlayer = null;
            }
            if (f_19796_.m_188501_() < 0.4F) {
                say(Component.m_237115_("roadtolaughtale.life.hurt." + f_19796_.m_188503_(3)), 40);
            }
            // fighters mark whoever struck them as their threat
            if (isFighter() && source.m_7639_() instanceof LivingEntity living
                    && (!(living instanceof Player) || BaseModFactions.wouldAttack(this, living))
                    && living != this && FactionWar.sideOf(living) != FactionWar.sideOf(this)) {
                // A player becomes a threat only when the faction check allows attacking them, and
                // a same-side entity never does.
                threat = living;
            }
        }
        return hurt;
    }

    @Override
    public void m_6667_(DamageSource source) {
        super.m_6667_(source);
        if (!m_9236_().f_46443_) {
            // Carried items are dropped and the job is ended on the server. forget runs afterward
            // on either side but only acts on the server.
            for (ItemStack st : carried) m_19983_(st);
            carried.clear();
            this.endJob();
        }
        forget();
    }

    @Override
    public void m_142687_(Entity.RemovalReason reason) {
        super.m_142687_(reason);
        // Only removal reasons for which m_146965_ is true take the resident out of the population
        // register.
        if (reason.m_146965_()) forget();
    }

    private void forget() {
        // Removes this UUID from the island's population, so the register no longer counts it
        // toward the target.
        if (m_9236_() instanceof ServerLevel server && !island.isEmpty()) {
            LifePopulation.get(server).remove(island, m_20148_());
        }
    }

    // ---- errands ----

    @Nullable
    public CompoundTag request() { return request; }

    public void setRequest(@Nullable CompoundTag request) {
        // The flag is synced alongside the payload. Clearing the payload starts a request cooldown
        // of the config value plus 0 to 1199.
        this.request = request;
        f_19804_.m_135381_(DATA_REQUEST, request != null);
        if (request == null) {
            requestCooldown = LifeConfig.requestCooldownTicks() + f_19796_.m_188503_(1200);
        }
    }

    // ---- stock ----

    public int stock(Good good) { return stock[good.ordinal()]; }

    public void addStock(Good good, int amount) {
        // The result is clamped to 0 through STOCK_MAX. Stock 30 plus 5 gives 32, and stock 2
        // minus 5 gives 0.
        stock[good.ordinal()] = Math.max(0, Math.min(STOCK_MAX, stock[good.ordinal()] + amount));
    }

    // ---- merchant ----

    @Override
    public void m_7189_(@Nullable Player player) {
        // Setting a player marks the merchant busy, and passing null frees it.
        this.tradingPlayer = player;
    }

    @Nullable
    @Override
    public Player m_7962_() {
        return tradingPlayer;
    }

    @Override
    public MerchantOffers m_6616_() {
        // The client always gets an empty list. The server builds offers from LifeTrades once and
        // reuses them until openTrade clears the cache.
        if (offers == null) offers = m_9236_().f_46443_ ? new MerchantOffers() : LifeTrades.build(this);
        return offers;
    }

    @Override
    public void m_6255_(MerchantOffers offers) {
    }

    @Override
    public void m_6996_(MerchantOffer offer) {
        // Each completed trade records deed progress for a server-side buyer and tells LifeTrades
        // which offer index was used.
        offer.m_45374_();
        if (tradingPlayer instanceof ServerPlayer buyer) {
            IslandDeeds.onTraded(buyer, this);
        }
        f_21363_ = -m_8100_();
        if (offers != null) LifeTrades.onTrade(this, offers.indexOf(offer));
    }

    @Override
    public void m_7713_(ItemStack stack) {
    }

    @Override
    public int m_7809_() { return 0; }

    @Override
    public void m_6621_(int xp) {
    }

    @Override
    public boolean m_7826_() {
        return false;
    }

    @Override
    public SoundEvent m_7596_() {
        // Uses the same sound as the in-world shop and delivery effects.
        return SoundEvents.f_11871_;
    }

    @Override
    public boolean m_183595_() {
        // Returns true only on the client side.
        return m_9236_().f_46443_;
    }

    // ---- despawning and leashing ----

    @Override
    public boolean m_6573_(Player player) {
        return false;
    }

    @Override
    public boolean m_6785_(double distance) {
        return false;
    }

    @Override
    public boolean m_8023_() {
        return true;
    }

    @Override
    protected boolean m_8028_() {
        return false;
    }

    @Override
    protected SoundEvent m_7975_(DamageSource source) {
        return SoundEvents.f_12323_;
    }

    @Override
    protected SoundEvent m_5592_() {
        return SoundEvents.f_12322_;
    }

    @Override
    protected float m_6121_() {
        return 0.7F;
    }

    @Override
    public float m_6100_() {
        // Giants use 0.6, and all other kinds use the superclass value.
        return kind.isGiant() ? 0.6F : super.m_6100_();
    }

    // ---- navigation helpers for goals ----

    public List<BlockPos> patrol() { return patrol; }

    /**
     * Exposes the entity's random source to the goal classes, so their rolls share it.
     */
    RandomSource rng() { return f_19796_; }

    /**
     * The bounding box grown by the given amount on every side, for area searches by goals.
     */
    AABB area(double inflate) { return m_20191_().m_82400_(inflate); }

    // ---- persistence ----

    @Override
    public void m_7380_(CompoundTag tag) {
        // Positions are stored as packed longs. Partner and follower are written only together.
        // Stock keeps only nonzero entries, and carried stacks are written as compounds.
        super.m_7380_(tag);
        tag.m_128359_("Kind", kind.getId());
        tag.m_128405_("Variant", variant());
        tag.m_128359_("Island", island);
        if (home != null) tag.m_128356_("Home", home.m_121878_());
        if (work != null) tag.m_128356_("Work", work.m_121878_());
        if (social != null) tag.m_128356_("Social", social.m_121878_());
        ListTag route = new ListTag();
        for (BlockPos pos : patrol) route.add(LongTag.m_128882_(pos.m_121878_()));
        tag.m_128365_("Patrol", route);
        tag.m_128405_("PatrolIndex", patrolIndex);
        if (partner != null) {
            tag.m_128362_("Partner", partner);
            tag.m_128379_("Follower", follower);
        }
        CompoundTag stockTag = new CompoundTag();
        for (Good g : Good.ALL) {
            if (stock[g.ordinal()] > 0) stockTag.m_128405_(g.getId(), stock[g.ordinal()]);
        }
        tag.m_128365_("Stock", stockTag);
        tag.m_128405_("Produced", produced);
        tag.m_128405_("TradeCooldown", tradeCooldown);
        tag.m_128405_("RequestCooldown", requestCooldown);
        ListTag props = new ListTag();
        for (BlockPos pos : stallProps) props.add(LongTag.m_128882_(pos.m_121878_()));
        tag.m_128365_("StallProps", props);
        ListTag carriedTag = new ListTag();
        for (ItemStack st : carried) carriedTag.add(st.m_41739_(new CompoundTag()));
        tag.m_128365_("Carried", carriedTag);
        if (request != null) tag.m_128365_("Request", request);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // The kind is restored before the variant so the variant wraps by the loaded kind's count.
        // Missing numeric tags read as 0 and missing strings as empty.
        if (tag.m_128441_("Kind")) setKind(Kind.byId(tag.m_128461_("Kind")));
        setVariant(tag.m_128451_("Variant"));
        this.island = tag.m_128461_("Island");
        this.home = tag.m_128441_("Home") ? BlockPos.m_122022_(tag.m_128454_("Home")) : null;
        this.work = tag.m_128441_("Work") ? BlockPos.m_122022_(tag.m_128454_("Work")) : null;
        this.social = tag.m_128441_("Social") ? BlockPos.m_122022_(tag.m_128454_("Social")) : null;
        this.patrol.clear();
        // The list is read with element type 4 (long), matching the LongTag entries written on
        // save.
        ListTag route = tag.m_128437_("Patrol", 4);
        for (Tag t : route) patrol.add(BlockPos.m_122022_(((LongTag) t).m_7046_()));
        this.patrolIndex = tag.m_128451_("PatrolIndex");
        this.partner = tag.m_128403_("Partner") ? tag.m_128342_("Partner") : null;
        this.follower = tag.m_128471_("Follower");
        CompoundTag stockTag = tag.m_128469_("Stock");
        // Goods missing from the stock tag load as 0, and saved values above STOCK_MAX are capped.
        for (Good g : Good.ALL) stock[g.ordinal()] = Math.min(STOCK_MAX, stockTag.m_128451_(g.getId()));
        this.produced = tag.m_128451_("Produced");
        this.tradeCooldown = tag.m_128451_("TradeCooldown");
        this.requestCooldown = tag.m_128451_("RequestCooldown");
        // The request is restored only when a compound (type 10) is stored under that key.
        this.request = tag.m_128425_("Request", 10) ? tag.m_128469_("Request") : null;
        stallProps.clear();
        for (Tag t : tag.m_128437_("StallProps", 4)) {
            stallProps.add(BlockPos.m_122022_(((LongTag) t).m_7046_()));
        }
        carried.clear();
        for (Tag t : tag.m_128437_("Carried", 10)) {
            ItemStack st = ItemStack.m_41712_((CompoundTag) t);
            // Empty stacks are skipped, so carried never holds empties after a load.
            if (!st.m_41619_()) carried.add(st);
        }
        // The flag is resynced from the loaded payload, because the request field is set directly
        // here rather than through setRequest.
        f_19804_.m_135381_(DATA_REQUEST, request != null);
        // A loaded giant's base health is raised back to 60 if it is lower.
        if (kind.isGiant() && m_21051_(Attributes.f_22276_).m_22115_() < 60.0) {
            m_21051_(Attributes.f_22276_).m_22100_(60.0);
        }
    }

    // ---- animation ----

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller is named "main" with a transition time of 4. It runs every frame against
        // the synced action.
        controllers.add(new AnimationController<>(this, "main", 4, state -> {
            RawAnimation playing = switch (action()) {
                case ACT_TALK -> TALK;
                case ACT_WORK -> WORK;
                case ACT_TRADE -> TRADE;
                case ACT_SIT -> SIT;
                case ACT_SLEEP -> SLEEP;
                case ACT_CHEER -> CHEER;
                case ACT_FISH -> FISH;
                case ACT_ATTACK -> ATTACK;
                default -> null;
            };
            // Movement overrides every action except talk and attack. A sitting resident that
            // moves shows WALK, and a still resident with no action shows IDLE.
            if (playing == null || (state.isMoving() && playing != TALK && playing != ATTACK)) {
                playing = state.isMoving() ? WALK : IDLE;
            }
            return state.setAndContinue(playing);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return geoCache;
    }
}
