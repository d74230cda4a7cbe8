package xyz.sysaro.roadtolaughtale.ship;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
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
import net.minecraft.tags.FluidTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.PlayerEnderChestContainer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.entity.PartEntity;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.util.GeckoLibUtil;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.init.RTLGameRules;
import xyz.sysaro.roadtolaughtale.init.RTLItems;
import xyz.sysaro.roadtolaughtale.init.RTLSounds;
import xyz.sysaro.roadtolaughtale.items.PlutonBlueprintItem;
import xyz.sysaro.roadtolaughtale.life.Crew;
import xyz.sysaro.roadtolaughtale.life.TownsfolkEntity;
import xyz.sysaro.roadtolaughtale.world.CalmBelt;
import xyz.sysaro.roadtolaughtale.world.FishmanRealm;
import xyz.sysaro.roadtolaughtale.world.SkyRealm;
import xyz.pixelatedw.mineminenomi.data.world.FactionsWorldData;

/**
 * A sailing ship: a multipart entity with a helm, sails, an anchor, holds, deck decor and
 * broadside cannons. Only those who may command it steer it, open its hold or change its decor.
 */
public class ShipEntity extends Entity implements GeoEntity {
    /**
     * Highest sail setting: setSail clamps to 0..MAX_SAIL, floatAndSail divides by it so sail 3
     * means full top speed, and the animation array holds MAX_SAIL + 1 sail poses.
     */
    public static final int MAX_SAIL = 3;
    /**
     * Ticks a side must wait after a player broadside; serverTick lowers the synced countdown by
     * one per tick, so 60 ticks is three seconds at the normal 20 ticks per second. NPC volleys
     * set 240 instead.
     */
    public static final int CANNON_COOLDOWN = 60;
    /**
     * Length of a sinking: tickSinking removes the ship once the synced sinking counter, which
     * startSinking sets to 1, reaches this value.
     */
    public static final int SINK_TICKS = 140;

    /**
     * Entity event ids sent through the level's entity-event broadcast and handled by the event
     * handler further down: the two fire ids start the client recoil on port or starboard, and the
     * burst id makes the receiving side apply the burst thrust.
     */
    private static final byte EVENT_FIRE_PORT = 60;
    private static final byte EVENT_FIRE_STARBOARD = 61;
    private static final byte EVENT_BURST = 62;
    private static final double SHIP_MARGIN = 0.4;

