package xyz.sysaro.roadtolaughtale.life;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ItemParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.FenceBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.RedstoneLampBlock;
import net.minecraft.world.level.block.WallBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import xyz.sysaro.roadtolaughtale.world.MaryGeoise;

/**
 * The daily jobs the townsfolk do: choosing one, running it tick by tick, and cleaning up after it.
 * Every job takes one bounded step per tick, and {@link #end} undoes whatever state the job holds.
 */
public final class TownJobs {

    /** What a townsperson is busy with, and the status shown for it. */
    public enum Job {
        NONE("relax"),
        REPAIR("repair"),
        BUILD("build"),
        LAMPS_ON("lamps_on"),
        LAMPS_OFF("lamps_off"),
        HARVEST("harvest"),
        FISH("fish"),
        STALL_OPEN("stall_open"),
        STALL_CLOSE("stall_close"),
        SWEEP("sweep");

        private final String status;

        Job(String status) {
            this.status = status;
        }

        public String status() {
            return status;
        }
    }

    /** Per-island edit clocks (a loose shared budget, so a busy town can't carpet the block in placements). */
    private static final Map<String, Long> NEXT_EDIT = new ConcurrentHashMap<>();
    /** The in-game day each island's lamp run last happened (so one round per evening, not one per dusk). */
    private static final Map<String, Long> LAMPS_ON_DAY = new ConcurrentHashMap<>();
    private static final Map<String, Long> LAMPS_OFF_DAY = new ConcurrentHashMap<>();
    /** Who is working on which project right now (origin -> builders), for the per-project worker cap. */
    private static final Map<Long, List<UUID>> BUILD_WORKERS = new ConcurrentHashMap<>();

    /** How long (in ticks) an item must lie on the ground before a sweeper picks it up. */
    private static final int ITEM_AGE = 2400;

    /** A project finished: release its builders. */
    public static void onProjectDone(BlockPos origin) {
        if (origin != null) BUILD_WORKERS.remove(origin.m_121878_());
    }

    private TownJobs() {
    }

    // --- budgets --------------------------------------------------------------------------------------------------

    /**
     * May this island change the world now? All jobs that place or remove blocks share one clock per island;
     * "geoise:" islands get a short interval, all others the configured one.
     */
    public static boolean editAllowed(ServerLevel level, String island) {
        long now = level.m_46467_();
        Long next = NEXT_EDIT.get(island);
        if (next != null && now < next) return false;
        // A true answer also books the next slot, so callers must make this the last test before
        // they actually edit. "geoise:" islands wait 5 ticks between edits; every other island
        // waits LifeConfig.editInterval().
        NEXT_EDIT.put(island, now + (island.startsWith("geoise:") ? 5 : LifeConfig.editInterval()));
        // Past 256 tracked islands the whole map is cleared. This bounds its size, at the cost of
        // letting every island edit once more straight away.
        if (NEXT_EDIT.size() > 256) NEXT_EDIT.clear();
        return true;
    }

    // --- the decision tree ----------------------------------------------------------------------------------------

    /** Go straight to repairing nearby damage if this NPC is free to do so. */
    static boolean repairNow(ServerLevel level, TownsfolkEntity npc) {
        if (npc.job == Job.REPAIR) return true;
        if (!LifeConfig.repairs() || npc.island().isEmpty() || npc.hasTask() || npc.m_7962_() != null) return false;
        BlockPos damaged = realDamage(level, TownLedger.get(level), npc.island(), npc.m_20183_(), 180.0, npc.m_20148_());
        return damaged != null && start(npc, Job.REPAIR, damaged);
    }

