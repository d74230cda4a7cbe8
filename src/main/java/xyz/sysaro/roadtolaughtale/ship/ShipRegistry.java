package xyz.sysaro.roadtolaughtale.ship;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Per-world record of player ships by {@code UUID}: type, owner, dimension, last known position and
 * when the ship sank. It survives unloads and restarts, so a ship can be found or called while its
 * entity is not loaded.
 */
public class ShipRegistry extends SavedData {
    /**
     * Name of the saved data; renaming it leaves earlier records behind.
     */
    private static final String NAME = "roadtolaughtale_ships";

    /** How long a sunk ship waits before it may be relaunched (5 minutes). */
    public static final long RELAUNCH_COOLDOWN = 6000L;

    private final Map<UUID, Entry> ships = new HashMap<>();

    public static ShipRegistry get(MinecraftServer server) {
        // Always read from server.m_129783_()'s storage, so there is one registry per server
        // whichever dimension a ship is in.
        return server.m_129783_().m_8895_().m_164861_(ShipRegistry::load, ShipRegistry::new, NAME);
    }

    @Nullable
    public Entry find(UUID ship) {
        return ships.get(ship);
    }

    /** Records a launched/docked ship as alive at its current spot. Sunk ships go through {@link #markSunk}. */
    public void track(ShipEntity ship) {
        // Sinking and NPC ships are never recorded here.
        if (ship.isSinking() || ship.isNpcShip()) return;
        Entry entry = ships.computeIfAbsent(ship.m_20148_(), Entry::new);
        entry.type = ship.getShipType().getId();
        entry.owner = ship.getOwnerId();
        entry.dimension = ship.m_9236_().m_46472_();
        entry.pos = ship.m_20183_();
        // Tracking resets the entry to afloat, which drops any cooldown still running.
        entry.sunkAt = -1L;
        m_77762_();
    }

    /** Records a sinking ship and starts its relaunch cooldown now. */
    public void markSunk(ShipEntity ship) {
        if (ship.isNpcShip()) return;
        Entry entry = ships.computeIfAbsent(ship.m_20148_(), Entry::new);
        entry.type = ship.getShipType().getId();
        entry.owner = ship.getOwnerId();
        entry.dimension = ship.m_9236_().m_46472_();
        entry.pos = ship.m_20183_();
        // Without a server, 0 is stored. That keeps isSunk true but dates the sinking to game time
        // 0.
        entry.sunkAt = ship.m_9236_().m_7654_() == null ? 0L : ship.m_9236_().m_7654_().m_129783_().m_46467_();
        m_77762_();
    }

    /** Ends a ship's sink cooldown early. */
    public void clearCooldown(UUID ship) {
        Entry entry = ships.get(ship);
        if (entry != null && entry.sunkAt >= 0) {
            // Set to 0, not -1: the ship stays sunk, but its sinking is dated to game time 0.
            entry.sunkAt = 0L;
            m_77762_();
        }
    }

    /** Forgets a ship. */
    public void remove(UUID ship) {
        // Marked dirty only when an entry was actually removed.
        if (ships.remove(ship) != null) m_77762_();
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Entry entry : ships.values()) {
            CompoundTag entryTag = new CompoundTag();
            entryTag.m_128362_("Ship", entry.ship);
            // Owner is left out when null; load reads its absence back as null.
            if (entry.owner != null) entryTag.m_128362_("Owner", entry.owner);
            entryTag.m_128359_("Type", entry.type);
            entryTag.m_128359_("Dimension", entry.dimension.m_135782_().toString());
            entryTag.m_128365_("Pos", NbtUtils.m_129224_(entry.pos));
            entryTag.m_128356_("SunkAt", entry.sunkAt);
            list.add(entryTag);
        }
        tag.m_128365_("Ships", list);
        return tag;
    }

    public static ShipRegistry load(CompoundTag tag) {
        ShipRegistry registry = new ShipRegistry();
        // Type 10 is the NBT compound tag, so only compound elements are read.
        ListTag list = tag.m_128437_("Ships", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entryTag = list.m_128728_(i);
            // Entries without a Ship UUID are skipped.
            if (!entryTag.m_128403_("Ship")) continue;
            Entry entry = new Entry(entryTag.m_128342_("Ship"));
            entry.owner = entryTag.m_128403_("Owner") ? entryTag.m_128342_("Owner") : null;
            entry.type = entryTag.m_128461_("Type");
            ResourceLocation dim = ResourceLocation.m_135820_(entryTag.m_128461_("Dimension"));
            // An unparseable dimension falls back to Level.f_46428_, the same as the Entry
            // default.
            entry.dimension = dim == null ? Level.f_46428_ : ResourceKey.m_135785_(Registries.f_256858_, dim);
            entry.pos = NbtUtils.m_129239_(entryTag.m_128469_("Pos"));
            entry.sunkAt = entryTag.m_128454_("SunkAt");
            registry.ships.put(entry.ship, entry);
        }
        return registry;
    }

    /** Mutable record of one ship, updated in place. */
    public static final class Entry {
        public final UUID ship;
        @Nullable public UUID owner;
        /**
         * These defaults hold until track or markSunk fills in an entry made by computeIfAbsent.
         */
        public String type = "";
        public ResourceKey<Level> dimension = Level.f_46428_;
        public BlockPos pos = BlockPos.f_121853_;
        /** Game time the ship sank, or -1 while it is afloat. */
        public long sunkAt = -1L;

        Entry(UUID ship) {
            this.ship = ship;
        }

        public boolean isSunk() {
            return sunkAt >= 0;
        }
    }
}
