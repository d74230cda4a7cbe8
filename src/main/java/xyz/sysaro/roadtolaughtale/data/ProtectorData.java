/*
 * Keeps a world-wide record of protector sites, keyed by dimension and block position, and saves
 * it as a list of compound tags. get fetches or creates the single instance, using load when
 * stored data exists and the constructor when none does. Callers query it by exact key (at), by
 * nearest site of one kind (near) or by horizontal radius (around), and change it through put and
 * remove, which both call the inherited save hook.
 */
package xyz.sysaro.roadtolaughtale.data;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;

import xyz.sysaro.roadtolaughtale.protectors.Protectors;

public class ProtectorData extends SavedData {
    private static final String ID = "roadtolaughtale_protectors";

    public enum Status {
        GUARDED,
        CLEARED,
        UNGUARDED
    }

    /**
     * One saved site, with a status and a long time value that is stored as-is.
     */
    public record Site(ResourceKey<Level> dimension, BlockPos pos, Protectors.Kind kind, int variant,
                       Status status, long time) {
        /**
         * Returns a copy with a new status and time that keeps dimension, pos, kind and variant,
         * so a put of the result replaces the original under the same key.
         */
        public Site with(Status status, long time) {
            return new Site(dimension, pos, kind, variant, status, time);
        }
    }

    /**
     * Holds at most one site per dimension and position, since both are folded into the string
     * key.
     */
    private final Map<String, Site> sites = new HashMap<>();

    public static ProtectorData get(final MinecraftServer server) {
        return server.m_129783_().m_8895_().m_164861_(ProtectorData::load, ProtectorData::new, ID);
    }

    /**
     * Joins the dimension id and the packed long form of the position, so the same block in two
     * dimensions gives two distinct keys.
     */
    private static String key(final ResourceKey<Level> dimension, final BlockPos pos) {
        return dimension.m_135782_() + "|" + pos.m_121878_();
    }

    @Nullable
    public Site near(final ResourceKey<Level> dimension, final BlockPos pos,
            final Protectors.Kind kind, final int radius) {
        Site best = null;
        // Distances are compared squared to avoid square roots; radius 10 gives a starting limit
        // of 100.
        double bestSq = (double) radius * radius;
        for (Site site : sites.values()) {
            // Sites of another kind or dimension, or more than 24 blocks away vertically, never
            // count, whatever their horizontal distance.
            if (site.kind() != kind || !site.dimension().equals(dimension)
                    || Math.abs(site.pos().m_123342_() - pos.m_123342_()) > 24) {
                continue;
            }
            final double dx = site.pos().m_123341_() - pos.m_123341_();
            final double dz = site.pos().m_123343_() - pos.m_123343_();
            final double distSq = dx * dx + dz * dz;
            // The comparison uses <=, so a site exactly on the radius is accepted: with radius 10,
            // a site at dx 6, dz 8 has distSq 100 and matches, and a later site at distSq 36 then
            // replaces it. Among equal distances, whichever comes last in HashMap order wins.
            if (distSq <= bestSq) {
                best = site;
                bestSq = distSq;
            }
        }
        return best;
    }

    @Nullable
    public Site at(final ResourceKey<Level> dimension, final BlockPos pos) {
        return sites.get(key(dimension, pos));
    }

    /**
     * Unlike near, every kind is included and height is ignored; only the dimension and horizontal
     * distance filter sites.
     */
    public List<Site> around(final ResourceKey<Level> dimension, final BlockPos pos, final double radius) {
        final List<Site> result = new ArrayList<>();
        for (Site site : sites.values()) {
            final double dx = site.pos().m_123341_() - pos.m_123341_();
            final double dz = site.pos().m_123343_() - pos.m_123343_();
            if (site.dimension().equals(dimension) && dx * dx + dz * dz <= radius * radius) {
                result.add(site);
            }
        }
        return result;
    }

    public Collection<Site> all() {
        // This is the map's live values view rather than a copy, so later put and remove calls
        // show through it.
        return sites.values();
    }

    public void put(final Site site) {
        sites.put(key(site.dimension(), site.pos()), site);
        m_77762_();
    }

    /**
     * Matching is by dimension and position only, so any site stored there is removed even if its
     * other fields differ; the save hook is called only when something was actually removed.
     */
    public void remove(final Site site) {
        if (sites.remove(key(site.dimension(), site.pos())) != null) m_77762_();
    }

    public static ProtectorData load(final CompoundTag nbt) {
        final ProtectorData data = new ProtectorData();
        // Tag type 10 selects compound entries; a missing or differently typed "Sites" list gives
        // an empty list and therefore no sites.
        final ListTag list = nbt.m_128437_("Sites", 10);
        for (int i = 0; i < list.size(); i++) {
            final CompoundTag tag = list.m_128728_(i);
            // A bad dimension id or a Kind or Status name that no longer exists throws here, and
            // only that entry is skipped.
            try {
                ResourceKey<Level> dimension = ResourceKey.m_135785_(
                        Registries.f_256858_,
                        new ResourceLocation(tag.m_128461_("Dimension"))
                );
                // Loading goes through put, so two stored entries with the same dimension and
                // position collapse into the last one read.
                data.put(new Site(
                        dimension,
                        BlockPos.m_122022_(tag.m_128454_("Pos")),
                        Protectors.Kind.valueOf(tag.m_128461_("Kind")),
                        tag.m_128451_("Variant"),
                        Status.valueOf(tag.m_128461_("Status")),
                        tag.m_128454_("Time")
                ));
            } catch (RuntimeException ignored) {
                // malformed entries are skipped
            }
        }
        data.m_77760_(false);
        return data;
    }

    /**
     * Writes each site with the same tag names that load reads, storing the position as its packed
     * long and enums by name.
     */
    public CompoundTag m_7176_(final CompoundTag nbt) {
        final ListTag list = new ListTag();
        for (Site site : sites.values()) {
            CompoundTag tag = new CompoundTag();
            tag.m_128359_("Dimension", site.dimension().m_135782_().toString());
            tag.m_128356_("Pos", site.pos().m_121878_());
            tag.m_128359_("Kind", site.kind().name());
            tag.m_128405_("Variant", site.variant());
            tag.m_128359_("Status", site.status().name());
            tag.m_128356_("Time", site.time());
            list.add(tag);
        }
        nbt.m_128365_("Sites", list);
        return nbt;
    }
}
