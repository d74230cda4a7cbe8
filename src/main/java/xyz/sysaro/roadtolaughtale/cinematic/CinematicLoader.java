/*
 * Keeps the current set of cinematic definitions and rebuilds it on every data reload. The
 * inherited reload listener hands apply one parsed JSON element per file. Each element is turned
 * back into text and parsed into a CinematicDef. The successful results replace the previous map
 * in a single assignment, and get and ids read from that map.
 */
package xyz.sysaro.roadtolaughtale.cinematic;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;

/**
 * Les cinematiques : un fichier JSON par sequence, sous
 * {@code data/<namespace>/cinematics/}.
 */
public final class CinematicLoader extends SimpleJsonResourceReloadListener {

    private static final Gson GSON = new GsonBuilder().create();

    static final CinematicLoader INSTANCE = new CinematicLoader();

    /**
     * Volatile, so a reader on another thread sees either the whole old map or the whole new one,
     * never a half-filled map; before the first reload it is empty and get returns null for every
     * id.
     */
    private volatile Map<ResourceLocation, CinematicDef> defs
            = Collections.emptyMap();

    private CinematicLoader() {
        super(GSON, "cinematics");
    }

    @Override
    protected void apply(Map<ResourceLocation, JsonElement> files,
            ResourceManager manager, ProfilerFiller profiler) {
        // A TreeMap keeps the ids sorted, so ids() lists them in a stable order from one reload to
        // the next.
        Map<ResourceLocation, CinematicDef> loaded = new TreeMap<>();
        files.forEach((id, element) -> {
            try {
                CinematicDef def = CinematicDef.parse(id, GSON.toJson(element));
                loaded.put(id, def);
            } catch (RuntimeException e) {
                // Un fichier mal calibre ne doit pas effacer les autres
                RoadToLaughTale.LOGGER.error("Cinematique {} invalide : {}", id,
                        e.getMessage());
            }
        });
        defs = Collections.unmodifiableMap(loaded);
        RoadToLaughTale.LOGGER.info("{} cinematique(s) chargee(s)", loaded.size());
    }

    @Nullable
    public static CinematicDef get(ResourceLocation id) {
        return INSTANCE.defs.get(id);
    }

    public static Collection<ResourceLocation> ids() {
        return INSTANCE.defs.keySet();
    }
}
