// Stand-in for net.minecraftforge.event.entity.SpawnPlacementRegisterEvent (written from the mod's calls): mods give
// entity types their natural-spawn placement rules, recorded in SpawnPlacements.
package net.minecraftforge.event.entity;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.SpawnPlacements;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.eventbus.api.Event;

public class SpawnPlacementRegisterEvent extends Event {
    public enum Operation { AND, OR, REPLACE }

    /** The rules given during this event, so AND / OR can combine with an earlier one. */
    private final Map<EntityType<?>, SpawnPlacements.SpawnPredicate<?>> given = new HashMap<>();

    public <T extends Entity> void register(EntityType<T> entityType, SpawnPlacements.Type placementType, Heightmap.Types heightmap,
                                            SpawnPlacements.SpawnPredicate<T> predicate, Operation operation) {
        @SuppressWarnings("unchecked") SpawnPlacements.SpawnPredicate<T> before = (SpawnPlacements.SpawnPredicate<T>) given.get(entityType);
        SpawnPlacements.SpawnPredicate<T> rule = predicate;
        if (before != null && operation == Operation.AND)
            rule = (type, level, reason, pos, random) -> before.m_217080_(type, level, reason, pos, random) && predicate.m_217080_(type, level, reason, pos, random);
        else if (before != null && operation == Operation.OR)
            rule = (type, level, reason, pos, random) -> before.m_217080_(type, level, reason, pos, random) || predicate.m_217080_(type, level, reason, pos, random);
        given.put(entityType, rule);
        SpawnPlacements.register(entityType, placementType, heightmap, rule);
    }
}
