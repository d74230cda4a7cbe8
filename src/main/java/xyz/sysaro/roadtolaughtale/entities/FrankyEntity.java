/*
 * A shipwright mob that stays near a home block, takes ship orders, builds each one over a fixed
 * countdown and hands it to the buyer. A server-side interaction first hands over any finished
 * order waiting for that player, then reports being busy, handles a deed rush, greets, and finally
 * sends the shipyard screen packet. tryBuild charges belly and items, then fills the order fields
 * and raises the synced building flag. Each server tick, tickBuilding counts down and then
 * delivers or parks the order in pending. The two synced values drive the GeckoLib animation
 * choice, and the order state and pending map are kept in NBT.
 */
package xyz.sysaro.roadtolaughtale.entities;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.goal.FloatGoal;
import net.minecraft.world.entity.ai.goal.LookAtPlayerGoal;
import net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal;
import net.minecraft.world.entity.ai.goal.RandomLookAroundGoal;
import net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;
import software.bernie.geckolib.core.object.PlayState;
import software.bernie.geckolib.util.GeckoLibUtil;

import xyz.sysaro.roadtolaughtale.compat.ValkyrienCompat;
import xyz.sysaro.roadtolaughtale.data.PoneglyphProgress;
import xyz.sysaro.roadtolaughtale.init.RTLEntities;
import xyz.sysaro.roadtolaughtale.init.RTLGameRules;
import xyz.sysaro.roadtolaughtale.ship.ShipDeedItem;
import xyz.sysaro.roadtolaughtale.ship.ShipNetwork;
import xyz.sysaro.roadtolaughtale.ship.ShipRegistry;
import xyz.sysaro.roadtolaughtale.ship.ShipType;
import xyz.sysaro.roadtolaughtale.story.VoiceLine;
import xyz.sysaro.roadtolaughtale.story.Voices;
import xyz.pixelatedw.mineminenomi.api.enums.StatChangeSource;
import xyz.pixelatedw.mineminenomi.data.entity.stats.EntityStatsCapability;
import xyz.pixelatedw.mineminenomi.data.entity.stats.IEntityStats;
import xyz.pixelatedw.mineminenomi.init.ModNetwork;
import xyz.pixelatedw.mineminenomi.packets.server.SSyncEntityStatsPacket;

public class FrankyEntity extends PathfinderMob implements GeoEntity {

    /**
     * Length of a build in ticks, five seconds at the standard 20 ticks per second.
     */
    public static final int BUILD_TICKS = 100;
    /**
     * Compared against the squared distance in tryBuild, so 8 blocks means a squared limit of 64.
     */
    private static final double SHOP_RANGE = 8d;

    /**
     * Talk countdown: set to 60 on each interaction and lowered by one per server tick. While it
     * is positive the main controller plays the talk loop, so it is synced for the client-side
     * animation code.
     */
    private static final EntityDataAccessor<Integer> DATA_TALK = SynchedEntityData.m_135353_(FrankyEntity.class, EntityDataSerializers.f_135028_);
    /**
     * Written only on the server; isBuilding reads it on either side, which lets the client pick
     * the hammer animation.
     */
    private static final EntityDataAccessor<Boolean> DATA_BUILDING = SynchedEntityData.m_135353_(FrankyEntity.class, EntityDataSerializers.f_135035_);

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.franky.idle");
    private static final RawAnimation WALK = RawAnimation.begin().thenLoop("animation.franky.walk");
    private static final RawAnimation TALK = RawAnimation.begin().thenLoop("animation.franky.talk");
    private static final RawAnimation HAMMER = RawAnimation.begin().thenLoop("animation.franky.hammer");
    /**
     * Played once rather than looped, and only when triggered through the "action" controller.
     */
    private static final RawAnimation SUPER = RawAnimation.begin().thenPlay("animation.franky.super");

