/*
 * Keeps the town ledger in step with block breaks, block placements and explosions inside
 * inhabited sites. Player breaks record repairable damage and mark the spot player-broken;
 * breaking an NPC-placed block is cancelled and redone here without drops. Player placements are
 * marked player-placed so building steps keep out of those spots. Explosions record at most 256
 * blocks. For an explosion whose class is not Explosion itself, each record is queued in PENDING
 * and written at the end of the next server tick, and only if the block has changed by then.
 */
package xyz.sysaro.roadtolaughtale.life;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.BushBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.util.BlockSnapshot;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Server-side block break, place and explosion hooks that feed the town ledger.
 *
 * Handlers run at EventPriority.LOW and ignore events that are already cancelled.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class TownEvents {
    private TownEvents() {}

    @Nullable
    private static Site site(Level level, BlockPos pos) {
        // Returns null unless the registry is ready, the level is a ServerLevel and Sites reports
        // it inhabited; only then is the position matched to a site.
        if (!LifeRegistry.ready() || !(level instanceof ServerLevel sl) || !Sites.inhabited(level)) return null;
        return Sites.at(sl, pos);
    }

    // ---- repairs ------------------------------------------------------------

    @Nullable
    private static CompoundTag nbt(Level level, BlockPos pos) {
        BlockEntity be = level.m_7702_(pos);
        if (be == null) return null;
        // The four item keys are removed before the tag is stored; removing a key that is absent
        // changes nothing.
        CompoundTag tag = be.m_187482_();
        // Held items are not part of the saved block data.
        tag.m_128473_("Items");
        tag.m_128473_("Item");
        tag.m_128473_("RecordItem");
        tag.m_128473_("Book");
        return tag;
    }

    /** Worth recording: not air, replaceable, crops, fluids or plants. */
    private static boolean worth(BlockState state) {
        return !state.m_60795_()
                && !state.m_247087_()
                && !(state.m_60734_() instanceof CropBlock)
                && !(state.m_60734_() instanceof LiquidBlock)
                && !(state.m_60734_() instanceof BushBlock);
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.isCanceled()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Player player = event.getPlayer();
        BlockPos pos = event.getPos();
        Site site = site(level, pos);
        // Ignored outside a site, when there is no player, or when the player passes either the
        // m_7500_ or the m_5833_ check.
        if (site == null || player == null || player.m_7500_() || player.m_5833_()) return;

        TownLedger ledger = TownLedger.get(level);
        BlockState state = event.getState();
        boolean npcPlaced = ledger.isNpcPlaced(site.id, pos);

        // Damage is recorded only when repairs are on and the block is worth recording; NPC-placed
        // blocks are handled below whatever the config says.
        if (LifeConfig.repairs() && worth(state)) {
            long now = level.m_46467_();
            // Block-entity data is read while the block is still present, because the break event
            // fires before removal.
            ledger.recordDamage(site.id, pos, state, nbt(level, pos), now);
            ledger.markPlayerBroken(site.id, pos);
            // Two-block blocks: record the other half too.
            BlockPos other = TownJobs.partner(pos, state);
            if (other != null) {
                BlockState os = level.m_8055_(other);
                // The partner is recorded only if it is the same block as the broken one. Unlike
                // the broken spot, it is not marked player-broken.
                if (os.m_60734_() == state.m_60734_()) {
                    ledger.recordDamage(site.id, other, os, nbt(level, other), now);
                }
            }
        }
        if (npcPlaced) {
            // NPC-placed blocks break without drops; container contents spill instead.
            event.setCanceled(true);
            ledger.forgetNpcPlaced(site.id, pos);
            // Container contents are dropped before the block is removed.
            if (level.m_7702_(pos) instanceof Container c) Containers.m_19002_(level, pos, c);
            // The other half goes too.
            BlockPos other = TownJobs.partner(pos, state);
            if (other != null && level.m_8055_(other).m_60734_() == state.m_60734_()) {
                // The partner is removed directly and forgotten, so no half is left behind.
                level.m_7731_(other, Blocks.f_50016_.m_49966_(), 18);
                ledger.forgetNpcPlaced(site.id, other);
            }
            // With the event cancelled, the block is destroyed here instead, after the spill and
            // the partner removal.
            level.m_46953_(pos, false, player);
        }
    }

    /**
     * Filled by onExplosion and emptied by onServerTick.
     */
    private static final List<Pending> PENDING = new ArrayList<>();

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onPlace(BlockEvent.EntityPlaceEvent event) {
        if (event.isCanceled()) return;
        if (!(event.getEntity() instanceof Player player) || player.m_7500_()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Site site = site(level, event.getPos());
        if (site == null) return;
        TownLedger ledger = TownLedger.get(level);
        // Multi-block placements skip TownWorks.onPlayerPlaced and only mark each replaced
        // position.
        if (event instanceof BlockEvent.EntityMultiPlaceEvent multi) {
            // Multi-block placements mark every replaced position.
            for (BlockSnapshot snap : multi.getReplacedBlockSnapshots()) {
                ledger.markPlayerPlaced(site.id, snap.getPos());
            }
        } else {
            if (player instanceof ServerPlayer sp) {
                // TownWorks sees the placement before the spot is marked player-placed.
                TownWorks.onPlayerPlaced(sp, site, ledger, event.getPos(), event.getPlacedBlock());
            }
            ledger.markPlayerPlaced(site.id, event.getPos());
        }
    }

    // ---- deferred explosion damage ------------------------------------------

    /**
     * A block hit by a non-vanilla explosion, recorded on the next server tick
     * if it is actually gone by then.
     */
    private record Pending(ServerLevel level, String site, BlockPos pos, BlockState state, @Nullable CompoundTag nbt) {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase empties the queue, and only when something is waiting.
        if (event.phase != TickEvent.Phase.END || PENDING.isEmpty()) return;
        // The queue is copied and then cleared, so each entry is handled exactly once.
        List<Pending> batch = new ArrayList<>(PENDING);
        PENDING.clear();
        for (Pending pending : batch) {
            // Entries whose position fails the m_46749_ check, or that still hold the same block,
            // are dropped without a record; a different block in that spot still counts as damage.
            if (!pending.level.m_46749_(pending.pos)
                    || pending.level.m_8055_(pending.pos).m_60734_() == pending.state.m_60734_()) {
                continue;
            }
            // Stamped with the time of this tick, not the time of the explosion.
            TownLedger.get(pending.level).recordDamage(pending.site, pending.pos, pending.state,
                    pending.nbt, pending.level.m_46467_());
        }
    }

    // ---- explosions ---------------------------------------------------------

    /** Most blocks recorded per explosion. */
    private static final int EXPLOSION_CAP = 256;

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onExplosion(ExplosionEvent.Detonate event) {
        // The whole handler depends on the repairs setting, including the raid protection below.
        if (!(event.getLevel() instanceof ServerLevel level) || !LifeConfig.repairs()) return;
        List<BlockPos> affected = event.getAffectedBlocks();
        if (affected.isEmpty()) return;
        Site site = null;
        // The first affected position inside a site picks the site for the whole explosion;
        // positions outside it are skipped later by the contains check.
        for (BlockPos p : affected) {
            site = site(level, p);
            if (site != null) break;
        }
        if (site == null) return;
        if (TownRaids.active(site.id)) {
            // During a raid explosions break no blocks in the town.
            affected.clear();
            return;
        }
        TownLedger ledger = TownLedger.get(level);
        long now = level.m_46467_();
        int recorded = 0;
        // Exact class comparison: any subclass of Explosion takes the deferred path.
        boolean vanilla = event.getExplosion().getClass() == Explosion.class;
        Iterator<BlockPos> it = affected.iterator();
        // The cap counts both deferred and immediate records; positions past it stay in the list,
        // still explode and are never recorded.
        while (it.hasNext() && recorded < EXPLOSION_CAP) {
            BlockPos pos = it.next();
            if (!site.contains(pos.m_123341_(), pos.m_123343_())) continue;
            BlockState state = level.m_8055_(pos);
            if (!worth(state)) continue;
            if (!vanilla) {
                // Non-vanilla explosion: record on the next tick, once the block is removed.
                PENDING.add(new Pending(level, site.id, pos.m_7949_(), state, nbt(level, pos)));
                recorded++;
                continue;
            }
            // Vanilla explosions are recorded immediately, at this tick's time.
            ledger.recordDamage(site.id, pos, state, nbt(level, pos), now);
            recorded++;
            // Taking the position out of the affected list means the explosion itself no longer
            // breaks it, so it drops nothing; blocks with a block entity stay in the list.
            if (ledger.isNpcPlaced(site.id, pos) && level.m_7702_(pos) == null) {
                // NPC-placed blocks without a block entity are removed outright and forgotten.
                it.remove();
                ledger.forgetNpcPlaced(site.id, pos);
                level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
            }
        }
    }
}
