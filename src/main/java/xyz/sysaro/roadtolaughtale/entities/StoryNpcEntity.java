/*
 * Drives story characters: one entity type whose role, synced as a string id, selects size,
 * display name and animations on both sides. The server stores a home block, limits wandering to a
 * radius around it and teleports the entity back past a leash distance. A right-click stops the
 * entity, plays a synced talk countdown that pauses looking and strolling, and hands control to
 * the campaign. Role and home are saved, and the role is restored through `setRole` so size and
 * synced data stay consistent.
 */
package xyz.sysaro.roadtolaughtale.entities;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityDimensions;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.util.GeckoLibUtil;

import xyz.sysaro.roadtolaughtale.campaign.Campaign;
import xyz.sysaro.roadtolaughtale.campaign.NpcRole;
import xyz.sysaro.roadtolaughtale.init.RTLEntities;

/**
 * A campaign character. One entity type for every {@link NpcRole}: the role gives the size, the
 * name and its colour, and the GeckoLib model, texture and idle/walk/talk animations
 * ({@code npc_<id>}). Right-clicking one is the campaign's talk ({@link Campaign#onNpcInteract}).
 * <p>
 * Like Franky they stay where the campaign placed them: persistent, never despawned, kept near
 * their home, and harmed only by the void, the kill command and creative players.
 */
public class StoryNpcEntity extends PathfinderMob implements GeoEntity {

