// Stand-in for net.minecraftforge.event.entity.player.ItemFishedEvent (written from the mod's calls): a player reeled
// in loot; handlers may add to the drops, canceling drops nothing.
package net.minecraftforge.event.entity.player;

import java.util.List;
import net.minecraft.world.entity.projectile.FishingHook;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class ItemFishedEvent extends PlayerEvent {
    private final List<ItemStack> stacks;
    private final FishingHook hook;
    /**
     * Has no accessors here, while Forge lets handlers read the rod damage and raise it.
     */
    private int rodDamage;

    public ItemFishedEvent(List<ItemStack> stacks, int rodDamage, FishingHook hook) {
        super(hook.m_37168_()); // getPlayerOwner
        this.stacks = stacks;
        this.rodDamage = rodDamage;
        this.hook = hook;
    }

    public List<ItemStack> getDrops() { return stacks; }
}
