/*
 * Exposes keys for the inosky mod's Skypiea dimension and six of its structures, and answers
 * position queries against those structures on a ServerLevel. isLoaded caches whether the mod is
 * present. get, startAt, near and locate return null or false when it is absent or the structure
 * cannot be found in the registry. startAt and inside test one position through the level's
 * structure manager, near scans loaded chunks around a position, and locate asks the chunk
 * generator to search.
 */
package xyz.sysaro.roadtolaughtale.compat;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.fml.ModList;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;

/**
 * Passerelle vers Sky Island (modid inosky). Le mod est OPTIONNEL : elle
 * expose les structures qu'il ajoute et sa dimension Skypiea.
 */
public final class SkyIslandCompat {

    public static final String MOD_ID = "inosky";

    /**
     * Built only from constant strings, so the key exists whether or not the mod is loaded.
     */
    public static final ResourceKey<Level> SKYPIEA =
            ResourceKey.m_135785_(Registries.f_256858_, id("skypiea"));

    public static final ResourceKey<Structure> KNOCK_UP_STREAM = structure("knock_up_stream");
    public static final ResourceKey<Structure> HEAVEN_GATE = structure("heaven_gate");
    public static final ResourceKey<Structure> SHANDORA = structure("shandora");
    public static final ResourceKey<Structure> GIANT_JACK = structure("giant_jack");
    public static final ResourceKey<Structure> VILLAGE = structure("village");
    public static final ResourceKey<Structure> SHANDIA_CAMP = structure("shandia_camp");

    /**
     * Null until ModList is available; after that it holds the detection result.
     */
    private static volatile Boolean loaded;

    private SkyIslandCompat() {
    }

    private static ResourceLocation id(String path) {
        return new ResourceLocation(MOD_ID, path);
    }

    private static ResourceKey<Structure> structure(String path) {
        return ResourceKey.m_135785_(Registries.f_256944_, id(path));
    }

    public static boolean isLoaded() {
        Boolean known = loaded;
        if (known != null)
            return known;
        ModList mods = ModList.get();
        // Not cached when ModList is null, so detection runs again on the next call.
        if (mods == null)
            return false;
        known = mods.isLoaded(MOD_ID);
        loaded = known;
        // Logged when the result is first stored; later calls return at the cached check above.
        if (known)
            RoadToLaughTale.LOGGER
                    .info("Sky Island detecte : Skypiea vient de ce mod, l'addon ne genere pas la sienne.");
        return known;
    }

    /** Vrai dans la dimension Skypiea du mod. */
    public static boolean isSkypiea(Level level) {
        return level.m_46472_().equals(SKYPIEA);
    }

    /** La structure du mod si celui-ci est chargé et qu'elle est au registre. */
    public static @Nullable Structure get(ServerLevel level, ResourceKey<Structure> key) {
        if (!isLoaded())
            return null;
        var registry = level.m_9598_().m_6632_(Registries.f_256944_);
        // An empty registry Optional gives null; otherwise the registry's lookup by key decides.
        return registry.map(r -> r.m_6246_(key)).orElse(null);
    }

    /**
     * Le départ valide de la structure qui couvre cette position (ses pièces
     * si pieces, sinon sa boîte entière), null sinon ou si le chunk n'est pas chargé.
     */
    public static @Nullable StructureStart startAt(ServerLevel level, BlockPos pos,
            ResourceKey<Structure> key, boolean pieces) {
        Structure structure = get(level, key);
        // A position the level reports as not loaded returns null before any structure lookup.
        if (structure == null || !level.m_46805_(pos))
            return null;
        StructureStart start = pieces ? level.m_215010_().m_220524_(pos, structure)
                : level.m_215010_().m_220494_(pos, structure);
        // Only starts that pass the validity check are returned, so an invalid start counts as no
        // structure.
        return start != null && start.m_73603_() ? start : null;
    }

    public static boolean inside(ServerLevel level, BlockPos pos, ResourceKey<Structure> key,
            boolean pieces) {
        return startAt(level, pos, key, pieces) != null;
    }

    /** Vrai si une telle structure, dans les chunks chargés, est à moins de radius blocs (en X et Z). */
    public static boolean near(ServerLevel level, BlockPos pos, ResourceKey<Structure> key, int radius) {
        Structure structure = get(level, key);
        if (structure == null)
            return false;
        // The reach converts radius to chunks and adds one, to cover boxes starting in a
        // neighbouring chunk: radius 40 gives 40 >> 4 = 2, plus 1 = 3, which is a 7 by 7 chunk
        // square.
        int reach = (radius >> 4) + 1;
        int cx = pos.m_123341_() >> 4;
        int cz = pos.m_123343_() >> 4;
        for (int dx = -reach; dx <= reach; dx++) {
            for (int dz = -reach; dz <= reach; dz++) {
                // Chunks the level does not report as loaded are skipped, so structures there are
                // not seen.
                if (!level.m_7232_(cx + dx, cz + dz))
                    continue;
                for (var start : level.m_215010_().m_220477_(new ChunkPos(cx + dx, cz + dz),
                        s -> s == structure)) {
                    BoundingBox box = start.m_73601_();
                    if (!start.m_73603_())
                        continue;
                    // The box is grown by radius on X and Z only; Y is ignored, so a position far
                    // above or below the box still counts.
                    if (pos.m_123341_() >= box.m_162395_() - radius
                            && pos.m_123341_() <= box.m_162399_() + radius
                            && pos.m_123343_() >= box.m_162398_() - radius
                            && pos.m_123343_() <= box.m_162401_() + radius)
                        return true;
                }
            }
        }
        return false;
    }

    /** La structure de ce type la plus proche selon le générateur de chunks, dans radiusChunks chunks. */
    public static @Nullable BlockPos locate(ServerLevel level, BlockPos from,
            ResourceKey<Structure> key, int radiusChunks) {
        if (!isLoaded())
            return null;
        var registry = level.m_9598_().m_6632_(Registries.f_256944_).orElse(null);
        if (registry == null)
            return null;
        var holder = registry.m_203636_(key).orElse(null);
        if (holder == null)
            return null;
        try {
            var found = level.m_7726_().m_8481_().m_223037_(level,
                    HolderSet.m_205809_(holder), from, radiusChunks, false);
            // The first element of the returned pair is the found position.
            return found == null ? null : found.getFirst();
        } catch (RuntimeException e) {
            RoadToLaughTale.LOGGER.debug("Recherche de {} impossible.", key.m_135782_(), e);
            return null;
        }
    }
}
