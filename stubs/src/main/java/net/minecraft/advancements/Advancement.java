// Stand-in for net.minecraft.advancements.Advancement (written from the mod's calls): an advancement's id and the
// names of its criteria and its requirements (read from its data/<ns>/advancements/<path>.json by whoever loads them).
package net.minecraft.advancements;

import com.google.gson.JsonObject;
import com.google.gson.JsonElement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.resources.ResourceLocation;

public class Advancement {
    private final ResourceLocation id;
    private final ResourceLocation parent;
    private final Set<String> criteria;
    private final List<Set<String>> requirements;

    /** {@code requirements}: groups of criteria, one of each group needed (null: every criterion is its own group). */
    public Advancement(ResourceLocation id, ResourceLocation parent, Set<String> criteria, List<Set<String>> requirements) {
        this.id = id;
        this.parent = parent;
        this.criteria = Collections.unmodifiableSet(new LinkedHashSet<>(criteria));
        List<Set<String>> groups = new ArrayList<>();
        if (requirements != null) groups.addAll(requirements);
        else for (String c : this.criteria) groups.add(Set.of(c));
        this.requirements = Collections.unmodifiableList(groups);
    }

    /** The advancement a JSON file describes ("parent", the keys of "criteria" and "requirements" are read). */
    public static Advancement fromJson(ResourceLocation id, JsonObject json) {
        ResourceLocation parent = json.has("parent") ? new ResourceLocation(json.get("parent").getAsString()) : null;
        Set<String> criteria = json.has("criteria") ? json.getAsJsonObject("criteria").keySet() : Set.of();
        List<Set<String>> requirements = null;
        if (json.has("requirements")) {
            requirements = new ArrayList<>();
            for (JsonElement group : json.getAsJsonArray("requirements")) {
                Set<String> names = new LinkedHashSet<>();
                for (JsonElement name : group.getAsJsonArray()) names.add(name.getAsString());
                requirements.add(names);
            }
        }
        return new Advancement(id, parent, criteria, requirements);
    }

    public ResourceLocation m_138327_() { return id; } // getId
    public Set<String> criteria() { return criteria; }
    /** The requirement groups: done when each group has at least one granted criterion. */
    public List<Set<String>> requirements() { return requirements; }

    @Override public String toString() { return "Advancement[" + id + "]"; }
}
