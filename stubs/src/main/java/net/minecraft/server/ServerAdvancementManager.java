// Stand-in for net.minecraft.server.ServerAdvancementManager (written from the mod's calls): the advancements by id
// (the host fills it, e.g. from data/*/advancements/*.json).
package net.minecraft.server;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;

public class ServerAdvancementManager {
    private final Map<ResourceLocation, Advancement> advancements = new LinkedHashMap<>();

    @Nullable public Advancement m_136041_(ResourceLocation id) { return advancements.get(id); } // getAdvancement

    public void add(Advancement advancement) { advancements.put(advancement.m_138327_(), advancement); }
}
