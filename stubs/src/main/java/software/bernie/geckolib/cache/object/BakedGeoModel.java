// Stand-in for software.bernie.geckolib.cache.object.BakedGeoModel (written from the mod's calls): the bone tree of a
// .geo.json model, read from the classpath (assets/<namespace>/<path>); empty when the file is absent.
package software.bernie.geckolib.cache.object;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.resources.ResourceLocation;

/**
 * Unlike GeckoLib, which bakes models with cubes and pivots through its own cache, this stub keeps
 * only each bone's name, parent and rotation, negating the first two angles before converting to
 * radians. A bone whose parent never appears, or whose parent chain loops, is dropped, because the
 * placing loop stops once a pass places nothing.
 */
public class BakedGeoModel {
    private final List<GeoBone> topLevelBones;

    public BakedGeoModel(List<GeoBone> topLevelBones) {
        this.topLevelBones = topLevelBones;
    }

    public List<GeoBone> topLevelBones() {
        return topLevelBones;
    }

    public Optional<GeoBone> getBone(String name) {
        for (GeoBone bone : topLevelBones) {
            Optional<GeoBone> found = find(bone, name);
            if (found.isPresent()) return found;
        }
        return Optional.empty();
    }

    private static Optional<GeoBone> find(GeoBone bone, String name) {
        if (bone.getName().equals(name)) return Optional.of(bone);
        for (GeoBone child : bone.getChildBones()) {
            Optional<GeoBone> found = find(child, name);
            if (found.isPresent()) return found;
        }
        return Optional.empty();
    }

    /** Reads the bones (name, parent, rotation) of a Bedrock geometry file; an empty model if it cannot be read. */
    public static BakedGeoModel load(ResourceLocation location) {
        String path = "assets/" + location.m_135827_() + "/" + location.m_135815_();
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) loader = BakedGeoModel.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(path)) {
            if (in == null) return new BakedGeoModel(List.of());
            JsonObject root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray geometry = root.getAsJsonArray("minecraft:geometry");
            if (geometry == null || geometry.isEmpty()) return new BakedGeoModel(List.of());
            JsonArray bones = geometry.get(0).getAsJsonObject().getAsJsonArray("bones");
            Map<String, GeoBone> byName = new HashMap<>();
            List<GeoBone> top = new ArrayList<>();
            List<JsonObject> pending = new ArrayList<>();
            if (bones != null) for (JsonElement e : bones) pending.add(e.getAsJsonObject());
            // parents may be listed after their children: place bones whose parent is known until none move
            boolean progress = true;
            while (!pending.isEmpty() && progress) {
                progress = false;
                for (var it = pending.iterator(); it.hasNext(); ) {
                    JsonObject b = it.next();
                    String parentName = b.has("parent") ? b.get("parent").getAsString() : null;
                    GeoBone parent = parentName == null ? null : byName.get(parentName);
                    if (parentName != null && parent == null) continue;
                    float[] rot = new float[3];
                    if (b.has("rotation")) {
                        JsonArray r = b.getAsJsonArray("rotation");
                        rot[0] = (float) Math.toRadians(-r.get(0).getAsFloat());
                        rot[1] = (float) Math.toRadians(-r.get(1).getAsFloat());
                        rot[2] = (float) Math.toRadians(r.get(2).getAsFloat());
                    }
                    GeoBone bone = new GeoBone(parent, b.get("name").getAsString(), rot[0], rot[1], rot[2]);
                    byName.put(bone.getName(), bone);
                    if (parent == null) top.add(bone);
                    it.remove();
                    progress = true;
                }
            }
            return new BakedGeoModel(top);
        } catch (Exception unreadable) {
            return new BakedGeoModel(List.of());
        }
    }
}
