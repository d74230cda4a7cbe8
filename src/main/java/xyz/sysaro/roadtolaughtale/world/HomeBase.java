/*
 * Keeps one base per player and drives it through the /base command tree, a right-click on the
 * base flag, and a server tick. Founding charges berries, levels a round plot and plants a flag.
 * Each build charges a module price, places that module's blocks at a fixed offset from the base
 * center, and adds its id to the base's module set. That set then decides the rank and which daily
 * actions are open. All state sits in one SavedData registry keyed by owner UUID, and the actions
 * call m_77762_ on it after changing a base so the change is saved. The tick pays vault income
 * once per in-game day and, for online captains near home, runs infirmary healing and watchtower
 * shots.
 */
package xyz.sysaro.roadtolaughtale.world;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.cinematic.ScreenFx;
import xyz.sysaro.roadtolaughtale.init.RTLBlocks;
import xyz.sysaro.roadtolaughtale.init.RTLSounds;
import xyz.sysaro.roadtolaughtale.life.Berries;
import xyz.sysaro.roadtolaughtale.life.Crew;
import xyz.sysaro.roadtolaughtale.life.Culture;
import xyz.sysaro.roadtolaughtale.life.HouseTemplates;
import xyz.sysaro.roadtolaughtale.life.Sites;
import xyz.sysaro.roadtolaughtale.life.TownsfolkEntity;
import xyz.sysaro.roadtolaughtale.news.NewsEvent;
import xyz.sysaro.roadtolaughtale.news.WorldEventLog;

