// Stand-in for net.minecraft.world.MenuProvider (written from the mod's calls): makes a menu for a player.
package net.minecraft.world;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;

/**
 * Unlike Minecraft's MenuProvider, this does not extend MenuConstructor, so a provider can't be
 * passed where a MenuConstructor is wanted.
 */
public interface MenuProvider {
    Component m_5446_(); // getDisplayName
    AbstractContainerMenu m_7208_(int containerId, Inventory inventory, Player player); // createMenu
}
