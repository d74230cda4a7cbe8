// Stand-in for net.minecraft.world.level.GameRules (written from the mod's calls).
package net.minecraft.world.level;

public class GameRules {
}
