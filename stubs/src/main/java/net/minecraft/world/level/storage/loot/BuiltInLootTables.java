// Stand-in for net.minecraft.world.level.storage.loot.BuiltInLootTables (written from the mod's calls).
package net.minecraft.world.level.storage.loot;

public class BuiltInLootTables {
}
