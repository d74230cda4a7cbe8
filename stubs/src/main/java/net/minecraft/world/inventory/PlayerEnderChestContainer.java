// Stand-in for net.minecraft.world.inventory.PlayerEnderChestContainer (written from the mod's calls): 27 slots per player.
package net.minecraft.world.inventory;

import net.minecraft.world.level.block.entity.BlockEntity;

public class PlayerEnderChestContainer extends net.minecraft.world.SimpleContainer {
    private BlockEntity activeChest;

    public PlayerEnderChestContainer() { super(27); }

    public void m_40105_(BlockEntity chest) { this.activeChest = chest; } // setActiveChest
}
