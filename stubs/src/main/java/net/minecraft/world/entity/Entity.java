// Stand-in for net.minecraft.world.entity.Entity (written from the mod's calls): position, rotation, motion, bounding
// box, level, synched data, persistent data, name, tags, passengers, fire/air, removal, save/load and the base tick.
// Movement is plain: move() steps the box by the motion and stops on the first block below that blocks motion.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.portal.PortalInfo;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.common.util.ITeleporter;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;

public abstract class Entity {
    public static final AtomicInteger f_19843_ = new AtomicInteger(); // ENTITY_COUNTER

    public enum RemovalReason {
        KILLED(true, false), DISCARDED(true, false), UNLOADED_TO_CHUNK(false, true), UNLOADED_WITH_PLAYER(false, false),
        CHANGED_DIMENSION(false, false);

        private final boolean destroy;
        private final boolean save;

        RemovalReason(boolean destroy, boolean save) {
            this.destroy = destroy;
            this.save = save;
        }

        public boolean m_146965_() { return destroy; } // shouldDestroy
        public boolean m_146966_() { return save; } // shouldSave
    }

    public enum MovementEmission {
        NONE, SOUNDS, EVENTS, ALL;
    }

    @FunctionalInterface
    public interface MoveFunction {
        void m_20372_(Entity entity, double x, double y, double z); // accept
    }

    private final EntityType<?> type;
    private Level level;
    private int id = f_19843_.incrementAndGet();
    protected UUID f_19820_ = UUID.randomUUID(); // uuid
    protected final RandomSource f_19796_ = RandomSource.m_216327_(); // random
    protected final SynchedEntityData f_19804_; // entityData

    private double x, y, z;
    public double f_19790_, f_19791_, f_19792_; // xo, yo, zo
    public double f_19854_, f_19855_, f_19856_; // xOld, yOld, zOld
    private float yRot, xRot;
    public float f_19859_, f_19860_; // yRotO, xRotO
    private Vec3 deltaMovement = Vec3.f_82478_;
    private AABB bb = new AABB(0, 0, 0, 0, 0, 0);
    private EntityDimensions dimensions;
    private float eyeHeight;
    private Pose pose = Pose.STANDING;

    private boolean onGround;
    public boolean f_19862_; // horizontalCollision
    public boolean f_19863_; // verticalCollision
    public boolean f_19864_; // hurtMarked
    public boolean f_19812_; // hasImpulse
    public boolean f_19794_; // noPhysics
    public boolean f_19850_; // blocksBuilding
    public int f_19797_; // tickCount
    public int tickCount;
    public float f_19789_; // fallDistance
    public int f_19802_; // invulnerableTime
    protected boolean f_19803_ = true; // firstTick
    protected boolean f_19798_; // wasTouchingWater

