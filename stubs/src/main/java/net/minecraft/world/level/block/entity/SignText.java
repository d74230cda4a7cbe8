// Stand-in for net.minecraft.world.level.block.entity.SignText (written from the mod's calls).
package net.minecraft.world.level.block.entity;

public class SignText {
}
