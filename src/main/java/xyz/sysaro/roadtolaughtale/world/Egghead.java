/*
 * Runs server-side upkeep around the island registered as "egghead" whenever a player stands
 * within its radius. Until the world counts as modern, it rewrites the egg landmark a few layers
 * per second into its new form. Once modern, it runs the rocket tube lift every tick and
 * periodically respawns the scientist NPCs, which interact then serves with a daily delivery
 * order. Separately, it spawns and animates decorative block_display cars. The Works saved state
 * (0 untouched, 1 renovated, 2 rejected) and the static retroLayer cursor carry the renovation
 * across ticks and calls.
 */
package xyz.sysaro.roadtolaughtale.world;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.init.RTLItems;
import xyz.sysaro.roadtolaughtale.init.RTLSounds;
import xyz.sysaro.roadtolaughtale.life.Berries;
import xyz.sysaro.roadtolaughtale.life.Good;
import xyz.sysaro.roadtolaughtale.life.Kind;
import xyz.sysaro.roadtolaughtale.life.LifeRegistry;
import xyz.sysaro.roadtolaughtale.life.TownPeace;
import xyz.sysaro.roadtolaughtale.life.TownsfolkEntity;
import xyz.sysaro.roadtolaughtale.world.ocean.OceanWorldgen;