    /**
     * The role id and the remaining talk ticks are written on the server and read by clients for
     * size, name and animations.
     */
    private static final EntityDataAccessor<String> DATA_ROLE = SynchedEntityData.m_135353_(StoryNpcEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Integer> DATA_TALK = SynchedEntityData.m_135353_(StoryNpcEntity.class, EntityDataSerializers.f_135028_);

    /** How long the talk animation plays after a right-click. */
    private static final int TALK_TICKS = 60;
    /** Wandering roles stay this close to their home. */
    private static final int HOME_RADIUS = 8;
    /** Further than this from home, the NPC is put back. */
    private static final double HOME_LEASH = 48.0;

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Matches the synced default set in `m_8097_`.
     */
    private NpcRole role = NpcRole.ICEBURG;
    /**
     * Stays null until `setHome` is called; the leash and home restriction depend on it.
     */
    @Nullable
    private BlockPos home;

    public StoryNpcEntity(EntityType<? extends StoryNpcEntity> type, Level level) {
        super(type, level);
        // Marks the entity persistent, and the zeroed reward below means it drops no experience.
        this.m_21530_();
        this.f_21364_ = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 40.0)
                .m_22268_(Attributes.f_22279_, 0.25)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22277_, 16.0);
    }

    /** Places a new NPC of {@code role} at {@code pos}, which becomes its home. */
    public static StoryNpcEntity spawn(ServerLevel level, BlockPos pos, NpcRole role) {
        StoryNpcEntity npc = RTLEntities.STORY_NPC.get().m_20615_(level);
        if (npc == null)
            throw new IllegalStateException("Le PNJ " + role.getId() + " n'a pas pu etre cree");

        // The role is set before positioning so size and name are correct. `m_6518_` would set
        // home to the block position, but the explicit `setHome(pos)` afterwards guarantees the
        // given block. Only then is the entity added to the level.
        npc.setRole(role);
        npc.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, level.f_46441_.m_188501_() * 360f, 0f);
        npc.m_6518_(level, level.m_6436_(pos), MobSpawnType.STRUCTURE, null, null);
        npc.setHome(pos);
        level.m_7967_(npc);
        return npc;
    }

    public NpcRole getRole() {
        return this.role;
    }

    public void setRole(NpcRole role) {
        this.role = role;
        // The field serves the server side; the synced id lets clients resolve the same role, and
        // the dimensions are recomputed for the new scale.
        this.f_19804_.m_135381_(DATA_ROLE, role.getId());
        this.m_6210_();
    }

    /** Plays the talk animation for {@code ticks} ticks. */
    public void talk(int ticks) {
        // Negative values are clamped to 0. The server tick counts the value down, so 60 plays the
        // talk for about three seconds.
        this.f_19804_.m_135381_(DATA_TALK, Math.max(0, ticks));
    }

    public boolean isTalking() {
        return this.f_19804_.m_135370_(DATA_TALK) > 0;
    }

    public void setHome(BlockPos pos) {
        // Restricts movement to an 8-block radius around an immutable copy of the position.
        this.home = pos.m_7949_();
        this.m_21446_(this.home, HOME_RADIUS);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_ROLE, NpcRole.ICEBURG.getId());
        this.f_19804_.m_135372_(DATA_TALK, 0);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        super.m_7350_(key);
        // Runs when the role id arrives. An id that `NpcRole.byId` cannot resolve keeps the
        // current role, but the size is refreshed either way.
        if (DATA_ROLE.equals(key)) {
            NpcRole synced = NpcRole.byId(this.f_19804_.m_135370_(DATA_ROLE));
            if (synced != null)
                this.role = synced;
            this.m_6210_();
        }
    }

    /* Size follows the role (Neptune is a giant, Conis is small). */
    @Override
    public EntityDimensions m_6972_(Pose pose) {
        /* The entity's constructor asks for its size before the role is set. */
        return this.role == null ? super.m_6972_(pose) : super.m_6972_(pose).m_20388_(this.role.getScale());
    }

    @Override
    protected Component m_5677_() {
        // The null check covers calls made before field initialisation, as with the size above.
        return this.role == null ? super.m_5677_() : this.role.getName();
    }

    @Override
    protected void m_8099_() {
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        // The look goal is suppressed while talking so it does not turn the NPC away from the
        // player set as its look target in `m_6071_`.
        this.f_21345_.m_25352_(1, new LookAtPlayerGoal(this, Player.class, 8f, 1f) {
            @Override
            public boolean m_8036_() {
                return !StoryNpcEntity.this.isTalking() && super.m_8036_();
            }
        });
        // Walks back inside the home radius at speed 0.6 when outside it.
        this.f_21345_.m_25352_(3, new MoveTowardsRestrictionGoal(this, 0.6d));
        /* Only the roles that wander stroll about; the others stand at their post. */
        this.f_21345_.m_25352_(4, new WaterAvoidingRandomStrollGoal(this, 0.5d, 0.005f) {
            @Override
            public boolean m_8036_() {
                return StoryNpcEntity.this.getRole().wanders() && !StoryNpcEntity.this.isTalking() && super.m_8036_();
            }
        });
        this.f_21345_.m_25352_(5, new RandomLookAroundGoal(this));
    }

    @Nullable
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  @Nullable SpawnGroupData data, @Nullable CompoundTag tag) {
        // Gives entities spawned by other means a home at their current block; an existing home is
        // kept.
        if (this.home == null)
            this.setHome(this.m_20183_());
        return super.m_6518_(level, difficulty, reason, data, tag);
    }

    /* Immune to everything but falling out of the world, the kill command and creative players. */
    @Override
    public boolean m_6673_(DamageSource source) {
        // For these sources the superclass decides, so its own invulnerability rules still apply;
        // every other source is ignored.
        if (source.m_276093_(DamageTypes.f_268724_) || source.m_276093_(DamageTypes.f_286979_) || source.m_19390_())
            return super.m_6673_(source);
        return true;
    }

    /**
     * This override and the three below all return false unconditionally.
     */
    @Override
    public boolean m_6785_(double fallDistance) {
        return false;
    }

    @Override
    public boolean m_6573_(Player player) {
        return false;
    }

    @Override
    public boolean m_6094_() {
        return false;
    }

    @Override
    protected boolean m_8028_() {
        return false;
    }

    /* The right-click is the campaign's talk. */
    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // The client reports success without acting; the server does the real handling. A
        // non-server player gets PASS.
        if (this.m_9236_().f_46443_)
            return InteractionResult.SUCCESS;

        if (!(player instanceof ServerPlayer sp))
            return InteractionResult.PASS;

        // Stops pathing and faces the player before the campaign runs, so the NPC stays put while
        // it talks.
        this.m_21573_().m_26573_();
        this.m_21563_().m_24960_(player, 30f, 30f);
        this.talk(TALK_TICKS);
        Campaign.onNpcInteract(sp, this.role, this);
        return InteractionResult.CONSUME;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        if (!(this.m_9236_() instanceof ServerLevel))
            return;

        // The countdown runs on the server only; each decrement is synced, so clients' `isTalking`
        // turns false when it reaches zero.
        int talk = this.f_19804_.m_135370_(DATA_TALK);
        if (talk > 0)
            this.f_19804_.m_135381_(DATA_TALK, talk - 1);

        // Checked every 100 ticks against the centre of the home block. Beyond 48 blocks (2304
        // squared) the NPC is teleported back to the block centre at floor height.
        if (this.home != null && this.f_19797_ % 100 == 0 && this.m_20238_(Vec3.m_82539_(this.home)) > HOME_LEASH * HOME_LEASH)
            this.m_6021_(this.home.m_123341_() + 0.5, this.home.m_123342_(), this.home.m_123343_() + 0.5);
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        // The role is always written; the home only once it is set.
        tag.m_128359_("Role", this.role.getId());
        if (this.home != null)
            tag.m_128365_("Home", NbtUtils.m_129224_(this.home));
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        // A missing or unknown role id leaves the current role; `setRole` keeps the synced data
        // and size in step.
        NpcRole saved = NpcRole.byId(tag.m_128461_("Role"));
        if (saved != null)
            this.setRole(saved);
        if (tag.m_128441_("Home"))
            this.setHome(NbtUtils.m_129239_(tag.m_128469_("Home")));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends over 5 ticks. Talking overrides walking, and walking overrides idle, each taking
        // the role's own animation.
        controllers.add(new AnimationController<>(this, "main", 5, state -> {
            NpcRole current = this.getRole();
            if (this.isTalking())
                return state.setAndContinue(current.talkAnimation());
            return state.setAndContinue(state.isMoving() ? current.walkAnimation() : current.idleAnimation());
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }
}