    /**
     * Pick how this NPC spends its time, and take the first step. Returns whether a job started. Every candidate
     * below checks first that it can actually be done — an NPC never walks off to a job that isn't there.
     */
    static boolean choose(ServerLevel level, TownsfolkEntity npc, TownsfolkEntity.Phase phase) {
        String island = npc.island();
        if (island.isEmpty()) return false;
        Kind kind = npc.kind();
        TownLedger ledger = TownLedger.get(level);
        TownLedger.Town town = ledger.town(island);
        // Both values come from the same day time. For example, 50000 gives day 2 and time 2000.
        long time = level.m_46468_() % 24000L;
        long day = level.m_46468_() / 24000L;
        BlockPos work = npc.workPos();
        boolean daytime = phase == TownsfolkEntity.Phase.DAY || phase == TownsfolkEntity.Phase.MORNING;

        // 1. stalls: open by day, close in the late evening or at night
        if (kind.isMerchant() && LifeConfig.stalls() && work != null) {
            if (daytime && npc.stallProps.isEmpty()) return start(npc, Job.STALL_OPEN, work);
            if ((phase == TownsfolkEntity.Phase.NIGHT || (time > 12600 && phase == TownsfolkEntity.Phase.EVENING)) && !npc.stallProps.isEmpty()) {
                // The first prop only needs to give tick() a non-null jobPos. stallClose walks to
                // the last prop on its own, so props come down in reverse order, and the lantern
                // goes first.
                return start(npc, Job.STALL_CLOSE, npc.stallProps.get(0));
            }
        }
        // 2. maintenance, then construction (builders only, by day)
        if (kind.isBuilder() && daytime) {
            // Palace servants skip repairs while MaryGeoise.great() holds, but they still build.
            boolean spared = kind == Kind.PALACE_SERVANT && MaryGeoise.great();
            if (LifeConfig.repairs() && !spared) {
                // Slaves look for damage up to 180 blocks away, other builders only up to 64.
                BlockPos damaged = realDamage(level, ledger, island, npc.m_20183_(), kind == Kind.SLAVE ? 180 : 64.0, npc.m_20148_());
                if (damaged != null) return start(npc, Job.REPAIR, damaged);
            }
            if (LifeConfig.construction()) for (TownLedger.Project project : town.projects) {
                if (project.done) continue;
                Culture culture = Culture.byId(project.culture);
                if (culture == null) continue;
                // a project takes at most three hands at once; the rest idle until the crew moves on
                List<UUID> workers = BUILD_WORKERS.computeIfAbsent(project.origin.m_121878_(), k -> new CopyOnWriteArrayList<>());
                // Entries are pruned if their entity is gone, no longer passes the second check,
                // or is no longer on BUILD. The NPC choosing right now isn't on BUILD unless it
                // already was, so its own entry is usually pruned here too, and it rejoins at the
                // end of the list with a fresh slot.
                workers.removeIf(u -> {
                    Entity e = level.m_8791_(u);
                    return !(e instanceof TownsfolkEntity te) || (!te.m_6084_() || te.job != Job.BUILD);
                });
                // Three is the cap per project. A fourth NPC skips to the next project instead of
                // waiting.
                if (workers.size() >= 3 && !workers.contains(npc.m_20148_())) continue;
                if (!workers.contains(npc.m_20148_())) workers.add(npc.m_20148_());
                int slot = workers.indexOf(npc.m_20148_());
                BlockPos stand = HouseTemplates.stand(culture, project.origin, project.rotation, slot >= 0 ? slot : 0);
                // Both sides are squared, so the limit is 96 blocks. A stand farther away frees
                // the slot again, and the next project is tried.
                if (stand.m_123331_(npc.m_20183_()) < 96 * 96) return start(npc, Job.BUILD, stand);
                workers.remove(npc.m_20148_());
            }
        }
        // 3. street lamps: lit at dusk, put out in the morning, one round per island and day
        Kind.Role role = kind.role();
        if (LifeConfig.lamps() && role != Kind.Role.MERCHANT && role != Kind.Role.PIRATE) {
            // The dusk window runs from time 11601 in the EVENING phase to 14999 in the NIGHT
            // phase. A round is started at most once per island and day, because of LAMPS_ON_DAY.
            boolean dusk = (phase == TownsfolkEntity.Phase.EVENING && time > 11600) || (phase == TownsfolkEntity.Phase.NIGHT && time < 15000);
            if (dusk && LAMPS_ON_DAY.getOrDefault(island, -1L) != day) {
                List<BlockPos> lamps = findLamps(level, npc, town);
                // Writing the day before checking the result means an island with no lamps is
                // scanned once per evening, not on every choose call.
                LAMPS_ON_DAY.put(island, day); // round decided (possibly empty): don't rescan until the next evening
                if (!lamps.isEmpty()) {
                    npc.jobQueue.addAll(lamps);
                    return start(npc, Job.LAMPS_ON, lamps.get(0));
                }
            }
            boolean dawn = phase == TownsfolkEntity.Phase.MORNING || (phase == TownsfolkEntity.Phase.DAY && time < 3000);
            // The morning round needs no scan, because it walks every lamp the ledger recorded the
            // evening before.
            if (dawn && !town.lamps.isEmpty() && LAMPS_OFF_DAY.getOrDefault(island, -1L) != day) {
                LAMPS_OFF_DAY.put(island, day);
                List<BlockPos> lamps = new ArrayList<>();
                for (long key : town.lamps.keySet()) lamps.add(BlockPos.m_122022_(key));
                // There is no cap here, unlike findLamps. The round is as long as the number of
                // lamps lit last evening.
                lamps.sort((a, b) -> Double.compare(a.m_123331_(npc.m_20183_()), b.m_123331_(npc.m_20183_())));
                npc.jobQueue.addAll(lamps);
                return start(npc, Job.LAMPS_OFF, lamps.get(0));
            }
        }
        // 4. the remaining jobs run only by day
        if (phase != TownsfolkEntity.Phase.DAY) return false;
        // 5. farmers harvest what's ripe near their work spot (and replant it)
        if (LifeConfig.farming() && kind.isFarmer() && work != null) {
            // Crops are searched around the work spot, not the NPC, within 14 blocks.
            List<BlockPos> crops = findCrops(level, work, 14);
            if (!crops.isEmpty()) {
                npc.jobQueue.addAll(crops);
                return start(npc, Job.HARVEST, crops.get(0));
            }
        }
        // 6. fishermen near their work spot wait at the water for a catch
        if (LifeConfig.fishing() && kind.isFisher() && work != null && npc.m_20183_().m_123331_(work) < 10 * 10) {
            BlockPos water = findWater(level, npc.m_20183_(), 6);
            if (water != null) {
                // The wait is rolled once, 240 to 499 ticks, and fish() compares jobTicks with it.
                npc.jobDone = 240 + npc.m_217043_().m_188503_(260); // the wait out: 12–25 seconds
                return start(npc, Job.FISH, water);
            }
        }
        // 7. citizens, guards and now and then producers sweep up old dropped items into lost & found
        if (LifeConfig.sweeping() && (role == Kind.Role.CITIZEN || role == Kind.Role.GUARD
                || (role == Kind.Role.PRODUCER && npc.m_217043_().m_188503_(3) == 0))) {
            BlockPos around = npc.socialPos() != null ? npc.socialPos() : work;
            if (around != null) {
                Site site = Sites.at(level, around);
                List<ItemEntity> items = level.m_6443_(ItemEntity.class,
                        new AABB(around).m_82377_(20, 8, 20),
                        e -> e.m_6084_() && e.m_32059_() > ITEM_AGE && !e.m_32055_().m_41619_()
                                // never the island next door, even in an overlapping sliver
                                && (site == null || site.id.equals(island)));
                if (!items.isEmpty()) {
                    // closest few first: one trip to lost & found, not a crawl across town
                    items.sort((a, b) -> Double.compare(a.m_20280_(npc), b.m_20280_(npc)));
                    // At most six items are targeted per trip, nearest first.
                    for (int i = 0; i < Math.min(6, items.size()); i++) npc.jobItems.add(items.get(i).m_20148_());
                    return start(npc, Job.SWEEP, items.get(0).m_20183_());
                }
            }
        }
        return false;
    }

    private static boolean start(TownsfolkEntity npc, Job job, BlockPos pos) {
        npc.job = job;
        npc.jobPos = pos.m_7949_();
        npc.jobTicks = 0;
        npc.jobTimer = 0;
        npc.setStatus(job.status());
        return true;
    }

