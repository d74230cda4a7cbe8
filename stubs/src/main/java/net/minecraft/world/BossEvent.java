// Stand-in for net.minecraft.world.BossEvent (written from the mod's calls).
package net.minecraft.world;

public class BossEvent {
}