    private final AnimatableInstanceCache geoCache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Last game time each player was greeted, used to limit the greeting voice line to once per
     * 1200 ticks. Entries are never removed.
     */
    private final Map<UUID, Long> greeted = new HashMap<>();

    /**
     * Block Franky is restricted to, and teleported back to when he is more than 48 blocks away.
     */
    @Nullable
    private BlockPos home;
    /**
     * This field, orderType, orderBlocks and buildTicks describe the single order in progress.
     * tryBuild sets them together, and tickBuilding clears them together when the countdown ends.
     */
    @Nullable
    private UUID orderFor;
    @Nullable
    private ShipType orderType;
    private boolean orderBlocks;
    private int buildTicks;

    /* Finished orders waiting for their buyer, keyed by the player who ordered. */
    private final Map<UUID, Order> pending = new HashMap<>();

    /**
     * Stored as the ship id, with a "|blocks" suffix for the block version. For example,
     * "x|blocks" loads as id "x" with blocks true. An id that ShipType.byId does not know loads as
     * null and is dropped.
     */
    private record Order(ShipType type, boolean blocks) {
        String save() {
            return blocks ? type.getId() + "|blocks" : type.getId();
        }

        @Nullable
        static Order load(String value) {
            boolean blocks = value.endsWith("|blocks");
            ShipType type = ShipType.byId(blocks ? value.substring(0, value.length() - "|blocks".length()) : value);
            return type == null ? null : new Order(type, blocks);
        }
    }

    /**
     * Ticks until the next chance to strike the pose. It starts at 400, and each later wait is
     * drawn from 500 to 1099.
     */
    private int superTimer = 400;

    public FrankyEntity(EntityType<? extends FrankyEntity> type, Level level) {
        super(type, level);
        this.m_21530_();
        this.f_21364_ = 0;
    }

    public static AttributeSupplier.Builder createAttributes() {
        // Starts from the PathfinderMob defaults and overrides four attribute values.
        return PathfinderMob.m_21552_()
                .m_22268_(Attributes.f_22276_, 200.0)
                .m_22268_(Attributes.f_22279_, 0.27)
                .m_22268_(Attributes.f_22278_, 1.0)
                .m_22268_(Attributes.f_22277_, 16.0);
    }