    /** Undo a job's bookkeeping and its work animation. A cooldown starts each time, so even a failing job loop is bounded. */
    static void end(ServerLevel level, TownsfolkEntity npc) {
        if (npc.job == Job.REPAIR) TownLedger.get(level).release(npc.island(), npc.m_20148_());
        // The NPC is removed from every project's list, not just one, because nothing here records
        // which project it joined.
        if (npc.job == Job.BUILD) for (List<UUID> workers : BUILD_WORKERS.values()) workers.remove(npc.m_20148_());
        npc.job = Job.NONE;
        npc.jobPos = null;
        npc.jobQueue.clear();
        npc.jobItems.clear();
        npc.jobDone = 0;
        // The breather is 200 to 399 ticks, and it is set on every end, whether the job failed or
        // succeeded.
        npc.jobCooldown = 200 + npc.m_217043_().m_188503_(200); // 10–20s breather before the next job
        // Only the work (2) and fishing (7) animations belong to jobs. Any other action, such as
        // the reel-in flourish, runs on.
        if (npc.action() == 2 || npc.action() == 7) npc.setAction(0, 0);
    }

    /**
     * Run one tick of the current job. False means the job is over (naturally, by failure, by interruption,
     * or by timeout) and the caller should end it.
     */
    static boolean tick(ServerLevel level, TownsfolkEntity npc) {
        // A job without a target position ends at once.
        if (npc.job == Job.NONE || npc.jobPos == null) return false;
        // lamps, harvest and sweep reset jobTicks for each new target, so for them the 3000-tick
        // ceiling counts per target, not per round.
        if (++npc.jobTicks > 3000 || npc.m_21188_() != null) return false; // nobody works forever; being attacked always wins
        return switch (npc.job) {
            case REPAIR -> repair(level, npc);
            case BUILD -> build(level, npc);
            case LAMPS_ON, LAMPS_OFF -> lamps(level, npc);
            case HARVEST -> harvest(level, npc);
            case FISH -> fish(level, npc);
            case STALL_OPEN -> stallOpen(level, npc);
            case STALL_CLOSE -> stallClose(level, npc);
            case SWEEP -> sweep(level, npc);
            default -> false;
        };
    }

    // --- shared plumbing ------------------------------------------------------------------------------------------

