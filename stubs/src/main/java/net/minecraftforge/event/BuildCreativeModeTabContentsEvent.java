// Stand-in for net.minecraftforge.event.BuildCreativeModeTabContentsEvent (written from the mod's calls): mods add
// items to a creative tab, named by its key.
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.level.ItemLike;
import net.minecraftforge.eventbus.api.Event;

/**
 * Entries are bare items, without Forge's stacks and tab visibility, and the stored tab has no
 * getTab getter.
 */
public class BuildCreativeModeTabContentsEvent extends Event {
    private final CreativeModeTab tab;
    private final ResourceKey<CreativeModeTab> tabKey;
    private final List<ItemLike> entries = new ArrayList<>();

    public BuildCreativeModeTabContentsEvent(CreativeModeTab tab, ResourceKey<CreativeModeTab> tabKey) {
        this.tab = tab;
        this.tabKey = tabKey;
    }

    public ResourceKey<CreativeModeTab> getTabKey() { return tabKey; }
    public void accept(ItemLike item) { entries.add(item); }
    public void accept(Supplier<? extends ItemLike> item) { entries.add(item.get()); }
    public List<ItemLike> getEntries() { return entries; }
}