    /**
     * Current hull points; setHull keeps the value between 0 and the type's maximum, plus 300 with
     * Pluton plating.
     */
    private static final EntityDataAccessor<Float> DATA_HULL = SynchedEntityData.m_135353_(ShipEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_SAIL = SynchedEntityData.m_135353_(ShipEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_ANCHOR = SynchedEntityData.m_135353_(ShipEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Entity id of the passenger at the helm, or -1 for none; refreshHelmsman writes it and the
     * controlling-passenger lookup resolves it against the current passengers.
     */
    private static final EntityDataAccessor<Integer> DATA_HELMSMAN = SynchedEntityData.m_135353_(ShipEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Sinking progress in ticks: 0 means afloat, startSinking sets 1 and tickSinking raises it by
     * one per tick.
     */
    private static final EntityDataAccessor<Integer> DATA_SINKING = SynchedEntityData.m_135353_(ShipEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Per-side reload countdowns, set when a broadside fires and lowered by serverTick; a side may
     * fire only when its countdown is 0.
     */
    private static final EntityDataAccessor<Integer> DATA_CANNON_PORT = SynchedEntityData.m_135353_(ShipEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_CANNON_STARBOARD = SynchedEntityData.m_135353_(ShipEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Shake countdown set to 10 by a damaging hit; getVisualRoll scales its wobble by the ticks
     * left.
     */
    private static final EntityDataAccessor<Integer> DATA_HURT = SynchedEntityData.m_135353_(ShipEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Owner UUID; an empty value means unowned, and canCommand then lets any player command the
     * ship unless it is an NPC ship with a live crew.
     */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER = SynchedEntityData.m_135353_(ShipEntity.class, EntityDataSerializers.f_135041_);
    /**
     * Visual-only decor list under the key Decor, built by syncDecor from each decor's saveVisual;
     * the client rebuilds its decor array from it in the synced-data callback.
     */
    private static final EntityDataAccessor<CompoundTag> DATA_DECOR = SynchedEntityData.m_135353_(ShipEntity.class, EntityDataSerializers.f_135042_);
    private static final EntityDataAccessor<Boolean> DATA_KAIROSEKI = SynchedEntityData.m_135353_(ShipEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Set once by the Pluton blueprint; it raises the hull cap by 300 and enables the slow hull
     * regeneration in serverTick.
     */
    private static final EntityDataAccessor<Boolean> DATA_PLUTON = SynchedEntityData.m_135353_(ShipEntity.class, EntityDataSerializers.f_135035_);
    /** NPC faction; 0 for a player ship. */
    private static final EntityDataAccessor<Integer> DATA_NPC = SynchedEntityData.m_135353_(ShipEntity.class, EntityDataSerializers.f_135028_);
    /** True inside a calm belt: its top speed drops to a third. */
    private static final EntityDataAccessor<Boolean> DATA_BECALMED = SynchedEntityData.m_135353_(ShipEntity.class, EntityDataSerializers.f_135035_);
    /** Dive mode. */
    private static final EntityDataAccessor<Boolean> DATA_DIVE = SynchedEntityData.m_135353_(ShipEntity.class, EntityDataSerializers.f_135035_);
    /** Knockup : poussee verticale forcee. */
    private static final EntityDataAccessor<Boolean> DATA_KNOCK = SynchedEntityData.m_135353_(ShipEntity.class, EntityDataSerializers.f_135035_);
    /**
     * Largest vertical speed, in blocks per tick, that floatAndSail allows while a diving ship
     * moves toward its wanted height.
     */
    private static final double DIVE_SPEED = 0.30;
    /**
     * Height kept above the floor found by diveFloor while diving.
     */
    private static final double DIVE_CLEARANCE = 2.0;
    /**
     * Share of top speed left to a diving ship: at full sail it sails at 0.45 of the normal
     * maximum.
     */
    private static final double DIVE_SAIL_FACTOR = 0.45;
    /** Carburant du coup de burst : un item par poussee, consomme. */
    private static final TagKey<Item> BURST_FUEL = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("roadtolaughtale", "burst_fuel"));

    /** Panneaux kairoseki : l'item en main les pose, une fois par bateau. */
    private static final TagKey<Item> KAIROSEKI_PLATING = TagKey.m_203882_(
            Registries.f_256913_, new ResourceLocation("roadtolaughtale", "kairoseki_plating"));
    /** Derniere page de soute ouverte par joueur : l'ouverture suivante passe a la page suivante. */
    private static final Map<UUID, Integer> LAST_PAGE = new HashMap<>();

    /**
     * Layout and tuning of this ship, read by nearly every method: parts, seats, slots, hold size,
     * speeds, deck heights and cannon positions.
     */
    private final ShipType shipType;
    /**
     * Hull parts at indices 0..hullParts-1, then one part per decor slot; their entity ids follow
     * the ship's id in this same order.
     */
    private final ShipPart[] parts;
    /**
     * Count of leading hull parts in parts; overlap reads only these, so decor parts never count
     * as hull.
     */
    private final int hullParts;
    /**
     * Hold pages, each holdRows × 9 slots; openHold wraps page numbers over this array's length.
     */
    private final SimpleContainer[] holds;
    /** One slot per {@link ShipType#slots()}; null when no decor is placed there. */
    private final ShipDecor[] decor;
    /** Display name of the owner, shown when someone else is refused. */
    private String ownerName = "";
    /** So that a destroyed ship only drops its hold and is marked sunk once. */
    private boolean destroyedHandled;
    /**
     * Result of the last ShipDive check, passed back into it every 10 ticks; cleared by setDiving
     * and restored from the saved Diving flag.
     */
    private boolean diveArrived;
    /**
     * Dive check counter, zeroed whenever a dive starts or stops.
     */
    int diveChecks;
    /** Ticks of knockup left; 0 = none. */
    public int knockUp;
    /**
     * Y at the moment a dive was last started or stopped.
     */
    double diveLastY;
    /** Crew of an NPC ship, by UUID. */
    final List<UUID> npcCrew = new ArrayList<>();
    /**
     * Current NPC heading, started on the given course by setNpc.
     */
    float npcHeading;
    /** The heading an NPC ship was given. */
    float npcCourse;
    /** Autopilot destination; null means no route. */
    @Nullable
    private Vec3 autoTarget;
    /** Heading held while dodging an obstacle. */
    private float autoDodge;
    /**
     * Ticks left on the held dodge heading; while above 0 autoSteer steers to autoDodge and skips
     * new obstacle checks.
     */
    private int autoDodgeTicks;
    /**
     * Ticks spent on the current route; past 72000 the route is dropped as if arrived.
     */
    private int autoTicks;
    /**
     * Dodges needed within 80 blocks of the target; at three the route ends.
     */
    private int autoBlocked;
    /**
     * Home point of an NPC ship, set by setNpc and written only for NPC ships.
     */
    double npcHomeX;
    double npcHomeZ;
    int npcIdle;
    /** Seat of each rider that just left, for their dismount spot; server-side. */
    private final Map<UUID, ShipType.Seat> leavingSeats = new HashMap<>();
    /**
     * Ship pose at the previous carryDeckEntities call, used to map deck positions from the old
     * pose to the new one; NaN marks that no pose has been stored yet.
     */
    private double carryX = Double.NaN;
    private double carryY;
    private double carryZ;
    private float carryYaw;

    /** The helm input this tick. */
    private boolean inputLeft;
    private boolean inputRight;
    private boolean inputUp;
    private boolean inputDown;

    /** Signed forward speed in blocks per tick. */
    private double speed;
    /** Current rudder, in degrees of yaw gained this tick. Kept so that it can be eased. */
    private float rudder;
    /** Yaw before {@link #floatAndSail} turned us this tick, to undo the turn on a collision. */
    private float yawBeforeSteer;
    /** False when the hull is above water: no buoyancy, no propulsion. */
    private boolean afloat = true;

    /**
     * Client interpolation toward the last received pose: steps left, then the target position and
     * rotation.
     */
    private int lerpSteps;
    private double lerpX;
    private double lerpY;
    private double lerpZ;
    private double lerpYRot;
    private double lerpXRot;

    /** Tick of the last explosion taken, so one blast is not two hits. */
    private int lastExplosionTick = -1;
    /**
     * Yaw at the previous server tick, so serverTick can measure turn speed for creaking.
     */
    private float lastServerYaw;
    /**
     * Ticks before another turning creak may play.
     */
    private int creakCooldown;

    /** Visual lean into the turn, eased. */
    private float visualTurn;
    /**
     * visualTurn of the previous tick, so the lean can be interpolated by partial tick.
     */
    private float visualTurnO;
    /** Client : recul de la volee en cours. */
    private int recoilTicks;
    /**
     * +1 after a starboard volley, -1 after a port one; sets the sign of the recoil roll.
     */
    private int recoilSide;
    /**
     * Set by clientTick to the horizontal distance moved since the previous tick.
     */
    private double clientSpeed;
    /**
     * GeckoLib animation cache, returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);

    public ShipEntity(EntityType<? extends ShipEntity> type, Level level, ShipType shipType) {
        super(type, level);
        this.shipType = shipType;
        this.f_19850_ = true;

        // One container per hold page, sized holdRows × 9; the anonymous subclass ties menu
        // validity and sounds to this ship.
        this.holds = new SimpleContainer[shipType.holdPages()];
        for (int i = 0; i < holds.length; i++) {
            holds[i] = new SimpleContainer(shipType.holdRows() * 9) {
                @Override
                public boolean m_6542_(Player player) {
                    return ShipEntity.this.canReachHold(player);
                }

                @Override
                public void m_5856_(Player player) {
                    ShipEntity.this.m_5496_(SoundEvents.f_11749_, 0.6F, 0.9F);
                }

                @Override
                public void m_5785_(Player player) {
                    ShipEntity.this.m_5496_(SoundEvents.f_11747_, 0.6F, 0.9F);
                }
            };
        }

        // Hull parts first, then one part per decor slot; all take ids right after the ship.
        List<ShipType.Part> layout = shipType.parts();
        List<ShipType.Slot> slots = shipType.slots();
        // Hull part count, kept so overlap can tell hull parts from decor parts in the shared
        // array.
        this.hullParts = layout.size();
        this.parts = new ShipPart[layout.size() + slots.size()];
        for (int i = 0; i < layout.size(); i++) {
            parts[i] = new ShipPart(this, layout.get(i));
        }
        for (int i = 0; i < slots.size(); i++) {
            parts[layout.size() + i] = new ShipPart(this, i, slots.get(i));
        }
        this.decor = new ShipDecor[slots.size()];

        // Reserves a block of ids from the global entity counter: one for the ship and one per
        // part. With the counter at 100 and five parts, getAndAdd returns 100 and moves the
        // counter to 106; the ship takes 101 and the id setter gives the parts 102 to 106, so no
        // other entity can take those ids.
        this.m_20234_(f_19843_.getAndAdd(parts.length + 1) + 1);
        // The synced defaults put the hull at 100; this replaces it with the type's maximum for a
        // new ship, and saved data read later can overwrite it again.
        this.f_19804_.m_135381_(DATA_HULL, (float) shipType.maxHull());
    }

    public ShipType getShipType() {
        return this.shipType;
    }

    @Override
    protected void m_8097_() {
        // Registers every synced value with its default; these hold until the constructor or
        // loaded data set real values.
        this.f_19804_.m_135372_(DATA_HULL, 100.0F);
        this.f_19804_.m_135372_(DATA_SAIL, 0);
        this.f_19804_.m_135372_(DATA_ANCHOR, false);
        this.f_19804_.m_135372_(DATA_HELMSMAN, -1);
        this.f_19804_.m_135372_(DATA_SINKING, 0);
        this.f_19804_.m_135372_(DATA_CANNON_PORT, 0);
        this.f_19804_.m_135372_(DATA_CANNON_STARBOARD, 0);
        this.f_19804_.m_135372_(DATA_HURT, 0);
        this.f_19804_.m_135372_(DATA_OWNER, Optional.empty());
        this.f_19804_.m_135372_(DATA_DECOR, new CompoundTag());
        this.f_19804_.m_135372_(DATA_KAIROSEKI, false);
        this.f_19804_.m_135372_(DATA_PLUTON, false);
        this.f_19804_.m_135372_(DATA_NPC, 0);
        this.f_19804_.m_135372_(DATA_DIVE, false);
        this.f_19804_.m_135372_(DATA_KNOCK, false);
        this.f_19804_.m_135372_(DATA_BECALMED, false);
    }

    /** True inside a {@link CalmBelt}. */
    public boolean isBecalmed() {
        return this.f_19804_.m_135370_(DATA_BECALMED);
    }

    /** True while it sails under the sea. */
    public boolean isDiving() {
        return this.f_19804_.m_135370_(DATA_DIVE);
    }

    /** Knockup : pousse le bateau vers le haut pendant les ticks demandes. */
    public void setKnockUp(int ticks) {
        // A negative count is stored as 0 and the synced flag is raised only for a positive count;
        // serverTick lowers knockUp and clears the flag when it reaches 0.
        this.knockUp = Math.max(0, ticks);
        this.f_19804_.m_135381_(DATA_KNOCK, ticks > 0);
    }

    /** Starts or stops a dive; the dive state is then rechecked from scratch by {@link ShipDive}. */
    public void setDiving(boolean diving) {
        // Clearing diveArrived makes the next ShipDive check treat the ship as not yet at its
        // depth, and diveLastY records the height where the change began.
        this.f_19804_.m_135381_(DATA_DIVE, diving);
        // Force a fresh check of the dive.
        this.diveArrived = false;
        this.diveChecks = 0;
        this.diveLastY = this.m_20186_();
    }

    /**
     * Highest solid floor under the middle, bow and stern, scanned down 14 blocks from just above
     * the ship (Y + 1 = surface of the block), or NaN if all is open.
     */
    private double diveFloor() {
        // Yaw in degrees to radians; forward in world space is (-sin yaw, cos yaw), the same basis
        // localToWorld uses.
        float yaw = this.m_146908_() * 0.017453292F;
        double fx = -Mth.m_14031_(yaw);
        double fz = Mth.m_14089_(yaw);
        // Bow and stern probes sit 35% of the length from the middle: a 20-block ship is probed at
        // 0 and ±7 blocks.
        double reach = this.shipType.length() * 0.35;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Starts two blocks above the block holding the ship's origin and tests 15 positions down,
        // from+0 to from-14.
        int from = Mth.m_14107_(this.m_20186_()) + 2;
        double best = Double.NaN;
        for (double f : new double[]{0.0, reach, -reach}) { // milieu, avant et arriere
            int y = from;
            while (y >= from - 14) {
                pos.m_122169_(this.m_20185_() + fx * f, y, this.m_20189_() + fz * f);
                // An empty collision shape counts as open, water included, so the scan moves down;
                // the first block with a shape ends that column.
                if (this.m_9236_().m_8055_(pos).m_60812_(this.m_9236_(), pos).m_83281_()) {
                    y--;
                } else {
                    // Keeps the highest surface over the three columns; a column with nothing
                    // solid in range adds nothing, so NaN comes back only when all three are open.
                    if (Double.isNaN(best) || y + 1 > best) {
                        best = y + 1;
                    }
                    break;
                }
            }
        }
        return best;
    }

    public int getNpcFaction() {
        return this.f_19804_.m_135370_(DATA_NPC);
    }

    public boolean isNpcShip() {
        return this.getNpcFaction() != 0;
    }

    /**
     * Any faction other than 0 makes this an NPC ship; npcHeading starts on the given course.
     */
    public void setNpc(int faction, double homeX, double homeZ, float course) {
        this.f_19804_.m_135381_(DATA_NPC, faction);
        this.npcHomeX = homeX;
        this.npcHomeZ = homeZ;
        this.npcCourse = course;
        this.npcHeading = course;
    }

    /** Removes the ship without dropping its hold or marking it sunk. */
    public void despawnQuietly() {
        // Setting the flag before discarding makes the removal handler skip dropping cargo and
        // marking the ship sunk.
        this.destroyedHandled = true;
        this.m_146870_();
    }

    public boolean isKairosekiPlated() {
        return this.f_19804_.m_135370_(DATA_KAIROSEKI);
    }

    public void setKairosekiPlated(boolean plated) {
        this.f_19804_.m_135381_(DATA_KAIROSEKI, plated);
    }

    public boolean isPlutonPlated() {
        return this.f_19804_.m_135370_(DATA_PLUTON);
    }

    public void setPlutonPlated(boolean plated) {
        this.f_19804_.m_135381_(DATA_PLUTON, plated);
    }

    @Override
    public void m_7350_(EntityDataAccessor<?> key) {
        // Runs on both sides whenever a synced value changes; only a decor change on the client is
        // handled here, and the null test covers a call before the constructor has created the
        // array.
        super.m_7350_(key);
        // Le client rebatit ses decors a partir du tag synchronise.
        if (DATA_DECOR.equals(key) && this.m_9236_().f_46443_ && this.decor != null) {
            // The client array is rebuilt from scratch, so slots missing from the tag end up
            // empty.
            Arrays.fill(this.decor, null);
            ListTag list = this.f_19804_.m_135370_(DATA_DECOR).m_128437_("Decor", 10);
            for (int i = 0; i < list.size(); i++) {
                // Loaded with no container factory, so client decor never holds chest contents;
                // entries whose slot is outside the array are skipped.
                ShipDecor d = ShipDecor.load(list.m_128728_(i), null);
                if (d != null && d.slot >= 0 && d.slot < this.decor.length) {
                    this.decor[d.slot] = d;
                }
            }
        }
    }

    public float getHull() {
        return this.f_19804_.m_135370_(DATA_HULL);
    }

    public void setHull(float hull) {
        // The cap follows the Pluton flag, which is why loading sets plating before hull. With
        // maxHull 200 and Pluton plating, 520 is stored as 500 and -5 as 0.
        float max = this.shipType.maxHull() + (this.isPlutonPlated() ? 300.0F : 0.0F);
        this.f_19804_.m_135381_(DATA_HULL, Mth.m_14036_(hull, 0.0F, max));
    }

    public int getSail() {
        return this.f_19804_.m_135370_(DATA_SAIL);
    }

    public void setSail(int sail) {
        // Out-of-range settings are clamped: 5 becomes 3 and -1 becomes 0.
        this.f_19804_.m_135381_(DATA_SAIL, Mth.m_14045_(sail, 0, MAX_SAIL));
    }

    public boolean isAnchored() {
        return this.f_19804_.m_135370_(DATA_ANCHOR);
    }

    public boolean isSinking() {
        return this.f_19804_.m_135370_(DATA_SINKING) > 0;
    }

    public int getSinkingTicks() {
        return this.f_19804_.m_135370_(DATA_SINKING);
    }

    public int getCannonCooldown(boolean starboard) {
        return this.f_19804_.m_135370_(starboard ? DATA_CANNON_STARBOARD : DATA_CANNON_PORT);
    }

    public int getHurtTicks() {
        return this.f_19804_.m_135370_(DATA_HURT);
    }

    @Nullable
    public UUID getOwnerId() {
        // Null for an unowned ship.
        return this.f_19804_.m_135370_(DATA_OWNER).orElse(null);
    }

    public String getOwnerName() {
        return this.ownerName;
    }

    public void setOwner(@Nullable UUID owner, String name) {
        this.f_19804_.m_135381_(DATA_OWNER, Optional.ofNullable(owner));
        this.ownerName = name == null ? "" : name;
    }

    /** Horizontal speed seen by the client, in blocks per tick. */
    public double getClientSpeed() {
        return this.clientSpeed;
    }

    /** Current rudder, in degrees of yaw per tick. */
    public float getRudder() {
        return this.rudder;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Plating first: the hull limit depends on it.
        this.setKairosekiPlated(tag.m_128471_("KairosekiPlated"));
        this.setPlutonPlated(tag.m_128471_("PlutonPlated"));
        // A missing Hull key leaves the maximum that the constructor set.
        if (tag.m_128441_("Hull")) {
            this.setHull(tag.m_128457_("Hull"));
        }
        this.f_19804_.m_135381_(DATA_DIVE, tag.m_128471_("Diving"));
        // A ship saved while diving is treated as already at its depth when it loads.
        this.diveArrived = tag.m_128471_("Diving");
        // NPC ships keep their faction, home, course and crew across saves.
        if (tag.m_128451_("NpcFaction") != 0) {
            // Restores NPC state only for a non-zero faction, matching the save, which writes
            // these keys only for NPC ships.
            this.setNpc(tag.m_128451_("NpcFaction"), tag.m_128459_("NpcHomeX"), tag.m_128459_("NpcHomeZ"), tag.m_128457_("NpcCourse"));
            this.npcCrew.clear();
            // Crew UUIDs are stored as NBT int-array tags, list type 11.
            ListTag crew = tag.m_128437_("NpcCrew", 11);
            for (Tag member : crew) {
                this.npcCrew.add(NbtUtils.m_129233_(member));
            }
        }
        // The saved sail value passes through setSail's clamp.
        this.setSail(tag.m_128451_("Sail"));
        this.f_19804_.m_135381_(DATA_ANCHOR, tag.m_128471_("Anchor"));
        // With no Owner key the ship loads unowned.
        this.f_19804_.m_135381_(DATA_OWNER, tag.m_128403_("Owner") ? Optional.of(tag.m_128342_("Owner")) : Optional.empty());
        // Only X and Z of the route are saved; Y is taken from the ship's Y at the time this runs.
        this.autoTarget = tag.m_128441_("AutoX") ? new Vec3(tag.m_128459_("AutoX"), this.m_20186_(), tag.m_128459_("AutoZ")) : null;
        this.ownerName = tag.m_128461_("OwnerName");

        ListTag pages = tag.m_128437_("Holds", 10);
        // Pages are matched by index: saved pages beyond this ship's page count are ignored and
        // pages missing from the save stay empty.
        for (int p = 0; p < this.holds.length && p < pages.size(); p++) {
            SimpleContainer hold = this.holds[p];
            // Reads into a temporary list the size of the page, then copies it slot by slot into
            // the container.
            NonNullList<ItemStack> items = NonNullList.m_122780_(hold.m_6643_(), ItemStack.f_41583_);
            ContainerHelper.m_18980_(pages.m_128728_(p), items);
            for (int i = 0; i < items.size(); i++) {
                hold.m_6836_(i, items.get(i));
            }
        }

        // Vider d'abord. Deux decors sur un meme slot ne devraient pas arriver : le second est
        // ignore et signale.
        Arrays.fill(this.decor, null);
        ListTag decorList = tag.m_128437_("Decor", 10);
        for (int i = 0; i < decorList.size(); i++) {
            // On this side newDeckChest supplies a chest for each decor whose block holds one, so
            // its saved contents load into it.
            ShipDecor d = ShipDecor.load(decorList.m_128728_(i), this::newDeckChest);
            if (d == null || d.slot < 0 || d.slot >= this.decor.length) {
                continue;
            }
            if (this.decor[d.slot] != null) {
                RoadToLaughTale.LOGGER.warn("Navire {} : deux decors pour le slot {} dans la sauvegarde, le second est ignore (contenu perdu).",
                        this.m_20148_(), d.slot);
                continue;
            }
            this.decor[d.slot] = d;
        }
        // Pushes the loaded decor to clients as the visual tag.
        this.syncDecor();
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Route keys are written only while a route is active; load treats a missing AutoX as no
        // route.
        if (this.autoTarget != null) {
            tag.m_128347_("AutoX", this.autoTarget.f_82479_);
            tag.m_128347_("AutoZ", this.autoTarget.f_82481_);
        }
        tag.m_128350_("Hull", this.getHull());
        tag.m_128379_("KairosekiPlated", this.isKairosekiPlated());
        tag.m_128379_("PlutonPlated", this.isPlutonPlated());
        tag.m_128379_("Diving", this.isDiving());
        // NPC data is written only for NPC ships; load restores it only when NpcFaction is
        // non-zero.
        if (this.isNpcShip()) {
            tag.m_128405_("NpcFaction", this.getNpcFaction());
            tag.m_128347_("NpcHomeX", this.npcHomeX);
            tag.m_128347_("NpcHomeZ", this.npcHomeZ);
            tag.m_128350_("NpcCourse", this.npcCourse);
            ListTag crew = new ListTag();
            for (UUID member : this.npcCrew) {
                crew.add(NbtUtils.m_129226_(member));
            }
            tag.m_128365_("NpcCrew", crew);
        }
        tag.m_128405_("Sail", this.getSail());
        tag.m_128379_("Anchor", this.isAnchored());
        UUID owner = this.getOwnerId();
        if (owner != null) {
            tag.m_128362_("Owner", owner);
        }
        tag.m_128359_("OwnerName", this.ownerName);

        // One compound per page in array order, so load can match pages by index.
        ListTag pages = new ListTag();
        for (SimpleContainer hold : this.holds) {
            NonNullList<ItemStack> items = NonNullList.m_122780_(hold.m_6643_(), ItemStack.f_41583_);
            for (int i = 0; i < items.size(); i++) {
                items.set(i, hold.m_8020_(i));
            }
            pages.add(ContainerHelper.m_18973_(new CompoundTag(), items));
        }
        tag.m_128365_("Holds", pages);

        // Each decor saves its own slot index, so order within the list does not matter on load.
        ListTag decorList = new ListTag();
        for (ShipDecor d : this.decor) {
            if (d != null) {
                decorList.add(d.save());
            }
        }
        tag.m_128365_("Decor", decorList);
    }

    // ---- Decor --------------------------------------------------------------------------------

    @Nullable
    public ShipDecor getDecor(int slot) {
        // Returns null both for an empty slot and for an index outside the slot range.
        return slot >= 0 && slot < this.decor.length ? this.decor[slot] : null;
    }

    /** Direct view of the decor slots. */
    public ShipDecor[] getDecorView() {
        // The live array, not a copy: changes made through it reach clients only when syncDecor
        // next runs.
        return this.decor;
    }

    private SimpleContainer newDeckChest(int slot) {
        // A 27-slot container for a chest-like decor on the given slot.
        return new SimpleContainer(27) {
            @Override
            public boolean m_6542_(Player player) {
                // Resolu a chaque fois : le slot a pu etre vide ou remplace depuis.
                ShipDecor d = ShipEntity.this.getDecor(slot);
                // The container must still be the one on the slot, so an open menu closes once the
                // decor is broken or replaced; after that the hold reach rule applies.
                return d != null && d.container == this && ShipEntity.this.canReachHold(player);
            }

            @Override
            public void m_5856_(Player player) {
                ShipEntity.this.m_5496_(SoundEvents.f_11749_, 0.6F, 1.0F);
            }

            @Override
            public void m_5785_(Player player) {
                ShipEntity.this.m_5496_(SoundEvents.f_11747_, 0.6F, 1.0F);
            }
        };
    }

    /** Decor visible to the client, one synchronised tag: contents are never sent. */
    private void syncDecor() {
        // Clients only read the tag; the server builds and sends it.
        if (this.m_9236_().f_46443_) {
            return;
        }
        // Only the visual data from saveVisual goes in, never container contents.
        ListTag list = new ListTag();
        for (ShipDecor d : this.decor) {
            if (d != null) {
                list.add(d.saveVisual());
            }
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Decor", list);
        this.f_19804_.m_135381_(DATA_DECOR, tag);
    }

    /** Where a slot sits in the world. */
    public Vec3 slotPosition(int slot) {
        // Maps the slot's ship-space offsets to the world; the slot index must be valid for the
        // type's slot list.
        ShipType.Slot s = this.shipType.slots().get(slot);
        return this.localToWorld(s.f(), s.y(), s.s());
    }

    /** The reverse of {@link #localToWorld}, against the ship's current position and yaw. */
    public Vec3 worldToLocal(double x, double y, double z) {
        return worldToLocal(x, y, z, this.m_20185_(), this.m_20186_(), this.m_20189_(), this.m_146908_());
    }

    /** World space to ship space (forward, up, side) against an arbitrary ship pose. */
    public static Vec3 worldToLocal(double x, double y, double z, double sx, double sy, double sz, float yaw) {
        // Projects the offset from the ship onto the forward (-sin, cos) and side (-cos, -sin)
        // axes. At yaw 0 a point 2 blocks toward -X and 3 toward +Z gives forward 3 and side 2,
        // since side points toward -X there; localToWorld maps (3, y, 2) back to that point.
        yaw *= 0.017453292F;
        double fx = -Mth.m_14031_(yaw);
        double fz = Mth.m_14089_(yaw);
        double rx = -Mth.m_14089_(yaw);
        double rz = -Mth.m_14031_(yaw);
        double dx = x - sx;
        double dz = z - sz;
        return new Vec3(dx * fx + dz * fz, y - sy, dx * rx + dz * rz);
    }

    /** Ship space (forward, up, side) to world space against an arbitrary ship pose. */
    public static Vec3 localToWorld(double f, double y, double s, double sx, double sy, double sz, float yaw) {
        // Same axes as worldToLocal; because they are perpendicular unit vectors, each function
        // undoes the other.
        yaw *= 0.017453292F;
        double fx = -Mth.m_14031_(yaw);
        double fz = Mth.m_14089_(yaw);
        double rx = -Mth.m_14089_(yaw);
        double rz = -Mth.m_14031_(yaw);
        return new Vec3(sx + fx * f + rx * s, sy + y, sz + fz * f + rz * s);
    }

    @Override
    public InteractionResult m_7111_(Player player, Vec3 vec, InteractionHand hand) {
        // Riders and sinking ships fall through to other handlers.
        if (this.isSinking() || player.m_20201_() == this) {
            return InteractionResult.PASS;
        }
        ItemStack stack = player.m_21120_(hand);
        // Sneak-use with a placeable block puts it on the nearest free deck slot.
        if (player.m_36341_() && ShipDecor.canPlace(stack)) {
            if (!this.m_9236_().f_46443_) {
                // The hit vector is relative to the ship, so the ship's position is added to get
                // the world point that placeDecor measures from.
                this.placeDecor(player, this.m_20182_().m_82549_(vec), stack);
            }
            // The sided result is success on the client and consume on the server.
            return InteractionResult.m_19078_(this.m_9236_().f_46443_);
        }
        return InteractionResult.PASS;
    }

    /**
     * A decoration was clicked: open it, break it, or put another block on a free slot nearby.
     */
    public InteractionResult interactDecor(Player player, InteractionHand hand, int slot) {
        ShipDecor d = this.getDecor(slot);
        if (d == null || this.isSinking() || player.m_20201_() == this) {
            return InteractionResult.PASS;
        }
        boolean client = this.m_9236_().f_46443_;
        ItemStack stack = player.m_21120_(hand);
        // Sneaking chooses between place and break: a placeable block goes on the free slot
        // nearest this decor, an empty main hand breaks it, anything else passes.
        if (player.m_36341_()) {
            if (ShipDecor.canPlace(stack)) {
                if (!client) {
                    this.placeDecor(player, this.slotPosition(slot), stack);
                }
                return InteractionResult.m_19078_(client);
            }
            if (stack.m_41619_() && hand == InteractionHand.MAIN_HAND) {
                if (!client) {
                    this.breakDecor(player, slot);
                }
                return InteractionResult.m_19078_(client);
            }
            return InteractionResult.PASS;
        }
        // Client decor has no containers, so the client predicts from the block state whether this
        // decor opens; otherwise it would pass on chests that the server would open.
        if (d.container == null && !d.isEnderChest() && !d.isCraftingTable()
                && !(client && ShipDecor.hasContainer(d.state))) {
            // Nothing to open.
            return InteractionResult.PASS;
        }
        // The client reports success and leaves the menu to the server.
        if (client) {
            return InteractionResult.SUCCESS;
        }
        if (!(player instanceof ServerPlayer serverPlayer)) {
            return InteractionResult.PASS;
        }
        // A refusal still consumes the click and names the owner on the action bar.
        if (!this.canCommand(player)) {
            player.m_5661_(Component.m_237110_("roadtolaughtale.ship.not_yours", this.ownerName)
                    .m_130940_(ChatFormatting.RED), true);
            return InteractionResult.CONSUME;
        }
        // Chests open their own container, ender chests open the player's own ender inventory, and
        // the remaining case opens a crafting menu bound to the slot's block position.
        if (d.container != null) {
            SimpleContainer box = d.container;
            Component title = Component.m_237110_("roadtolaughtale.ship.decor.chest", this.m_5446_(), d.item.m_41786_());
            serverPlayer.m_5893_(new SimpleMenuProvider((id, inventory, p) -> ChestMenu.m_39237_(id, inventory, box), title));
        } else if (d.isEnderChest()) {
            // The player's own ender chest, not the ship's: same contents anywhere.
            PlayerEnderChestContainer ender = serverPlayer.m_36327_();
            ender.m_40105_(null); // no block entity to animate
            serverPlayer.m_5893_(new SimpleMenuProvider((id, inventory, p) -> ChestMenu.m_39237_(id, inventory, ender),
                    Component.m_237115_("container.enderchest")));
            this.m_5496_(SoundEvents.f_11889_, 0.6F, 1.0F);
        } else {
            // Block position containing the slot point, used for the crafting menu's access.
            BlockPos pos = BlockPos.m_274446_(this.slotPosition(slot));
            serverPlayer.m_5893_(new SimpleMenuProvider((id, inventory, p) -> new CraftingMenu(id, inventory,
                    ShipDecor.deckAccess(this.m_9236_(), pos)), Component.m_237115_("container.crafting")));
        }
        return InteractionResult.CONSUME;
    }

    /** Puts one of the held block on the free slot nearest to the clicked point. */
    private void placeDecor(Player player, Vec3 at, ItemStack stack) {
        if (!this.canCommand(player)) {
            player.m_5661_(Component.m_237110_("roadtolaughtale.ship.not_yours", this.ownerName)
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }
        // Only slots within 2.5 blocks of the hit point, measured flat on the deck.
        Vec3 local = this.worldToLocal(at.f_82479_, at.f_82480_, at.f_82481_);
        List<ShipType.Slot> slots = this.shipType.slots();
        int best = -1;
        // Compares squared distance in the forward-side plane only, starting at 2.5² = 6.25: a
        // free slot 2 blocks forward and 1 to the side of the hit (5.0) is in range, one at 2 and
        // 2 (8.0) is not.
        double bestDist = 2.5 * 2.5;
        for (int i = 0; i < slots.size(); i++) {
            if (this.decor[i] != null) {
                continue;
            }
            double df = slots.get(i).f() - local.f_82479_;
            double ds = slots.get(i).s() - local.f_82481_;
            double d = df * df + ds * ds;
            // Strict less-than keeps the earlier slot when two are equally near.
            if (d < bestDist) {
                bestDist = d;
                best = i;
            }
        }
        if (best < 0) {
            player.m_5661_(Component.m_237115_("roadtolaughtale.ship.decor.full").m_130940_(ChatFormatting.YELLOW), true);
            return;
        }
        // The block state comes from the held item; only states that hold a container get one,
        // bound to the chosen slot.
        BlockState state = ShipDecor.stateFor(stack);
        SimpleContainer container = ShipDecor.hasContainer(state) ? this.newDeckChest(best) : null;
        // Stores a one-item copy, which is what breaking the decor drops back.
        this.decor[best] = new ShipDecor(best, state, stack.m_255036_(1), container);
        // Creative players keep the stack.
        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        Vec3 pos = this.slotPosition(best);
        this.m_9236_().m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, state.m_60827_().m_56777_(), SoundSource.BLOCKS, 1.0F, 0.9F);
        this.syncDecor();
        // Counts filled slots for the used-of-total message.
        int used = 0;
        for (ShipDecor d : this.decor) {
            if (d != null) {
                used++;
            }
        }
        player.m_5661_(Component.m_237110_("roadtolaughtale.ship.decor.placed", used, this.decor.length)
                .m_130940_(ChatFormatting.GRAY), true);
    }

    /** Removes a decor: its contents spill and the block item drops. */
    public boolean breakDecor(Player player, int slot) {
        ShipDecor d = this.getDecor(slot);
        // Client calls return false; removal happens on the server and reaches clients through
        // syncDecor.
        if (d == null || this.m_9236_().f_46443_) {
            return false;
        }
        if (!this.canCommand(player)) {
            player.m_5661_(Component.m_237110_("roadtolaughtale.ship.not_yours", this.ownerName).m_130940_(ChatFormatting.RED), true);
            return false;
        }
        // The slot is cleared before anything drops, so the chest's validity check fails and any
        // open menu on it closes.
        this.decor[slot] = null;
        Vec3 pos = this.slotPosition(slot);
        this.dropDecor(d, pos);
        this.m_9236_().m_6263_(null, pos.f_82479_, pos.f_82480_, pos.f_82481_, d.state.m_60827_().m_56775_(), SoundSource.BLOCKS, 1.0F, 0.9F);
        if (this.m_9236_() instanceof ServerLevel server) {
            // Block-break particles from the decor's own state, 12 of them around the slot.
            server.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, d.state), pos.f_82479_, pos.f_82480_ + 0.4, pos.f_82481_, 12, 0.25, 0.25, 0.25, 0.1);
        }
        this.syncDecor();
        return true;
    }

    private void dropDecor(ShipDecor d, Vec3 pos) {
        // Drops a copy of the decor item, then empties the container slot by slot while dropping
        // each stack, so the same contents cannot be dropped twice.
        if (!d.item.m_41619_()) {
            Containers.m_18992_(this.m_9236_(), pos.f_82479_, pos.f_82480_ + 0.3, pos.f_82481_, d.item.m_41777_());
        }
        if (d.container != null) {
            for (int i = 0; i < d.container.m_6643_(); i++) {
                ItemStack stack = d.container.m_8016_(i);
                if (!stack.m_41619_()) {
                    Containers.m_18992_(this.m_9236_(), pos.f_82479_, pos.f_82480_ + 0.3, pos.f_82481_, stack);
                }
            }
        }
    }

    /** Fills the hold pages first, then the chests on deck; returns what did not fit. */
    public ItemStack insertIntoHold(ItemStack stack) {
        // Client calls and sinking ships return the given stack untouched.
        if (this.m_9236_().f_46443_ || this.isSinking()) {
            return stack;
        }
        // Offers the remainder to each page in order, then to each deck chest in slot order; an
        // empty remainder returns early as the empty stack.
        ItemStack rest = stack;
        for (SimpleContainer hold : this.holds) {
            if (rest.m_41619_()) {
                return ItemStack.f_41583_;
            }
            rest = hold.m_19173_(rest);
        }
        for (ShipDecor d : this.decor) {
            if (rest.m_41619_()) {
                return ItemStack.f_41583_;
            }
            if (d != null && d.container != null) {
                rest = d.container.m_19173_(rest);
            }
        }
        return rest;
    }

    @Override
    public void m_20234_(int id) {
        super.m_20234_(id);
        // The parts take the ids right after the ship, in order.
        if (this.parts != null) {
            // Part i takes id + i + 1, matching the block reserved in the constructor; the null
            // test covers a call before the constructor has assigned the array.
            for (int i = 0; i < this.parts.length; i++) {
                this.parts[i].m_20234_(id + i + 1);
            }
        }
    }

    @Override
    public boolean isMultipartEntity() {
        return true;
    }

    @Override
    public PartEntity<?>[] getParts() {
        return this.parts;
    }

    /** Rotating an entity does not move its parts, so they are placed by hand on every tick. */
    private void updateParts() {
        // Same forward and side axes as localToWorld.
        float yaw = this.m_146908_() * 0.017453292F;
        double fx = -Mth.m_14031_(yaw);
        double fz = Mth.m_14089_(yaw);
        double rx = -Mth.m_14089_(yaw);
        double rz = -Mth.m_14031_(yaw);
        for (ShipPart part : this.parts) {
            double x = this.m_20185_() + fx * part.forward() + rx * part.side();
            double z = this.m_20189_() + fz * part.forward() + rz * part.side();
            // Both previous-position fields are set to where the part stood before this move, so
            // interpolation and movement deltas span just this tick.
            part.f_19854_ = part.m_20185_();
            part.f_19855_ = part.m_20186_();
            part.f_19856_ = part.m_20189_();
            part.f_19790_ = part.f_19854_;
            part.f_19791_ = part.f_19855_;
            part.f_19792_ = part.f_19856_;
            // bottom() lifts the part above the ship's origin.
            part.m_6034_(x, this.m_20186_() + part.bottom(), z);
        }
    }

    /** Ship space to world space at the ship's current pose. */
    public Vec3 localToWorld(double f, double y, double s) {
        float yaw = this.m_146908_() * 0.017453292F;
        double fx = -Mth.m_14031_(yaw);
        double fz = Mth.m_14089_(yaw);
        double rx = -Mth.m_14089_(yaw);
        double rz = -Mth.m_14031_(yaw);
        return new Vec3(this.m_20185_() + fx * f + rx * s, this.m_20186_() + y,
                this.m_20189_() + fz * f + rz * s);
    }

    /** Culling box widened to the whole hull and up to the mast top. */
    @Override
    public AABB m_6921_() {
        // Pads by half the length plus 5 on each side: a 20-block ship adds 15 blocks
        // horizontally, and the top reaches mast height plus 3.
        double r = this.shipType.length() / 2.0F + 5.0F;
        AABB box = this.m_20191_();
        return new AABB(box.f_82288_ - r, box.f_82289_ - 2.0, box.f_82290_ - r,
                box.f_82291_ + r, box.f_82292_ + this.shipType.mastTop() + 3.0, box.f_82293_ + r);
    }

    @Override
    public boolean m_6783_(double distance) {
        // Render distance grows with length: 64 × view scale × (length/4 + 4), so a 20-block ship
        // at scale 1 renders within 576 blocks; compared squared against the given squared
        // distance.
        double d = 64.0 * this.m_20150_() * (this.shipType.length() / 4.0F + 4.0F);
        return distance < d * d;
    }

    @Override
    public boolean m_5829_() {
        // A sinking ship stops blocking other entities.
        return !this.isSinking();
    }

    @Override
    public boolean m_7337_(Entity other) {
        // The ship's own parts never push it.
        if (other instanceof ShipPart part && part.getParent() == this) {
            return false;
        }
        // Other entities collide with the ship when they are collidable and not riding the same
        // vehicle as it.
        return other.m_5829_() && !this.m_20365_(other);
    }

    @Override
    public boolean m_6094_() {
        // Entities do not push the ship, and the push handler below ignores pushes, so its
        // movement comes from its own simulation.
        return false;
    }

    @Override
    public void m_5997_(double x, double y, double z) {
    }

    @Override
    public boolean m_6087_() {
        return !this.m_213877_();
    }

    @Override
    protected MovementEmission m_142319_() {
        // Movement raises game events but plays no step sounds.
        return MovementEmission.EVENTS;
    }

    @Override
    public ItemStack m_142340_() {
        // Pick-block on the ship gives its deed item.
        return new ItemStack(this.shipType.deedItem());
    }

    @Override
    public boolean m_5825_() {
        return true;
    }

    @Override
    public boolean m_6072_() {
        return true;
    }

    /** True while a local player is aboard. */
    public boolean hasLocalPassenger() {
        // True as soon as any passenger is this client's local player.
        for (Entity passenger : this.m_20197_()) {
            if (passenger instanceof Player player && player.m_7578_()) {
                return true;
            }
        }
        return false;
    }

    /** The helmsman: the synced helm player, unless the ship is sinking or knocked up. */
    @Nullable
    @Override
    public LivingEntity m_6688_() {
        if (this.isSinking() || this.f_19804_.m_135370_(DATA_KNOCK)) {
            return null; // no one steers a sinking or knocked-up ship
        }
        // Resolves the synced id among current passengers only; the id of a player who has left
        // yields null.
        int id = this.f_19804_.m_135370_(DATA_HELMSMAN);
        if (id < 0) {
            return null;
        }
        for (Entity passenger : this.m_20197_()) {
            if (passenger.m_19879_() == id && passenger instanceof Player player) {
                return player;
            }
        }
        return null;
    }

    /** Decides the helmsman, and announces it to whoever just took the wheel. */
    private void refreshHelmsman() {
        // Takes the first passenger, in passenger order, who may command the ship; -1 when none
        // may.
        int id = -1;
        Player helmsman = null;
        for (Entity passenger : this.m_20197_()) {
            if (passenger instanceof Player player && this.canCommand(player)) {
                id = player.m_19879_();
                helmsman = player;
                break;
            }
        }
        // A player who may command an NPC ship (its crew gone) takes it over.
        if (helmsman != null && this.isNpcShip()) {
            // Reaching here on an NPC ship means canCommand found no living crew, so the ship
            // becomes the player's: faction 0, crew list cleared, owner set to them.
            this.f_19804_.m_135381_(DATA_NPC, 0);
            this.npcCrew.clear();
            this.setOwner(helmsman.m_20148_(), helmsman.m_36316_().getName());
            helmsman.m_5661_(Component.m_237110_("roadtolaughtale.ship.captured", this.m_5446_())
                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), false);
        }
        // An unchanged helmsman gets no sync write and no repeat hint.
        if (this.f_19804_.m_135370_(DATA_HELMSMAN) == id) {
            return;
        }
        this.f_19804_.m_135381_(DATA_HELMSMAN, id);
        if (helmsman instanceof ServerPlayer player) {
            // Tell the new helmsman which keys work the ship.
            player.m_5661_(Component.m_237110_(
                    "roadtolaughtale.ship.helm_hint",
                    Component.m_237117_("key.forward"),
                    Component.m_237117_("key.back"),
                    Component.m_237117_("key.left"),
                    Component.m_237117_("key.right"),
                    Component.m_237117_("key.roadtolaughtale.anchor"),
                    Component.m_237117_("key.roadtolaughtale.hold"),
                    Component.m_237117_("key.roadtolaughtale.fire")
            ).m_130940_(ChatFormatting.AQUA), false);
        }
    }

    @Override
    protected boolean m_7310_(Entity passenger) {
        // Room is counted against the seat count; players board freely, pets only when tamed and
        // townsfolk only as crew.
        return this.m_20197_().size() < this.shipType.seats()
                && !this.isSinking()
                && (passenger instanceof Player
                || passenger instanceof TamableAnimal pet && pet.m_21824_()
                // Townsfolk only board as crew members.
                || passenger instanceof TownsfolkEntity mate && Crew.member(mate));
    }

    /** Players already shown the deck hint. */
    private static final Set<UUID> DECK_HINTED = Collections.synchronizedSet(new HashSet<>());

    /**
     * Empties the shared hint set so each player sees the deck hint again.
     */
    public static void clearDeckHints() {
        DECK_HINTED.clear();
    }

    @Override
    protected void m_20348_(Entity passenger) {
        // Handled after the passenger is added, so refreshHelmsman sees the new rider.
        super.m_20348_(passenger);
        if (this.m_9236_().f_46443_) {
            return;
        }
        this.refreshHelmsman();

        // The set's add returns false for a UUID already hinted, so each commanding player gets
        // the hint once until clearDeckHints runs.
        if (passenger instanceof ServerPlayer player
                && this.canCommand(player)
                && DECK_HINTED.add(player.m_20148_())) {
            player.m_5661_(Component.m_237110_(
                    "roadtolaughtale.ship.deck_hint",
                    Component.m_237117_("key.sneak"),
                    this.decor.length
            ).m_130940_(ChatFormatting.DARK_AQUA), false);
        }
    }

    @Override
    protected void m_20351_(Entity passenger) {
        if (!this.m_9236_().f_46443_) {
            if (this.leavingSeats.size() > 32) { // keep the map small
                this.leavingSeats.clear();
            }
            // Recorded before the passenger is removed, because seatOf numbers seats by the
            // current passenger order and helmsman.
            this.leavingSeats.put(passenger.m_20148_(), this.seatOf(passenger));
        }
        super.m_20351_(passenger);
        if (!this.m_9236_().f_46443_) {
            // Recomputes the helm after removal, so the wheel passes to the next commanding rider
            // or clears.
            this.refreshHelmsman();
        }
    }

    private ShipType.Seat seatOf(Entity passenger) {
        // Seat 0 is the helm; other riders take seats 1, 2 and so on in passenger order, skipping
        // the helmsman, and riders past the end share the last seat. With three seats and
        // passengers A, H (helmsman), B, C: A gets 1, B gets 2 and C also gets 2.
        List<ShipType.Seat> seats = this.shipType.seatList();
        Entity helmsman = this.m_6688_();
        if (passenger == helmsman) {
            return seats.get(0);
        }
        int k = 1;
        for (Entity other : this.m_20197_()) {
            if (other == helmsman) {
                continue;
            }
            if (other == passenger) {
                return seats.get(Math.min(k, seats.size() - 1));
            }
            k++;
        }
        // An entity not found among the passengers falls back to the helm seat.
        return seats.get(0);
    }

    /** Puts each rider on their own seat, turned with the ship. */
    @Override
    protected void m_19956_(Entity passenger, Entity.MoveFunction move) {
        if (!this.m_20363_(passenger)) {
            return;
        }
        ShipType.Seat seat = this.seatOf(passenger);
        Vec3 pos = this.localToWorld(seat.f(), seat.y(), seat.s());
        // The rider's riding offset is added to the seat's world height.
        move.m_20372_(passenger, pos.f_82479_, pos.f_82480_ + passenger.m_6049_(), pos.f_82481_);

        // Turn the rider with the ship.
        float turn = Mth.m_14177_(this.m_146908_() - this.f_19859_);
        // The ship's yaw change this tick, wrapped to -180..180, is added to the rider's yaw, head
        // yaw and, for living riders, body yaw, so they keep facing the same way relative to the
        // deck.
        if (turn != 0.0F) {
            passenger.m_146922_(passenger.m_146908_() + turn);
            passenger.m_5616_(passenger.m_6080_() + turn);
            if (passenger instanceof LivingEntity living) {
                living.f_20883_ += turn;
            }
        }
    }

    /** Where a rider steps off: on deck by their seat, never in mid-air. */
    @Override
    public Vec3 m_7688_(LivingEntity passenger) {
        // Takes the seat stored when the rider left, so the spot matches where they sat even
        // though the remaining passengers have shifted seats.
        ShipType.Seat seat = this.leavingSeats.remove(passenger.m_20148_());
        if (seat == null) {
            seat = this.seatOf(passenger); // no remembered seat: use the current one
        }
        // Beside the seat first, then mid-deck.
        Vec3 spot = this.deckSpot(seat.f(), seat.s(), passenger);
        if (spot == null) {
            // Fallback point midway between the castle front and the foredeck start, on the centre
            // line.
            float f = (this.shipType.castleFront() + this.shipType.foreStart()) / 2.0F;
            spot = this.deckSpot(f, 0.0F, passenger);
        }
        if (spot == null) {
            // No clear spot: the deck at the seat, never the raw seat position.
            spot = this.localToWorld(seat.f(), this.shipType.deckHeightAt(seat.f(), 0.0F), 0.0);
        }
        return spot;
    }

    /**
     * A clear standing spot on deck at (f, s) in ship space, or null when there is no deck there
     * or the spot is blocked.
     */
    @Nullable
    public Vec3 deckSpot(float f, float s, Entity entity) {
        // Keeps the point 0.4 inside the ends and 0.45 inside the side at that point; on a
        // 20-block hull f is clamped to ±9.6.
        float half = this.shipType.length() / 2.0F - 0.4F;
        f = Mth.m_14036_(f, -half, half);
        float hw = Math.max(0.0F, this.shipType.halfWidth(f) - 0.45F);
        s = Mth.m_14036_(s, -hw, hw);
        // A NaN deck height means there is no deck at that point, hence null.
        float y = this.shipType.deckHeightAt(f, s);
        if (Float.isNaN(y)) {
            return null;
        }
        Vec3 at = this.localToWorld(f, y + 0.02, s);
        // Standing-pose box placed at the spot; any non-empty collision shape inside it rejects
        // the spot.
        AABB box = entity.m_6972_(Pose.STANDING).m_20393_(at);
        for (VoxelShape shape : this.m_9236_().m_186434_(entity, box)) {
            if (!shape.m_83281_()) {
                return null;
            }
        }
        return at;
    }

    @Override
    public boolean shouldRiderSit() {
        return true;
    }

    /** Pets whose owner is not aboard get off. */
    private void checkPets() {
        // Iterates over a copy, because making a pet dismount changes the passenger list.
        for (Entity passenger : List.copyOf(this.m_20197_())) {
            if (!(passenger instanceof TamableAnimal pet)) {
                continue;
            }
            UUID owner = pet.m_21805_();
            // A pet with no owner is never counted as attended and is put off.
            boolean ownerAboard = owner != null && this.m_20197_().stream().anyMatch(p -> p.m_20148_().equals(owner));
            if (!ownerAboard) {
                pet.m_8127_();
            }
        }
    }

    // ---- Authority ----------------------------------------------------------------------------

    public boolean canCommand(Player player) {
        // An NPC ship obeys no one while its crew lives; the client cannot tell, so it refuses.
        if (this.isNpcShip() && (this.m_9236_().f_46443_ || NpcShips.hasCrew(this))) {
            return false;
        }
        UUID owner = this.getOwnerId();
        // An unowned ship, or its owner, passes first.
        if (owner == null || owner.equals(player.m_20148_())) {
            return true;
        }
        // Creative players with permission level 2 or more may also command any ship that passed
        // the NPC check.
        if (player.m_150110_().f_35937_ && player.m_20310_(2)) {
            return true;
        }
        // Otherwise members of the owner's crew may command it.
        if (this.m_9236_().f_46443_) {
            // The client cannot look up crews.
            return false;
        }
        try {
            // Looks up the crew that includes the owner and accepts any member of that crew.
            xyz.pixelatedw.mineminenomi.api.crew.Crew crew = FactionsWorldData.get().getCrewWithMember(owner);
            return crew != null && crew.hasMember(player.m_20148_());
        } catch (Exception e) {
            // A crew we cannot read is a crew we do not share.
            RoadToLaughTale.LOGGER.debug("canCommand : recherche d'equipage impossible pour {}.", owner, e);
            return false;
        }
    }

    private boolean canReachHold(Player player) {
        // Removed and sinking ships refuse every hold and deck-chest menu.
        if (this.m_213877_() || this.isSinking()) {
            return false;
        }
        if (player.m_20201_() == this) {
            return true;
        }
        // Non-riders must be within half the length plus 6 blocks: for a 20-block ship that is 16
        // blocks, tested as squared distance under 256.
        double reach = this.shipType.length() / 2.0F + 6.0F;
        return player.m_20280_(this) < reach * reach;
    }

    @Override
    public InteractionResult m_6096_(Player player, InteractionHand hand) {
        if (this.isSinking()) {
            return InteractionResult.PASS;
        }
        ItemStack stack = player.m_21120_(hand);
        boolean client = this.m_9236_().f_46443_;
        boolean sneaking = player.m_36341_();

        // A player in the water or below the deck line climbs aboard.
        if (player.m_20201_() != this && this.isBelowDeck(player)) {
            // Climbing comes first, so a swimmer holding repair material or plating is lifted
            // aboard instead of using the item.
            if (!client) {
                this.climbAboard(player);
            }
            return InteractionResult.m_19078_(client);
        }

        // Repair needs a player who is not sneaking and a hull below the type's maximum, with the
        // Pluton bonus not counted; an item in the tag or the single item tested here qualifies.
        if (!sneaking && this.getHull() < this.shipType.maxHull()
                && (stack.m_204117_(ItemTags.f_13168_) || stack.m_150930_(Items.f_42416_))) {
            if (!client) {
                this.repair(player, stack);
            }
            return InteractionResult.m_19078_(client);
        }

        // Coup de burst : un carburant, une poussee.
        if (this.canCommand(player) && stack.m_204117_(BURST_FUEL)) {
            // The stack is spent and the thrust applied on the server only.
            if (!client) {
                this.triggerCoupDeBurst(player, stack);
            }
            return InteractionResult.m_19078_(client);
        }
        // Plan de Pluton : +300 de coque max et autant de reparation, une fois par bateau.
        if (this.canCommand(player) && stack.m_41720_() instanceof PlutonBlueprintItem && !this.isPlutonPlated()) {
            // Plating is set before the hull is raised, so the 300 added points are not clamped
            // away.
            if (!client) {
                this.setPlutonPlated(true);
                this.setHull(this.getHull() + 300.0F);
                this.m_5496_(SoundEvents.f_11671_, 1.2F, 0.8F);
                this.m_5496_(SoundEvents.f_12326_, 1.5F, 1.2F);
                if (this.m_9236_() instanceof ServerLevel server) {
                    server.m_8767_(ParticleTypes.f_123756_, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), 30, 1.5, 0.5, 1.5, 0.1);
                }
                player.m_5661_(Component.m_237115_("roadtolaughtale.ship.pluton_plated").m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
            }
            return InteractionResult.m_19078_(client);
        }
        // Panneaux kairoseki : une fois par bateau, l'item est consomme.
        if (this.canCommand(player) && stack.m_204117_(KAIROSEKI_PLATING) && !this.isKairosekiPlated()) {
            // The stack shrinks outside creative before the side check.
            if (!player.m_150110_().f_35937_) {
                stack.m_41774_(1);
            }
            if (!client) {
                this.setKairosekiPlated(true);
                this.m_5496_(SoundEvents.f_144243_, 1.5F, 0.6F);
                if (this.m_9236_() instanceof ServerLevel server) {
                    server.m_8767_(ParticleTypes.f_123745_, this.m_20185_(), this.m_20186_() + 0.5, this.m_20189_(), 40, 1.5, 0.3, 1.5, 0.05);
                }
                player.m_5661_(Component.m_237115_("roadtolaughtale.ship.kairoseki_plated").m_130944_(ChatFormatting.AQUA, ChatFormatting.BOLD), true);
            }
            return InteractionResult.m_19078_(client);
        }

        // Sneak-use opens the hold.
        if (sneaking) {
            // Sneak-use opens the first page; openHold still checks command and reach.
            if (!client && player instanceof ServerPlayer serverPlayer) {
                this.openHold(serverPlayer, 0);
            }
            return InteractionResult.m_19078_(client);
        }
        // A rider's plain use does nothing here.
        if (player.m_20201_() == this) {
            return InteractionResult.PASS;
        }
        if (client) {
            // Boarding is decided by the server.
            return InteractionResult.SUCCESS;
        }
        // The server re-checks seats and entitlement before boarding.
        if (!this.m_7310_(player)) {
            player.m_5661_(Component.m_237115_("roadtolaughtale.ship.full"), true);
            return InteractionResult.CONSUME;
        }
        // Boarding can still fail, which returns PASS.
        boolean boarded = player.m_20329_(this);
        // Tamed pets nearby board with their owner.
        if (boarded) {
            // Tamed pets within 10 blocks of the player whose owner is that player follow while
            // seats last.
            for (TamableAnimal pet : this.m_9236_().m_6443_(TamableAnimal.class,
                    player.m_20191_().m_82400_(10.0),
                    a -> a.m_21824_() && a.m_21524_() == player)) {
                if (this.m_7310_(pet)) {
                    pet.m_21455_(true, !player.m_150110_().f_35937_);
                    pet.m_20329_(this);
                }
            }
        }
        return boarded ? InteractionResult.CONSUME : InteractionResult.PASS;
    }

    /** In the water, or more than 1.2 blocks below the deck at that point of the hull. */
    private boolean isBelowDeck(Player player) {
        Vec3 local = this.worldToLocal(player.m_20185_(), player.m_20186_(), player.m_20189_());
        float floor = this.shipType.deckHeightAt((float) local.f_82479_, 0.0F);
        if (Float.isNaN(floor)) {
            floor = this.shipType.deck();
        }
        // Below deck means in water or more than 1.2 under the deck: with the deck at 3, a player
        // at local height 1.5 qualifies and one at 2.0 does not.
        return player.m_20069_() || local.f_82480_ < floor - 1.2;
    }

    /** Puts the player on the nearest clear deck spot, or leaves them where they are if none. */
    private void climbAboard(Player player) {
        Vec3 local = this.worldToLocal(player.m_20185_(), player.m_20186_(), player.m_20189_());
        float half = this.shipType.length() / 2.0F;
        // The forward offset is kept 0.8 from the stern end and 1.2 from the bow end.
        float f = Mth.m_14036_((float) local.f_82479_, -half + 0.8F, half - 1.2F);
        float s = (float) local.f_82481_;
        // Tries the player's own side offset, then the centre line at the same point, then
        // mid-deck.
        Vec3 spot = this.deckSpot(f, s, player);
        if (spot == null) {
            spot = this.deckSpot(f, 0.0F, player);
        }
        if (spot == null) {
            float mid = (this.shipType.castleFront() + this.shipType.foreStart()) / 2.0F;
            spot = this.deckSpot(mid, 0.0F, player);
        }
        if (spot == null) {
            return; // no clear deck
        }
        // Dismounts anything the player rides, teleports them, stops their motion and clears their
        // fall distance so the climb does not hurt.
        player.m_8127_();
        player.m_6021_(spot.f_82479_, spot.f_82480_, spot.f_82481_);
        player.m_20256_(Vec3.f_82478_);
        player.m_183634_();
        this.m_9236_().m_6263_(null, spot.f_82479_, spot.f_82480_, spot.f_82481_, SoundEvents.f_12024_,
                SoundSource.PLAYERS, 1.0F, 1.0F);
        this.m_9236_().m_6263_(null, spot.f_82479_, spot.f_82480_, spot.f_82481_, SoundEvents.f_12277_,
                SoundSource.PLAYERS, 0.4F, 1.3F);
        player.m_5661_(Component.m_237110_("roadtolaughtale.ship.climbed", this.m_5446_())
                .m_130940_(ChatFormatting.GRAY), true);
    }

    /** Coup de burst : forte poussee vers l'avant et vers le haut, un carburant consomme. */
    private void triggerCoupDeBurst(Player player, ItemStack stack) {
        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        // The side that moves the ship applies the thrust: this server, or the helmsman's client.
        this.applyBurst();
        // The burst event reaches tracking clients, whose handler calls applyBurst under the same
        // control test.
        this.m_9236_().m_7605_(this, EVENT_BURST);
        // Marks the motion as changed so it is sent to clients.
        this.f_19812_ = true;
        if (this.m_9236_() instanceof ServerLevel server) {
            server.m_6263_(null, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), SoundEvents.f_11913_, SoundSource.NEUTRAL, 2.5F, 1.2F);
            server.m_6263_(null, this.m_20185_(), this.m_20186_() + 1.0, this.m_20189_(), SoundEvents.f_11932_, SoundSource.NEUTRAL, 2.0F, 0.6F);
            // Stern point: half the length behind the origin, one block up.
            Vec3 stern = this.localToWorld(-this.shipType.length() / 2.0F, 1.0, 0.0); // arriere du navire
            server.m_8767_(ParticleTypes.f_123796_, stern.f_82479_, stern.f_82480_, stern.f_82481_, 50, 1.0, 0.6, 1.0, 0.2);
            server.m_8767_(ParticleTypes.f_123769_, stern.f_82479_, stern.f_82480_, stern.f_82481_, 60, 1.5, 0.5, 1.5, 0.4);
            server.m_8767_(ParticleTypes.f_123777_, stern.f_82479_, stern.f_82480_, stern.f_82481_, 20, 0.6, 0.4, 0.6, 0.05);
        }
        player.m_5661_(Component.m_237115_("roadtolaughtale.ship.coup_de_burst").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), true);
    }

    /** Adds the burst to the sailing speed and lifts the hull, where the ship is simulated. */
    private void applyBurst() {
        if (this.m_6109_()) {
            // Adds 2.4 blocks per tick over the sail target; floatAndSail then removes 1.5 × accel
            // per tick until speed meets the target, while the 0.55 upward push lifts the hull.
            this.speed += 2.4;
            this.m_20256_(this.m_20184_().m_82520_(0.0, 0.55, 0.0));
        }
    }

    private void repair(Player player, ItemStack stack) {
        boolean iron = stack.m_150930_(Items.f_42416_);
        // The tested single item restores 25 hull, tag items 8; setHull clamps to the cap.
        this.setHull(this.getHull() + (iron ? 25.0F : 8.0F));
        if (!player.m_150110_().f_35937_) {
            stack.m_41774_(1);
        }
        this.m_5496_(iron ? SoundEvents.f_11671_ : SoundEvents.f_12635_, iron ? 0.4F : 1.0F,
                0.9F + this.f_19796_.m_188501_() * 0.2F);
        if (this.m_9236_() instanceof ServerLevel server) {
            Vec3 at = player.m_20182_().m_82549_(player.m_20154_().m_82490_(1.5)).m_82520_(0.0, 1.0, 0.0);
            server.m_8767_(ParticleTypes.f_123748_, at.f_82479_, at.f_82480_, at.f_82481_, 6, 0.4, 0.3, 0.4, 0.0);
        }
        player.m_5661_(Component.m_237110_("roadtolaughtale.ship.repaired",
                Mth.m_14167_(this.getHull()), this.shipType.maxHull()).m_130940_(ChatFormatting.GREEN), true);
    }

    public void openHold(ServerPlayer player, int page) {
        if (!this.canCommand(player)) {
            player.m_5661_(Component.m_237110_("roadtolaughtale.ship.not_yours", this.ownerName).m_130940_(ChatFormatting.RED), true);
            return;
        }
        if (!this.canReachHold(player)) {
            return;
        }
        // floorMod wraps any page number into range: with 3 pages, page 3 opens page 0 and -1
        // opens page 2.
        int index = Math.floorMod(page, this.holds.length);
        int rows = this.shipType.holdRows();
        SimpleContainer hold = this.holds[index];
        Component title = Component.m_237110_("roadtolaughtale.ship.hold", this.m_5446_(), index + 1, this.holds.length);
        player.m_5893_(new SimpleMenuProvider((id, inventory, p) ->
                new ChestMenu(menuType(rows), id, inventory, hold, rows), title));
        // Remembered per player so openNextHold can advance from here.
        LAST_PAGE.put(player.m_20148_(), index);
        LAST_SHIP.put(player.m_20148_(), this.m_19879_());
    }

    private static final Map<UUID, Integer> LAST_SHIP = new HashMap<>();

    /** Opens the next page of the last hold this player opened. */
    public static void openNextHold(ServerPlayer player) {
        // The ship is found by entity id in the player's current level; a ship that is gone or in
        // another level makes this do nothing.
        Integer shipId = LAST_SHIP.get(player.m_20148_());
        if (shipId == null || !(player.m_9236_().m_6815_(shipId) instanceof ShipEntity ship)) {
            return;
        }
        // A single-page hold has no next page, so nothing reopens.
        if (ship.holds.length > 1) {
            ship.openHold(player, LAST_PAGE.getOrDefault(player.m_20148_(), 0) + 1);
        }
    }

    private static MenuType<?> menuType(int rows) {
        // Rows 1 to 5 map to their chest menu types; any other count uses the largest one.
        return switch (rows) {
            case 1 -> MenuType.f_39957_;
            case 2 -> MenuType.f_39958_;
            case 3 -> MenuType.f_39959_;
            case 4 -> MenuType.f_39960_;
            case 5 -> MenuType.f_39961_;
            default -> MenuType.f_39962_;
        };
    }

    /** Spills the holds and the deck decor with their contents. */
    private void dropHold() {
        for (SimpleContainer hold : this.holds) {
            // Contents drop at the ship's block raised by the deck height, truncated to whole
            // blocks, and then the page is emptied.
            Containers.m_19002_(this.m_9236_(), this.m_20183_().m_6630_((int) this.shipType.deck()), hold);
            hold.m_6211_();
        }
        // Deck decor spills too.
        boolean any = false;
        for (int i = 0; i < this.decor.length; i++) {
            ShipDecor d = this.decor[i];
            if (d != null) {
                this.decor[i] = null;
                this.dropDecor(d, this.slotPosition(i));
                any = true;
            }
        }
        // One sync for the whole batch, and none when no decor was present.
        if (any) {
            this.syncDecor();
        }
    }

    /** Steers towards a point until it is reached. Null cancels the route and furls the sails. */
    public void setAutopilot(@Nullable Vec3 target) {
        this.autoTarget = target;
        this.autoDodgeTicks = 0;
        this.autoTicks = 0;
        this.autoBlocked = 0;
        // Cancelling furls the sails; a new route weighs anchor so the ship can move.
        if (target == null) {
            this.setSail(0);
        } else {
            this.f_19804_.m_135381_(DATA_ANCHOR, false);
        }
    }

    public boolean hasAutopilot() {
        return this.autoTarget != null;
    }

    /**
     * Autopilot: sails toward the target, dodges obstacles, and stops on arrival, after about an
     * hour, or after being blocked three times near the target.
     */
    private void autoSteer(ServerLevel server) {
        // The target is non-null here, since the tick calls this only while a route is set.
        Vec3 target = this.autoTarget;
        double dx = target.f_82479_ - this.m_20185_();
        double dz = target.f_82481_ - this.m_20189_();
        double distance = Math.sqrt(dx * dx + dz * dz);
        // Giving up counts as arriving.
        if (distance >= 16.0 && (++this.autoTicks > 72000 || this.autoBlocked >= 3)) {
            // Forcing distance to 0 sends the give-up case down the arrival path: route cleared,
            // sails furled, input released and owner told.
            distance = 0;
        }
        // Arrival radius is 16 blocks.
        if (distance < 16.0) {
            this.autoTarget = null;
            this.setSail(0);
            this.setInput(false, false, false, false);
            UUID owner = this.getOwnerId();
            if (owner != null && server.m_46003_(owner) instanceof ServerPlayer captain) {
                captain.m_213846_(Component.m_237110_("roadtolaughtale.crew.sail.arrived",
                                this.m_5446_(), (int) target.f_82479_, (int) target.f_82481_)
                        .m_130940_(ChatFormatting.AQUA));
            }
            return;
        }
        // Blocked ahead (checked every 10 ticks): hold a heading 70° right, else 70° left, else
        // nearly turn back, for 100 ticks.
        float desired = (float) Math.toDegrees(Math.atan2(-dx, dz));
        // atan2(-dx, dz) gives the yaw whose forward vector points at the target: a target at dx
        // 10, dz 0 gives -90°, and forward at -90° is (1, 0).
        if (this.autoDodgeTicks > 0) {
            this.autoDodgeTicks--;
            desired = this.autoDodge;
        } else if (this.f_19797_ % 10 == 0 && NpcShips.blocked(this, server, this.m_146908_())) {
            float right = this.m_146908_() + 70.0F;
            float left = this.m_146908_() - 70.0F;
            this.autoDodge = Mth.m_14177_(!NpcShips.blocked(this, server, right) ? right
                    : !NpcShips.blocked(this, server, left) ? left : this.m_146908_() + 150.0F);
            this.autoDodgeTicks = 100;
            desired = this.autoDodge;
            // Only dodges within 80 blocks of the target count toward the limit of three.
            if (distance < 80.0) {
                this.autoBlocked++;
            }
        }
        // Full sail while far away, then sail 1 inside 60 blocks.
        int sail = distance < 60.0 ? 1 : 3;
        if (this.getSail() != sail) {
            this.setSail(sail);
        }
        float diff = Mth.m_14177_(desired - this.m_146908_());
        // A 4° dead band: when the desired yaw is more than 4° below the current one the rudder
        // goes left, more than 4° above it goes right, otherwise it centres.
        this.setInput(diff < -4.0F, diff > 4.0F, false, false);
    }

    /** Helm input, from the helmsman's keys or the autopilot. */
    public void setInput(boolean left, boolean right, boolean up, boolean down) {
        // Read by floatAndSail on the next simulation step: left and right drive the rudder, and
        // down backs the ship at sail 0.
        this.inputLeft = left;
        this.inputRight = right;
        this.inputUp = up;
        this.inputDown = down;
    }

    /** Server-side: only the helmsman changes sail. */
    public void changeSail(ServerPlayer player, int delta) {
        // Only the current helmsman.
        if (this.m_6688_() != player) {
            return;
        }
        int before = this.getSail();
        this.setSail(before + delta);
        // Sounds play only when the clamp let the value change, so raising sail past 3 is silent.
        if (this.getSail() != before) {
            this.m_5496_(SoundEvents.f_12642_, 1.2F, delta > 0 ? 0.8F : 0.6F);
            // The rigging creaks softly each time a sail goes up or down.
            this.m_5496_(RTLSounds.SHIP_CREAK.get(), 0.5F, 1.1F);
        }
    }

    public void toggleAnchor(ServerPlayer player) {
        if (!this.canCommand(player)) {
            return;
        }
        // ShipDive may take over the anchor key.
        if (ShipDive.onAnchor(this, player)) {
            return;
        }
        // Toggles the synced anchor; dropping it plays one extra sound.
        boolean anchor = !this.isAnchored();
        this.f_19804_.m_135381_(DATA_ANCHOR, anchor);
        this.m_5496_(anchor ? SoundEvents.f_11745_ : SoundEvents.f_11794_, 1.5F, 0.6F);
        if (anchor) {
            this.m_5496_(SoundEvents.f_11917_, 1.0F, 0.7F);
        }
        player.m_5661_(Component.m_237115_(
                anchor ? "roadtolaughtale.ship.anchor_down" : "roadtolaughtale.ship.anchor_up"
        ).m_130940_(ChatFormatting.GRAY), true);
    }

    /**
     * Fires the broadside on the side the helmsman looks towards, one ball per cannon while
     * ammunition lasts, raised with the helmsman's look.
     */
    public void fireBroadside(ServerPlayer player) {
        // Only the helmsman fires, and only on the server.
        if (this.m_6688_() != player || !(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        if (this.shipType.cannonsPerSide() == 0) {
            player.m_5661_(Component.m_237115_("roadtolaughtale.ship.no_cannons"), true);
            return;
        }

        // Look direction relative to the bow, wrapped to -180..180.
        float relative = Mth.m_14177_(player.m_6080_() - this.m_146908_());
        // A look within 30° of the bow or the stern is refused.
        if (Math.abs(relative) < 30.0F || Math.abs(relative) > 150.0F) {
            player.m_5661_(Component.m_237115_("roadtolaughtale.ship.aim_side").m_130940_(ChatFormatting.YELLOW), true);
            return;
        }
        // Positive relative yaw is starboard: with the ship at yaw 0, a look at yaw 90 gives 90,
        // and the starboard axis at yaw 0 points the same way, toward -X.
        boolean starboard = relative > 0;
        if (this.getCannonCooldown(starboard) > 0) {
            player.m_5661_(Component.m_237115_("roadtolaughtale.ship.reloading").m_130940_(ChatFormatting.GRAY), true);
            return;
        }

        float side = starboard ? 1.0F : -1.0F;
        // Elevation follows the look, 6° higher, clamped to -4°..35°.
        float pitch = Mth.m_14036_(-player.m_146909_() + 6.0F, -4.0F, 35.0F) * 0.017453292F;
        float yaw = this.m_146908_() * 0.017453292F;
        // Outward axis on the firing side: the side axis times +1 for starboard or -1 for port.
        Vec3 out = new Vec3(-Mth.m_14089_(yaw) * side, 0.0, -Mth.m_14031_(yaw) * side);
        // Tilts the outward axis up by the pitch: a level look gives 6° of elevation, and looking
        // 40° up gives 46°, clamped to 35°.
        Vec3 dir = out.m_82490_(Mth.m_14089_(pitch)).m_82520_(0.0, Mth.m_14031_(pitch), 0.0);

        int fired = 0;
        for (float f : this.shipType.cannonPositions()) {
            // One round per cannon, taken just before the shot; the loop stops at the first cannon
            // without ammunition, so a partial broadside fires from the first positions.
            int ballType = this.takeCannonballType(player);
            if (ballType == 0) {
                break; // out of ammunition
            }
            // Muzzles sit 0.7 beyond half the beam, outside the hull, at the type's cannon height.
            Vec3 muzzle = this.localToWorld(f, this.shipType.cannonHeight(), side * (this.shipType.beam() / 2.0F + 0.7F));
            if (ballType == 2) {
                KairosekiCannonballEntity ball = new KairosekiCannonballEntity(server, player, this);
                ball.m_6034_(muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_);
                // Fired along dir at speed 2.1 with inaccuracy 1.2.
                ball.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, 2.1F, 1.2F);
                server.m_7967_(ball);
            } else {
                CannonballEntity ball = new CannonballEntity(server, player, this);
                ball.m_6034_(muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_);
                ball.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, 2.1F, 1.2F);
                server.m_7967_(ball);
            }
            server.m_8767_(ParticleTypes.f_123813_, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
            server.m_8767_(ParticleTypes.f_123744_, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, 8, 0.2, 0.2, 0.2, 0.05);
            // Particles thrown along the line of fire.
            for (int i = 0; i < 10; ++i) {
                double k = 0.08 + this.f_19796_.m_188500_() * 0.20;
                server.m_8767_(ParticleTypes.f_123755_, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, 0,
                        dir.f_82479_ * k, dir.f_82480_ * k + 0.03, dir.f_82481_ * k, 1.0);
            }
            ++fired;
        }

        // With no shot there are no sounds and no cooldown.
        if (fired == 0) {
            player.m_5661_(Component.m_237115_("roadtolaughtale.ship.no_cannonballs")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }

        server.m_6263_(null, this.m_20185_(), this.m_20186_() + 2.0, this.m_20189_(),
                RTLSounds.CANNON_SHOT.get(), SoundSource.NEUTRAL, 3.5F, 0.9F + this.f_19796_.m_188501_() * 0.2F);
        server.m_6263_(null, this.m_20185_(), this.m_20186_() + 2.0, this.m_20189_(),
                SoundEvents.f_11913_, SoundSource.NEUTRAL, 2.5F, 0.5F + this.f_19796_.m_188501_() * 0.15F);
        server.m_6263_(null, this.m_20185_(), this.m_20186_() + 2.0, this.m_20189_(),
                SoundEvents.f_11929_, SoundSource.NEUTRAL, 2.0F, 0.5F);
        // Cooldown and recoil, synced to clients.
        this.f_19804_.m_135381_(starboard ? DATA_CANNON_STARBOARD : DATA_CANNON_PORT, CANNON_COOLDOWN);
        // Clients start the recoil on the firing side.
        this.m_9236_().m_7605_(this, starboard ? EVENT_FIRE_STARBOARD : EVENT_FIRE_PORT);
    }

    /**
     * NPC broadside towards a bearing, with no ammunition needed. False when it cannot fire.
     */
    boolean fireBroadsideNpc(LivingEntity gunner, boolean starboard, float pitchDegrees, float bearingDegrees) {
        // No ammunition is drawn, but the server side, cannons, a zero cooldown and a floating
        // ship are required.
        if (!(this.m_9236_() instanceof ServerLevel server) || this.shipType.cannonsPerSide() == 0
                || this.getCannonCooldown(starboard) > 0 || this.isSinking()) {
            return false;
        }
        float side = starboard ? 1.0F : -1.0F;
        float pitch = Mth.m_14036_(pitchDegrees, -4.0F, 35.0F) * 0.017453292F;
        // Beam bearing on the firing side: ship yaw ± 90.
        float abeam = this.m_146908_() + 90.0F * side;
        // The guns traverse up to 20° either side of the beam towards the bearing.
        float aim = (abeam + Mth.m_14036_(Mth.m_14177_(bearingDegrees - abeam), -20.0F, 20.0F))
                * 0.017453292F;
        // The aim is the beam plus the bearing difference clamped to ±20°: ship yaw 0 firing
        // starboard gives abeam 90, and a bearing of 120 gives an aim of 110; the direction uses
        // the forward-vector formula at that yaw.
        Vec3 out = new Vec3(-Mth.m_14031_(aim), 0.0, Mth.m_14089_(aim));
        Vec3 dir = out.m_82490_(Mth.m_14089_(pitch)).m_82520_(0.0, Mth.m_14031_(pitch), 0.0);
        for (float f : this.shipType.cannonPositions()) {
            Vec3 muzzle = this.localToWorld(f, this.shipType.cannonHeight(),
                    side * (this.shipType.beam() / 2.0F + 0.7F));
            CannonballEntity ball = new CannonballEntity(server, gunner, this);
            ball.m_6034_(muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_);
            // Inaccuracy 1.6, wider than a player's 1.2.
            ball.m_6686_(dir.f_82479_, dir.f_82480_, dir.f_82481_, 2.1F, 1.6F);
            server.m_7967_(ball);
            server.m_8767_(ParticleTypes.f_123813_, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
            server.m_8767_(ParticleTypes.f_123744_, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, 8, 0.2, 0.2, 0.2, 0.05);
            server.m_8767_(ParticleTypes.f_123755_, muzzle.f_82479_, muzzle.f_82480_, muzzle.f_82481_, 6, 0.3, 0.2, 0.3, 0.03);
        }
        server.m_6263_(null, this.m_20185_(), this.m_20186_() + 2.0, this.m_20189_(),
                RTLSounds.CANNON_SHOT.get(), SoundSource.NEUTRAL, 3.5F, 0.9F + this.f_19796_.m_188501_() * 0.2F);
        server.m_6263_(null, this.m_20185_(), this.m_20186_() + 2.0, this.m_20189_(),
                SoundEvents.f_11913_, SoundSource.NEUTRAL, 2.5F, 0.5F + this.f_19796_.m_188501_() * 0.15F);
        // 240-tick reload for NPC ships.
        this.f_19804_.m_135381_(starboard ? DATA_CANNON_STARBOARD : DATA_CANNON_PORT, 240);
        // Clients start the recoil, as after a player broadside.
        this.m_9236_().m_7605_(this, starboard ? EVENT_FIRE_STARBOARD : EVENT_FIRE_PORT);
        return true;
    }

    /**
     * Takes one cannonball from the holds, the deck chests, then the shooter's inventory.
     * 0 = none, 1 = cannonball, 2 = kairoseki ball. Creative always gets a cannonball.
     */
    private int takeCannonballType(Player player) {
        // Creative players fire plain balls without consuming any.
        if (player.m_150110_().f_35937_) {
            return 1;
        }
        // Holds first, then deck chests in slot order.
        List<SimpleContainer> stores = new ArrayList<>(List.of(this.holds));
        for (ShipDecor d : this.decor) {
            if (d != null && d.container != null) {
                stores.add(d.container);
            }
        }
        // Slots are scanned in order, and each slot is tested for a kairoseki ball before a plain
        // one, so a plain ball in an earlier slot is fired before a kairoseki ball further on.
        for (SimpleContainer hold : stores) {
            for (int i = 0; i < hold.m_6643_(); i++) {
                ItemStack stack = hold.m_8020_(i);
                if (stack.m_150930_(RTLItems.KAIROSEKI_CANNONBALL.get())) {
                    stack.m_41774_(1);
                    // Marks the store changed after shrinking the stack in place.
                    hold.m_6596_();
                    return 2;
                }
                if (stack.m_150930_(RTLItems.CANNONBALL.get())) {
                    stack.m_41774_(1);
                    hold.m_6596_();
                    return 1;
                }
            }
        }
        // Then the shooter's own inventory.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            // Same per-slot order through the shooter's own inventory.
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (stack.m_150930_(RTLItems.KAIROSEKI_CANNONBALL.get())) {
                stack.m_41774_(1);
                return 2;
            }
            if (stack.m_150930_(RTLItems.CANNONBALL.get())) {
                stack.m_41774_(1);
                return 1;
            }
        }
        return 0;
    }

    // ---- Combat ------------------------------------------------------------------------------

    /** Client: starts the broadside recoil on the firing side. */
    @Override
    public void m_7822_(byte id) {
        // Recoil lasts 12 ticks and is counted down by clientTick.
        if (id == EVENT_FIRE_PORT || id == EVENT_FIRE_STARBOARD) {
            this.recoilTicks = 12;
            this.recoilSide = id == EVENT_FIRE_STARBOARD ? 1 : -1;
            return;
        }
        // Clients run applyBurst, which adds thrust only where that client controls the ship.
        if (id == EVENT_BURST) {
            this.applyBurst();
            return;
        }
        super.m_7822_(id);
    }

    @Override
    public boolean m_6469_(DamageSource source, float amount) {
        // Invulnerable sources never hurt.
        if (this.m_6673_(source)) {
            return false;
        }
        // Client calls and removed ships stop here.
        if (this.m_9236_().f_46443_ || this.m_213877_()) {
            return true;
        }
        // Damage is ignored while sinking, so startSinking runs once.
        if (this.isSinking()) {
            return false;
        }

        // Riders cannot damage their own ship.
        Entity attacker = source.m_7639_();
        // Uses the source's responsible entity; anyone riding this ship cannot damage it.
        if (attacker != null && attacker.m_20201_() == this) {
            return false;
        }

        // Damage of these tags and types is ignored entirely.
        if (source.m_269533_(DamageTypeTags.f_268745_)
                || source.m_269533_(DamageTypeTags.f_268549_)
                || source.m_269533_(DamageTypeTags.f_268581_)
                || source.m_276093_(DamageTypes.f_268612_)
                || source.m_276093_(DamageTypes.f_268585_)
                || source.m_276093_(DamageTypes.f_268469_)) {
            return false;
        }

        if (source.m_269533_(DamageTypeTags.f_268415_)) {
            // At most one explosion hit per tick.
            if (this.lastExplosionTick == this.f_19797_) {
                // A second source of this kind in the same tick is ignored.
                return false;
            }
            this.lastExplosionTick = this.f_19797_;
        }

        // A creative player holding sneak deals the whole remaining hull, sinking the ship even
        // with the ship-damage game rule off; any other attacker needs the rule on.
        if (attacker instanceof Player player && player.m_150110_().f_35937_ && player.m_6144_()) {
            amount = this.getHull();
        } else if (!RTLGameRules.bool(this.m_9236_(), RTLGameRules.SHIP_DAMAGE)) {
            return false;
        }

        // The hull clamps at 0, and at 0 the ship starts sinking.
        this.setHull(this.getHull() - amount);
        // Ten ticks of hurt shake for the roll.
        this.f_19804_.m_135381_(DATA_HURT, 10);
        this.m_5496_(SoundEvents.f_12599_, 0.7F, 0.7F + this.f_19796_.m_188501_() * 0.3F);
        this.m_146852_(GameEvent.f_223706_, attacker);

        if (this.getHull() <= 0.0F) {
            this.startSinking();
        }
        return true;
    }

    private void startSinking() {
        // Runs once, on the server.
        if (this.isSinking() || !(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        this.f_19804_.m_135381_(DATA_SINKING, 1);
        // Clear the helm, then put everyone off.
        this.f_19804_.m_135381_(DATA_HELMSMAN, -1);
        // All passengers are put off.
        this.m_20153_();
        // Set before the cargo drops, so the later removal does not drop it or mark the ship sunk
        // a second time.
        this.destroyedHandled = true;
        this.dropHold();
        // Records the loss in the ship registry.
        ShipRegistry.get(server.m_7654_()).markSunk(this);

        server.m_6263_(null, this.m_20185_(), this.m_20186_() + 2.0, this.m_20189_(), SoundEvents.f_11913_,
                SoundSource.NEUTRAL, 2.5F, 0.45F);
        server.m_6263_(null, this.m_20185_(), this.m_20186_() + 2.0, this.m_20189_(), SoundEvents.f_12601_,
                SoundSource.NEUTRAL, 2.0F, 0.5F);

        // The owner is told only when online.
        UUID owner = this.getOwnerId();
        ServerPlayer ownerPlayer = owner == null ? null : server.m_7654_().m_6846_().m_11259_(owner);
        if (ownerPlayer != null) {
            ownerPlayer.m_213846_(Component.m_237110_("roadtolaughtale.ship.sunk", this.m_5446_(), 5L)
                    .m_130940_(ChatFormatting.RED));
        }
    }

    private void tickSinking(int ticks) {
        if (!(this.m_9236_() instanceof ServerLevel server)) {
            return;
        }
        // Advances the synced counter that the next tick passes back in.
        this.f_19804_.m_135381_(DATA_SINKING, ticks + 1);

        // Slow descent that speeds up over time.
        double drop = 0.015 + ticks * 0.0007;
        // Sinks 0.015 blocks plus 0.0007 per tick elapsed, 0.085 at tick 100; over ticks 1 to 140
        // the ship drops about 9 blocks in all.
        this.m_6034_(this.m_20185_(), this.m_20186_() - drop, this.m_20189_());

        // Effects every third tick at a random point along length and beam near the waterline; the
        // extra particles stop after tick 50.
        if (ticks % 3 == 0) {
            // Effects from a random point along the hull.
            Vec3 at = this.localToWorld(
                    (this.f_19796_.m_188500_() - 0.5) * this.shipType.length(),
                    this.shipType.draft() + 0.2,
                    (this.f_19796_.m_188500_() - 0.5) * this.shipType.beam());
            server.m_8767_(ParticleTypes.f_123774_, at.f_82479_, at.f_82480_ - 0.5, at.f_82481_, 6, 0.6, 0.2, 0.6, 0.05);
            server.m_8767_(ParticleTypes.f_123769_, at.f_82479_, at.f_82480_, at.f_82481_, 12, 1.0, 0.1, 1.0, 0.1);
            if (ticks < 50) {
                server.m_8767_(ParticleTypes.f_123755_, at.f_82479_, at.f_82480_ + 1.5, at.f_82481_, 3, 0.8, 0.5, 0.8, 0.02);
            }
        }
        if (ticks % 25 == 0) {
            server.m_6263_(null, this.m_20185_(), this.m_20186_() + 2.0, this.m_20189_(), RTLSounds.SHIP_CREAK.get(),
                    SoundSource.NEUTRAL, 2.0F, 0.5F);
        }

        // The discard reaches the removal handler with destroyedHandled already set, so nothing
        // drops twice.
        if (ticks >= SINK_TICKS) {
            this.m_146870_();
        }
    }

    @Override
    public void m_142687_(RemovalReason reason) {
        if (!this.m_9236_().f_46443_ && this.m_9236_() instanceof ServerLevel server) {
            // A destroying removal not yet handled, such as one by command, still drops the cargo
            // and marks the ship sunk.
            if (reason.m_146965_() && !this.destroyedHandled) {
                // Destroyed outside the combat path (commands, etc.): still spill and count it sunk.
                this.destroyedHandled = true;
                this.dropHold();
                ShipRegistry.get(server.m_7654_()).markSunk(this);
            } else if (!reason.m_146965_() && reason != RemovalReason.CHANGED_DIMENSION) {
                // Unloading must not lose a ship.
                ShipRegistry.get(server.m_7654_()).track(this);
            }
        }
        // The ship state above is handled before the base removal runs.
        super.m_142687_(reason);
    }

    // ---- Simulation --------------------------------------------------------------------------

    @Override
    public void m_8119_() {
        super.m_8119_();

        // A player at the helm cancels the autopilot route.
        if (!this.m_9236_().f_46443_ && this.autoTarget != null
                && this.m_6688_() instanceof Player) {
            this.autoTarget = null;
        }
        // Interpolation runs before simulation, so a side that is not driving follows received
        // poses.
        this.tickLerp();

        int sinking = this.getSinkingTicks();
        if (sinking > 0) {
            this.tickSinking(sinking);
        } else if (this.m_6109_()) {
            // Sans capitaine humain : autopilote ; les navires PNJ sont pilotes par NpcShips.
            if (this.m_6688_() instanceof Player) {
                this.autoTarget = null;
            } else if (!this.isNpcShip()) {
                if (this.autoTarget != null && this.m_9236_() instanceof ServerLevel autoServer) {
                    this.autoSteer(autoServer);
                } else {
                    this.setInput(false, false, false, false);
                }
            }
            // Sets the motion from buoyancy, sail and rudder; bumpShips then reworks it against
            // other ships before the move.
            this.floatAndSail();
            this.bumpShips();
            // Speed before the move, to judge how hard any wall hit was.
            double before = this.speed;
            this.m_6478_(MoverType.SELF, this.m_20184_());
            // A horizontal collision above 0.12 blocks per tick keeps a fifth of the speed and
            // plays an impact sound; a slower one halves it.
            if (this.f_19862_ && Math.abs(before) > 0.12) {
                // Hitting something at speed costs most of it.
                this.speed *= 0.2;
                this.m_9236_().m_7785_(this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_12599_,
                        SoundSource.NEUTRAL, 0.8F, 0.5F, false);
            } else if (this.f_19862_) {
                this.speed *= 0.5;
            }
        } else {
            // A side that does not simulate the ship keeps zero motion and takes its pose from
            // outside this method, as through the lerp fields on clients.
            this.m_20256_(Vec3.f_82478_);
        }

        // Parts are placed after the move so they match the new pose.
        this.updateParts();
        this.m_20101_();

        if (this.m_9236_().f_46443_) {
            this.clientTick();
        } else {
            this.serverTick((ServerLevel) this.m_9236_());
            // Deck carrying runs after the server tick, against the pose stored on the previous
            // call.
            this.carryDeckEntities();
        }
    }

    /**
     * Entities standing on deck are not passengers, so they are moved and turned with the ship by
     * hand, keeping their place on the deck, unless the move would put them inside a block.
     * Players are left out.
     */
    private void carryDeckEntities() {
        // Swaps in the current pose and keeps the previous one for this call.
        double px = this.carryX;
        double py = this.carryY;
        double pz = this.carryZ;
        float pyaw = this.carryYaw;
        this.carryX = this.m_20185_();
        this.carryY = this.m_20186_();
        this.carryZ = this.m_20189_();
        this.carryYaw = this.m_146908_();

        // Nothing to carry on the first tick or while sinking, nor when the ship did not move.
        if (Double.isNaN(px) || this.isSinking()) {
            return;
        }
        float turn = Mth.m_14177_(this.m_146908_() - pyaw);
        // Skipped when the position changed less than 0.0001 on every axis and the yaw less than
        // 0.001°.
        if (Math.abs(this.m_20185_() - px) < 0.0001 && Math.abs(this.m_20186_() - py) < 0.0001
                && Math.abs(this.m_20189_() - pz) < 0.0001 && Math.abs(turn) < 0.001F) {
            return;
        }

        // Search box around the old position: half the length plus 1 outward, and from the old Y
        // up to deck, castle and 2.5 blocks above.
        double r = this.shipType.length() / 2.0F + 1.0;
        AABB area = new AABB(px - r, py, pz - r,
                px + r, py + this.shipType.deck() + this.shipType.castle() + 2.5, pz + r);
        // Only free living or item entities are carried: players, ship parts, ships, riders,
        // no-physics entities and dead entities are left out.
        for (Entity e : this.m_9236_().m_6249_(this, area, e1 -> !(e1 instanceof Player)
                && !(e1 instanceof ShipPart) && !(e1 instanceof ShipEntity)
                && !e1.m_20159_() && !e1.f_19794_ && e1.m_6084_()
                && (e1 instanceof LivingEntity || e1 instanceof ItemEntity))) {
            // Where it stood on the deck before the move, then where that spot is now.
            Vec3 local = worldToLocal(e.m_20185_(), e.m_20186_(), e.m_20189_(), px, py, pz, pyaw);
            // Entities that were not standing on the deck in the old pose stay where they are.
            if (!this.standsOnDeck(local)) {
                continue;
            }
            // The same ship-space point in the new pose: an entity 3 blocks forward of the origin
            // stays 3 blocks forward after the ship turns or moves.
            Vec3 to = localToWorld(local.f_82479_, local.f_82480_, local.f_82481_, this.m_20185_(), this.m_20186_(),
                    this.m_20189_(), this.m_146908_());
            // Tests the entity's box at the target; any solid shape there cancels the carry for
            // this tick.
            AABB moved = e.m_20191_().m_82383_(to.m_82546_(e.m_20182_()));
            boolean blocked = false;
            for (VoxelShape shape : this.m_9236_().m_186434_(e, moved)) {
                if (!shape.m_83281_()) {
                    blocked = true;
                    break;
                }
            }
            if (blocked) {
                continue;
            }
            e.m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
            if (turn != 0.0F) {
                e.m_146922_(e.m_146908_() + turn);
                e.m_5616_(e.m_6080_() + turn);
                if (e instanceof LivingEntity living) {
                    living.f_20883_ += turn;
                }
            }
        }
    }

    /** True when a ship-space point lies in a band from just below to 1.6 above the deck there. */
    public boolean standsOnDeck(Vec3 local) {
        // With the deck at 3, local heights above 2.65 and below 4.6 count; no deck at that point
        // gives false.
        float floor = this.shipType.deckHeightAt((float) local.f_82479_, (float) local.f_82481_);
        return !Float.isNaN(floor) && local.f_82480_ > floor - 0.35 && local.f_82480_ < floor + 1.6;
    }

    private void floatAndSail() {
        ShipType type = this.shipType;
        double surface = this.waterSurface();
        // No water under the hull: no buoyancy, the ship falls.
        this.afloat = !Double.isNaN(surface);
        double vy = this.m_20184_().f_82480_;
        if (this.afloat) {
            // Springs toward the rest height surface − draft: with surface 63, draft 1.5 and Y 61,
            // diff is 0.5 and a still ship gains 0.06 upward; old vertical speed keeps 70% and the
            // result stays within ±0.25.
            double diff = surface - type.draft() - this.m_20186_();
            vy = Mth.m_14008_(vy * 0.7 + diff * 0.12, -0.25, 0.25);
        } else {
            // Out of water: gravity 0.08, a fall speed limit of 1.5, then 2% drag.
            vy = Math.max(vy - 0.08, -1.5) * 0.98;
        }

        boolean anchored = this.isAnchored();
        // Only a helmsman, an NPC crew or the autopilot drives the ship.
        boolean steering = this.m_6688_() != null || this.isNpcShip() || this.autoTarget != null;
        double max = type.maxSpeed();
        // Becalmed: a third of top speed.
        if (this.isBecalmed()) {
            max *= 0.33;
        }
        // Sail sets the target as a share of top speed: top 0.6 at sail 2 gives 0.4, and becalmed
        // at sail 3 gives 0.198. Anchored or undriven ships aim for 0.
        double target = !anchored && steering ? max * this.getSail() / (double) MAX_SAIL : 0.0;
        if (!anchored && steering && this.getSail() == 0 && this.inputDown) {
            // Down at sail 0 backs the ship at 15% of top speed.
            target = -max * 0.15;
        }
        // A hull out of the water is not driven.
        if (!this.afloat) {
            // A hull out of water also loses 40% of its speed each tick.
            target = 0;
            this.speed *= 0.6;
        }

        // Diving: hold a little above the floor found by diveFloor, at reduced speed.
        if (this.isDiving()) {
            double floor = this.diveFloor();
            double want = Double.isNaN(floor) ? this.m_20186_() - 2.0 : floor + DIVE_CLEARANCE;
            // Moves toward the wanted height at a quarter of the gap per tick, capped at
            // DIVE_SPEED; with no floor found it aims 2 blocks below itself, so it keeps
            // descending.
            vy = Mth.m_14008_((want - this.m_20186_()) * 0.25, -DIVE_SPEED, DIVE_SPEED);
            // A diving ship's forward target uses DIVE_SAIL_FACTOR and still needs water, a driver
            // and a raised anchor.
            target = this.afloat && steering && !anchored ? max * DIVE_SAIL_FACTOR * this.getSail() / (double) MAX_SAIL : 0.0;
        }
        // Knockup : poussee verticale seule.
        if (this.f_19804_.m_135370_(DATA_KNOCK)) {
            // Knockup overrides both: 1.1 upward per tick and no forward target.
            vy = 1.1;
            target = 0.0;
        }

        // Speeds up by accel per tick; slows by 1.5 × accel, or 5 × accel when anchored.
        if (this.speed < target) {
            this.speed = Math.min(target, this.speed + type.accel());
        } else {
            this.speed = Math.max(target, this.speed - type.accel() * (anchored ? 5.0 : 1.5));
        }

        // Rudder authority grows with speed; the rudder eases in and out.
        float steer = (this.inputRight ? 1.0F : 0.0F) - (this.inputLeft ? 1.0F : 0.0F);
        // Authority runs from 0.35 at rest to 1 at top speed, is 0 out of water, and drops to 30%
        // at anchor.
        float authority = this.afloat ? (float) (0.35 + 0.65 * Math.min(1.0, Math.abs(this.speed) / max)) : 0.0F;
        if (anchored) {
            authority *= 0.3F;
        }
        float maxTurn = type.turnRate() * authority;
        // The rudder builds by 15% of its limit per tick and keeps 88% of itself: at half speed
        // (authority 0.675) with turn rate 2 the limit is 1.35, and holding right tends toward
        // about 1.49, so it sits at the 1.35 clamp. Released, it shrinks by 12% a tick.
        this.rudder = Mth.m_14036_((this.rudder + steer * maxTurn * 0.15F) * 0.88F, -maxTurn, maxTurn);
        // Stored so bumpShips can undo this turn.
        this.yawBeforeSteer = this.m_146908_();
        this.m_146922_(this.m_146908_() + this.rudder);

        float yaw = this.m_146908_() * 0.017453292F;
        // Motion along the new forward axis at the signed speed.
        this.m_20334_(-Mth.m_14031_(yaw) * this.speed, vy, Mth.m_14089_(yaw) * this.speed);
    }

    /**
     * Keeps ships from sailing into each other: a move that increases the overlap with another
     * hull is undone, and a ship already inside one is pushed away from the nearest.
     */
    private void bumpShips() {
        // Other live ships that are not sinking, within half the length plus 16 blocks.
        List<ShipEntity> others = this.m_9236_().m_6443_(ShipEntity.class,
                this.m_20191_().m_82400_(this.shipType.length() / 2.0F + 16.0),
                other -> other != this && !other.m_213877_() && !other.isSinking());
        if (others.isEmpty()) {
            return;
        }
        Vec3 motion = this.m_20184_();
        // Overlap now at the pre-turn yaw, against overlap after this tick's planned move at the
        // new yaw.
        double now = overlap(this.hullBoxes(this.m_20185_(), this.m_20189_(), this.yawBeforeSteer), others);
        double next = overlap(this.hullBoxes(this.m_20185_() + motion.f_82479_, this.m_20189_() + motion.f_82481_, this.m_146908_()), others);
        // Moves that do not increase overlap pass unchanged, so ships already touching can still
        // separate.
        if (next <= now + 0.0001) {
            return; // not getting worse
        }
        // Undo the turn and bounce back.
        this.m_146922_(this.yawBeforeSteer);
        this.rudder = 0.0F;
        double impact = Math.abs(this.speed);
        // Above 0.05 the ship bounces back at 30% of its speed, 0.4 becoming -0.12; slower ships
        // just stop.
        this.speed = impact > 0.05 ? -this.speed * 0.3 : 0.0;
        float yaw = this.m_146908_() * 0.017453292F;
        double bx = -Mth.m_14031_(yaw) * this.speed;
        double bz = Mth.m_14089_(yaw) * this.speed;
        // When already overlapping, a 0.06-block push straight away from the nearest other ship's
        // origin is added.
        if (now > 0.0) {
            // Already overlapping: push away from the nearest ship.
            ShipEntity nearest = others.get(0);
            for (ShipEntity other : others) {
                if (other.m_20280_(this) < nearest.m_20280_(this)) {
                    nearest = other;
                }
            }
            Vec3 away = new Vec3(this.m_20185_() - nearest.m_20185_(), 0.0, this.m_20189_() - nearest.m_20189_());
            // Skipped when the origins coincide, since no direction exists.
            if (away.m_82556_() > 0.0001) {
                away = away.m_82541_().m_82490_(0.06);
                bx += away.f_82479_;
                bz += away.f_82481_;
            }
        }
        // If even that makes it worse, stop dead.
        if (overlap(this.hullBoxes(this.m_20185_() + bx, this.m_20189_() + bz, this.m_146908_()), others) > now + 0.0001) {
            // If the bounce still deepens the overlap, the ship stays still this tick.
            bx = 0.0;
            bz = 0.0;
            this.speed = 0.0;
        }
        // Vertical motion is kept.
        this.m_20334_(bx, motion.f_82480_, bz);
        // Sound only for impacts faster than 0.08.
        if (impact > 0.08) {
            this.m_9236_().m_7785_(this.m_20185_(), this.m_20186_(), this.m_20189_(), SoundEvents.f_12599_,
                    SoundSource.NEUTRAL, 0.9F, 0.55F, false);
        }
    }

    /** One box for the main body, then one per hull part, at the given position and yaw. */
    private AABB[] hullBoxes(double x, double z, float yawDegrees) {
        List<ShipType.Part> layout = this.shipType.parts();
        AABB[] boxes = new AABB[layout.size() + 1];
        float yaw = yawDegrees * 0.017453292F;
        double fx = -Mth.m_14031_(yaw);
        double fz = Mth.m_14089_(yaw);
        double rx = -Mth.m_14089_(yaw);
        double rz = -Mth.m_14031_(yaw);
        double y = this.m_20186_();
        // Boxes grow by 0.4 on each side so hulls keep a gap, and all start at the ship's current
        // Y.
        double half = this.m_20205_() / 2.0 + 0.4;
        boxes[0] = new AABB(x - half, y, z - half, x + half, y + this.m_20206_(), z + half);
        for (int i = 0; i < layout.size(); i++) {
            ShipType.Part part = layout.get(i);
            double cx = x + fx * part.f() + rx * part.s();
            double cz = z + fz * part.f() + rz * part.s();
            double w = part.width() / 2.0 + 0.4;
            boxes[i + 1] = new AABB(cx - w, y, cz - w, cx + w, y + part.height(), cz + w);
        }
        return boxes;
    }

    private static double overlap(AABB[] ours, List<ShipEntity> others) {
        double total = 0.0;
        for (ShipEntity other : others) {
            // One rejection for the whole hull, then the parts: most pairs end there.
            AABB whole = other.m_20191_();
            // A box enclosing the other ship's body and all its hull parts rejects far pairs in
            // one test.
            for (int i = 0; i < other.hullParts; i++) {
                whole = whole.m_82367_(other.parts[i].m_20191_());
            }
            for (AABB box : ours) {
                if (!box.m_82381_(whole)) {
                    continue;
                }
                // Sums area against the body and each hull part; overlapping boxes can count the
                // same area twice, and the total is only ever compared with another total.
                total += area(box, other.m_20191_());
                for (int i = 0; i < other.hullParts; i++) {
                    total += area(box, other.parts[i].m_20191_());
                }
            }
        }
        return total;
    }

    /** Horizontal overlap area of two boxes, or 0 when they do not overlap vertically. */
    private static double area(AABB a, AABB b) {
        // Boxes that share no height return 0.
        if (a.f_82292_ <= b.f_82289_ || b.f_82292_ <= a.f_82289_) {
            return 0.0;
        }
        double dx = Math.min(a.f_82291_, b.f_82291_) - Math.max(a.f_82288_, b.f_82288_);
        double dz = Math.min(a.f_82293_, b.f_82293_) - Math.max(a.f_82290_, b.f_82290_);
        // Overlap in X times overlap in Z: boxes spanning X 0..2 and 1..3 with the same Z range
        // 0..2 give 1 × 2 = 2.
        return dx > 0 && dz > 0 ? dx * dz : 0.0;
    }

    /** Mean water surface under the middle, bow and stern; NaN when there is none. */
    private double waterSurface() {
        float yaw = this.m_146908_() * 0.017453292F;
        double fx = -Mth.m_14031_(yaw);
        double fz = Mth.m_14089_(yaw);
        // Same 35% probe spacing as diveFloor.
        double reach = this.shipType.length() * 0.35;
        double sum = 0.0;
        int n = 0;
        for (double f : new double[]{0.0, reach, -reach}) { // middle, bow and stern
            double s = this.surfaceAt(this.m_20185_() + fx * f, this.m_20189_() + fz * f);
            if (!Double.isNaN(s)) {
                sum += s;
                n++;
            }
        }
        // Averages only the probes that found water: 63.0 and 62.9 give 62.95; none gives NaN.
        return n == 0 ? Double.NaN : sum / n;
    }

    private double surfaceAt(double x, double z) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Scans down from the deck height to one block below the origin's block and returns the
        // highest water found.
        int top = Mth.m_14107_(this.m_20186_() + this.shipType.deck());
        int bottom = Mth.m_14107_(this.m_20186_()) - 1;
        for (int y = top; y >= bottom; y--) {
            pos.m_122169_(x, y, z);
            FluidState fluid = this.m_9236_().m_6425_(pos);
            if (fluid.m_205070_(FluidTags.f_13131_)) {
                // Block Y plus the water's fluid height in that block.
                return y + fluid.m_76155_(this.m_9236_(), pos);
            }
        }
        return Double.NaN;
    }

    private void tickLerp() {
        // The side that simulates the ship drops any pending lerp and records its own position as
        // the last synced one.
        if (this.m_6109_()) {
            this.lerpSteps = 0;
            this.m_217006_(this.m_20185_(), this.m_20186_(), this.m_20189_());
        }
        if (this.lerpSteps > 0) {
            // Moves 1/steps of the remaining gap each tick, so with 5 steps it lands on the target
            // on the fifth tick: 1/5, then 1/4 of the rest, and so on.
            double x = this.m_20185_() + (this.lerpX - this.m_20185_()) / this.lerpSteps;
            double y = this.m_20186_() + (this.lerpY - this.m_20186_()) / this.lerpSteps;
            double z = this.m_20189_() + (this.lerpZ - this.m_20189_()) / this.lerpSteps;
            // Yaw takes the wrapped, shorter way round.
            this.m_146922_(this.m_146908_() + (float) Mth.m_14175_(this.lerpYRot - this.m_146908_()) / this.lerpSteps);
            this.m_146926_(this.m_146909_() + (float) (this.lerpXRot - this.m_146909_()) / this.lerpSteps);
            --this.lerpSteps;
            this.m_6034_(x, y, z);
            this.m_19915_(this.m_146908_(), this.m_146909_());
        }
    }

    @Override
    public void m_6453_(double x, double y, double z, float yRot, float xRot, int steps, boolean teleport) {
        // Stores the received pose; the given step count and teleport flag are ignored and 5 steps
        // are used.
        this.lerpX = x;
        this.lerpY = y;
        this.lerpZ = z;
        this.lerpYRot = yRot;
        this.lerpXRot = xRot;
        this.lerpSteps = 5;
    }

    // ---- Server tick -------------------------------------------------------------------------

    private void serverTick(ServerLevel server) {
        // Both cannon cooldowns and the hurt shake fall by one per tick and stop at 0.
        for (EntityDataAccessor<Integer> key : List.of(DATA_CANNON_PORT, DATA_CANNON_STARBOARD, DATA_HURT)) {
            int value = this.f_19804_.m_135370_(key);
            if (value > 0) {
                this.f_19804_.m_135381_(key, value - 1);
            }
        }
        // Knockup : la poussee se coupe toute seule a la fin du compte.
        if (this.knockUp > 0 && --this.knockUp == 0) {
            this.f_19804_.m_135381_(DATA_KNOCK, false);
        }

        // Poll the riders: helmsman and pets.
        if (this.f_19797_ % 20 == 0) {
            // Once a second: helmsman and pets.
            this.refreshHelmsman();
            this.checkPets();
        }

        // Registry update every 100 ticks.
        if (this.f_19797_ % 100 == 0) {
            ShipRegistry.get(server.m_7654_()).track(this);
        }

        if (this.isNpcShip()) {
            NpcShips.tick(this, server);
        }

        // Every 10 ticks: dive state, then the two realm hooks; a removal or a realm hook
        // returning true ends this tick here, skipping the calm, storm, Pluton and creak steps.
        if (this.f_19797_ % 10 == 0) {
            boolean arrived = ShipDive.tick(this, server, this.diveArrived);
            this.diveArrived = arrived;
            if (this.m_213877_()) { // removed by the dive: nothing left to check
                return;
            }
            if (FishmanRealm.shipTick(this) || SkyRealm.shipTick(this)) {
                return;
            }
        }

        if (this.f_19797_ % 20 == 0) {
            // Written to synced data only on change.
            boolean calm = CalmBelt.isInside(server, this.m_20185_(), this.m_20189_());
            if (calm != this.isBecalmed()) {
                this.f_19804_.m_135381_(DATA_BECALMED, calm);
            }

            ShipStorms.tick(this, server);
        }

        // Pluton plating: +1.5 hull every 40 ticks, up to max hull + 300.
        if (this.isPlutonPlated() && this.f_19797_ % 40 == 0) {
            // Regenerates 1.5 hull every 40 ticks up to max plus 300: a Pluton ship 150 below its
            // cap recovers in 4000 ticks.
            float max = this.shipType.maxHull() + 300.0F;
            if (this.getHull() < max) {
                this.setHull(this.getHull() + 1.5F);
            }
        }

        // Yaw change since the previous server tick.
        float turn = Math.abs(Mth.m_14177_(this.m_146908_() - this.lastServerYaw));
        this.lastServerYaw = this.m_146908_();
        if (this.creakCooldown > 0) {
            this.creakCooldown--;
        } else if (turn > 0.35F && this.f_19796_.m_188503_(6) == 0) {
            this.creakCooldown = 30 + this.f_19796_.m_188503_(30);
            server.m_6263_(null, this.m_20185_(), this.m_20186_() + this.shipType.deck(), this.m_20189_(),
                    RTLSounds.SHIP_CREAK.get(), SoundSource.NEUTRAL, 0.9F, 0.75F + this.f_19796_.m_188501_() * 0.35F);
        }
    }

    // ---- Client tick -------------------------------------------------------------------------

    private void clientTick() {
        double dx = this.m_20185_() - this.f_19854_;
        double dz = this.m_20189_() - this.f_19856_;
        // Distance moved since the previous tick's position.
        this.clientSpeed = Math.sqrt(dx * dx + dz * dz);
        // Visual lean eases toward the current turn rate.
        this.visualTurnO = this.visualTurn;
        // Eases 15% per tick toward this tick's yaw change.
        this.visualTurn += (Mth.m_14177_(this.m_146908_() - this.f_19859_) - this.visualTurn) * 0.15F;
        if (this.recoilTicks > 0) {
            this.recoilTicks--;
        }
        // Sinking ships skip decor and wake effects.
        if (this.isSinking()) {
            return;
        }
        // Decor effects run whether or not the ship is in water.
        this.decorEffects();
        double waterline = this.m_20186_() + this.shipType.draft();
        BlockPos pos = BlockPos.m_274561_(this.m_20185_(), waterline - 0.2, this.m_20189_());
        // Wake only when there is water 0.2 below the waterline at the origin and the ship moves
        // at least 0.05 blocks per tick.
        if (!this.m_9236_().m_6425_(pos).m_205070_(FluidTags.f_13131_) || this.clientSpeed < 0.05) {
            return;
        }

        float yaw = this.m_146908_() * 0.017453292F;
        double fx = -Mth.m_14031_(yaw);
        double fz = Mth.m_14089_(yaw);
        double rx = -Mth.m_14089_(yaw);
        double rz = -Mth.m_14031_(yaw);
        double half = this.shipType.length() / 2.0F;
        double beam = this.shipType.beam() / 2.0F;

        // Particle batches grow with speed: 0.5 blocks per tick gives 1 + 3 = 4.
        int count = 1 + (int) (this.clientSpeed * 6.0);
        for (int i = 0; i < count; i++) {
            // Bow wave.
            double s = (this.f_19796_.m_188500_() - 0.5) * beam;
            // Bow wave at a random side offset across half the beam, thrown forward and up.
            this.m_9236_().m_7106_(ParticleTypes.f_123769_,
                    this.m_20185_() + fx * (half - 0.5) + rx * s, waterline + 0.1, this.m_20189_() + fz * (half - 0.5) + rz * s,
                    fx * 0.1, 0.15, fz * 0.1);

            // Along the sides.
            double f = (this.f_19796_.m_188500_() - 0.5) * this.shipType.length() * 0.8;
            // Side spray on a random side, 0.2 outside the beam.
            double side = this.f_19796_.m_188499_() ? 1.0 : -1.0;
            this.m_9236_().m_7106_(ParticleTypes.f_123769_,
                    this.m_20185_() + fx * f + rx * side * (beam + 0.2), waterline + 0.05, this.m_20189_() + fz * f + rz * side * (beam + 0.2),
                    0.0, 0.05, 0.0);

            // Wake behind the stern.
            this.m_9236_().m_7106_(ParticleTypes.f_123816_,
                    this.m_20185_() - fx * (half + 0.5) + rx * s * 1.5, waterline + 0.05, this.m_20189_() - fz * (half + 0.5) + rz * s * 1.5,
                    -fx * 0.05, 0.0, -fz * 0.05);

            // Below the waterline at the stern.
            this.m_9236_().m_7106_(ParticleTypes.f_123795_,
                    this.m_20185_() - fx * half + rx * s, waterline - 0.4, this.m_20189_() - fz * half + rz * s,
                    0.0, 0.02, 0.0);
        }

        // Spray at the bow above 55% of top speed, on about one tick in three.
        if (this.clientSpeed > this.shipType.maxSpeed() * 0.55 && this.f_19796_.m_188503_(3) == 0) {
            this.m_9236_().m_7106_(ParticleTypes.f_123796_, this.m_20185_() + fx * half, waterline + 0.3,
                    this.m_20189_() + fz * half, fx * 0.05, 0.02, fz * 0.05);
        }
    }

    /** Small particles from lanterns and lit campfires on deck. Client-only. */
    private void decorEffects() {
        for (int i = 0; i < this.decor.length; i++) {
            ShipDecor d = this.decor[i];
            if (d == null) {
                continue;
            }
            // Kept rare, so that many decors stay cheap.
            if (d.isLantern() && this.f_19796_.m_188503_(14) == 0) {
                // Lantern particles on about one tick in 14.
                Vec3 at = this.slotPosition(i);
                this.m_9236_().m_7106_(ParticleTypes.f_175827_,
                        at.f_82479_ + (this.f_19796_.m_188500_() - 0.5) * 0.3, at.f_82480_ + 0.35 + this.f_19796_.m_188500_() * 0.2,
                        at.f_82481_ + (this.f_19796_.m_188500_() - 0.5) * 0.3, 0.0, 0.01, 0.0);
            } else if (d.isLitCampfire() && this.f_19796_.m_188501_() < 0.11F) {
                // Lit campfires on about 11% of ticks: 2 or 3 smoke particles, and on one in four
                // of those ticks an extra particle.
                Vec3 at = this.slotPosition(i);
                for (int k = 0; k < this.f_19796_.m_188503_(2) + 2; k++) {
                    this.m_9236_().m_6485_(ParticleTypes.f_123777_, true,
                            at.f_82479_ + (this.f_19796_.m_188500_() - 0.5) * 0.3,
                            at.f_82480_ + 0.5 + this.f_19796_.m_188500_() * 0.2,
                            at.f_82481_ + (this.f_19796_.m_188500_() - 0.5) * 0.3, 0.0, 0.07, 0.0);
                }
                if (this.f_19796_.m_188503_(4) == 0) {
                    this.m_9236_().m_7106_(ParticleTypes.f_175834_, at.f_82479_, at.f_82480_ + 0.35, at.f_82481_, 0.0, 0.01, 0.0);
                }
            }
        }
    }

    // ---- Animation ---------------------------------------------------------------------------

    /** Roll in degrees: swell, lean into turns, broadside recoil, hurt shake and sinking list. */
    public float getVisualRoll(float partialTick) {
        float t = this.f_19797_ + partialTick;
        // Narrow hulls sway more: 6 / beam, capped at 1.8; beam 4 gives 1.5.
        float swell = Math.min(1.8F, 6.0F / this.shipType.beam());
        // Swell roll: a sine with a period of about 90 ticks and an amplitude of 1.6° times the
        // swell factor.
        float roll = Mth.m_14031_(t * 0.07F) * 1.6F * swell;
        // Lean into the turn.
        roll += Mth.m_14179_(partialTick, this.visualTurnO, this.visualTurn) * 4.0F;
        // Broadside recoil, fading over 12 ticks.
        if (this.recoilTicks > 0) {
            // Rolls opposite to recoilSide, 4° at the start, falling linearly to 0 over 12 ticks.
            roll -= this.recoilSide * 4.0F * (this.recoilTicks - partialTick) / 12.0F;
        }
        int hurt = this.getHurtTicks();
        if (hurt > 0) {
            // Hurt shake: a fast sine whose amplitude is 0.35° per tick left, 3.5° right after a
            // hit.
            roll += Mth.m_14031_((hurt - partialTick) * 1.4F) * hurt * 0.35F;
        }
        if (this.isSinking()) {
            // The list grows to 14° over the first 80 sinking ticks.
            roll += Math.min(1.0F, (this.getSinkingTicks() + partialTick) / 80.0F) * 14.0F;
        }
        return roll;
    }

    /** Pitch in degrees. A wider beam swells less. */
    public float getVisualPitch(float partialTick) {
        float t = this.f_19797_ + partialTick;
        float swell = Math.min(1.8F, 6.0F / this.shipType.beam());
        // Swell pitch: 0.8° times the swell factor, slower than the roll and phase-shifted.
        float pitch = Mth.m_14031_(t * 0.05F + 1.0F) * 0.8F * swell;
        if (this.isSinking()) {
            // The bow drops up to 22° over the first 90 sinking ticks.
            pitch -= Math.min(1.0F, (this.getSinkingTicks() + partialTick) / 90.0F) * 22.0F;
        }
        return pitch;
    }

    /** Vertical bobbing offset in blocks. */
    public float getVisualBob(float partialTick) {
        if (this.isSinking()) {
            return 0.0F;
        }
        float t = this.f_19797_ + partialTick;
        // ±0.05 blocks, and none while sinking.
        return Mth.m_14031_(t * 0.09F) * 0.05F;
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Animation names are built from the model name: animation.<model>.sails_0 to sails_3, and
        // .flag.
        String prefix = "animation." + this.shipType.modelName() + ".";
        RawAnimation[] sails = new RawAnimation[MAX_SAIL + 1];
        for (int i = 0; i <= MAX_SAIL; i++) {
            sails[i] = RawAnimation.begin().thenLoop(prefix + "sails_" + i);
        }
        RawAnimation flag = RawAnimation.begin().thenLoop(prefix + "flag");

        // An anchored ship shows furled sails, unless it is sinking.
        controllers.add(new AnimationController<ShipEntity>(this, "sails", 18, state ->
                state.setAndContinue(sails[this.isAnchored() && !this.isSinking() ? 0 : Mth.m_14045_(this.getSail(), 0, MAX_SAIL)])));

        // The flag loops with no transition time, while the sails blend over 18 ticks.
        controllers.add(new AnimationController<ShipEntity>(this, "flag", 0, state ->
                state.setAndContinue(flag)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }
}
