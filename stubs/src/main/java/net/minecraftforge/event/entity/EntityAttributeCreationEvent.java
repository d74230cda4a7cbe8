// Stand-in for net.minecraftforge.event.entity.EntityAttributeCreationEvent (written from the mod's calls): mods give
// their living entity types their attribute sets, recorded in DefaultAttributes.
package net.minecraftforge.event.entity;

import java.util.HashSet;
import java.util.Set;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraftforge.eventbus.api.Event;

public class EntityAttributeCreationEvent extends Event {
    private final Set<EntityType<?>> given = new HashSet<>();

    public void put(EntityType<? extends LivingEntity> entity, AttributeSupplier map) {
        // This only rejects repeats within this event, while Forge's also rejects types that
        // DefaultAttributes already holds.
        if (!given.add(entity)) throw new IllegalStateException("Duplicate DefaultAttributes entry: " + entity);
        DefaultAttributes.put(entity, map);
    }
}