    /**
     * Centres the mob on the block with a random yaw and finalizes the spawn with the STRUCTURE
     * reason. The explicit setHome afterwards replaces any home chosen during finalize. It throws
     * if the entity type fails to create an instance.
     */
    public static FrankyEntity spawnAt(ServerLevel level, BlockPos pos) {
        FrankyEntity franky = RTLEntities.FRANKY.get().m_20615_(level);
        if (franky == null)
            throw new IllegalStateException("Franky n'a pas pu etre cree");

        franky.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, level.f_46441_.m_188501_() * 360f, 0f);
        franky.m_6518_(level, level.m_6436_(pos), MobSpawnType.STRUCTURE, null, null);
        franky.setHome(pos);
        level.m_7967_(franky);
        return franky;
    }

    public void setHome(BlockPos pos) {
        // The stored position also limits wandering to a radius of 10, which
        // MoveTowardsRestrictionGoal walks back into.
        this.home = pos.m_7949_();
        this.m_21446_(this.home, 10);
    }

    @Override
    protected void m_8097_() {
        super.m_8097_();
        this.f_19804_.m_135372_(DATA_TALK, 0);
        this.f_19804_.m_135372_(DATA_BUILDING, false);
    }

    @Override
    protected void m_8099_() {
        // Lower numbers take priority. Floating comes first, then watching players, then returning
        // home, and idle strolling and looking last.
        this.f_21345_.m_25352_(0, new FloatGoal(this));
        this.f_21345_.m_25352_(1, new LookAtPlayerGoal(this, Player.class, 10f, 0.9f));
        this.f_21345_.m_25352_(3, new MoveTowardsRestrictionGoal(this, 0.7d));
        this.f_21345_.m_25352_(4, new WaterAvoidingRandomStrollGoal(this, 0.5d, 0.005f));
        this.f_21345_.m_25352_(5, new RandomLookAroundGoal(this));
    }

    @Nullable
    @Override
    public SpawnGroupData m_6518_(ServerLevelAccessor level, DifficultyInstance difficulty, MobSpawnType reason,
                                  @Nullable SpawnGroupData data, @Nullable CompoundTag tag) {
        // Fills in a home only when none is set, so a home from spawnAt or from NBT is kept.
        if (this.home == null)
            this.setHome(this.m_20183_());
        return super.m_6518_(level, difficulty, reason, data, tag);
    }

    /* Immune to everything but falling out of the world, the kill command and creative players. */
    @Override
    public boolean m_6673_(DamageSource source) {
        // For the three exempt cases the parent class decides. Every other source is refused
        // outright.
        if (source.m_276093_(DamageTypes.f_268724_) || source.m_276093_(DamageTypes.f_286979_) || source.m_19390_())
            return super.m_6673_(source);
        return true;
    }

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

    public boolean isBuilding() {
        return this.f_19804_.m_135370_(DATA_BUILDING);
    }

    @Override
    protected InteractionResult m_6071_(Player player, InteractionHand hand) {
        // The client only reports success; all of the logic below runs on the server.
        if (this.m_9236_().f_46443_)
            return InteractionResult.SUCCESS;

        if (!(player instanceof ServerPlayer sp))
            return InteractionResult.PASS;

        // Stops walking, turns toward the player and starts the talk countdown before any branch,
        // so every reply is animated.
        this.m_21573_().m_26573_();
        this.m_21563_().m_24960_(player, 30f, 30f);
        this.f_19804_.m_135381_(DATA_TALK, 60);

        // Removing the order before delivery keeps it from being handed over twice. deliverBlocks
        // puts it back when there is no room.
        Order ready = this.pending.remove(player.m_20148_());
        if (ready != null) {
            this.deliver(sp, ready);
            return InteractionResult.CONSUME;
        }
        if (this.isBuilding()) {
            // orderFor can be null here, which makes the comparison false and gives the generic
            // busy message.
            boolean yours = player.m_20148_().equals(this.orderFor);
            sp.m_5661_(Component.m_237115_(yours ? "roadtolaughtale.franky.busy_yours" : "roadtolaughtale.franky.busy"), true);
            return InteractionResult.CONSUME;
        }

        ItemStack stack = player.m_21120_(hand);
        // A deed only ends the interaction when tryRush handled it. Otherwise the greeting and the
        // shop screen follow as usual.
        if (stack.m_41720_() instanceof ShipDeedItem deed && this.tryRush(sp, stack, deed.getShipType()))
            return InteractionResult.CONSUME;

        long now = this.m_9236_().m_46467_();
        Long last = this.greeted.get(player.m_20148_());
        // 1200 ticks is one minute, so a player talking again within a minute hears no greeting.
        if (last == null || now - last > 1200) {
            this.greeted.put(player.m_20148_(), now);
            Voices.play(sp, VoiceLine.FRANKY_GREET);
        }

        // The screen receives this entity's id, the player's belly, whether Roger is defeated and
        // whether ships are free, and the order returns later through tryBuild.
        ShipNetwork.sendTo(sp, new ShipNetwork.OpenShipyard(this.m_19879_(), belly(sp),
                PoneglyphProgress.hasDefeatedRoger(sp), freeFor(sp)));
        return InteractionResult.CONSUME;
    }

    /* Creative players get every ship for free when the game rule allows it. */
    private static boolean freeFor(ServerPlayer player) {
        // Survival players get false without the game rule being read.
        if (!player.m_150110_().f_35937_)
            return false;
        return RTLGameRules.bool(player.m_9236_(), RTLGameRules.FREE_SHIPS_IN_CREATIVE);
    }

    /**
     * Takes a ship order if the player is in range and meets the requirement and costs. A refusal
     * is answered with a voice line or chat message.
     */
    public void tryBuild(ServerPlayer player, ShipType type, boolean blocks) {
        // Out of range or a dead Franky ends the call silently. Every refusal below happens before
        // anything is charged, including the busy check.
        if (!this.m_6084_() || player.m_20280_(this) > SHOP_RANGE * SHOP_RANGE)
            return;

        /* The block version needs Valkyrien Skies; without it nothing is taken from the player. */
        if (blocks && !ValkyrienCompat.isAvailable())
            return;

        if (this.isBuilding()) {
            player.m_5661_(Component.m_237115_("roadtolaughtale.franky.busy"), true);
            return;
        }

        boolean creative = freeFor(player);

        // The requirement is waived for free creative players, as are all costs below.
        if (type.requirement() == ShipType.Requirement.ROGER_DEFEATED && !creative && !PoneglyphProgress.hasDefeatedRoger(player)) {
            Voices.play(player, VoiceLine.FRANKY_LOCKED);
            return;
        }

        if (!creative) {
            /* List exactly which items and how much belly are missing. */
            List<Component> missing = new ArrayList<>();
            // For example, with a cost of 10 items and 3 in the inventory, the message reports 7
            // missing.
            for (ShipType.Cost cost : type.costs()) {
                int have = cost.count(player.m_150109_());
                if (have < cost.count())
                    missing.add(Component.m_237110_("roadtolaughtale.franky.missing_item",
                            cost.count() - have, cost.kind().displayName()));
            }
            // For example, a price of 50000 against 20000 belly reports 30,000 missing, grouped by
            // the default locale.
            long belly = belly(player);
            if (belly < type.belly())
                missing.add(Component.m_237110_("roadtolaughtale.franky.missing_belly", String.format("%,d", type.belly() - belly)));

            if (!missing.isEmpty()) {
                Voices.play(player, VoiceLine.FRANKY_POOR);
                for (Component line : missing)
                    player.m_213846_(Component.m_237113_(" - ").m_7220_(line).m_130940_(ChatFormatting.RED));
                return;
            }

            // Belly is taken before the items, so a failed payment leaves the inventory untouched.
            if (!pay(player, type.belly())) {
                /* The payment can still fail after the check. */
                Voices.play(player, VoiceLine.FRANKY_POOR);
                return;
            }
            for (ShipType.Cost cost : type.costs())
                cost.take(player.m_150109_());
        }

        // The order fields are filled before the flag is raised, and walking stops so the build
        // happens in place.
        this.orderFor = player.m_20148_();
        this.orderType = type;
        this.orderBlocks = blocks;
        this.buildTicks = BUILD_TICKS;
        this.f_19804_.m_135381_(DATA_BUILDING, true);
        this.m_21573_().m_26573_();

        Voices.play(player, VoiceLine.FRANKY_BUILDING);
    }

    /**
     * Clears the cooldown of a sunk ship from its deed for a fee. A ship sunk 6000 ticks ago or
     * longer needs no rush. The fee depends on the ship.
     */
    private boolean tryRush(ServerPlayer player, ItemStack stack, ShipType type) {
        // Returns false only when the stack names no ship, there is no server, or the ship is
        // unknown or not sunk. Every other path sends a message and returns true so the
        // interaction stops.
        UUID id = ShipDeedItem.getShip(stack);
        if (id == null || player.m_20194_() == null)
            return false;

        ShipRegistry registry = ShipRegistry.get(player.m_20194_());
        ShipRegistry.Entry entry = registry.find(id);
        if (entry == null || !entry.isSunk())
            return false;

        // Cooldown of 6000 ticks from sinking. For example, sunk at 1000 with a game time of 4000
        // leaves 3000 ticks, so the fee applies.
        long left = entry.sunkAt + 6000L - player.m_20194_().m_129783_().m_46467_();
        if (left <= 0) {
            player.m_5661_(Component.m_237115_("roadtolaughtale.franky.rush_free"), false);
            return true;
        }

        long fee = rushFee(type);
        // Free creative players skip payment, but the success message still shows the fee.
        if (!freeFor(player) && !pay(player, fee)) {
            player.m_5661_(Component.m_237110_("roadtolaughtale.franky.rush_poor", String.format("%,d", fee))
                    .m_130940_(ChatFormatting.RED), false);
            Voices.play(player, VoiceLine.FRANKY_POOR);
            return true;
        }

        registry.clearCooldown(id);
        this.m_5496_(SoundEvents.f_11671_, 0.5f, 1.2f);
        this.triggerAnim("action", "super");
        player.m_5661_(Component.m_237110_("roadtolaughtale.franky.rush_done", String.format("%,d", fee))
                .m_130940_(ChatFormatting.GREEN), false);
        return true;
    }

    /* The fee scales with the ship's price; ships without a price cost a fixed high fee. */
    public static long rushFee(ShipType type) {
        // For example, a price of 250000 gives 25000, a price of 50000 gives 5000 raised to the
        // 10000 minimum, and a price of 0 gives 5000000.
        return type.belly() > 0 ? Math.max(10_000, type.belly() / 10) : 5_000_000;
    }

    /**
     * Hands a finished order to the player: block ships are placed in the world, otherwise a bound
     * deed goes to the inventory or is dropped.
     */
    private void deliver(ServerPlayer player, Order order) {
        // The deed is bound to the player before it is handed over. If the inventory refuses it,
        // it is dropped at the player.
        ShipType type = order.type();

        if (order.blocks()) {
            this.deliverBlocks(player, order);
            return;
        }

        ItemStack deed = new ItemStack(type.deedItem());
        ShipDeedItem.bind(deed, player);
        if (!player.m_150109_().m_36054_(deed))
            player.m_36176_(deed, false);

        this.triggerAnim("action", "super");
        this.m_5496_(SoundEvents.f_12275_, 1f, 0.9f);
        player.m_213846_(Component.m_237110_("roadtolaughtale.franky.done", type.displayName()).m_130940_(ChatFormatting.GOLD));
        player.m_213846_(Component.m_237115_("roadtolaughtale.franky.repair_tip").m_130940_(ChatFormatting.AQUA));
        Voices.playSequence(player, VoiceLine.FRANKY_DONE, VoiceLine.FRANKY_REPAIR);
    }

    /** Places a block ship near the player through Valkyrien Skies. */
    private void deliverBlocks(ServerPlayer player, Order order) {
        // This check also covers an order placed while Valkyrien Skies was available that is
        // delivered later from pending.
        if (!ValkyrienCompat.isAvailable()) {
            /* Without Valkyrien Skies the player still gets the ship, as a deed. */
            this.deliver(player, new Order(order.type(), false));
            return;
        }

        // The hull is placed at the player's position, using the player's facing, in the player's
        // level, not near Franky.
        BlockPos helm = ValkyrienCompat.placeBlockShip(
                player.m_284548_(), order.type(), player.m_20183_(), player.m_6350_());

        if (helm == null) {
            /* No room to place the hull: the order waits for the next talk. */
            this.pending.put(player.m_20148_(), order);
            player.m_213846_(Component.m_237110_("roadtolaughtale.franky.block_ship_no_room", order.type().displayName())
                    .m_130940_(ChatFormatting.YELLOW));
            return;
        }

        this.triggerAnim("action", "super");
        this.m_5496_(SoundEvents.f_12275_, 1f, 0.9f);
        player.m_9236_().m_5594_(null, helm, SoundEvents.f_11917_, SoundSource.BLOCKS, 2f, 0.6f);
        player.m_213846_(Component.m_237110_("roadtolaughtale.franky.block_ship_done", order.type().displayName(),
                helm.m_123341_(), helm.m_123342_(), helm.m_123343_()).m_130940_(ChatFormatting.GOLD));
        player.m_213846_(Component.m_237115_("roadtolaughtale.franky.repair_tip").m_130940_(ChatFormatting.AQUA));
        Voices.play(player, VoiceLine.FRANKY_DONE);
    }

    @Override
    public void m_8119_() {
        // Work after the parent tick runs only on the server. The client just reads the synced
        // values.
        super.m_8119_();
        if (!(this.m_9236_() instanceof ServerLevel server))
            return;

        int talk = this.f_19804_.m_135370_(DATA_TALK);
        if (talk > 0)
            this.f_19804_.m_135381_(DATA_TALK, talk - 1);

        if (this.isBuilding()) {
            this.tickBuilding(server);
        } else if (--this.superTimer <= 0) {
            /* Now and then strike the pose when a player is nearby. */
            this.superTimer = 500 + this.f_19796_.m_188503_(600);
            if (server.m_45930_(this, 10.0) != null)
                this.triggerAnim("action", "super");
        }

        // Checked every 100 ticks. 48 blocks gives a squared limit of 2304.
        if (home != null && this.f_19797_ % 100 == 0 && this.m_20238_(Vec3.m_82539_(home)) > 48 * 48)
            this.m_6021_(home.m_123341_() + 0.5, home.m_123342_(), home.m_123343_() + 0.5);
    }

    private void tickBuilding(ServerLevel server) {
        // Navigation is stopped every tick so no goal can walk Franky away during the build.
        this.m_21573_().m_26573_();

        // Point 1.2 blocks ahead horizontally and 0.6 up, where the effects appear.
        Vec3 front = this.m_20182_()
                .m_82549_(this.m_20154_().m_82542_(1.2, 0, 1.2)).m_82520_(0, 0.6, 0);

        // Effects every 6 ticks, switching to the other, quieter sound on multiples of 12.
        // Starting from 100, the first effects come at 96, which is a multiple of both.
        if (this.buildTicks % 6 == 0) {
            server.m_6263_(null, front.f_82479_, front.f_82480_, front.f_82481_,
                    this.buildTicks % 12 == 0 ? SoundEvents.f_11668_ : SoundEvents.f_12599_,
                    SoundSource.NEUTRAL, this.buildTicks % 12 == 0 ? 0.25f : 0.6f, 0.9f + this.f_19796_.m_188501_() * 0.3f);

            server.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50705_.m_49966_()),
                    front.f_82479_, front.f_82480_, front.f_82481_, 10, 0.4, 0.3, 0.4, 0.15);
            server.m_8767_(ParticleTypes.f_123797_, front.f_82479_, front.f_82480_ + 0.3, front.f_82481_, 6, 0.3, 0.3, 0.3, 0.2);
        }

        if (this.buildTicks % 20 == 0)
            server.m_8767_(ParticleTypes.f_123796_, front.f_82479_, front.f_82480_ + 0.5, front.f_82481_, 6, 0.6, 0.4, 0.6, 0.02);

        // The countdown is lowered after the effects, so a build of BUILD_TICKS runs that many
        // ticks.
        if (--this.buildTicks > 0)
            return;

        this.f_19804_.m_135381_(DATA_BUILDING, false);

        // The order fields are cleared before delivery so that Franky is free again even if
        // delivery parks the order.
        UUID who = this.orderFor;
        ShipType type = this.orderType;
        boolean blocks = this.orderBlocks;
        this.orderFor = null;
        this.orderType = null;
        this.orderBlocks = false;

        // An order whose ship id could not be loaded ends here with nothing delivered.
        if (who == null || type == null)
            return;

        Order order = new Order(type, blocks);
        ServerPlayer player = server.m_7654_().m_6846_().m_11259_(who);
        // Delivery needs the buyer online, in this level and within 32 blocks (squared limit
        // 1024). Otherwise the order waits in pending, replacing any earlier order kept for that
        // player.
        if (player == null || player.m_9236_() != server || player.m_20280_(this) >= 32 * 32) {
            /* The buyer is away: keep the order until they come back. */
            this.pending.put(who, order);
            return;
        }

        this.deliver(player, order);
    }

    public static long belly(ServerPlayer player) {
        // Reports 0 when the player has no stats capability.
        return EntityStatsCapability.get(player).map(IEntityStats::getBelly).orElse(0L);
    }

    public static boolean pay(ServerPlayer player, long amount) {
        // A zero or negative amount counts as paid without touching the stats.
        if (amount <= 0)
            return true;
        Optional<IEntityStats> stats = EntityStatsCapability.get(player);
        if (stats.isEmpty() || stats.get().getBelly() < amount)
            return false;
        // A refused change also fails the payment. Only a successful change syncs the stats to the
        // client.
        if (!stats.get().alterBelly(-amount, StatChangeSource.STORE))
            return false;
        ModNetwork.sendTo(new SSyncEntityStatsPacket(player), player);
        return true;
    }

    @Override
    public void m_7380_(CompoundTag tag) {
        super.m_7380_(tag);
        if (this.home != null)
            tag.m_128365_("Home", NbtUtils.m_129224_(this.home));
        // An order is written only when both its buyer and its type are set, so an order whose
        // type failed to load is gone after the next save.
        if (this.orderFor != null && this.orderType != null) {
            tag.m_128362_("OrderFor", this.orderFor);
            tag.m_128359_("OrderType", this.orderType.getId());
            tag.m_128379_("OrderBlocks", this.orderBlocks);
            tag.m_128405_("BuildTicks", this.buildTicks);
        }

        // Pending orders are saved as a compound mapping each player's UUID string to
        // Order.save().
        CompoundTag pending = new CompoundTag();
        this.pending.forEach((id, order) -> pending.m_128359_(id.toString(), order.save()));
        tag.m_128365_("Pending", pending);
    }

    @Override
    public void m_7378_(CompoundTag tag) {
        super.m_7378_(tag);
        if (tag.m_128441_("Home"))
            this.setHome(NbtUtils.m_129239_(tag.m_128469_("Home")));

        if (tag.m_128403_("OrderFor")) {
            this.orderFor = tag.m_128342_("OrderFor");
            this.orderType = ShipType.byId(tag.m_128461_("OrderType"));
            this.orderBlocks = tag.m_128471_("OrderBlocks");
            // The countdown is kept at 1 or more, so a build saved at 0 still finishes on the next
            // building tick.
            this.buildTicks = Math.max(1, tag.m_128451_("BuildTicks"));
            // With an unknown ship id the flag stays false, so the order is never built or
            // delivered.
            this.f_19804_.m_135381_(DATA_BUILDING, this.orderType != null);
        }

        CompoundTag pending = tag.m_128469_("Pending");
        for (String key : pending.m_128431_()) {
            Order order = Order.load(pending.m_128461_(key));
            // Keys that are not valid UUIDs are skipped through the caught exception, and orders
            // with unknown types are skipped by the null check.
            try {
                if (order != null)
                    this.pending.put(UUID.fromString(key), order);
            } catch (IllegalArgumentException ignored) {
            }
        }
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The main controller blends over 5 ticks and chooses by priority: hammering, then
        // talking, then walking or idle.
        controllers.add(new AnimationController<>(this, "main", 5, state -> {
            if (this.isBuilding())
                return state.setAndContinue(HAMMER);
            if (this.f_19804_.m_135370_(DATA_TALK) > 0)
                return state.setAndContinue(TALK);
            return state.setAndContinue(state.isMoving() ? WALK : IDLE);
        }));
        // This controller is stopped by default and plays only when triggerAnim("action", "super")
        // is called.
        controllers.add(new AnimationController<FrankyEntity>(this, "action", 0, state -> PlayState.STOP)
                .triggerableAnim("super", SUPER));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.geoCache;
    }
}
