// Stand-in for net.minecraft.world.entity.vehicle.Boat (written from the mod's calls).
package net.minecraft.world.entity.vehicle;

public class Boat extends net.minecraft.world.entity.Entity {
}
