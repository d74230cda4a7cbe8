// Stand-in for net.minecraft.world.entity.animal.Parrot (written from the mod's calls).
package net.minecraft.world.entity.animal;

public class Parrot extends net.minecraft.world.entity.TamableAnimal {
}
