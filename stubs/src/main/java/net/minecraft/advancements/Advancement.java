// Stand-in for net.minecraft.advancements.Advancement (written from the mod's calls): an advancement's id and the
// names of its criteria (read from its data/<ns>/advancements/<path>.json by whoever loads them).
package net.minecraft.advancements;

import com.google.gson.JsonObject;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public class Advancement {
    private final ResourceLocation id;
    private final ResourceLocation parent;
    private final Set<String> criteria;

    public Advancement(ResourceLocation id, ResourceLocation parent, Set<String> criteria) {
        this.id = id;
        this.parent = parent;
        this.criteria = Collections.unmodifiableSet(new LinkedHashSet<>(criteria));
    }

    /** The advancement a JSON file describes ("parent" and the keys of "criteria" are read). */
    public static Advancement fromJson(ResourceLocation id, JsonObject json) {
        ResourceLocation parent = json.has("parent") ? new ResourceLocation(json.get("parent").getAsString()) : null;
        Set<String> criteria = json.has("criteria") ? json.getAsJsonObject("criteria").keySet() : Set.of();
        return new Advancement(id, parent, criteria);
    }

    public ResourceLocation m_138327_() { return id; } // getId
    public ResourceLocation getId() { return id; }
    public ResourceLocation parentId() { return parent; }
    public Set<String> criteria() { return criteria; }

    @Override public String toString() { return "Advancement[" + id + "]"; }
}