/** Egghead : rénovation de l'oeuf, ses savants, la fusée et la circulation aérienne. */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class Egghead {

    /**
     * Every car part carries both PROP and CAR, and traffic selects cars by CAR. TAG_UNTIL holds a
     * part's expiry tick, TAG_GO holds its arrival transformation until traffic applies it, and
     * TAG_RIDE holds the last tick the rocket lifted the player.
     */
    private static final String PROP = "rtl_prop";
    private static final String CAR = "rtl_car";
    private static final String TAG_UNTIL = "RoadToLaughTaleCarUntil";
    private static final String TAG_GO = "RoadToLaughTaleCarGo";
    private static final String TAG_RIDE = "RoadToLaughTaleRocketRide";

    private static final String[] HULLS = {"minecraft:red_concrete", "minecraft:yellow_concrete", "minecraft:cyan_concrete", "minecraft:orange_concrete", "minecraft:lime_concrete", "minecraft:magenta_concrete", "minecraft:white_concrete"};
    /**
     * Ten seconds at 20 ticks per second, so 200 ticks: the lifetime of a car, and the basis of
     * its 170-tick glide in traffic.
     */
    private static final int CAR_TICKS = 10 * 20;
    /**
     * Length of a car's run in blocks: parts start 45 blocks back along the run direction and end
     * 45 blocks ahead of their spawn point.
     */
    private static final double CAR_RUN = 90.0;

    private Egghead() {}

    /**
     * Returns null unless the level's key equals Level.f_46428_ and AnimeIslands.exists() is true;
     * callers treat null as "nothing to do here".
     */
    @Nullable
    private static AnimeIslands.Island island(ServerLevel level) {
        return level.m_46472_().equals(Level.f_46428_) && AnimeIslands.exists() ? AnimeIslands.byId(level, "egghead") : null;
    }

    /**
     * Filters to the END phase, the server side, ServerPlayer instances and players failing
     * m_5833_. The tick-counter offsets spread the work: rocket runs every tick, cast once per 100
     * ticks, retrofit once per 20 and traffic once per 30.
     */
    @SubscribeEvent
    public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
        if (event.phase != TickEvent.Phase.END || event.side != LogicalSide.SERVER || !(event.player instanceof ServerPlayer player) || player.m_5833_()) return;
        ServerLevel level = player.m_284548_();
        AnimeIslands.Island island = island(level);
        if (island == null) return;
        double dx = player.m_20185_() - island.x(), dz = player.m_20189_() - island.z();
        double radius = island.def().radius();
        // Compares squared horizontal distances to avoid a square root: with radius 100, an offset
        // of (60, 80) gives 3600 + 6400 = 10000, which is not greater than 10000, so it passes; an
        // offset of (60, 81) is rejected.
        if (dx * dx + dz * dz > radius * radius) return;

        if (modern(level)) {
            rocket(level, player, island);
            if (player.f_19797_ % 100 == 41) cast(level, player, island);
        } else if (player.f_19797_ % 20 == 3) {
            retrofit(level, player, island);
        }
        // Traffic needs OceanWorldgen.livingEgghead() and the player's own position inside
        // TownPeace.inEgghead; each new car is checked against the same area again.
        if (player.f_19797_ % 30 == 11 && OceanWorldgen.livingEgghead()
                && TownPeace.inEgghead(level, player.m_20185_(), player.m_20189_())) traffic(level, player, island);
    }

    /**
     * A single saved record named "roadtolaughtale_egghead" holding one int. get() always reads it
     * from the server's m_129783_() level, so every caller shares one record whatever level it
     * passes in.
     */
    private static final class Works extends SavedData {

        /**
         * 0 until the first successful check, 1 once every layer is rewritten, and 2 when the egg
         * found in the world does not match; retrofit only acts on 0, and modern only returns true
         * on 1.
         */
        int state;

        static Works get(ServerLevel level) {
            return level.m_7654_().m_129783_().m_8895_().m_164861_(tag -> {
                Works works = new Works();
                works.state = tag.m_128451_("State");
                return works;
            }, Works::new, "roadtolaughtale_egghead");
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            tag.m_128405_("State", this.state);
            return tag;
        }
    }

    /**
     * Next layer height to rewrite, or -1 before the sample check has run. It is a static field
     * and is not saved, so it is shared by all levels and starts again at -1 whenever the class is
     * loaded.
     */
    private static int retroLayer = -1;

    /** Moderne si le labophase est actif ou si l'oeuf de ce monde a été rénové. */
    public static boolean modern(ServerLevel level) {
        return OceanWorldgen.labophase() || Works.get(level).state == 1;
    }

    /**
     * Acts only while the state is 0, the landmark shape is EGG, the player is within 120 blocks
     * of the landmark (14400 = 120²), and all four corners of the egg's reach square pass
     * m_46805_.
     */
    private static void retrofit(ServerLevel level, ServerPlayer player, AnimeIslands.Island island) {
        Works works = Works.get(level);
        AnimeLandmarks.Shape shape = AnimeLandmarks.Shape.EGG;
        if (works.state != 0 || island.def().landmark() != shape) return;
        double dx = player.m_20185_() - island.landmarkX(), dz = player.m_20189_() - island.landmarkZ();
        if (dx * dx + dz * dz > 14400.0) return;
        int reach = shape.reach;
        for (int[] c : new int[][]{{-reach, -reach}, {reach, -reach}, {-reach, reach}, {reach, reach}})
            if (!level.m_46805_(new BlockPos(island.landmarkX() + c[0], 0, island.landmarkZ() + c[1]))) return;

        int base = level.m_5736_() - 1 + 6;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // Before the first layer is touched, samples the old egg design on a coarse grid: 9
        // heights from 62 to 96 and a 9 by 9 grid of steps of 5 blocks, skipping positions where
        // the old design is null or m_60795_.
        if (retroLayer < 0) {
            int checked = 0, same = 0;
            for (int h = 62; h <= 96; h += 4)
                for (int a = -20; a <= 20; a += 5) for (int b = -20; b <= 20; b += 5) {
                    BlockState old = AnimeLandmarks.eggBlock(a, b, h, false);
                    if (old == null || old.m_60795_()) continue;
                    checked++;
                    same += level.m_8055_(cursor.m_122178_(island.landmarkX() + a, base + h, island.landmarkZ() + b))
                            .m_60713_(old.m_60734_()) ? 1 : 0;
                }
            // Rejection needs fewer than 20 samples or under 70% matching blocks: with 40 samples,
            // 27 matches gives 270 < 280 and is rejected, while 28 gives 280 and passes. State 2
            // is saved, so this world is never retried.
            if (checked < 20 || same * 10 < checked * 7) {
                works.state = 2;
                works.m_77762_();
                RoadToLaughTale.LOGGER.info("Egghead : l'oeuf de ce monde n'est pas celui attendu"
                        + " ({} blocs sur {}), il reste tel quel.", same, checked);
                return;
            }
            retroLayer = shape.minH;
        }
        // Each call rewrites up to 8 full (2·reach+1)² layers and only sets positions where the
        // old and new designs differ; a null new block becomes Blocks.f_50016_. At one call per
        // second, a span of 80 layers takes 10 calls.
        for (int pass = 0; pass < 8 && retroLayer <= shape.maxH; pass++, retroLayer++)
            for (int a = -reach; a <= reach; a++) for (int b = -reach; b <= reach; b++) {
                BlockState old = AnimeLandmarks.eggBlock(a, b, retroLayer, false);
                BlockState fresh = AnimeLandmarks.eggBlock(a, b, retroLayer, true);
                if (!Objects.equals(old, fresh)) level.m_7731_(
                        cursor.m_122178_(island.landmarkX() + a, base + retroLayer, island.landmarkZ() + b),
                        fresh == null ? Blocks.f_50016_.m_49966_() : fresh, 3);
            }
        // Completion resets the cursor and saves state 1. The distance test uses each player's own
        // height, so the 300-block notice radius is horizontal only.
        if (retroLayer > shape.maxH) {
            retroLayer = -1;
            works.state = 1;
            works.m_77762_();
            for (ServerPlayer near : level.m_6907_())
                if (near.m_20275_(island.landmarkX(), near.m_20186_(), island.landmarkZ()) < 300.0 * 300.0)
                    near.m_213846_(Component.m_237115_("roadtolaughtale.egghead.retrofit")
                            .m_130940_(ChatFormatting.AQUA));
            RoadToLaughTale.LOGGER.info("Egghead : l'oeuf de ce monde a recu son interieur et sa fusee a vide.");
        }
    }

    /**
     * TAG_EGG marks spawned scientists, TAG_ROLE stores which resident each one is, and TAG_ORDER
     * names the player's subtag holding Vegapunk's order progress.
     */
    private static final String TAG_EGG = "rtl_egg";
    private static final String TAG_ROLE = "RoadToLaughTaleEggRole";
    private static final String TAG_ORDER = "RoadToLaughTaleVegapunk";

    /**
     * a and b are horizontal offsets from the landmark, h is a height above the shared base, and
     * look is the NPC variant; the .5 offsets put each resident on a block centre.
     */
    private record Resident(String role, double a, double b, int h, int look) {}

    private static final Resident[] RESIDENTS = {
            new Resident("vegapunk", 0.5, -6.5, 69, 0),
            new Resident("lilith", 7.5, 2.5, 69, 1),
            new Resident("edison", -7.5, 2.5, 69, 2),
            new Resident("pythagoras", 6.5, 7.5, 77, 3),
            new Resident("atlas", 6.5, -8.5, 77, 4),
            new Resident("york", -6.5, -8.5, 77, 5),
            new Resident("shaka", 5.5, 5.5, 85, 6)
    };

    /**
     * Item id and count pairs; interact picks one per day index, cycling through all seven.
     */
    private static final String[][] ORDERS = {
            {"minecraft:redstone", "16"}, {"minecraft:glowstone_dust", "8"}, {"minecraft:iron_ingot", "12"},
            {"minecraft:prismarine_crystals", "8"}, {"minecraft:amethyst_shard", "6"},
            {"minecraft:copper_ingot", "16"}, {"minecraft:quartz", "12"}
    };
    private static final long ORDER_PAY = 60_000L;

    /** Remet dans l'oeuf les savants qui y manquent, si leur place est libre. */
    private static void cast(ServerLevel level, ServerPlayer player, AnimeIslands.Island island) {
        double dx = player.m_20185_() - island.landmarkX(), dz = player.m_20189_() - island.landmarkZ();
        if (dx * dx + dz * dz > 12100.0) return;
        int base = level.m_5736_() - 1 + 6;
        AABB egg = new AABB(island.landmarkX() - 24.0, base + 58.0, island.landmarkZ() - 24.0,
                island.landmarkX() + 24.0, base + 104.0, island.landmarkZ() + 24.0);
        List<TownsfolkEntity> present = level.m_6443_(TownsfolkEntity.class, egg,
                e -> e.m_19880_().contains(TAG_EGG));
        for (Resident resident : RESIDENTS) {
            boolean here = false;
            for (TownsfolkEntity npc : present)
                here |= resident.role.equals(npc.getPersistentData().m_128461_(TAG_ROLE));
            BlockPos feet = BlockPos.m_274561_(island.landmarkX() + resident.a, base + resident.h,
                    island.landmarkZ() + resident.b);
            // A resident is skipped when present, when its feet position fails m_46805_, when the
            // feet block's collision shape fails m_83281_, or when the block below is m_60795_. A
            // null entity from the factory ends the whole pass rather than skipping one resident.
            if (here || !level.m_46805_(feet)
                    || !level.m_8055_(feet).m_60812_(level, feet).m_83281_()
                    || level.m_8055_(feet.m_7495_()).m_60795_()) continue;
            TownsfolkEntity npc = LifeRegistry.TOWNSFOLK.get().m_20615_(level);
            if (npc == null) return;
            npc.setKind(Kind.SCIENTIST);
            npc.setVariant(resident.look);
            npc.m_7678_(island.landmarkX() + resident.a, base + resident.h,
                    island.landmarkZ() + resident.b, 180.0F, 0.0F);
            npc.m_21557_(true);
            npc.m_20331_(true);
            npc.m_21530_();
            npc.m_20049_(TAG_EGG);
            npc.getPersistentData().m_128359_(TAG_ROLE, resident.role);
            npc.m_6593_(Component.m_237115_("roadtolaughtale.egg." + resident.role).m_130940_(ChatFormatting.AQUA));
            npc.m_20340_(true);
            level.m_7967_(npc);
        }
    }

    /** Clic sur un savant de l'oeuf. Vegapunk commande, échange, et paie. */
    public static boolean interact(ServerPlayer player, TownsfolkEntity npc) {
        if (!npc.m_19880_().contains(TAG_EGG)) return false;
        String role = npc.getPersistentData().m_128461_(TAG_ROLE);
        ServerLevel level = player.m_284548_();
        npc.m_7618_(EntityAnchorArgument.Anchor.EYES, player.m_146892_());
        if (!role.equals("vegapunk")) {
            npc.say(Component.m_237115_("roadtolaughtale.egg." + role + ".line."
                    + level.f_46441_.m_188503_(3)), 120);
            return true;
        }
        CompoundTag kept = player.getPersistentData().m_128469_("PlayerPersisted");
        CompoundTag order = kept.m_128469_(TAG_ORDER);
        // The order cycles by day: a value of 216000 from m_46468_ gives day 9, and 9 mod 7 = 2
        // selects 12 iron ingots. floorMod keeps the index in range even for a negative day.
        long day = level.m_46468_() / 24_000L;
        String[] wanted = ORDERS[(int) Math.floorMod(day, (long) ORDERS.length)];
        Item item = Good.item(wanted[0]);
        int count = Integer.parseInt(wanted[1]);
        Component what = Component.m_237113_(count + " x ").m_7220_(new ItemStack(item).m_41786_());
        // The m_128441_ test is needed because a missing Done would otherwise be compared as if it
        // were 0 and match day 0.
        if (order.m_128454_("Done") == day && order.m_128441_("Done")) {
            npc.say(Component.m_237115_("roadtolaughtale.egg.vegapunk.done"), 120);
            return true;
        }
        // With too few items, nothing is taken: Vegapunk asks, and the player sees the order and
        // its pay.
        if (player.m_150109_().m_18947_(item) < count) {
            npc.say(Component.m_237110_("roadtolaughtale.egg.vegapunk.ask", what), 160);
            player.m_213846_(Component.m_237110_("roadtolaughtale.egg.vegapunk.order", what,
                    Legends.berries(ORDER_PAY)).m_130940_(ChatFormatting.AQUA));
            return true;
        }
        // Removes exactly count matching items, pays, then writes order and kept back explicitly,
        // because a compound fetched for a missing key is not attached to its parent. Gift is set
        // on the first delivery and never cleared, so the dial is given once per player.
        player.m_150109_().m_36022_(s -> s.m_150930_(item), count, player.f_36095_.m_39730_());
        Berries.give(player, ORDER_PAY);
        boolean first = !order.m_128471_("Gift");
        order.m_128356_("Done", day);
        order.m_128379_("Gift", true);
        order.m_128405_("Count", order.m_128451_("Count") + 1);
        kept.m_128365_(TAG_ORDER, order);
        player.getPersistentData().m_128365_("PlayerPersisted", kept);
        npc.say(Component.m_237115_("roadtolaughtale.egg.vegapunk.thanks"), 140);
        player.m_213846_(Component.m_237110_("roadtolaughtale.egg.vegapunk.paid",
                Legends.berries(ORDER_PAY)).m_130940_(ChatFormatting.GOLD));
        level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12275_,
                SoundSource.NEUTRAL, 0.8F, 1.4F);
        if (first) {
            ItemStack gift = new ItemStack(RTLItems.IMPACT_DIAL.get());
            Component giftName = gift.m_41786_();
            // When the inventory cannot take the dial, it is dropped for the player instead of
            // being lost.
            if (!player.m_150109_().m_36054_(gift)) player.m_36176_(gift, false);
            player.m_213846_(Component.m_237110_("roadtolaughtale.egg.vegapunk.gift", giftName)
                    .m_130940_(ChatFormatting.LIGHT_PURPLE));
        }
        return true;
    }

    /** Le tube de la fusée : fait monter le joueur, freine sa chute s'il s'accroupit, le dépose en haut. */
    private static void rocket(ServerLevel level, ServerPlayer player, AnimeIslands.Island island) {
        double dx = player.m_20185_() - (island.landmarkX() + 26 + 0.5), dz = player.m_20189_() - (island.landmarkZ() + 0.5);
        if (Math.abs(dx) > 1.45 || Math.abs(dz) > 1.45) return;
        int base = level.m_5736_() - 1 + 6;
        double h = player.m_20186_() - base;
        if (h < 0.5 || h > 62) return;
        player.f_19789_ = 0.0F;
        // Crouching only caps downward speed at -0.7 and skips the lift, so the player can sink
        // down the tube slowly.
        if (player.m_6144_()) {
            Vec3 m = player.m_20184_();
            if (m.f_82480_ < -0.7) {
                player.m_20334_(m.f_82479_, -0.7, m.f_82481_);
                player.f_19864_ = true;
            }
            return;
        }
        // From 58 blocks up, the player is placed 3.5 blocks on the landmark side of the tube axis
        // at base+59 with zero velocity, ending the ride.
        if (h >= 58) {
            player.m_8999_(level, island.landmarkX() + 26 - 3.5, base + 59, island.landmarkZ() + 0.5,
                    90.0F, 0.0F);
            player.m_20256_(Vec3.f_82478_);
            player.f_19864_ = true;
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11736_,
                    SoundSource.PLAYERS, 1.0F, 1.4F);
            player.m_5661_(Component.m_237115_("roadtolaughtale.egghead.rocket.top")
                    .m_130940_(ChatFormatting.AQUA), true);
            return;
        }
        CompoundTag ride = player.getPersistentData();
        long now = level.m_46467_(), last = ride.m_128454_(TAG_RIDE);
        ride.m_128356_(TAG_RIDE, now);
        // Sound and message play only when more than 20 ticks have passed since the last lift, or
        // the clock went backwards, so once per ride rather than every tick.
        if (now - last > 20 || now < last) {
            level.m_5594_(null, player.m_20183_(), RTLSounds.ROCKET_WHOOSH.get(),
                    SoundSource.PLAYERS, 1.2F, 1.0F);
            player.m_5661_(Component.m_237115_("roadtolaughtale.egghead.rocket.up")
                    .m_130940_(ChatFormatting.AQUA), true);
        }
        // Upward speed is 1.25 with a pull toward the axis: a player 1.0 block off in x gets -0.2
        // horizontal speed.
        player.m_20334_(-dx * 0.2, 1.25, -dz * 0.2);
        player.f_19864_ = true;
        if (player.f_19797_ % 2 == 0) {
            level.m_8767_(ParticleTypes.f_123810_, player.m_20185_(), player.m_20186_() - 0.4,
                    player.m_20189_(), 4, 0.5, 0.3, 0.5, 0.02);
            level.m_8767_(ParticleTypes.f_123796_, player.m_20185_(), player.m_20186_() - 1.0,
                    player.m_20189_(), 2, 0.4, 0.2, 0.4, 0.01);
        }
    }

    /**
     * Converts the values to a ListTag of FloatTag, keeping their order.
     */
    private static ListTag floats(double... values) {
        ListTag list = new ListTag();
        for (double v : values) list.add(FloatTag.m_128566_((float) v));
        return list;
    }

    /**
     * Transformation de block_display sans rotation : un pavé sx sur sy sur sz,
     * centré en x et z sur (tx, tz) et posé sur ty.
     */
    private static CompoundTag transform(double tx, double ty, double tz, double sx, double sy, double sz) {
        CompoundTag t = new CompoundTag();
        t.m_128365_("translation", floats(tx - sx / 2, ty, tz - sz / 2));
        t.m_128365_("left_rotation", floats(0, 0, 0, 1));
        t.m_128365_("scale", floats(sx, sy, sz));
        t.m_128365_("right_rotation", floats(0, 0, 0, 1));
        return t;
    }

    /**
     * Un morceau de voiture : u est la direction de la course. Le pan part de -u * CAR_RUN / 2,
     * sa transformation d'arrivée (+u * CAR_RUN / 2) est gardée pour traffic(), et il expire à expiry.
     */
    private static void part(ServerLevel level, Vec3 at, String block, double ox, double oy, double oz,
            double sx, double sy, double sz, double ux, double uz, long expiry) {
        CompoundTag state = new CompoundTag();
        state.m_128359_("Name", block);
        CompoundTag tag = new CompoundTag();
        tag.m_128359_("id", "minecraft:block_display");
        tag.m_128365_("block_state", state);
        double half = CAR_RUN / 2;
        tag.m_128365_("transformation", transform(ox - ux * half, oy, oz - uz * half, sx, sy, sz));
        tag.m_128350_("width", 98.0F);
        tag.m_128350_("height", 12.0F);
        tag.m_128350_("view_range", 2.0F);
        CompoundTag brightness = new CompoundTag();
        brightness.m_128405_("sky", 15);
        brightness.m_128405_("block", 15);
        tag.m_128365_("brightness", brightness);
        Entity entity = EntityType.m_20645_(tag, level, e -> {
            e.m_7678_(at.f_82479_, at.f_82480_, at.f_82481_, 0.0F, 0.0F);
            return e;
        });
        if (entity == null) return;
        entity.m_20049_(PROP);
        entity.m_20049_(CAR);
        CompoundTag d = entity.getPersistentData();
        d.m_128356_(TAG_UNTIL, expiry);
        d.m_128365_(TAG_GO, transform(ox + ux * half, oy, oz + uz * half, sx, sy, sz));
        level.m_7967_(entity);
    }

    /** Une voiture de test, à 7 blocs devant le joueur. */
    public static void debugCar(ServerPlayer player) {
        ServerLevel level = player.m_284548_();
        Vec3 look = player.m_20154_();
        boolean alongX = Math.abs(look.f_82481_) > Math.abs(look.f_82479_);
        double ux = alongX ? 1.0 : 0.0, uz = alongX ? 0.0 : 1.0;
        Vec3 mid = player.m_146892_().m_82520_(look.f_82479_ * 7.0, -1.2, look.f_82481_ * 7.0);
        long expiry = level.m_46467_() + CAR_TICKS;
        part(level, mid, HULLS[level.f_46441_.m_188503_(HULLS.length)], 0, 0, 0,
                alongX ? 2.6 : 1.3, 0.6, alongX ? 1.3 : 2.6, ux, uz, expiry);
        part(level, mid, "minecraft:light_blue_stained_glass", -ux * 0.2, 0.6, -uz * 0.2,
                alongX ? 1.3 : 1.0, 0.55, alongX ? 1.0 : 1.3, ux, uz, expiry);
        part(level, mid, "minecraft:sea_lantern", ux * 1.35, 0.15, uz * 1.35,
                0.35, 0.3, 0.35, ux, uz, expiry);
    }

    /**
     * Cars are counted inside a box grown by 110, 60 and 110 blocks around the player, but parts
     * are moved or expired inside a box grown by a further 260, 80 and 260 blocks.
     */
    private static void traffic(ServerLevel level, ServerPlayer player, AnimeIslands.Island island) {
        AABB near = player.m_20191_().m_82377_(110.0, 60.0, 110.0);
        List<Display.BlockDisplay> all = level.m_6443_(Display.BlockDisplay.class, near.m_82377_(260.0, 80.0, 260.0),
                e -> e.m_19880_().contains(CAR));
        List<Display.BlockDisplay> cars = new ArrayList<>();
        long now = level.m_46467_();
        for (Display.BlockDisplay car : all) {
            if (near.m_82390_(car.m_20182_())) cars.add(car);
            CompoundTag d = car.getPersistentData();
            // The arrival transformation is applied through a full save and reload of the entity.
            // TAG_GO is removed from both the live data and the copied ForgeData, since loading
            // the copy would otherwise restore it and restart the glide. With calls every 30
            // ticks, a part spawned at tick t starts gliding by t+30 and finishes by t+200, its
            // expiry.
            if (d.m_128441_(TAG_GO)) {
                CompoundTag tag = car.m_20240_(new CompoundTag());
                tag.m_128365_("transformation", d.m_128469_(TAG_GO));
                tag.m_128405_("interpolation_duration", CAR_TICKS - 30);
                tag.m_128405_("start_interpolation", 0);
                d.m_128473_(TAG_GO);
                tag.m_128469_("ForgeData").m_128473_(TAG_GO);
                car.m_20258_(tag);
            } else if (now > d.m_128454_(TAG_UNTIL)) {
                car.m_146870_();
            }
        }
        // The cap counts parts, not cars: each car has three parts, so about six cars.
        if (cars.size() >= 18) return;

        // Nouvelle voiture : axe et sens au hasard, décalée de côté d'au plus 35 blocs.
        RandomSource r = level.f_46441_;
        boolean alongX = r.m_188499_();
        double sign = r.m_188499_() ? 1.0 : -1.0;
        double ux = alongX ? sign : 0.0, uz = alongX ? 0.0 : sign;
        int base = level.m_5736_() - 1 + 6;
        // side is uniform in [-35, 35) blocks, and the height is 10 to 24 blocks above base. A
        // spawn point outside TownPeace.inEgghead cancels this car.
        double side = (r.m_188500_() - 0.5) * 70.0;
        Vec3 mid = new Vec3(
                player.m_20185_() + (alongX ? 0.0 : side),
                base + 10 + r.m_188503_(15),
                player.m_20189_() + (alongX ? side : 0.0));
        if (!TownPeace.inEgghead(level, mid.f_82479_, mid.f_82481_)) return;

        String hull = HULLS[r.m_188503_(HULLS.length)];
        long expiry = now + CAR_TICKS;
        double lx = alongX ? 2.6 : 1.3, lz = alongX ? 1.3 : 2.6;
        part(level, mid, hull, 0, 0, 0, lx, 0.6, lz, ux, uz, expiry);
        part(level, mid, "minecraft:light_blue_stained_glass", -ux * 0.2, 0.6, -uz * 0.2,
                alongX ? 1.3 : 1.0, 0.55, alongX ? 1.0 : 1.3, ux, uz, expiry);
        part(level, mid, "minecraft:sea_lantern", ux * 1.35, 0.15, uz * 1.35,
                0.35, 0.3, 0.35, ux, uz, expiry);
    }
}
