// Stand-in for net.minecraft.world.entity.Display (written from the mod's calls).
package net.minecraft.world.entity;

public class Display extends net.minecraft.world.entity.Entity {
}
