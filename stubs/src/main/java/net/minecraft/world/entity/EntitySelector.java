// Stand-in for net.minecraft.world.entity.EntitySelector (written from the mod's calls).
package net.minecraft.world.entity;

public class EntitySelector {
}
