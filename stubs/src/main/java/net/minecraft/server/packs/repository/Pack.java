// Stand-in for net.minecraft.server.packs.repository.Pack (written from the mod's calls): a pack the player can
// turn on: its id, title, how to open its resources, its type, position and source.
package net.minecraft.server.packs.repository;

import java.util.function.Function;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;

public class Pack {
    private final String id;
    private final Component title;
    private final boolean required;
    private final Function<String, PathPackResources> resources;
    private final PackType type;
    private final Position position;
    private final PackSource source;

    private Pack(String id, Component title, boolean required, Function<String, PathPackResources> resources,
            PackType type, Position position, PackSource source) {
        this.id = id;
        this.title = title;
        this.required = required;
        this.resources = resources;
        this.type = type;
        this.position = position;
        this.source = source;
    }

    /** readMetaAndCreate: the pack, or null when it cannot be opened. */
    public static Pack m_245429_(String id, Component title, boolean required, Function<String, PathPackResources> resources,
            PackType type, Position position, PackSource source) {
        return resources.apply(id) == null ? null : new Pack(id, title, required, resources, type, position, source);
    }

    /** Where a pack goes in the list. */
    public enum Position { TOP, BOTTOM }
}
