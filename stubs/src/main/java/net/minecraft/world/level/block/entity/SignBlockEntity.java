// Stand-in for net.minecraft.world.level.block.entity.SignBlockEntity (written from the mod's calls).
package net.minecraft.world.level.block.entity;

public class SignBlockEntity extends net.minecraft.world.level.block.entity.BlockEntity {
}
