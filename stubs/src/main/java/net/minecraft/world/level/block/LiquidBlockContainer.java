// Stand-in for net.minecraft.world.level.block.LiquidBlockContainer (written from the mod's calls).
package net.minecraft.world.level.block;

public interface LiquidBlockContainer {
}