    /**
     * Walk toward {@code pos} until within reach, then stop and face it. The reach is extended by the NPC's own
     * width, so wide NPCs still count as arrived when pathing stops them at the block.
     */
    private static boolean approach(TownsfolkEntity npc, BlockPos pos, double reach) {
        // For example, reach 3.0 and width 0.6 give a horizontal radius of 3.6 blocks around the
        // block's centre.
        double r = reach + npc.m_20205_();
        double dx = npc.m_20185_() - (pos.m_123341_() + 0.5), dz = npc.m_20189_() - (pos.m_123343_() + 0.5);
        // The vertical tolerance also grows with reach: with reach 2.0, the NPC must be within 5
        // blocks in height.
        if (dx * dx + dz * dz <= r * r && Math.abs(npc.m_20186_() - pos.m_123342_()) <= 3.0 + reach) {
            npc.m_21573_().m_26573_();
            npc.m_21563_().m_24946_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5);
            return true;
        }
        // The path is re-issued on ticks 1, 41, 81 and so on, plus whenever the second navigation
        // check holds. Pathfinding is not redone every tick.
        if (npc.jobTicks % 40 == 1 || npc.m_21573_().m_26571_()) {
            npc.m_21573_().m_26519_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0.6);
        }
        return false;
    }

    /**
     * The products are taken in long, so distant coordinates don't overflow when squared.
     */
    private static long horizontal(BlockPos a, BlockPos b) {
        long dx = a.m_123341_() - b.m_123341_(), dz = a.m_123343_() - b.m_123343_();
        return dx * dx + dz * dz;
    }

    /** At the site: face it and show the work animation (refreshed before it runs out). */
    private static void work(TownsfolkEntity npc, BlockPos at) {
        npc.m_21563_().m_24946_(at.m_123341_() + 0.5, at.m_123342_() + 0.5, at.m_123343_() + 0.5);
        if (npc.action() != 2) npc.setAction(2, 60);
        else if (npc.actionTicksLeft() < 10) npc.setAction(2, 60);
    }

    // --- REPAIR: put recorded damage back ----------------------------------------------------------------------------

    private static boolean repair(ServerLevel level, TownsfolkEntity npc) {
        if (!Spots.loaded(level, npc.jobPos.m_123341_(), npc.jobPos.m_123343_())) return false;
        if (!approach(npc, npc.jobPos, 3.0)) {
            boolean slave = npc.kind() == Kind.SLAVE;
            // Slaves stop walking after 200 ticks and work from wherever they are. Others must
            // wait 400 ticks and be within 10 blocks horizontally. Both give up at 900.
            if (npc.jobTicks >= (slave ? 200 : 400) && (slave || horizontal(npc.m_20183_(), npc.jobPos) <= 10 * 10)) {
                npc.m_21573_().m_26573_(); // close enough: work from here
            } else {
                return npc.jobTicks < 900; // keep walking a while, then give up
            }
        }
        work(npc, npc.jobPos);
        // The timer is tested before editAllowed on purpose: editAllowed reserves the island's
        // next slot whenever it returns true, so asking it first would burn the shared budget on
        // ticks that do no work. While the budget is refused, jobTimer stays at 40 or more, so the
        // strike retries every tick until a slot opens.
        if (++npc.jobTimer < 40 || !editAllowed(level, npc.island())) return true;
        npc.jobTimer = 0;
        TownLedger ledger = TownLedger.get(level);
        // The NPC speaks only on the first successful fix of the job, not on every block.
        if (restore(level, npc.island(), npc.jobPos, ledger) && npc.jobDone == 0) {
            npc.say(Component.m_237110_("roadtolaughtale.life.job.repair.say",
                    level.m_8055_(npc.jobPos).m_60734_().m_49954_()), 60);
        }
        npc.jobDone++;
        // keep going while there's nearby damage, but not forever
        BlockPos next = realDamage(level, ledger, npc.island(), npc.jobPos, 10.0, npc.m_20148_());
        // One job fixes at most 16 blocks. Each next target must lie within 10 blocks of the block
        // just fixed, so the crew drifts along a line of damage.
        if (next != null && npc.jobDone < 16) {
            npc.jobPos = next;
            return true;
        }
        return false;
    }

    /** Nearest recorded damage that is genuinely unbuilt. Stale entries (already rebuilt) are dropped here. */
    @Nullable
    private static BlockPos realDamage(ServerLevel level, TownLedger ledger, String island, BlockPos from, double reach, UUID worker) {
        // At most 128 stale entries are dropped per call, so a ledger full of rebuilt damage can't
        // stall a tick. If every try is stale, the result is null.
        for (int i = 0; i < 128; i++) {
            BlockPos pos = ledger.nearestDamage(island, from, reach, worker);
            // An unloaded position is returned as it is, without checking whether it's free. The
            // repair job then ends at its first tick, because repair() tests whether the chunk is
            // loaded.
            if (pos == null || !Spots.loaded(level, pos.m_123341_(), pos.m_123343_()) || free(level, pos)) return pos;
            ledger.takeDamage(island, pos); // already rebuilt: forget it and ask again
        }
        return null;
    }

    /**
     * Rebuild: the block, its other half (door, bed), the block entity data it held, and {@code markNpcPlaced}
     * for each placed block.
     */
    public static boolean restore(ServerLevel level, String island, BlockPos pos, TownLedger ledger) {
        // The damage entry leaves the ledger before any check, so every false return below means
        // that entry is gone. If the other half has no recorded damage or isn't free, neither half
        // is placed.
        TownLedger.Damage damage = ledger.takeDamage(island, pos);
        if (damage == null || !Spots.loaded(level, pos.m_123341_(), pos.m_123343_()) || !free(level, pos)) return false;
        BlockState state = damage.state();
        BlockPos twin = partner(pos, state);
        TownLedger.Damage twinDamage = twin != null ? ledger.takeDamage(island, twin) : null;
        if (twinDamage != null && twin != null && free(level, twin)) {
            // The second half is placed right after with the normal flags, so neighbours update
            // once both halves exist.
            level.m_7731_(pos, state, 18); // no neighbour shape updates yet: the other half isn't there
            level.m_7731_(twin, twinDamage.state(), 3);
            loadNbt(level, twin, twinDamage.nbt());
            ledger.markNpcPlaced(island, twin, level.m_46467_());
        } else if (twin != null) {
            return false; // the other half can't be placed: don't put up half a door or bed
        } else {
            level.m_7731_(pos, state, 3);
        }
        loadNbt(level, pos, damage.nbt());
        ledger.markNpcPlaced(island, pos, level.m_46467_());
        placeEffects(level, pos, state);
        return true;
    }

    /** The other half of a two-block thing (door, bed), or null for anything that stands alone. */
    @Nullable
    public static BlockPos partner(BlockPos pos, BlockState state) {
        if (state.m_61138_(BlockStateProperties.f_61401_)) {
            return state.m_61143_(BlockStateProperties.f_61401_) == DoubleBlockHalf.LOWER ? pos.m_7494_() : pos.m_7495_();
        }
        if (state.m_60734_() instanceof BedBlock) return pos.m_121945_(BedBlock.m_49557_(state));
        return null;
    }

    /**
     * Safe to place here: air, replaceable blocks, fire and liquid. Anything else isn't ours to build over,
     * no matter what the ledger says.
     */
    private static boolean free(ServerLevel level, BlockPos pos) {
        var current = level.m_8055_(pos);
        return current.m_60795_() || current.m_247087_() || current.m_60734_() instanceof BaseFireBlock
                || current.m_60734_() instanceof LiquidBlock;
    }

    /** Give a fresh block entity its saved contents back, at its own position. */
    private static void loadNbt(ServerLevel level, BlockPos pos, @Nullable CompoundTag nbt) {
        if (nbt == null) return;
        BlockEntity be = level.m_7702_(pos);
        if (be == null) return;
        // The tag is copied, and x, y and z are rewritten to this position, so saved coordinates
        // from the recorded state can't point the block entity elsewhere.
        CompoundTag tag = nbt.m_6426_();
        tag.m_128405_("x", pos.m_123341_());
        tag.m_128405_("y", pos.m_123342_());
        tag.m_128405_("z", pos.m_123343_());
        be.m_142466_(tag);
        be.m_6596_();
    }

    static void placeEffects(ServerLevel level, BlockPos pos, BlockState state) {
        level.m_5594_(null, pos, state.m_60827_().m_56777_(), SoundSource.BLOCKS, 0.7f, 0.9f);
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, 8, 0.3, 0.3, 0.3, 0.05);
    }

    // --- BUILD: advance the queued construction step by step -------------------------------------------------------

    private static boolean build(ServerLevel level, TownsfolkEntity npc) {
        // Building stops at evening. project.index is kept, so the next day's crew continues from
        // the same step.
        if (npc.phase() == TownsfolkEntity.Phase.NIGHT || npc.phase() == TownsfolkEntity.Phase.EVENING) return false;
        TownLedger ledger = TownLedger.get(level);
        TownLedger.Town town = ledger.town(npc.island());
        // the project this worker is on, else the town's active one
        TownLedger.Project project = null;
        // A worker stays on the project it joined, even when town.active() would point to a
        // different one.
        for (TownLedger.Project p : town.projects) {
            if (p.done) continue;
            List<UUID> w = BUILD_WORKERS.get(p.origin.m_121878_());
            if (w != null && w.contains(npc.m_20148_())) { project = p; break; }
        }
        if (project == null) project = town.active();
        Culture culture = project == null ? null : Culture.byId(project.culture);
        if (project == null || culture == null) return false;
        List<HouseTemplates.Step> steps = TownWorks.steps(project, culture);
        if (project.index >= steps.size()) {
            TownBuilder.finish(level, npc, project, culture, ledger);
            return false;
        }
        HouseTemplates.Step next = steps.get(project.index);
        if (!Spots.loaded(level, next.pos().m_123341_(), next.pos().m_123343_())) return false;
        BlockPos stand = npc.jobPos; // this worker's own slot, picked at selection
        // The NPC counts as near if it is within 3 blocks of its stand, or within 8 of the next
        // step. After 600 ticks it also counts if it is anywhere within 20 blocks horizontally of
        // the origin, so a stand that can't be reached doesn't block the work.
        boolean near = npc.m_20183_().m_123331_(stand) <= 3 * 3
                || npc.m_20183_().m_123331_(next.pos()) <= 8 * 8
                || (npc.jobTicks > 600 && horizontal(npc.m_20183_(), project.origin) < 20 * 20);
        if (!near) {
            approach(npc, stand, 2.0);
            return npc.jobTicks < 900;
        }
        npc.m_21573_().m_26573_();
        work(npc, next.pos());
        if (++npc.jobTimer < 30 || !editAllowed(level, npc.island())) return true;
        npc.jobTimer = 0;
        if (npc.jobDone++ == 0) npc.say(Component.m_237115_("roadtolaughtale.life.job.build.say"), 60);
        // skip through up to six steps that change nothing, stopping at the first that places a block
        for (int i = 0; i < 6 && project.index < steps.size(); i++) {
            boolean placed = TownBuilder.apply(level, npc.island(), steps.get(project.index), project, ledger);
            project.index++;
            if (placed) break; // one visible change per strike
        }
        ledger.m_77762_();
        if (project.index >= steps.size()) {
            TownBuilder.finish(level, npc, project, culture, ledger);
            return false;
        }
        return true;
    }

    // --- LAMPS: walk the beat, light (or douse) the town ------------------------------------------------------------

    private static List<BlockPos> findLamps(ServerLevel level, TownsfolkEntity npc, TownLedger.Town town) {
        BlockPos around = npc.socialPos() != null ? npc.socialPos() : npc.workPos();
        List<BlockPos> lights = new ArrayList<>();
        List<BlockPos> posts = new ArrayList<>();
        if (around == null) return lights;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // The scan covers 25 × 25 columns and 10 heights, 6250 cells in all. Unloaded columns are
        // skipped before any block is read.
        for (int dx = -12; dx <= 12; dx++) for (int dz = -12; dz <= 12; dz++) {
            if (!Spots.loaded(level, around.m_123341_() + dx, around.m_123343_() + dz)) continue;
            for (int dy = -4; dy <= 5; dy++) {
                pos.m_122178_(around.m_123341_() + dx, around.m_123342_() + dy, around.m_123343_() + dz);
                BlockState state = level.m_8055_(pos);
                Block block = state.m_60734_();
                if ((block instanceof CampfireBlock || block instanceof CandleBlock || block instanceof RedstoneLampBlock)
                        && state.m_61138_(BlockStateProperties.f_61443_) && !state.m_61143_(BlockStateProperties.f_61443_)
                        && !(block instanceof CampfireBlock && state.m_61143_(CampfireBlock.f_51229_))) {
                    lights.add(pos.m_7949_());
                } else if ((block instanceof FenceBlock || block instanceof WallBlock) && posts.size() < 12
                        && level.m_8055_(pos.m_7494_()).m_60795_()
                        && level.m_8055_(pos.m_7495_()).m_60783_(level, pos.m_7495_(), Direction.UP)
                        && !town.playerPlaced.contains(pos.m_121878_())) {
                    posts.add(pos.m_7494_().m_7949_());
                }
            }
        }
        if (lights.isEmpty()) {
            // bare islands still get a glow: lanterns on up to four random fence posts
            Collections.shuffle(posts, new Random(npc.m_217043_().m_188505_()));
            // At most 12 posts are gathered, and at most 4 of them get a lantern. Posts the ledger
            // marks as player-placed are never used.
            lights.addAll(posts.subList(0, Math.min(4, posts.size())));
        }
        // The cut keeps the first 8 in scan order (lowest x, then z, then y), not the nearest 8.
        // Sorting by distance happens only afterwards.
        if (lights.size() > 8) lights = new ArrayList<>(lights.subList(0, 8)); // a full round, not a death march
        BlockPos from = npc.m_20183_();
        lights.sort((a, b) -> Double.compare(a.m_123331_(from), b.m_123331_(from)));
        return lights;
    }

    private static boolean lamps(ServerLevel level, TownsfolkEntity npc) {
        BlockPos target = npc.jobQueue.peek();
        if (target == null) return false;
        // An unloaded lamp is skipped without ending the round.
        if (!Spots.loaded(level, target.m_123341_(), target.m_123343_())) {
            npc.jobQueue.poll();
            return true;
        }
        if (!approach(npc, target, 2.5)) {
            // After 700 ticks the lamp is skipped and the clock reset, so each remaining lamp gets
            // its own 700 ticks.
            if (npc.jobTicks > 700) {
                npc.jobQueue.poll(); // never let one unreachable lamp eat the whole round
                npc.jobTicks = 0;
            }
            return true;
        }
        work(npc, target);
        if (++npc.jobTimer < 15 || !editAllowed(level, npc.island())) return true;
        npc.jobTimer = 0;
        npc.jobTicks = 0;
        npc.jobQueue.poll();
        TownLedger ledger = TownLedger.get(level);
        TownLedger.Town town = ledger.town(npc.island());
        BlockState state = level.m_8055_(target);
        if (npc.job == Job.LAMPS_ON) {
            if (state.m_61138_(BlockStateProperties.f_61443_) && !state.m_61143_(BlockStateProperties.f_61443_)) {
                level.m_7731_(target, state.m_61124_(BlockStateProperties.f_61443_, true), 2);
                // Recorded even if the block was already lit by someone else, so the morning round
                // will douse it.
                town.lamps.put(target.m_121878_(), 1);
            } else if (state.m_60795_()) {
                // a post-top lantern: real light, our block (removed again in the morning)
                level.m_7731_(target, Blocks.f_50681_.m_49966_(), 3);
                ledger.markNpcPlaced(npc.island(), target, level.m_46467_());
                town.lamps.put(target.m_121878_(), 0);
            }
            level.m_5594_(null, target, SoundEvents.f_11942_, SoundSource.BLOCKS, 0.5f, 1.1f);
            level.m_8767_(ParticleTypes.f_123744_, target.m_123341_() + 0.5, target.m_123342_() + 0.6, target.m_123343_() + 0.5, 4, 0.1, 0.1, 0.1, 0.01);
        } else {
            // The stored type decides the undo. 0 means a lantern we placed, which is removed only
            // if a lantern is still there. 1 means an existing light we switched on, so only its
            // lit state is turned back. An untracked position is just polled past.
            Integer type = town.lamps.remove(target.m_121878_());
            if (type != null && type == 0 && state.m_60713_(Blocks.f_50681_)) {
                level.m_7731_(target, Blocks.f_50016_.m_49966_(), 3);
                ledger.forgetNpcPlaced(npc.island(), target);
            } else if (type != null && type == 1 && state.m_61138_(BlockStateProperties.f_61443_)) {
                level.m_7731_(target, state.m_61124_(BlockStateProperties.f_61443_, false), 2);
            }
            level.m_8767_(ParticleTypes.f_123762_, target.m_123341_() + 0.5, target.m_123342_() + 0.6, target.m_123343_() + 0.5, 4, 0.1, 0.1, 0.1, 0.01);
        }
        ledger.m_77762_();
        return !npc.jobQueue.isEmpty();
    }

    // --- HARVEST: pick the ripe crops and replant them ---------------------------------------------------------------

    private static List<BlockPos> findCrops(ServerLevel level, BlockPos around, int radius) {
        List<BlockPos> crops = new ArrayList<>();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Both loops stop once 8 crops are found. The break below takes at most one ripe crop per
        // column. With radius 14, up to 29 × 29 columns are scanned.
        for (int dx = -radius; dx <= radius && crops.size() < 8; dx++) for (int dz = -radius; dz <= radius && crops.size() < 8; dz++) {
            if (!Spots.loaded(level, around.m_123341_() + dx, around.m_123343_() + dz)) continue;
            for (int dy = -3; dy <= 3; dy++) {
                pos.m_122178_(around.m_123341_() + dx, around.m_123342_() + dy, around.m_123343_() + dz);
                BlockState state = level.m_8055_(pos);
                if (state.m_60734_() instanceof CropBlock crop && crop.m_52307_(state)) {
                    crops.add(pos.m_7949_());
                    break;
                }
            }
        }
        return crops;
    }

    private static boolean harvest(ServerLevel level, TownsfolkEntity npc) {
        BlockPos target = npc.jobQueue.peek();
        if (target == null) return false;
        if (!approach(npc, target, 1.8)) {
            if (npc.jobTicks > 600) {
                npc.jobQueue.poll();
                npc.jobTicks = 0;
            }
            return true;
        }
        work(npc, target);
        if (++npc.jobTimer < 16 || !editAllowed(level, npc.island())) return true;
        npc.jobTimer = 0;
        npc.jobTicks = 0;
        npc.jobQueue.poll();
        BlockState state = level.m_8055_(target);
        // The state is read again when the strike lands, so a crop picked or trampled on the way
        // only costs the walk.
        if (state.m_60734_() instanceof CropBlock crop && crop.m_52307_(state)) {
            level.m_7731_(target, crop.m_52289_(0), 3);
            level.m_5594_(null, target, SoundEvents.f_11838_, SoundSource.BLOCKS, 0.8f, 1.0f);
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, state),
                    target.m_123341_() + 0.5, target.m_123342_() + 0.4, target.m_123343_() + 0.5, 10, 0.3, 0.2, 0.3, 0.05);
            npc.addProduced(1);
        }
        return !npc.jobQueue.isEmpty();
    }

    // --- FISH: stand by the water and wait it out (one rolled catch per watch) --------------------------------------

    @Nullable
    private static BlockPos findWater(ServerLevel level, BlockPos around, int radius) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int dx = -radius; dx <= radius; dx++) for (int dz = -radius; dz <= radius; dz++) {
            if (!Spots.loaded(level, around.m_123341_() + dx, around.m_123343_() + dz)) continue;
            for (int dy = -4; dy <= 0; dy++) {
                pos.m_122178_(around.m_123341_() + dx, around.m_123342_() + dy, around.m_123343_() + dz);
                // a water SURFACE: water here, open air above — and more than two blocks away
                if (level.m_6425_(pos).m_205070_(FluidTags.f_13131_) && level.m_8055_(pos.m_7494_()).m_60795_()) {
                    double d = pos.m_123331_(around);
                    if (d > 4 && d < bestDist) {
                        bestDist = d;
                        best = pos.m_7949_();
                    }
                    break;
                }
            }
        }
        return best;
    }

    private static boolean fish(ServerLevel level, TownsfolkEntity npc) {
        BlockPos water = npc.jobPos;
        // The watch ends if the NPC ends up more than 9 blocks from the water, or if the phase
        // leaves DAY.
        if (npc.m_20183_().m_123331_(water) > 9 * 9 || npc.phase() != TownsfolkEntity.Phase.DAY) return false;
        npc.m_21573_().m_26573_();
        npc.m_21563_().m_24946_(water.m_123341_() + 0.5, water.m_123342_() + 0.8, water.m_123343_() + 0.5);
        if (npc.action() != 7 || npc.actionTicksLeft() < 5) npc.setAction(7, 100);
        double x = water.m_123341_() + 0.5, y = water.m_123342_() + 0.95, z = water.m_123343_() + 0.5;
        // a bob of the line every second while waiting
        if (npc.jobTicks % 20 == 0) level.m_8767_(ParticleTypes.f_123816_, x, y, z, 2, 0.05, 0.0, 0.05, 0.0);
        if (npc.jobTicks < npc.jobDone) return true; // not a bite yet (set when the watch started)
        level.m_8767_(ParticleTypes.f_123769_, x, y, z, 12, 0.3, 0.1, 0.3, 0.1);
        level.m_8767_(new ItemParticleOption(ParticleTypes.f_123752_, new ItemStack(Items.f_42526_)), x, y + 0.3, z, 6, 0.2, 0.2, 0.2, 0.08);
        level.m_5594_(null, water, SoundEvents.f_11940_, SoundSource.NEUTRAL, 0.5f, 1.0f);
        // 70% of watches produce 2. 30% of those also speak, which is 21% of all watches. Every
        // watch ends after a single catch.
        if (npc.m_217043_().m_188501_() < 0.7f) { // most casts bring something
            npc.addProduced(2);
            if (npc.m_217043_().m_188501_() < 0.3f) {
                npc.say(Component.m_237115_("roadtolaughtale.life.job.fish.say"), 50);
            }
        }
        // Action 6 is set after the catch, and end() only resets actions 2 and 7, so the reel-in
        // still plays after the job ends.
        npc.setAction(6, 20); // the reel-in flourish
        return false;
    }

    // --- STALLS: put up the crates and take them down ------------------------------------------------------------------

    /** The themed block a stall is built from. */
    private static BlockState crate(@Nullable Culture culture) {
        if (culture == null) return Blocks.f_50618_.m_49966_();
        return switch (culture) {
            case WATER_7 -> Blocks.f_50044_.m_49966_();
            case ALABASTA, KINGDOM, WANO -> Blocks.f_50335_.m_49966_();
            case SKYPIEA -> Blocks.f_50041_.m_49966_();
            case SABAODY -> Blocks.f_271197_.m_49966_();
            case FISHMAN_ISLAND -> Blocks.f_50577_.m_49966_();
            case ZOU -> Blocks.f_50186_.m_49966_();
            case WHOLE_CAKE -> Blocks.f_50145_.m_49966_();
            case EGGHEAD -> Blocks.f_50330_.m_49966_();
            case ELBAPH -> Blocks.f_50000_.m_49966_();
            case MARINE_BASE -> Blocks.f_50075_.m_49966_();
            case MARY_GEOISE -> Blocks.f_50074_.m_49966_();
            case BLUE_SEA, PIRATE_HAVEN -> Blocks.f_50618_.m_49966_();
        };
    }

    private static boolean stallOpen(ServerLevel level, TownsfolkEntity npc) {
        BlockPos work = npc.jobPos;
        // The NPC gets 800 ticks to reach its work spot. After that, opening gives up.
        if (!approach(npc, work, 2.0)) return npc.jobTicks < 800;
        work(npc, work);
        if (++npc.jobTimer < 20 || !editAllowed(level, npc.island())) return true;
        npc.jobTimer = 0;
        TownLedger ledger = TownLedger.get(level);
        TownLedger.Town town = ledger.town(npc.island());
        BlockState crate = crate(npc.culture());
        // count the crates already out (everything but a lantern)
        int crates = 0;
        // Lanterns are left out of the count, so a stall with two crates and a lantern still
        // counts 2 on a later pass.
        for (BlockPos p : npc.stallProps) if (!level.m_8055_(p).m_60713_(Blocks.f_50681_)) crates++;
        if (crates >= 2) {
            // two crates down: a lantern on top of the first one finishes the stall (not on a cake)
            BlockPos top = npc.stallProps.get(0).m_7494_();
            // The size limit allows one lantern at most. Cake stalls stay at two crates.
            if (!crate.m_60713_(Blocks.f_50145_) && level.m_8055_(top).m_60795_() && npc.stallProps.size() < 3) {
                level.m_7731_(top, Blocks.f_50681_.m_49966_(), 3);
                ledger.markNpcPlaced(npc.island(), top, level.m_46467_());
                npc.stallProps.add(top);
                placeEffects(level, top, Blocks.f_50681_.m_49966_());
            }
            return false;
        }
        // a free cell beside the work spot, on solid ground, that doesn't block the way in front of it
        List<Direction> dirs = new ArrayList<>(Direction.Plane.HORIZONTAL.m_122557_().toList());
        Collections.shuffle(dirs, new Random(npc.m_217043_().m_188505_()));
        for (var dir : dirs) {
            BlockPos cell = work.m_121945_(dir);
            if (!npc.stallProps.contains(cell) && !town.playerPlaced.contains(cell.m_121878_())
                    && level.m_8055_(cell).m_60795_()
                    && level.m_8055_(cell.m_7495_()).m_60783_(level, cell.m_7495_(), Direction.UP)
                    && (!level.m_8055_(cell.m_121945_(dir)).m_60795_()
                        || level.m_8055_(cell.m_121945_(dir).m_7495_()).m_60783_(level, cell.m_121945_(dir).m_7495_(), Direction.UP))) {
                level.m_7731_(cell, crate, 3);
                ledger.markNpcPlaced(npc.island(), cell, level.m_46467_());
                npc.stallProps.add(cell);
                placeEffects(level, cell, crate);
                if (npc.stallProps.size() == 1) npc.say(Component.m_237115_("roadtolaughtale.life.job.stall_open.say"), 50);
                return true;
            }
        }
        return false; // no room here
    }

    private static boolean stallClose(ServerLevel level, TownsfolkEntity npc) {
        if (npc.stallProps.isEmpty()) return false;
        BlockPos last = npc.stallProps.get(npc.stallProps.size() - 1);
        if (!Spots.loaded(level, last.m_123341_(), last.m_123343_())) return false;
        if (!approach(npc, last, 2.5)) {
            // Giving up drops the prop list without removing the blocks, so any crates left in the
            // world are no longer tracked.
            if (npc.jobTicks > 800) npc.stallProps.clear();
            return npc.jobTicks <= 800;
        }
        work(npc, last);
        if (++npc.jobTimer < 15 || !editAllowed(level, npc.island())) return true;
        npc.jobTimer = 0;
        npc.stallProps.remove(npc.stallProps.size() - 1);
        BlockState state = level.m_8055_(last);
        BlockState crate = crate(npc.culture());
        // Only a crate of this culture's kind, a lantern or a cake is removed. Anything else that
        // now stands on a prop cell stays, and the cell is still taken off the list.
        if (state.m_60713_(crate.m_60734_()) || state.m_60713_(Blocks.f_50681_) || state.m_60713_(Blocks.f_50145_)) {
            level.m_7731_(last, Blocks.f_50016_.m_49966_(), 3);
            TownLedger.get(level).forgetNpcPlaced(npc.island(), last);
            level.m_5594_(null, last, state.m_60827_().m_56775_(), SoundSource.BLOCKS, 0.6f, 1.0f);
        }
        if (npc.stallProps.isEmpty()) {
            npc.say(Component.m_237115_("roadtolaughtale.life.job.stall_close.say"), 50);
            return false;
        }
        return true;
    }

    // --- SWEEP: pick up dropped items and put them into the lost & found chest -----------------------------------------

    private static boolean sweep(ServerLevel level, TownsfolkEntity npc) {
        // walk to the next targeted item and take it
        while (!npc.jobItems.isEmpty()) {
            UUID id = npc.jobItems.get(0);
            if (!(level.m_8791_(id) instanceof ItemEntity item) || !item.m_6084_() || item.m_32055_().m_41619_()) {
                npc.jobItems.remove(0); // someone (player, hopper, despawn) got it first
                continue;
            }
            if (!approach(npc, item.m_20183_(), 1.2)) {
                if (npc.jobTicks > 600) {
                    npc.jobItems.remove(0);
                    npc.jobTicks = 0;
                }
                return true;
            }
            // With 27 stacks carried, the item is left on the ground but still dropped from the
            // list. It isn't tried again during this job.
            if (npc.carried.size() < 27) {
                npc.carried.add(item.m_32055_().m_41777_());
                item.m_146870_();
                level.m_5594_(null, npc.m_20183_(), SoundEvents.f_12019_, SoundSource.NEUTRAL, 0.4f, 1.2f);
            }
            npc.jobItems.remove(0);
            npc.jobTicks = 0;
            if (npc.jobDone++ == 0) npc.say(Component.m_237115_("roadtolaughtale.life.job.sweep.say"), 50);
            return true;
        }
        // nothing left to pick up: put the carried items into lost & found, keeping what doesn't fit
        if (npc.carried.isEmpty()) return false;
        BlockPos chest = lostAndFound(level, npc);
        if (chest == null) return false;
        if (!approach(npc, chest, 2.0)) return npc.jobTicks < 900;
        if (level.m_7702_(chest) instanceof Container container) {
            List<ItemStack> left = new ArrayList<>();
            for (ItemStack stack : npc.carried) {
                // Whatever doesn't fit comes back as the rest, and only that stays carried.
                ItemStack rest = HopperBlockEntity.m_59326_(null, container, stack, null);
                if (!rest.m_41619_()) left.add(rest);
            }
            npc.carried.clear();
            npc.carried.addAll(left);
            level.m_5594_(null, chest, SoundEvents.f_11747_, SoundSource.BLOCKS, 0.5f, 1.0f);
        }
        return false;
    }

    /**
     * The island's lost & found, founded on first use: a real chest at a free spot near the market. Player-placed
     * spots are skipped; if the recorded chest is gone, a new one is placed.
     */
    @Nullable
    private static BlockPos lostAndFound(ServerLevel level, TownsfolkEntity npc) {
        TownLedger ledger = TownLedger.get(level);
        TownLedger.Town town = ledger.town(npc.island());
        if (town.lostAndFound != null && Spots.loaded(level, town.lostAndFound.m_123341_(), town.lostAndFound.m_123343_())
                && level.m_8055_(town.lostAndFound).m_60734_() instanceof ChestBlock) return town.lostAndFound;
        // If a recorded chest stands in an unloaded chunk, nothing is placed, so a second chest
        // can't appear while the first is out of view.
        if (town.lostAndFound != null && !Spots.loaded(level, town.lostAndFound.m_123341_(), town.lostAndFound.m_123343_())) return null;
        Site site = Sites.at(level, npc.m_20183_());
        BlockPos from = npc.socialPos() != null ? npc.socialPos() : npc.m_20183_();
        // the nearest market zone if there is one, else the NPC's social spot (or its own position)
        List<BlockPos> markets = site != null ? site.zone("market") : List.of();
        BlockPos best = null;
        // Market positions whose y is Integer.MIN_VALUE are skipped.
        for (BlockPos m : markets) if (m.m_123342_() != Integer.MIN_VALUE && (best == null || m.m_123331_(from) < best.m_123331_(from))) best = m;
        BlockPos base = best != null ? best : from;
        // The edit slot is booked before the search. If none of the 16 candidate cells (radius 2
        // to 5, four directions) works, that slot is spent anyway.
        if (!editAllowed(level, npc.island())) return null;
        // search outward for a standable cell and place the chest facing back toward the base
        for (int r = 2; r <= 5; r++) for (var dir : Direction.Plane.HORIZONTAL) {
            BlockPos hint = base.m_5484_(dir, r);
            BlockPos cell = Spots.loaded(level, hint.m_123341_(), hint.m_123343_())
                    ? Spots.standable(level, hint.m_123341_(), hint.m_123342_(), hint.m_123343_(), 2, 2) : null;
            if (cell != null && !town.playerPlaced.contains(cell.m_121878_())) {
                BlockState chest = Blocks.f_50087_.m_49966_()
                        .m_61124_(ChestBlock.f_51478_, dir.m_122424_());
                level.m_7731_(cell, chest, 3);
                ledger.markNpcPlaced(npc.island(), cell, level.m_46467_());
                town.lostAndFound = cell;
                ledger.m_77762_();
                placeEffects(level, cell, chest);
                return cell;
            }
        }
        return null;
    }

    // --- effects ------------------------------------------------------------------------------------------------------

    /** One hammer strike in front of the NPC: a sound and a few block particles. */
    static void hammerEffects(ServerLevel level, TownsfolkEntity npc) {
        Vec3 front = npc.m_20182_()
                .m_82549_(npc.m_20154_().m_82542_(1.1, 0, 1.1)).m_82520_(0, npc.m_20206_() * 0.4, 0);
        level.m_6263_(null, front.f_82479_, front.f_82480_, front.f_82481_,
                SoundEvents.f_12634_, SoundSource.NEUTRAL, 0.5f, 0.8f + npc.m_217043_().m_188501_() * 0.3f);
        level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, Blocks.f_50705_.m_49966_()),
                front.f_82479_, front.f_82480_, front.f_82481_, 5, 0.25, 0.2, 0.25, 0.1);
    }

    /** One glow particle at the NPC's side, where a carried lantern would hang. */
    static void lanternGlow(ServerLevel level, TownsfolkEntity npc) {
        // offset to the side of the body, scaled with the NPC's size
        float yaw = npc.f_20883_ * ((float) Math.PI / 180F);
        // For example, scale 1.0 gives 0.45 blocks from the body's centre. The yaw is turned from
        // degrees to radians first.
        double side = 0.45 * npc.kind().scale();
        double x = npc.m_20185_() - Math.cos(yaw) * side, z = npc.m_20189_() - Math.sin(yaw) * side;
        level.m_8767_(ParticleTypes.f_175834_, x,
                npc.m_20186_() + npc.m_20206_() * 0.45, z, 1, 0.02, 0.02, 0.02, 0.0);
    }
}