/**
 * The crew's base. Found a camp, build modules one by one, and it grows from camp to lair to
 * fortress. The Vault pays daily income, the Watchtower shoots hostiles, the Quarters bring you
 * home. One base per captain.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale")
public final class HomeBase {

    /**
     * Holds only static members; the private constructor keeps it from being instantiated.
     */
    private HomeBase() {
    }

    /**
     * Charged by found, and also shown in the menu and in the poor failure message; a player for
     * whom m_7500_() is true founds for free.
     */
    public static final long FOUND_PRICE = 100_000L;

    /** A module: berry price, footprint offset from the base center, door side. */
    private record Module(String id, long price, int dx, int dz, Direction door) {}

    /**
     * Insertion order is kept, so the menu lists modules and tab completion offers them in the
     * order added below; its size is also the total shown in the menu title.
     */
    private static final Map<String, Module> MODULES = new LinkedHashMap<>();

    static {
        // Eight modules sit on a ring twelve blocks out, four on the axes and four on the
        // diagonals. Every door side points back toward the center: quarters at dz -12, north of
        // center, opens SOUTH, and the diagonal ones open along x toward it.
        add("quarters", 150_000L, 0, -12, Direction.SOUTH);
        add("warehouse", 120_000L, 12, 0, Direction.WEST);
        add("infirmary", 120_000L, 0, 12, Direction.NORTH);
        add("forge", 150_000L, -12, 0, Direction.EAST);
        add("kitchen", 80_000L, 12, -12, Direction.WEST);
        add("watchtower", 100_000L, 12, 12, Direction.WEST);
        add("vault", 250_000L, -12, 12, Direction.EAST);
        add("denden", 60_000L, -12, -12, Direction.EAST);
    }

    /**
     * Keyed by id, so a repeated id would replace the earlier record while keeping its first
     * position in the map.
     */
    private static void add(String id, long price, int dx, int dz, Direction door) {
        MODULES.put(id, new Module(id, price, dx, dz, door));
    }

    /** A captain's base. */
    public static final class Base {
        /**
         * Base center at the plot's surface level: found sets it to the player's block position,
         * build offsets every module from it, and the flag pole stands on it.
         */
        public BlockPos pos = BlockPos.f_121853_;
        public String name = "";
        public final Set<String> modules = new LinkedHashSet<>();
        /**
         * Day index (world time divided by 24000) that the vault tick last handled. -1 means never
         * handled; found sets the current day, so the first income comes on the next day change.
         */
        long day = -1L;
        /**
         * Game time in ticks; zero means no teleport yet, which turns off the cooldown check in
         * home.
         */
        long homeAt;       // last home teleport
        /**
         * Day indexes of the last forge repair and the last kitchen ration; -1 lets the first use
         * through on any day.
         */
        long repairDay = -1L;
        long rationDay = -1L;
        /**
         * Never written to or read from NBT, so it is zero after each load and the first
         * watchtower shot is not delayed.
         */
        long shotAt;       // last watchtower shot
    }

    /** Per-world base registry. */
    private static final class Data extends SavedData {

        /**
         * Owner UUID to base. A single entry per player is what enforces one base each.
         */
        final Map<UUID, Base> bases = new HashMap<>();

        /**
         * Fetches the registry from the storage of server.m_129783_(), passing load and the no-arg
         * constructor as factories and roadtolaughtale_bases as the key, so every dimension shares
         * one registry.
         */
        static Data get(MinecraftServer server) {
            return server.m_129783_().m_8895_().m_164861_(Data::load, Data::new, "roadtolaughtale_bases");
        }

        /**
         * Rebuilds each Base from an entry of the Bases list, reading the same keys the save
         * method writes. shotAt is not restored, and an entry whose Owner repeats overwrites the
         * earlier one in the map.
         */
        static Data load(CompoundTag tag) {
            Data data = new Data();
            ListTag list = tag.m_128437_("Bases", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag t = list.m_128728_(i);
                Base base = new Base();
                base.pos = NbtUtils.m_129239_(t.m_128469_("Pos"));
                base.name = t.m_128461_("Name");
                ListTag mods = t.m_128437_("Modules", 8);
                for (int j = 0; j < mods.size(); j++) base.modules.add(mods.m_128778_(j));
                base.day = t.m_128454_("Day");
                base.homeAt = t.m_128454_("HomeAt");
                base.repairDay = t.m_128454_("RepairDay");
                base.rationDay = t.m_128454_("RationDay");
                data.bases.put(t.m_128342_("Owner"), base);
            }
            return data;
        }

        /**
         * Writes one compound per base with the keys load reads. The Modules list follows the
         * LinkedHashSet order, so modules keep their build order across saves.
         */
        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            for (var entry : bases.entrySet()) {
                Base b = entry.getValue();
                CompoundTag t = new CompoundTag();
                t.m_128362_("Owner", entry.getKey());
                t.m_128365_("Pos", NbtUtils.m_129224_(b.pos));
                t.m_128359_("Name", b.name);
                ListTag mods = new ListTag();
                for (String m : b.modules) mods.add(StringTag.m_129297_(m));
                t.m_128365_("Modules", mods);
                t.m_128356_("Day", b.day);
                t.m_128356_("HomeAt", b.homeAt);
                t.m_128356_("RepairDay", b.repairDay);
                t.m_128356_("RationDay", b.rationDay);
                list.add(t);
            }
            tag.m_128365_("Bases", list);
            return tag;
        }
    }

    /**
     * Looks up the caller's base by UUID; null when the player has none, which each action and the
     * menu check first.
     */
    public static @Nullable Base of(ServerPlayer player) {
        return Data.get(player.f_8924_).bases.get(player.m_20148_());
    }

    /** Crew bonus from the base: +2 with quarters, +2 more at six or more modules. */
    public static int crewBonus(ServerPlayer player) {
        // Example: quarters plus five other modules gives 2 + 2 = 4, six modules without quarters
        // gives 2, and no base gives 0.
        Base base = of(player);
        if (base == null) return 0;
        return (base.modules.contains("quarters") ? 2 : 0) + (base.modules.size() >= 6 ? 2 : 0);
    }

    /**
     * Derived from the module count alone and never stored: 0-2 camp, 3-5 lair, 6-8 fortress.
     * Modules are only ever added, so the rank can only rise while the base exists.
     */
    private static String rank(Base base) {
        return base.modules.size() >= 6 ? "fortress" : base.modules.size() >= 3 ? "lair" : "camp";
    }

    /**
     * True only in the Level.f_46428_ dimension and within the radius, compared squared to avoid a
     * root. For example, within 48 means a squared distance under 2304 from
     * Vec3.m_82512_(base.pos).
     */
    private static boolean near(ServerPlayer player, Base base, double within) {
        return player.m_9236_().m_46472_().equals(Level.f_46428_)
                && player.m_20238_(Vec3.m_82512_(base.pos)) < within * within;
    }

    // --- Builder helpers ---

    private static void set(ServerLevel level, BlockPos pos, BlockState state) {
        // The single write point for every builder here, always with flag 3.
        level.m_7731_(pos, state, 3);
    }

    /** Flatten a patch: carve air above, FILL holes down, lay a floor. */
    private static void pad(ServerLevel level, BlockPos c, int half, int height,
                            BlockState floor, boolean round) {
        // Works column by column over a square of side 2*half+1. With round set, columns where
        // x*x+z*z exceeds half*half+half are skipped: for half 5 the limit is 30, so (5,2) at 29
        // stays while (5,3) at 34 and (4,4) at 32 are cut, giving a rounded disc.
        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
        for (int x = -half; x <= half; x++) {
            for (int z = -half; z <= half; z++) {
                if (round && x * x + z * z > half * half + half) continue;
                set(level, mut.m_122178_(c.m_123341_() + x, c.m_123342_() - 1, c.m_123343_() + z), floor);
                // Fills below the floor from depth 2 down to depth 7 and stops at the first block
                // that passes m_60804_. Gaps up to six deep are plugged, and anything deeper keeps
                // its bottom open.
                for (int depth = 2; depth <= 7; depth++) {
                    mut.m_122178_(c.m_123341_() + x, c.m_123342_() - depth, c.m_123343_() + z);
                    if (level.m_8055_(mut).m_60804_(level, mut)) break;
                    set(level, mut, Blocks.f_50652_.m_49966_());
                }
                // Clears height layers starting at c's own y, skipping blocks for which m_60795_
                // already holds so only needed writes happen.
                for (int up = 0; up < height; up++) {
                    mut.m_122178_(c.m_123341_() + x, c.m_123342_() + up, c.m_123343_() + z);
                    if (!level.m_8055_(mut).m_60795_()) set(level, mut, Blocks.f_50016_.m_49966_());
                }
            }
        }
    }

    /** Flag pole with the crew flag on top; marines get logo 7. */
    private static void flag(ServerLevel level, BlockPos c, ServerPlayer captain) {
        // Eight pole blocks at y 0 to 7. The banner goes east of the top one, at c+(1,7,0), which
        // is the block onRightClick accepts near base.pos up 7.
        for (int y = 0; y < 8; y++) set(level, c.m_6630_(y), Blocks.f_50479_.m_49966_());
        BlockState banner = RTLBlocks.CREW_FLAG.get().m_49966_()
                .m_61124_(xyz.sysaro.roadtolaughtale.blocks.CrewFlagBlock.f_54117_, Direction.EAST.m_122428_())
                .m_61124_(xyz.sysaro.roadtolaughtale.blocks.CrewFlagBlock.LOGO,
                        xyz.sysaro.roadtolaughtale.compat.BaseModFactions.isMarine(captain) ? 7 : 0);
        set(level, c.m_6630_(7).m_121945_(Direction.EAST), banner);
    }

    // --- The 8 module blueprints ---

    /** Lays a floor pad and a culture house shell facing the door. */
    private static void room(ServerLevel level, BlockPos c, Direction door,
                             Culture style, int seed) {
        // The pad reaches one block past the template half-size, so the shell sits on a floor with
        // a border.
        int half = HouseTemplates.half(style);
        pad(level, c, half + 1, HouseTemplates.clearance(style), Blocks.f_50546_.m_49966_(), false);
        // Facing is chosen from the door's x and z steps, so the house front matches the module's
        // door side.
        int fy = HouseTemplates.facing(door.m_122429_(), door.m_122431_());
        // Shell steps are placed one below c, and a step's second block is set only when both pos2
        // and state2 are present.
        for (HouseTemplates.Step s : HouseTemplates.shell(style, c.m_7495_(), fy, seed)) {
            set(level, s.pos(), s.state());
            if (s.pos2() != null && s.state2() != null) set(level, s.pos2(), s.state2());
        }
    }

    /** World block a module-local (back b, side s, up) away from the module origin. */
    private static BlockPos at(BlockPos c, Direction door, int b, int s, int up) {
        // Moves b steps away from the door, then s steps along back.m_122427_(), then up. For
        // example, at(c, d, 2, 0, 0) is two blocks in from c away from the door, and a negative b
        // moves toward the door.
        Direction back = door.m_122424_();
        return c.m_5484_(back, b).m_5484_(back.m_122427_(), s).m_6630_(up);
    }

    /**
     * Foot at b 1 and head at b 2, both facing away from the door, so the head end sits deeper
     * inside. s picks the side; quarters and infirmary place one bed at s -2 and one at s 2.
     */
    private static void bed(ServerLevel level, BlockPos c, Direction door, int s, BlockState color) {
        Direction back = door.m_122424_();
        set(level, at(c, door, 1, s, 0), color.m_61124_(BedBlock.f_54117_, back)
                .m_61124_(BedBlock.f_49440_, BedPart.FOOT));
        set(level, at(c, door, 2, s, 0), color.m_61124_(BedBlock.f_54117_, back)
                .m_61124_(BedBlock.f_49440_, BedPart.HEAD));
    }

    /**
     * Places a module around c = base.pos + (dx, 0, dz) by a switch on the id, then lays a path
     * from the center and plays sound and particles at c. It does not check the area first, so
     * existing blocks in the footprint are overwritten.
     */
    private static void build(ServerLevel level, Base base, Module m) {
        BlockPos c = base.pos.m_7918_(m.dx, 0, m.dz);
        Direction d = m.door;
        BlockState planks = Blocks.f_50741_.m_49966_();
        BlockState bricks = Blocks.f_50222_.m_49966_();

        // Any id without its own case falls to default; raise passes only catalog ids, so default
        // serves denden.
        switch (m.id) {
            case "quarters" -> {
                room(level, c, d, Culture.BLUE_SEA, 1);
                bed(level, c, d, -2, Blocks.f_50028_.m_49966_());
                bed(level, c, d, 2, Blocks.f_50028_.m_49966_());
                set(level, at(c, d, 2, 0, 0), Blocks.f_50087_.m_49966_());
                set(level, at(c, d, -1, 2, 0), Blocks.f_50091_.m_49966_());
            }
            case "warehouse" -> {
                room(level, c, d, Culture.PIRATE_HAVEN, 5);
                // s -2, 0 and 2 give three two-high stacks along the back wall.
                for (int s = -2; s <= 2; s += 2) {
                    set(level, at(c, d, 2, s, 0), Blocks.f_50087_.m_49966_());
                    set(level, at(c, d, 2, s, 1), Blocks.f_50618_.m_49966_());
                }
                // b -1 to 1 along both side walls, at s -2 and s 2.
                for (int s = -1; s <= 1; s++) {
                    set(level, at(c, d, s, -2, 0), Blocks.f_50618_.m_49966_());
                    set(level, at(c, d, s, 2, 0), Blocks.f_50087_.m_49966_());
                }
            }
            case "infirmary" -> {
                room(level, c, d, Culture.WHOLE_CAKE, 5);
                bed(level, c, d, -2, Blocks.f_50066_.m_49966_());
                bed(level, c, d, 2, Blocks.f_50066_.m_49966_());
                set(level, at(c, d, 2, 0, 0), Blocks.f_50472_.m_49966_());
                set(level, at(c, d, 2, 0, 1), Blocks.f_50255_.m_49966_());
                set(level, at(c, d, -1, 2, 0), Blocks.f_152476_.m_49966_()
                        .m_61124_(net.minecraft.world.level.block.LayeredCauldronBlock.f_153514_, 3));
            }
            case "forge" -> {
                room(level, c, d, Culture.WATER_7, 1);
                set(level, at(c, d, 2, -1, 0), Blocks.f_50620_.m_49966_());
                set(level, at(c, d, 2, 1, 0), Blocks.f_50625_.m_49966_());
                set(level, at(c, d, 0, 0, 0), Blocks.f_50322_.m_49966_());
                set(level, at(c, d, -1, 2, 0), Blocks.f_50623_.m_49966_());
                set(level, at(c, d, -1, -2, 0), Blocks.f_152477_.m_49966_());
            }
            // The pad uses half 3, which gives the 7x7 plot the loops below walk, and clears five
            // layers above it.
            case "kitchen" -> {
                // Open sky farm: hydrated soil, a fence ring and crops.
                pad(level, c, 3, 5, Blocks.f_50093_.m_49966_()
                        .m_61124_(net.minecraft.world.level.block.FarmBlock.f_53243_, 7), false);
                BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
                for (int x = -3; x <= 3; x++) {
                    for (int z = -3; z <= 3; z++) {
                        mut.m_122178_(c.m_123341_() + x, c.m_123342_(), c.m_123343_() + z);
                        // The rim is the outer ring where either coordinate is ±3. Inside it,
                        // crops are chosen by |x|: 1 and 2 each get their own crop and the x 0
                        // line a third, except the center, which gets water under it.
                        boolean rim = Math.abs(x) == 3 || Math.abs(z) == 3;
                        if (rim) {
                            set(level, mut.m_7495_(), planks);
                            set(level, mut, Blocks.f_50479_.m_49966_()); // fence ring
                        } else if (x == 0 && z == 0) {
                            set(level, mut.m_7495_(), Blocks.f_49990_.m_49966_()); // water source
                        } else {
                            BlockState crop = Math.abs(x) == 1 ? Blocks.f_50249_.m_49966_()
                                    : Math.abs(x) == 2 ? Blocks.f_50092_.m_49966_()
                                    : Blocks.f_50250_.m_49966_();
                            set(level, mut, crop);
                        }
                    }
                }
                // Opens the fence ring on the door side, three blocks from c toward d; the three
                // writes after it replace the back-rim posts at b 3.
                BlockPos gate = c.m_5484_(d, 3);
                set(level, gate, Blocks.f_50016_.m_49966_());
                set(level, at(c, d, 3, -1, 0), Blocks.f_50619_.m_49966_());
                set(level, at(c, d, 3, 0, 0), Blocks.f_50618_.m_49966_());
                set(level, at(c, d, 3, 1, 0), Blocks.f_50715_.m_49966_());
            }
            case "watchtower" -> {
                // Half 2 clears a 5x5 column 14 high, which holds the ten-layer shaft, the
                // platform at y 10 and the telescope up to y 12.
                pad(level, c, 2, 14, bricks, false);
                Direction back = d.m_122424_();
                BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
                // Each of the ten layers is a 3x3 brick ring, with the center column left for a
                // ladder facing d.
                for (int y = 0; y < 10; y++) {
                    for (int x = -1; x <= 1; x++) {
                        for (int z = -1; z <= 1; z++) {
                            if (x == 0 && z == 0) continue; // shaft hollow
                            set(level, mut.m_122178_(c.m_123341_() + x, c.m_123342_() + y, c.m_123343_() + z), bricks);
                        }
                    }
                    set(level, c.m_6630_(y), Blocks.f_50155_.m_49966_()
                            .m_61124_(net.minecraft.world.level.block.LadderBlock.f_54337_, d));
                }
                set(level, c.m_121945_(d), Blocks.f_50016_.m_49966_());
                set(level, c.m_121945_(d).m_7494_(), Blocks.f_50016_.m_49966_());
                // Platform and railing.
                for (int x = -2; x <= 2; x++) {
                    // The platform at y 10 covers 5x5 with the ladder continued through its
                    // center; the railing goes one above every rim block.
                    for (int z = -2; z <= 2; z++) {
                        mut.m_122178_(c.m_123341_() + x, c.m_123342_() + 10, c.m_123343_() + z);
                        if (x == 0 && z == 0) set(level, mut, Blocks.f_50155_.m_49966_()
                                .m_61124_(net.minecraft.world.level.block.LadderBlock.f_54337_, d));
                        else set(level, mut, planks);
                        if (Math.abs(x) == 2 || Math.abs(z) == 2) set(level, mut.m_7494_(), Blocks.f_50479_.m_49966_());
                    }
                }
                set(level, c.m_121945_(back).m_6630_(11), Blocks.f_50061_.m_49966_()); // telescope
                set(level, c.m_121945_(back).m_6630_(12), Blocks.f_50681_.m_49966_());
            }
            case "vault" -> {
                // The four blocks at b 2 form a small stack against the back wall.
                room(level, c, d, Culture.KINGDOM, 5);
                set(level, at(c, d, 2, -1, 0), Blocks.f_50074_.m_49966_());
                set(level, at(c, d, 2, 0, 0), Blocks.f_50074_.m_49966_());
                set(level, at(c, d, 2, 1, 0), Blocks.f_50074_.m_49966_());
                set(level, at(c, d, 2, 0, 1), Blocks.f_50074_.m_49966_());
                // s goes -2 then 2, since the step of 4 skips 0.
                for (int s = -2; s <= 2; s += 4) {
                    set(level, at(c, d, 0, s, 0), Blocks.f_50087_.m_49966_());
                }
            }
            default -> { // denden
                // The single extra block sits at b 1, with the visual block one above it, facing
                // the door.
                room(level, c, d, Culture.EGGHEAD, 5);
                set(level, at(c, d, 1, 0, 0), Blocks.f_50741_.m_49966_());
                set(level, at(c, d, 1, 0, 1), RTLBlocks.VISUAL_DEN_DEN.get().m_49966_()
                        .m_61124_(xyz.sysaro.roadtolaughtale.blocks.VisualDenDenBlock.f_54117_, d));
            }
        }

        // Path from the base center toward the module.
        BlockPos.MutableBlockPos mut = new BlockPos.MutableBlockPos();
        // All offsets are 12, so len is 12 and i runs from 5 to 8, giving four path blocks.
        // Diagonal modules have both signs nonzero, so their path steps diagonally.
        int len = Math.max(Math.abs(m.dx), Math.abs(m.dz));
        for (int i = 5; i < len - 3; i++) {
            mut.m_122178_(base.pos.m_123341_() + Integer.signum(m.dx) * i, base.pos.m_123342_() - 1,
                    base.pos.m_123343_() + Integer.signum(m.dz) * i);
            // Only positions one below base height that pass m_60804_ or are air are replaced, and
            // any block failing both checks is left as is. When the block above is not air, the
            // two blocks above are cleared for headroom.
            if (level.m_8055_(mut).m_60804_(level, mut) || level.m_8055_(mut).m_60795_()) {
                set(level, mut, Blocks.f_152481_.m_49966_());
                if (!level.m_8055_(mut.m_7494_()).m_60795_()) {
                    level.m_7731_(mut.m_7494_(), Blocks.f_50016_.m_49966_(), 3);
                    level.m_7731_(mut.m_6630_(2), Blocks.f_50016_.m_49966_(), 3);
                }
            }
        }
        // A sound and a 40-particle burst centered two above c mark the finished build.
        level.m_5594_(null, c, RTLSounds.HAMMERING.get(), net.minecraft.sounds.SoundSource.BLOCKS, 1.4F, 1.0F);
        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123748_,
                c.m_123341_() + 0.5, c.m_123342_() + 2.0, c.m_123343_() + 0.5, 40, 3.0, 2.0, 3.0, 0.0);
    }

    /**
     * Every failure message shares the roadtolaughtale.base. key prefix and is shown red; args
     * fill the translation.
     */
    private static void fail(ServerPlayer player, String key, Object... args) {
        player.m_213846_(Component.m_237110_("roadtolaughtale.base." + key, args).m_130940_(ChatFormatting.RED));
    }

    // --- Actions ---

    private static int found(ServerPlayer player) {
        // Validation runs in full before Berries.take, so any refusal leaves the player's berries
        // untouched. The order is existing base, ground, town site, spacing, then payment.
        ServerLevel level = player.m_284548_();
        Data data = Data.get(player.f_8924_);
        if (data.bases.containsKey(player.m_20148_())) {
            fail(player, "already");
            return 0;
        }
        BlockPos at = player.m_20183_();
        // Requires the Level.f_46428_ dimension, no fluid at the feet or in the block below, and a
        // block below that passes m_60804_.
        if (!level.m_46472_().equals(Level.f_46428_) || !level.m_6425_(at).m_76178_()
                || !level.m_6425_(at.m_7495_()).m_76178_()
                || !level.m_8055_(at.m_7495_()).m_60804_(level, at.m_7495_())) {
            fail(player, "ground");
            return 0;
        }
        if (Sites.at(level, at) != null) {
            fail(player, "town");
            return 0;
        }
        // Bases must be 80 blocks apart; the distance is squared, so 80*80 = 6400 is the limit.
        for (Base other : data.bases.values()) {
            if (other.pos.m_123331_(at) < 80 * 80) {
                fail(player, "close");
                return 0;
            }
        }
        if (!player.m_7500_() && !Berries.take(player, FOUND_PRICE)) {
            fail(player, "poor", Legends.berries(FOUND_PRICE));
            return 0;
        }
        Base base = new Base();
        base.pos = at.m_7949_();
        base.name = player.m_36316_().getName();
        // Recording the current day keeps the tick from paying vault income on the founding day.
        base.day = level.m_46468_() / 24000L;
        // The entry is stored and marked for saving before any blocks are placed.
        data.bases.put(player.m_20148_(), base);
        data.m_77762_();
        // The plot: a round leveled pad with the flag pole.
        pad(level, base.pos, 5, 9, Blocks.f_50222_.m_49966_(), true);
        flag(level, base.pos, player);
        set(level, base.pos.m_7918_(2, 0, 2), Blocks.f_50683_.m_49966_());
        // Puts the player 1.5 blocks off the corner of the block they stood on, beside the new
        // pole instead of inside it.
        player.m_6021_(at.m_123341_() + 1.5, at.m_123342_(), at.m_123343_() - 1.5);
        level.m_5594_(null, at, SoundEvents.f_12496_, net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.0F);
        ScreenFx.card(player, Component.m_237115_("roadtolaughtale.base.card"),
                Component.m_237115_("roadtolaughtale.base.rank.camp"), 0xF2C14E, 110);
        player.m_213846_(Component.m_237115_("roadtolaughtale.base.founded").m_130940_(ChatFormatting.GOLD));
        Saga.mark(player, "home");
        // Returns menu's 1, so the command reports success and the new base page is shown.
        return menu(player);
    }

    /**
     * Looks up both the base and the module before checking either, so an unknown id and an
     * already-built one give the same built failure.
     */
    private static int raise(ServerPlayer player, String id) {
        Base base = of(player);
        Module module = MODULES.get(id);
        if (base == null) {
            fail(player, "none");
            return 0;
        }
        if (module == null || base.modules.contains(id)) {
            fail(player, "built");
            return 0;
        }
        // The player must stand within 48 blocks of the center in the home dimension; payment is
        // taken only after this passes.
        if (!near(player, base, 48)) {
            fail(player, "far");
            return 0;
        }
        if (!player.m_7500_() && !Berries.take(player, module.price)) {
            fail(player, "poor", Legends.berries(module.price));
            return 0;
        }
        ServerLevel level = player.m_284548_();
        // The rank is read before the build, so a change can be detected once the id is added.
        String before = rank(base);
        build(level, base, module);
        base.modules.add(id);
        Data.get(player.f_8924_).m_77762_();
        player.m_213846_(Component.m_237110_("roadtolaughtale.base.built",
                Component.m_237115_("roadtolaughtale.base.module." + id),
                Component.m_237115_("roadtolaughtale.base.module." + id + ".effect"))
                .m_130940_(ChatFormatting.GOLD));
        if (id.equals("quarters")) {
            // The respawn point is set at the quarters module center in the Level.f_46428_
            // dimension.
            player.m_9158_(Level.f_46428_, base.pos.m_7918_(module.dx, 0, module.dz), 0, true, false); // home spawn point
        }
        String after = rank(base);
        if (!after.equals(before)) {
            Component r = Component.m_237115_("roadtolaughtale.base.rank." + after);
            ScreenFx.card(player, Component.m_237115_("roadtolaughtale.base.card"), r, 0xF2C14E, 120);
            player.m_213846_(Component.m_237110_("roadtolaughtale.base.rank.up", r)
                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
            // Fortress is reached once, at the sixth module, since the set only grows. That is
            // when the saga mark and the news post carrying the base x and z happen.
            if (after.equals("fortress")) {
                Saga.mark(player, "fortress");
                WorldEventLog.post(player.f_8924_, NewsEvent.custom(
                        Component.m_237110_("roadtolaughtale.base.news.h", player.m_7755_()),
                        Component.m_237110_("roadtolaughtale.base.news.b", player.m_7755_(),
                                base.pos.m_123341_(), base.pos.m_123343_()), 55));
            }
        }
        return 1;
    }

    /**
     * Requires quarters but not proximity; only the cooldown limits use.
     */
    private static int home(ServerPlayer player) {
        Base base = of(player);
        if (base == null || !base.modules.contains("quarters")) {
            fail(player, "need", Component.m_237115_("roadtolaughtale.base.module.quarters"));
            return 0;
        }
        long gameTime = player.m_284548_().m_46467_();
        // The 12000-tick cooldown applies only when a teleport is recorded and the time has not
        // moved back before it. The wait shown is in 1200-tick units plus one: 3000 ticks after
        // the last jump leaves 9000, 9000/1200 = 7, shown as 8.
        if (!player.m_7500_() && base.homeAt > 0 && gameTime >= base.homeAt
                && gameTime - base.homeAt < 12000L) {
            fail(player, "home.wait", (12000L - (gameTime - base.homeAt)) / 1200L + 1L);
            return 0;
        }
        // The time is stamped and saved before the teleport.
        base.homeAt = gameTime;
        Data.get(player.f_8924_).m_77762_();
        // Always targets server.m_129783_(), so home works from any dimension. The player lands
        // beside the flag at the same offset found uses, with yaw kept and pitch set to 0.
        ServerLevel over = player.f_8924_.m_129783_();
        player.m_8999_(over, base.pos.m_123341_() + 1.5, base.pos.m_123342_(), base.pos.m_123343_() - 1.5,
                player.m_146908_(), 0);
        over.m_5594_(null, base.pos, SoundEvents.f_11852_, net.minecraft.sounds.SoundSource.PLAYERS, 0.8F, 1.0F);
        player.m_213846_(Component.m_237115_("roadtolaughtale.base.home").m_130940_(ChatFormatting.GOLD));
        return 1;
    }

    private static int repair(ServerPlayer player) {
        Base base = of(player);
        if (base == null || !base.modules.contains("forge")) {
            fail(player, "need", Component.m_237115_("roadtolaughtale.base.module.forge"));
            return 0;
        }
        // Day index in 24000-tick days, the same scale as Base.day.
        long day = player.m_284548_().m_46468_() / 24000L;
        ItemStack held = player.m_21205_();
        if (!near(player, base, 30)) {
            fail(player, "far");
            return 0;
        }
        // One repair per day index; m_7500_ players skip the limit but still need the forge and
        // proximity.
        if (base.repairDay == day && !player.m_7500_()) {
            fail(player, "tomorrow");
            return 0;
        }
        // An empty hand or an item failing m_41768_ is refused before repairDay is spent.
        if (held.m_41619_() || !held.m_41768_()) {
            fail(player, "repair.none");
            return 0;
        }
        // The held stack is changed in place, and the day is recorded only after this succeeds.
        held.m_41721_(0);
        base.repairDay = day;
        Data.get(player.f_8924_).m_77762_();
        player.m_284548_().m_5594_(null, player.m_20183_(), SoundEvents.f_11671_, net.minecraft.sounds.SoundSource.PLAYERS, 1.0F, 1.0F);
        player.m_213846_(Component.m_237110_("roadtolaughtale.base.repaired", held.m_41786_()).m_130940_(ChatFormatting.GOLD));
        return 1;
    }

    private static int ration(ServerPlayer player) {
        Base base = of(player);
        if (base == null || !base.modules.contains("kitchen")) {
            fail(player, "need", Component.m_237115_("roadtolaughtale.base.module.kitchen"));
            return 0;
        }
        long day = player.m_284548_().m_46468_() / 24000L;
        if (!near(player, base, 30)) {
            fail(player, "far");
            return 0;
        }
        if (base.rationDay == day && !player.m_7500_()) {
            fail(player, "tomorrow");
            return 0;
        }
        // The day is recorded before the food is handed out.
        base.rationDay = day;
        Data.get(player.f_8924_).m_77762_();
        for (ItemStack food : new ItemStack[]{new ItemStack(Items.f_42530_, 12),
                new ItemStack(Items.f_42406_, 8), new ItemStack(Items.f_42674_, 8)}) {
            // Anything the inventory cannot take is dropped at the player instead of being lost.
            if (!player.m_150109_().m_36054_(food)) player.m_36176_(food, false);
        }
        player.m_213846_(Component.m_237115_("roadtolaughtale.base.ration").m_130940_(ChatFormatting.GOLD));
        return 1;
    }

    /**
     * Deletes only the record; blocks placed for the base stay in the world, and a new base is
     * checked for spacing only against the bases still registered.
     */
    private static int abandon(ServerPlayer player) {
        Data data = Data.get(player.f_8924_);
        if (data.bases.remove(player.m_20148_()) == null) {
            fail(player, "none");
            return 0;
        }
        data.m_77762_();
        player.m_213846_(Component.m_237115_("roadtolaughtale.base.abandoned").m_130940_(ChatFormatting.GRAY));
        return 1;
    }

    // --- Menu ---

    private static MutableComponent button(String label, String command, Component hover, ChatFormatting color) {
        // Builds [label] with the label translated and colored; a click runs command and hovering
        // shows hover.
        return Component.m_237113_("[").m_7220_(Component.m_237115_(label)).m_130946_("]")
                .m_130938_(style -> style.m_131140_(color)
                        .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, command))
                        .m_131144_(new HoverEvent(HoverEvent.Action.f_130831_, hover)));
    }

    /** /base: the whole base in one page, every module one click away. */
    private static int menu(ServerPlayer player) {
        // Without a base, shows the founding price and a found button. Otherwise it prints a title
        // with rank, center x and z and the built and total counts, then one line per catalog
        // module in catalog order, built ones green and the rest with a build button and price.
        Base base = of(player);
        if (base == null) {
            player.m_213846_(Component.m_237110_("roadtolaughtale.base.menu.none",
                    Legends.berries(FOUND_PRICE)).m_130940_(ChatFormatting.GOLD));
            player.m_213846_(button("roadtolaughtale.base.menu.found", "/base found",
                    Component.m_237115_("roadtolaughtale.base.menu.found.hover"), ChatFormatting.GREEN));
            return 1;
        }
        player.m_213846_(Component.m_237110_("roadtolaughtale.base.menu.title",
                Component.m_237115_("roadtolaughtale.base.rank." + rank(base)),
                base.pos.m_123341_(), base.pos.m_123343_(), base.modules.size(), MODULES.size())
                .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
        for (Module m : MODULES.values()) {
            Component name = Component.m_237115_("roadtolaughtale.base.module." + m.id);
            Component effect = Component.m_237115_("roadtolaughtale.base.module." + m.id + ".effect");
            if (base.modules.contains(m.id)) {
                player.m_213846_(Component.m_237113_(" + ").m_7220_(name).m_130946_(" : ").m_7220_(effect)
                        .m_130940_(ChatFormatting.GREEN));
            } else {
                player.m_213846_(Component.m_237113_(" - ").m_130940_(ChatFormatting.GRAY)
                        .m_7220_(button("roadtolaughtale.base.menu.build", "/base build " + m.id, effect,
                                ChatFormatting.YELLOW))
                        .m_7220_(Component.m_237113_(" ").m_7220_(name).m_130946_(" (")
                                .m_7220_(Component.m_237110_("roadtolaughtale.news.bounty_amount",
                                        Legends.berries(m.price))).m_130946_(") : ")).m_7220_(effect)
                        .m_130940_(ChatFormatting.GRAY));
            }
        }
        MutableComponent actions = Component.m_237113_(" ");
        // The action row is sent even when none of the three modules exist, as a line holding a
        // single space.
        if (base.modules.contains("quarters")) {
            actions.m_7220_(button("roadtolaughtale.base.menu.home", "/base home",
                    Component.m_237115_("roadtolaughtale.base.menu.home.hover"), ChatFormatting.AQUA)).m_130946_(" ");
        }
        if (base.modules.contains("forge")) {
            actions.m_7220_(button("roadtolaughtale.base.menu.repair", "/base repair",
                    Component.m_237115_("roadtolaughtale.base.menu.repair.hover"), ChatFormatting.AQUA)).m_130946_(" ");
        }
        if (base.modules.contains("kitchen")) {
            actions.m_7220_(button("roadtolaughtale.base.menu.ration", "/base ration",
                    Component.m_237115_("roadtolaughtale.base.menu.ration.hover"), ChatFormatting.AQUA));
        }
        player.m_213846_(actions);
        return 1;
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        // Each subcommand runs for the source's player via m_81375_. The build argument is one
        // word suggested from the catalog keys, and raise itself rejects unknown ids.
        event.getDispatcher().register(Commands.m_82127_("base")
                .executes(ctx -> menu(ctx.getSource().m_81375_()))
                .then(Commands.m_82127_("found")
                        .executes(ctx -> found(ctx.getSource().m_81375_())))
                .then(Commands.m_82127_("build")
                        .then(Commands.m_82129_("module", StringArgumentType.word())
                                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82970_(MODULES.keySet(), builder))
                                .executes(ctx -> raise(ctx.getSource().m_81375_(),
                                        StringArgumentType.getString(ctx, "module")))))
                .then(Commands.m_82127_("home")
                        .executes(ctx -> home(ctx.getSource().m_81375_())))
                .then(Commands.m_82127_("repair")
                        .executes(ctx -> repair(ctx.getSource().m_81375_())))
                .then(Commands.m_82127_("ration")
                        .executes(ctx -> ration(ctx.getSource().m_81375_())))
                .then(Commands.m_82127_("abandon")
                        .executes(ctx -> abandon(ctx.getSource().m_81375_()))));
    }

    /** Right-clicking the base flag opens the base menu. */
    @SubscribeEvent
    public static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        // Only server-side main-hand clicks by a player count, so one click opens the menu once.
        if (!(event.getLevel() instanceof ServerLevel level)
                || !(event.getEntity() instanceof ServerPlayer player)
                || event.getHand() != InteractionHand.MAIN_HAND) return;
        Base base = of(player);
        // The clicked position must lie within squared distance 4 of base.pos up 7. The banner at
        // base.pos + (1, 7, 0) is at squared distance 1, so it passes; the event is not cancelled.
        if (base == null || event.getPos().m_123331_(base.pos.m_6630_(7)) > 4) return;
        // The block must be a CrewFlagBlock, so plain pole blocks in range do not open the menu.
        if (level.m_8055_(event.getPos()).m_60734_() instanceof xyz.sysaro.roadtolaughtale.blocks.CrewFlagBlock) {
            menu(player);
        }
    }

    // --- Module behavior: vault income, watchtower cannon, infirmary aura ---

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs for every registered base once per 20 ticks, handling vault income first and then
        // the proximity-gated infirmary and watchtower.
        MinecraftServer server = event.getServer();
        if (event.phase != TickEvent.Phase.END || server == null) return;
        // Continues only on ticks whose overworld game time leaves remainder 11 when divided by
        // 20, which is once every 20 ticks.
        if (server.m_129783_().m_46467_() % 20 != 11) return;
        ServerLevel level = server.m_129783_();
        Data data = Data.get(server);
        long now = level.m_46467_();
        long day = level.m_46468_() / 24000L;
        for (var entry : data.bases.entrySet()) {
            // Bases are skipped while their owner is offline. Missed days are not paid back, only
            // the first day change seen after the owner returns.
            ServerPlayer captain = server.m_6846_().m_11259_(entry.getKey());
            Base base = entry.getValue();
            if (captain == null) continue;
            // VAULT: daily income from the base's modules and held territories.
            if (base.day != day) {
                // A base still at -1 only gets its day set and is not paid.
                boolean first = base.day < 0;
                base.day = day;
                data.m_77762_();
                if (!first && base.modules.contains("vault")) {
                    // Example: four modules and two held territories give 15000 + 20000 + 10000 =
                    // 45000 berries.
                    long tax = 15_000 + 5_000L * base.modules.size()
                            + 5_000L * Territories.holdings(captain).size();
                    // The message is sent only when give reports success; the day is marked either
                    // way.
                    if (Berries.give(captain, tax)) {
                        captain.m_213846_(Component.m_237110_("roadtolaughtale.base.income",
                                Legends.berries(tax)).m_130940_(ChatFormatting.GOLD));
                    }
                }
            }
            // The infirmary and watchtower act only while the captain is in the home dimension
            // within 64 blocks.
            if (!near(captain, base, 64)) continue;
            // INFIRMARY: the whole crew heals at home.
            if (base.modules.contains("infirmary") && near(captain, base, 30)) {
                // The effect lasts 60 ticks and is reapplied every 20-tick pass while the captain
                // is hurt and within 30 blocks, so it does not lapse.
                if (captain.m_21223_() < captain.m_21233_()) {
                    captain.m_7292_(new MobEffectInstance(MobEffects.f_19605_, 60, 0, true, false));
                }
                // Crew townsfolk that are alive and hurt, inside a box of half-extents 30, 12 and
                // 30 around the center, get 1.0 health per pass.
                for (TownsfolkEntity mate : level.m_6443_(TownsfolkEntity.class,
                        new AABB(base.pos).m_82377_(30, 12, 30),
                        t -> t.m_6084_() && Crew.of(t, captain) && t.m_21223_() < t.m_21233_())) {
                    mate.m_5634_(1.0F);
                }
            }
            // WATCHTOWER: shoots the nearest hostile.
            if (base.modules.contains("watchtower") && now - base.shotAt >= 40) {
                Module tower = MODULES.get("watchtower");
                // The muzzle is the block center of the tower column 11 up, one above the platform
                // at y 10.
                Vec3 muzzle = Vec3.m_82512_(base.pos.m_7918_(tower.dx, 11, tower.dz));
                Mob target = null;
                // The search box is centered on the base, but range is measured from the muzzle
                // and starts at 32 squared, so only mobs closer than 32 blocks to the muzzle
                // qualify and the nearest wins.
                double best = 32 * 32;
                for (Mob mob : level.m_6443_(Mob.class, new AABB(base.pos).m_82377_(32, 20, 32), Mob::m_6084_)) {
                    // A mob is hostile if it targets the captain, targets one of the captain's
                    // crew, is both a Monster and an Enemy, or has the RoadToLaughTaleFlag tag
                    // while targeting any player.
                    boolean hostile = mob.m_5448_() == captain
                            || (mob.m_5448_() instanceof TownsfolkEntity m && Crew.of(m, captain))
                            || (mob instanceof Monster && mob instanceof Enemy)
                                    || (mob.getPersistentData().m_128441_("RoadToLaughTaleFlag")
                                            && mob.m_5448_() instanceof ServerPlayer);
                    double d = mob.m_20238_(muzzle);
                    // Townsfolk that are crew members are never picked, even when they meet a
                    // hostile condition.
                    if (hostile && !(mob instanceof TownsfolkEntity m && Crew.member(m)) && d < best) {
                        best = d;
                        target = mob;
                    }
                }
                if (target != null) {
                    // The cooldown starts only when a shot is fired, so an idle tower checks again
                    // on the next pass.
                    base.shotAt = now;
                    // Aims at half the target's height above its position.
                    Vec3 aim = target.m_20182_().m_82520_(0, target.m_20206_() * 0.5, 0);
                    // The shot: a traced particle line from the muzzle to the target.
                    Vec3 delta = aim.m_82546_(muzzle);
                    // Two points per block, with at least 4 steps: a target 10 blocks off gives 20
                    // steps and 21 particles spaced half a block apart.
                    int steps = (int) Math.max(4, delta.m_82553_() * 2);
                    for (int i = 0; i <= steps; i++) {
                        Vec3 p = muzzle.m_82549_(delta.m_82490_((double) i / steps));
                        level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123762_,
                                p.f_82479_, p.f_82480_, p.f_82481_, 1, 0, 0, 0, 0);
                    }
                    level.m_8767_(net.minecraft.core.particles.ParticleTypes.f_123813_,
                            aim.f_82479_, aim.f_82480_, aim.f_82481_, 1, 0, 0, 0, 0);
                    level.m_5594_(null, net.minecraft.core.BlockPos.m_274446_(muzzle),
                            RTLSounds.CANNON_SHOT.get(), net.minecraft.sounds.SoundSource.BLOCKS, 2.0F, 1.0F);
                    // Damage is attributed to the captain: 6 plus half the world era level, so era
                    // 4 gives 8.
                    target.m_6469_(level.m_269111_().m_269075_(captain), 6.0F + WorldEra.level(server) * 0.5F);
                }
            }
        }
    }
}
