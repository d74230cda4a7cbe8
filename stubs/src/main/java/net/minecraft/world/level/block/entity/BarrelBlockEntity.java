// Stand-in for net.minecraft.world.level.block.entity.BarrelBlockEntity (new: the barrel kept by the BARREL block, 27 slots, opened as a chest menu).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.level.block.state.BlockState;

public class BarrelBlockEntity extends RandomizableContainerBlockEntity implements MenuProvider {
    public BarrelBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.BARREL, pos, state, 27);
    }

    @Override public Component m_5446_() { return Component.translatableWithFallback("container.barrel", "Barrel"); } // getDisplayName

    /**
     * Unlike the game's barrel, there is no lock or spectator check, viewer count, sound or OPEN
     * state here.
     */
    @Override public AbstractContainerMenu m_7208_(int id, Inventory inventory, Player player) { // createMenu: loot first
        unpackLootTable(player);
        return ChestMenu.m_39237_(id, inventory, this);
    }
}
