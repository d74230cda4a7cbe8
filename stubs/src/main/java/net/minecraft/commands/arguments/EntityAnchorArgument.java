// Stand-in for net.minecraft.commands.arguments.EntityAnchorArgument (written from the mod's calls).
package net.minecraft.commands.arguments;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class EntityAnchorArgument {
    /** Which point of an entity to look from or at: its feet or its eyes. */
    public enum Anchor {
        FEET, EYES;
    }
}
