// Stand-in for net.minecraft.world.item.CreativeModeTabs (written from the mod's calls).
package net.minecraft.world.item;

public class CreativeModeTabs {
}