    private int remainingFireTicks = -1;
    private int airSupply = 300;
    private int ticksFrozen;
    private boolean invulnerable, silent, noGravity, invisible, shiftKeyDown, glowing;
    @Nullable private Component customName;
    private boolean customNameVisible;
    private final Set<String> tags = new HashSet<>();
    @Nullable private CompoundTag persistentData;
    private final List<Entity> passengers = new ArrayList<>();
    @Nullable private Entity vehicle;
    @Nullable private RemovalReason removalReason;
    private final Set<net.minecraft.server.level.ServerPlayer> seenBy = new HashSet<>();

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type != null ? type.m_20680_() : EntityDimensions.m_20395_(0.6F, 1.8F);
        this.eyeHeight = dimensions.f_20378_ * 0.85F;
        this.f_19804_ = new SynchedEntityData(this);
        m_6034_(0, 0, 0);
        m_8097_();
    }

    // ---- the overridable hooks subclasses must give ----

    protected abstract void m_8097_(); // defineSynchedData

    protected abstract void m_7378_(CompoundTag tag); // readAdditionalSaveData

    protected abstract void m_7380_(CompoundTag tag); // addAdditionalSaveData

    // ---- identity ----

    public int m_19879_() { return id; } // getId
    public void m_20234_(int id) { this.id = id; } // setId
    public UUID m_20148_() { return f_19820_; } // getUUID
    public UUID getUUID() { return m_20148_(); }
    public String m_20149_() { return f_19820_.toString(); } // getStringUUID
    public void m_20084_(UUID id) { this.f_19820_ = id; } // setUUID
    public EntityType<?> m_6095_() { return type; } // getType
    public EntityType<?> getType() { return m_6095_(); }
    public SynchedEntityData m_20088_() { return f_19804_; } // getEntityData
    public RandomSource m_217043_() { return f_19796_; } // getRandom

    public Level m_9236_() { return level; } // level
    public Level level() { return m_9236_(); }
    public void m_284535_(Level level) { this.level = level; } // setLevel

    @Nullable public MinecraftServer m_20194_() { return level == null ? null : level.m_7654_(); } // getServer
    @Nullable public MinecraftServer getServer() { return m_20194_(); }
    public DamageSources m_269291_() { return level.m_269111_(); } // damageSources

    /** Forge's per-entity data, saved under "ForgeData". */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }

    // ---- position ----

    public double m_20185_() { return x; } // getX
    public double m_20186_() { return y; } // getY
    public double m_20189_() { return z; } // getZ
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public Vec3 m_20182_() { return new Vec3(x, y, z); } // position
    public BlockPos m_20183_() { return BlockPos.m_274561_(x, y, z); } // blockPosition
    public BlockPos blockPosition() { return m_20183_(); }
    public BlockPos m_20097_() { return BlockPos.m_274561_(x, y - 0.2, z); } // getOnPos
    public int m_146903_() { return (int) Math.floor(x); } // getBlockX
    public int m_146904_() { return (int) Math.floor(y); } // getBlockY
    public int m_146907_() { return (int) Math.floor(z); } // getBlockZ
    public int getBlockX() { return m_146903_(); }
    public int getBlockZ() { return m_146907_(); }

    public void m_6034_(double x, double y, double z) { // setPos
        this.x = x;
        this.y = y;
        this.z = z;
        this.bb = dimensions.m_20384_(x, y, z);
    }

    /** moveTo: sets the position and resets the previous-tick position to it (no interpolation). */
    public void m_6027_(double x, double y, double z) { // moveTo
        m_6034_(x, y, z);
        f_19790_ = f_19854_ = x;
        f_19791_ = f_19855_ = y;
        f_19792_ = f_19856_ = z;
    }

    public void m_20219_(Vec3 pos) { m_6027_(pos.f_82479_, pos.f_82480_, pos.f_82481_); } // moveTo

    public void m_7678_(double x, double y, double z, float yRot, float xRot) { // moveTo
        m_6027_(x, y, z);
        m_146922_(yRot);
        m_146926_(xRot);
        f_19859_ = yRot;
        f_19860_ = xRot;
    }

    public void m_20035_(BlockPos pos, float yRot, float xRot) { m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, yRot, xRot); } // moveTo

    public void m_6021_(double x, double y, double z) { // teleportTo
        m_7678_(x, y, z, yRot, xRot);
        for (Entity p : m_20197_()) m_19956_(p, Entity::m_6034_);
    }

    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) { // lerpTo
        m_6034_(x, y, z);
        m_19915_(yRot, xRot);
    }

    /** getPosition(partialTick): between last tick's position and this one. */
    public Vec3 m_20318_(float partial) { // getPosition
        return new Vec3(f_19790_ + (x - f_19790_) * partial, f_19791_ + (y - f_19791_) * partial, f_19792_ + (z - f_19792_) * partial);
    }

    public Vec3 m_146892_() { return new Vec3(x, y + eyeHeight, z); } // getEyePosition
    public double m_20188_() { return y + eyeHeight; } // getEyeY
    public float m_20192_() { return eyeHeight; } // getEyeHeight

    // ---- rotation ----

    public float m_146908_() { return yRot; } // getYRot
    public float m_146909_() { return xRot; } // getXRot
    /**
     * A non-finite yaw becomes 0 here, whereas Minecraft's setYRot ignores it and keeps the old
     * yaw.
     */
    public void m_146922_(float yRot) { this.yRot = Float.isFinite(yRot) ? yRot : 0; } // setYRot
    /**
     * Unlike Minecraft, where setXRot stores any finite value unchanged and ignores a non-finite
     * one (keeping the old pitch), this stub clamps pitch to -90..90 and turns a non-finite value
     * into 0.
     */
    public void m_146926_(float xRot) { this.xRot = Float.isFinite(xRot) ? Math.max(-90, Math.min(90, xRot % 360)) : 0; } // setXRot
    protected void m_19915_(float yRot, float xRot) { m_146922_(yRot % 360.0F); m_146926_(xRot % 360.0F); } // setRot
    public float m_6080_() { return 0; } // getYHeadRot
    public void m_5616_(float rot) { } // setYHeadRot
    public void m_5618_(float rot) { } // setYBodyRot
    public Vec3 m_20154_() { return Vec3.m_82498_(xRot, yRot); } // getLookAngle

    public Direction m_6350_() { // getDirection: the horizontal direction the entity faces
        int i = (int) Math.floor(yRot / 90.0 + 0.5) & 3;
        return switch (i) { case 0 -> Direction.SOUTH; case 1 -> Direction.WEST; case 2 -> Direction.NORTH; default -> Direction.EAST; };
    }

    /** lookAt: turns (yaw and pitch) toward a point, from the eyes or the feet. */
    public void m_7618_(net.minecraft.commands.arguments.EntityAnchorArgument.Anchor anchor, Vec3 target) {
        double fromY = anchor == net.minecraft.commands.arguments.EntityAnchorArgument.Anchor.EYES ? m_20188_() : y;
        double dx = target.f_82479_ - x, dy = target.f_82480_ - fromY, dz = target.f_82481_ - z;
        double h = Math.sqrt(dx * dx + dz * dz);
        m_146926_((float) -(Math.toDegrees(Math.atan2(dy, h))));
        m_146922_((float) Math.toDegrees(Math.atan2(dz, dx)) - 90.0F);
        m_5616_(yRot);
        f_19860_ = xRot;
        f_19859_ = yRot;
    }

    // ---- motion ----

    public Vec3 m_20184_() { return deltaMovement; } // getDeltaMovement
    public void m_20256_(Vec3 v) { deltaMovement = v; } // setDeltaMovement
    public void m_20334_(double x, double y, double z) { m_20256_(new Vec3(x, y, z)); } // setDeltaMovement
    public void m_5997_(double x, double y, double z) { m_20256_(deltaMovement.m_82520_(x, y, z)); f_19812_ = true; } // push

    /** push(Entity): two overlapping pushable entities move apart. */
    public void m_7334_(Entity other) { // push
        // Unlike Minecraft, this stub never asks isPushable(), so a non-vehicle is pushed even
        // when its class reports it cannot be pushed.
        if (m_20365_(other) || other.f_19794_ || f_19794_) return;
        double dx = other.x - x, dz = other.z - z;
        double d = Math.max(Math.abs(dx), Math.abs(dz));
        if (d < 0.01) return;
        d = Math.sqrt(d);
        dx = dx / d * Math.min(1.0, 1.0 / d) * 0.05;
        dz = dz / d * Math.min(1.0, 1.0 / d) * 0.05;
        if (!m_20160_()) m_5997_(-dx, 0, -dz);
        if (!other.m_20160_()) other.m_5997_(dx, 0, dz);
    }

    /**
     * move: steps by the given motion. Falling stops on top of the first block below that blocks motion; a block at
     * the feet stops horizontal motion unless the entity can step up onto it; a block over the head stops rising.
     */
    public void m_6478_(MoverType mover, Vec3 motion) { // move
        // Minecraft's move sweeps the whole bounding box against block collision shapes; this stub
        // samples single points on the entity's centre column, so the box's width and partial
        // block shapes are ignored, and a fall is stopped only at whole-block heights.
        double nx = x + motion.f_82479_, ny = y + motion.f_82480_, nz = z + motion.f_82481_;
        if (f_19794_ || level == null) {
            m_6034_(nx, ny, nz);
            return;
        }
        f_19862_ = false;
        if (motion.f_82479_ != 0 || motion.f_82481_ != 0) {
            if (blocks(nx, y + 0.01, nz)) {
                if (onGround && !blocks(nx, y + 1.01, nz) && !blocks(nx, y + 1.01 + getBbHeight() - 1, nz)
                        && Math.floor(y) + 1 - y <= m_274421_()) {
                    ny = Math.max(ny, Math.floor(y) + 1);
                } else {
                    nx = x;
                    nz = z;
                    f_19862_ = true;
                }
            }
        }
        boolean landed = false;
        if (motion.f_82480_ <= 0) {
            for (int by = (int) Math.floor(y) - 1; by + 1 >= ny; by--) {
                if (blocks(nx, by + 0.5, nz)) {
                    ny = by + 1;
                    landed = true;
                    break;
                }
            }
        } else if (blocks(nx, ny + getBbHeight(), nz)) {
            ny = y;
            deltaMovement = new Vec3(deltaMovement.f_82479_, 0, deltaMovement.f_82481_);
        }
        f_19863_ = landed;
        m_6034_(nx, ny, nz);
        if (landed) {
            if (!onGround && f_19789_ > 0) m_142535_(f_19789_, 1.0F, m_269291_().m_268989_());
            f_19789_ = 0;
            deltaMovement = new Vec3(deltaMovement.f_82479_, 0, deltaMovement.f_82481_);
            onGround = true;
            BlockPos on = m_20097_();
            BlockState st = level.m_8055_(on);
            st.m_60734_().m_141947_(level, on, st, this);
        } else {
            onGround = false;
            if (motion.f_82480_ < 0) f_19789_ -= (float) motion.f_82480_;
        }
        m_20101_();
    }

    private boolean blocks(double bx, double by, double bz) {
        return level.m_8055_(BlockPos.m_274561_(bx, by, bz)).m_280555_();
    }

    /** maxUpStep: how high a block this entity walks up. */
    public float m_274421_() { return 0.6F; }

    /** checkInsideBlocks: tells each block the entity's box touches (Block.entityInside). */
    protected void m_20101_() {
        if (level == null) return;
        AABB box = bb.m_82406_(1.0E-7);
        for (int bx = (int) Math.floor(box.f_82288_); bx <= (int) Math.floor(box.f_82291_); bx++)
            for (int by = (int) Math.floor(box.f_82289_); by <= (int) Math.floor(box.f_82292_); by++)
                for (int bz = (int) Math.floor(box.f_82290_); bz <= (int) Math.floor(box.f_82293_); bz++) {
                    BlockPos p = new BlockPos(bx, by, bz);
                    BlockState st = level.m_8055_(p);
                    if (!st.m_60795_()) st.m_60734_().m_7892_(st, level, p, this);
                }
    }

    public boolean m_20096_() { return onGround; } // onGround
    public boolean onGround() { return m_20096_(); }
    public void m_6853_(boolean onGround) { this.onGround = onGround; } // setOnGround
    public void m_183634_() { f_19789_ = 0; } // resetFallDistance
    public boolean m_142535_(float distance, float multiplier, DamageSource source) { return false; } // causeFallDamage
    public boolean m_20068_() { return noGravity; } // isNoGravity
    public void m_20242_(boolean noGravity) { this.noGravity = noGravity; } // setNoGravity
    protected MovementEmission m_142319_() { return MovementEmission.ALL; } // getMovementEmission
    /** isControlledByLocalInstance: a player driving it is moved by that player's own client, anything else by the server. */
    public boolean m_6109_() { return m_6688_() instanceof Player p ? p.m_7578_() : level != null && !level.f_46443_; }

    // ---- box and size ----

    public AABB m_20191_() { return bb; } // getBoundingBox
    public AABB getBoundingBox() { return m_20191_(); }
    public AABB m_6921_() { return bb; } // getBoundingBoxForCulling
    public float m_20205_() { return dimensions.f_20377_; } // getBbWidth
    public float m_20206_() { return dimensions.f_20378_; } // getBbHeight
    public float getBbHeight() { return m_20206_(); }
    public EntityDimensions m_6972_(Pose pose) { return type != null ? type.m_20680_() : dimensions; } // getDimensions
    public Pose m_20089_() { return pose; } // getPose
    public void m_20124_(Pose pose) { this.pose = pose; m_6210_(); } // setPose
    public boolean m_217003_(Pose pose) { return this.pose == pose; } // hasPose

    public void m_6210_() { // refreshDimensions
        this.dimensions = m_6972_(pose);
        this.eyeHeight = dimensions.f_20378_ * 0.85F;
        m_6034_(x, y, z);
    }

    public static double m_20150_() { return 1.0; } // getViewScale

    public boolean m_6783_(double distSqr) { // shouldRenderAtSqrDistance
        // Minecraft's check takes the box's average edge length (AABB.getSize) times 64 and the
        // view scale; this stub uses the distance from the box's centre to its minimum corner
        // instead.
        double d = bb.m_82399_().m_82554_(new Vec3(bb.f_82288_, bb.f_82289_, bb.f_82290_)) * 64.0 * m_20150_();
        return distSqr < d * d;
    }

    // ---- distances ----

    public float m_20270_(Entity e) { return (float) Math.sqrt(m_20280_(e)); } // distanceTo
    public double m_20280_(Entity e) { return m_20275_(e.x, e.y, e.z); } // distanceToSqr
    public double distanceToSqr(Entity e) { return m_20280_(e); }
    public double distanceToSqr(double x, double y, double z) { return m_20275_(x, y, z); }
    public double m_20275_(double x, double y, double z) { double dx = this.x - x, dy = this.y - y, dz = this.z - z; return dx * dx + dy * dy + dz * dz; } // distanceToSqr
    public double m_20238_(Vec3 v) { return m_20275_(v.f_82479_, v.f_82480_, v.f_82481_); } // distanceToSqr

    // ---- name, tags, flags ----

    public Component m_7755_() { return customName != null ? customName : m_5677_(); } // getName
    public Component getName() { return m_7755_(); }
    protected Component m_5677_() { return type != null ? type.m_20676_() : Component.m_237113_("entity"); } // getTypeName
    public Component m_5446_() { return m_7755_(); } // getDisplayName
    @Nullable public Component m_7770_() { return customName; } // getCustomName
    public void m_6593_(@Nullable Component name) { this.customName = name; } // setCustomName
    public boolean m_8077_() { return customName != null; } // hasCustomName
    public void m_20340_(boolean visible) { this.customNameVisible = visible; } // setCustomNameVisible
    public Set<String> m_19880_() { return tags; } // getTags
    public boolean m_20049_(String tag) { return tags.size() < 1024 && tags.add(tag); } // addTag
    public boolean m_20137_(String tag) { return tags.remove(tag); } // removeTag

    public boolean m_20145_() { return invisible; } // isInvisible
    public void m_6842_(boolean v) { this.invisible = v; } // setInvisible
    public void m_20225_(boolean v) { this.silent = v; } // setSilent
    public boolean m_6144_() { return shiftKeyDown; } // isShiftKeyDown
    public void m_20260_(boolean v) { this.shiftKeyDown = v; } // setShiftKeyDown
    public boolean m_20161_() { return m_6144_(); } // isSteppingCarefully
    public boolean m_5833_() { return false; } // isSpectator
    public boolean isSpectator() { return m_5833_(); }
    public void m_20331_(boolean v) { this.invulnerable = v; } // setInvulnerable
    /**
     * Always null in this stub, whereas Minecraft looks up the entity's scoreboard team.
     */
    @Nullable public Object m_5647_() { return null; } // getTeam (no scoreboard teams here)
    /**
     * Always false here, whereas Minecraft compares scoreboard teams.
     */
    public boolean m_7307_(Entity other) { return false; } // isAlliedTo
    public boolean m_7306_(Entity other) { return this == other; } // is
    public boolean m_142066_() { return false; } // isFlapping

    /** hasPermissions: this entity's permission level (0 but for operators) is at least the given one. */
    public boolean m_20310_(int level) { return m_8088_() >= level; }
    protected int m_8088_() { return 0; } // getPermissionLevel

    public void m_213846_(Component message) { } // sendSystemMessage (only players keep messages)
    public void sendSystemMessage(Component message) { m_213846_(message); }

    // ---- interaction and combat hooks ----

    public boolean m_6087_() { return false; } // isPickable
    public boolean m_6094_() { return false; } // isPushable
    public boolean m_5829_() { return false; } // canBeCollidedWith
    public boolean m_7337_(Entity other) { return other.m_5829_() && !m_20365_(other); } // canCollideWith
    public boolean m_6097_() { return true; } // isAttackable
    public boolean m_6072_() { return true; } // canChangeDimensions
    public boolean m_5825_() { return type != null && type.m_20672_(); } // fireImmune
    @Nullable public ItemStack m_142340_() { return null; } // getPickResult
    public InteractionResult m_6096_(Player player, InteractionHand hand) { return InteractionResult.PASS; } // interact
    public InteractionResult m_7111_(Player player, Vec3 at, InteractionHand hand) { return InteractionResult.PASS; } // interactAt
    /**
     * Minecraft also declines to save passengers and vehicles carrying exactly one player; this
     * stub looks only at the removal reason.
     */
    public boolean m_142391_() { return removalReason == null || removalReason.m_146966_(); } // shouldBeSaved

    public boolean m_6673_(DamageSource source) { // isInvulnerableTo
        return m_213877_() || invulnerable && !source.hasTag("bypasses_invulnerability") && !source.m_19390_()
                || source.hasTag("is_fire") && m_5825_();
    }

    /** hurt: a plain entity only notes the hit; living entities lose health. */
    public boolean m_6469_(DamageSource source, float amount) { // hurt
        if (m_6673_(source)) return false;
        m_5834_();
        return false;
    }

    protected void m_5834_() { f_19864_ = true; } // markHurt
    public void m_7822_(byte event) { } // handleEntityEvent
    public void m_7350_(EntityDataAccessor<?> key) { } // onSyncedDataUpdated
    /**
     * Empty in this stub; Minecraft's base entity plays the sound at its position unless it is
     * silent.
     */
    public void m_5496_(SoundEvent sound, float volume, float pitch) { } // playSound
    public SoundSource m_5720_() { return SoundSource.NEUTRAL; } // getSoundSource
    /**
     * Empty in this stub; Minecraft posts the event to the level's game event listeners.
     */
    public void m_146852_(GameEvent event, @Nullable Entity cause) { } // gameEvent
    public void m_6457_(net.minecraft.server.level.ServerPlayer player) { } // startSeenByPlayer
    public void m_6452_(net.minecraft.server.level.ServerPlayer player) { } // stopSeenByPlayer
    public void m_8038_(ServerLevel level, LightningBolt bolt) { // thunderHit
        m_7311_(remainingFireTicks + 1);
        if (remainingFireTicks == 0) m_20254_(8);
        m_6469_(m_269291_().m_269548_(), 5.0F);
    }

    @Nullable
    public ItemEntity m_19983_(ItemStack stack) { return m_5552_(stack, 0.0F); } // spawnAtLocation

    @Nullable
    public ItemEntity m_5552_(ItemStack stack, float yOffset) { // spawnAtLocation
        if (stack.m_41619_() || level == null || level.f_46443_) return null;
        ItemEntity item = new ItemEntity(level, x, y + yOffset, z, stack);
        item.m_32010_(10);
        level.m_7967_(item);
        return item;
    }

    // ---- fire, water, air ----

    public void m_7311_(int ticks) { remainingFireTicks = ticks; } // setRemainingFireTicks
    /**
     * Minecraft's setSecondsOnFire does not check fireImmune and reduces the time for living
     * entities by Fire Protection; this stub skips the reduction and leaves fire-immune entities
     * unchanged.
     */
    public void m_20254_(int seconds) { if (!m_5825_() && remainingFireTicks < seconds * 20) remainingFireTicks = seconds * 20; } // setSecondsOnFire
    public void m_20095_() { remainingFireTicks = Math.min(remainingFireTicks, 0); } // clearFire
    public boolean m_6060_() { return !m_5825_() && remainingFireTicks > 0; } // isOnFire

    /**
     * Minecraft reads a flag updated each tick from fluid heights over the whole box; this stub
     * samples a single block just above the feet.
     */
    public boolean m_20069_() { return isWaterAt(BlockPos.m_274561_(x, y + 0.1, z)); } // isInWater
    /**
     * Bubble columns are not checked here, unlike Minecraft.
     */
    public boolean m_20071_() { return m_20069_(); } // isInWaterOrBubble
    public boolean m_5842_() { return m_204029_(FluidTags.f_13131_); } // isUnderWater

    public boolean m_204029_(TagKey<Fluid> fluid) { // isEyeInFluid
        return level != null && level.m_6425_(BlockPos.m_274561_(x, m_20188_(), z)).m_205070_(fluid);
    }

    private boolean isWaterAt(BlockPos pos) {
        return level != null && level.m_6425_(pos).m_205070_(FluidTags.f_13131_);
    }

    public int m_20146_() { return airSupply; } // getAirSupply
    public void m_20301_(int air) { airSupply = air; } // setAirSupply
    public int m_6062_() { return 300; } // getMaxAirSupply
    public int m_146888_() { return ticksFrozen; } // getTicksFrozen
    public void m_146917_(int ticks) { ticksFrozen = ticks; } // setTicksFrozen

    // ---- passengers and vehicle ----

    public boolean m_20329_(Entity vehicle) { return m_7998_(vehicle, false); } // startRiding

    public boolean m_7998_(Entity vehicle, boolean force) { // startRiding
        if (vehicle == this.vehicle) return false;
        for (Entity e = vehicle; e != null; e = e.vehicle) if (e == this) return false;
        if (!force && !vehicle.m_7310_(this)) return false;
        if (m_20159_()) m_8127_();
        this.vehicle = vehicle;
        vehicle.m_20348_(this);
        vehicle.m_19956_(this, Entity::m_6034_);
        return true;
    }

    public void m_8127_() { // stopRiding
        if (vehicle != null) {
            Entity v = vehicle;
            vehicle = null;
            v.m_20351_(this);
        }
    }

    public void m_20153_() { for (Entity p : new ArrayList<>(passengers)) p.m_8127_(); } // ejectPassengers
    protected void m_20348_(Entity passenger) { passengers.add(passenger); } // addPassenger
    protected void m_20351_(Entity passenger) { passengers.remove(passenger); } // removePassenger
    protected boolean m_7310_(Entity passenger) { return passengers.isEmpty(); } // canAddPassenger
    public List<Entity> m_20197_() { return Collections.unmodifiableList(new ArrayList<>(passengers)); } // getPassengers
    public boolean m_20160_() { return !passengers.isEmpty(); } // isVehicle
    public boolean m_20363_(Entity e) { return passengers.contains(e); } // hasPassenger
    @Nullable public Entity m_20202_() { return vehicle; } // getVehicle
    public boolean m_20159_() { return vehicle != null; } // isPassenger
    public Entity m_20201_() { Entity e = this; while (e.vehicle != null) e = e.vehicle; return e; } // getRootVehicle
    public boolean m_20365_(Entity other) { return m_20201_() == other.m_20201_(); } // isPassengerOfSameVehicle
    @Nullable public LivingEntity m_6688_() { return null; } // getControllingPassenger

    public Iterable<Entity> m_146897_() { // getIndirectPassengers
        List<Entity> all = new ArrayList<>();
        for (Entity p : passengers) { all.add(p); for (Entity q : p.m_146897_()) all.add(q); }
        return all;
    }

    public double m_6049_() { return 0.0; } // getMyRidingOffset
    public double m_6048_() { return dimensions.f_20378_ * 0.75; } // getPassengersRidingOffset

    protected void m_19956_(Entity passenger, MoveFunction move) { // positionRider
        if (m_20363_(passenger)) move.m_20372_(passenger, x, y + m_6048_() + passenger.m_6049_(), z);
    }

    public Vec3 m_7688_(LivingEntity passenger) { return new Vec3(x, bb.f_82292_, z); } // getDismountLocationForPassenger

    // ---- Forge's IForgeEntity ----

    public boolean isMultipartEntity() { return false; }
    @Nullable public net.minecraftforge.entity.PartEntity<?>[] getParts() { return null; }
    public boolean shouldRiderSit() { return true; }

    // ---- ticking ----

    /** tick: the base tick (previous position, fire, water). Movement belongs to living entities and projectiles. */
    public void m_8119_() { m_6075_(); } // tick

    public void m_6075_() { // baseTick
        f_19790_ = f_19854_ = x;
        f_19791_ = f_19855_ = y;
        f_19792_ = f_19856_ = z;
        f_19859_ = yRot;
        f_19860_ = xRot;
        if (vehicle != null && vehicle.m_213877_()) m_8127_();
        f_19798_ = m_20069_();
        if (f_19798_) {
            f_19789_ = 0;
            if (remainingFireTicks > 0) m_20095_();
        }
        if (level != null && !level.f_46443_ && remainingFireTicks > 0) {
            if (m_5825_()) remainingFireTicks = Math.max(0, remainingFireTicks - 4);
            else {
                if (remainingFireTicks % 20 == 0) m_6469_(m_269291_().m_269549_(), 1.0F);
                remainingFireTicks--;
            }
        }
        // Minecraft compares against the level's minimum build height minus 64; this stub uses a
        // fixed -128 for every level.
        if (level != null && y < -128 && !level.f_46443_) m_6088_();
        if (f_19802_ > 0) f_19802_--;
        f_19803_ = false;
        f_19797_++;
        tickCount = f_19797_;
        if (vehicle != null) vehicle.m_19956_(this, Entity::m_6034_);
        // In this stub the seen-by set is refreshed only from baseTick, on tick 1 and every tenth
        // tick after, so an override that skips super.baseTick() never starts or stops being seen;
        // in Minecraft the server's chunk map tracks entities on its own.
        if (f_19797_ % 10 == 1) updateSeenBy();
    }

    /**
     * Players within this type's tracking range (clientTrackingRange chunks) "see" the entity: startSeenByPlayer when
     * one comes in range, stopSeenByPlayer when one leaves it or the entity is removed (boss bars hang on these).
     */
    private void updateSeenBy() {
        if (!(level instanceof ServerLevel server) || this instanceof net.minecraft.server.level.ServerPlayer) return;
        double range = (type == null ? 5 : Math.max(1, type.m_20681_())) * 16.0;
        Set<net.minecraft.server.level.ServerPlayer> now = new HashSet<>();
        for (Player p : server.m_6907_())
            if (p instanceof net.minecraft.server.level.ServerPlayer sp && !sp.m_213877_() && sp.m_9236_() == level
                    && Math.abs(sp.m_20185_() - x) <= range && Math.abs(sp.m_20189_() - z) <= range) now.add(sp);
        for (net.minecraft.server.level.ServerPlayer sp : new ArrayList<>(seenBy))
            if (!now.contains(sp)) { seenBy.remove(sp); m_6452_(sp); }
        for (net.minecraft.server.level.ServerPlayer sp : now)
            if (seenBy.add(sp)) m_6457_(sp);
    }

    protected void m_6088_() { m_146870_(); } // onBelowWorld

    // ---- removal ----

    public void m_146870_() { m_142687_(RemovalReason.DISCARDED); } // discard
    public void m_142687_(RemovalReason reason) { m_142467_(reason); } // remove

    public void m_142467_(RemovalReason reason) { // setRemoved
        if (removalReason == null) removalReason = reason;
        for (net.minecraft.server.level.ServerPlayer sp : new ArrayList<>(seenBy)) m_6452_(sp);
        seenBy.clear();
        if (removalReason.m_146965_()) m_20153_();
        m_8127_();
    }

    public boolean m_213877_() { return removalReason != null; } // isRemoved
    public boolean m_6084_() { return !m_213877_(); } // isAlive

    // ---- dimensions ----

    /**
     * Forge's changeDimension: posts EntityTravelToDimensionEvent (canceled: stays), asks the teleporter where to
     * arrive, then a copy (same UUID and data) is added to the other level and this one is removed.
     */
    @Nullable
    public Entity changeDimension(ServerLevel dest, ITeleporter teleporter) {
        if (!(level instanceof ServerLevel from) || m_213877_() || !m_6072_()) return null;
        if (MinecraftForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, dest.m_46472_()))) return null;
        PortalInfo info = teleporter.getPortalInfo(this, dest, d -> new PortalInfo(m_20182_(), deltaMovement, yRot, xRot));
        if (info == null) return null;
        m_20153_();
        m_8127_();
        Entity copy = type.m_20615_(dest);
        if (copy == null) return null;
        copy.m_20361_(this);
        copy.m_7678_(info.f_77676_.f_82479_, info.f_77676_.f_82480_, info.f_77676_.f_82481_, info.f_77678_, info.f_77679_);
        copy.m_20256_(info.f_77677_);
        m_142467_(RemovalReason.CHANGED_DIMENSION);
        dest.m_7967_(copy);
        return copy;
    }

    /** restoreFrom: copies another entity's saved state (UUID, data, name...) into this one. */
    public void m_20361_(Entity other) {
        CompoundTag tag = other.m_20240_(new CompoundTag());
        tag.m_128473_("Dimension");
        m_20258_(tag);
    }

    // ---- save / load ----

    @Nullable
    public String m_20078_() { // getEncodeId
        if (type == null || !type.m_20584_()) return null;
        net.minecraft.resources.ResourceLocation key = EntityType.m_20613_(type);
        return key == null ? null : key.toString();
    }

    /** save: writes "id" and the data; false for an entity that is not to be saved. */
    public boolean m_20223_(CompoundTag tag) { // save
        String id = m_20078_();
        // Minecraft's save returns false for an entity that is riding something, and passengers
        // are written through their vehicle; this stub saves a passenger on its own as well.
        if (id == null || (removalReason != null && !removalReason.m_146966_())) return false;
        tag.m_128359_("id", id);
        m_20240_(tag);
        return true;
    }

    public CompoundTag m_20240_(CompoundTag tag) { // saveWithoutId
        ListTag pos = new ListTag();
        pos.add(DoubleTag.valueOf(x));
        pos.add(DoubleTag.valueOf(y));
        pos.add(DoubleTag.valueOf(z));
        tag.m_128365_("Pos", pos);
        ListTag motion = new ListTag();
        motion.add(DoubleTag.valueOf(deltaMovement.f_82479_));
        motion.add(DoubleTag.valueOf(deltaMovement.f_82480_));
        motion.add(DoubleTag.valueOf(deltaMovement.f_82481_));
        tag.m_128365_("Motion", motion);
        ListTag rot = new ListTag();
        rot.add(FloatTag.valueOf(yRot));
        rot.add(FloatTag.valueOf(xRot));
        tag.m_128365_("Rotation", rot);
        tag.m_128350_("FallDistance", f_19789_);
        tag.m_128405_("Fire", remainingFireTicks);
        tag.m_128405_("Air", airSupply);
        tag.m_128379_("OnGround", onGround);
        tag.m_128379_("Invulnerable", invulnerable);
        tag.m_128362_("UUID", f_19820_);
        if (customName != null) tag.m_128359_("CustomName", Component.Serializer.m_130703_(customName));
        if (customNameVisible) tag.m_128379_("CustomNameVisible", true);
        if (silent) tag.m_128379_("Silent", true);
        if (noGravity) tag.m_128379_("NoGravity", true);
        if (invisible) tag.m_128379_("Invisible", true);
        if (ticksFrozen > 0) tag.m_128405_("TicksFrozen", ticksFrozen);
        if (!tags.isEmpty()) {
            ListTag list = new ListTag();
            for (String t : tags) list.add(StringTag.valueOf(t));
            tag.m_128365_("Tags", list);
        }
        if (persistentData != null) tag.m_128365_("ForgeData", persistentData.m_6426_());
        m_7380_(tag);
        if (!passengers.isEmpty()) {
            ListTag list = new ListTag();
            for (Entity p : passengers) {
                CompoundTag pt = new CompoundTag();
                if (p.m_20223_(pt)) list.add(pt);
            }
            if (!list.isEmpty()) tag.m_128365_("Passengers", list);
        }
        return tag;
    }

    public void m_20258_(CompoundTag tag) { // load
        ListTag pos = tag.m_128437_("Pos", 6);
        if (pos.size() == 3) {
            m_6027_(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2));
        }
        ListTag motion = tag.m_128437_("Motion", 6);
        if (motion.size() == 3) deltaMovement = new Vec3(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        ListTag rot = tag.m_128437_("Rotation", 5);
        if (rot.size() == 2) {
            m_146922_(rot.getFloat(0));
            m_146926_(rot.getFloat(1));
            f_19859_ = yRot;
            f_19860_ = xRot;
            m_5616_(yRot);
            m_5618_(yRot);
        }
        f_19789_ = tag.m_128457_("FallDistance");
        if (tag.m_128441_("Fire")) remainingFireTicks = tag.m_128451_("Fire");
        if (tag.m_128441_("Air")) airSupply = tag.m_128451_("Air");
        onGround = tag.m_128471_("OnGround");
        invulnerable = tag.m_128471_("Invulnerable");
        if (tag.m_128403_("UUID")) f_19820_ = tag.m_128342_("UUID");
        if (tag.m_128425_("CustomName", 8)) customName = Component.Serializer.m_130701_(tag.m_128461_("CustomName"));
        customNameVisible = tag.m_128471_("CustomNameVisible");
        silent = tag.m_128471_("Silent");
        noGravity = tag.m_128471_("NoGravity");
        invisible = tag.m_128471_("Invisible");
        ticksFrozen = tag.m_128451_("TicksFrozen");
        if (tag.m_128425_("Tags", 9)) {
            tags.clear();
            ListTag list = tag.m_128437_("Tags", 8);
            for (int i = 0; i < list.size(); i++) tags.add(list.m_128778_(i));
        }
        if (tag.m_128425_("ForgeData", 10)) persistentData = tag.m_128469_("ForgeData").m_6426_();
        m_7378_(tag);
    }

    @Override
    public String toString() {
        String name = level == null ? "~NULL~" : String.valueOf(level.m_46472_() == null ? "?" : level.m_46472_().m_135782_());
        return String.format(java.util.Locale.ROOT, "%s['%s'/%d, l='%s', x=%.2f, y=%.2f, z=%.2f]", getClass().getSimpleName(),
                m_7755_().getString(), id, name, x, y, z);
    }

    /** syncPacketPositionCodec: no packet position codec in this host. */
    public void m_217006_(double x, double y, double z) { }
}
