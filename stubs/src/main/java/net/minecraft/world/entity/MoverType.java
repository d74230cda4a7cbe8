// Stand-in for net.minecraft.world.entity.MoverType (written from the mod's calls): what moves an entity in move().
package net.minecraft.world.entity;

public enum MoverType {
    SELF, PLAYER, PISTON, SHULKER_BOX, SHULKER
}
