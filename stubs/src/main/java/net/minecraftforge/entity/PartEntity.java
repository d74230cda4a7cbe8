// Stand-in for net.minecraftforge.entity.PartEntity (written from the mod's calls): one piece of a multipart entity,
// made in its parent's level with its parent's type.
package net.minecraftforge.entity;

import net.minecraft.world.entity.Entity;

public abstract class PartEntity<T extends Entity> extends Entity {
    private final T parent;

    public PartEntity(T parent) {
        super(parent.m_6095_(), parent.m_9236_());
        this.parent = parent;
    }

    public T getParent() { return parent; }
}
