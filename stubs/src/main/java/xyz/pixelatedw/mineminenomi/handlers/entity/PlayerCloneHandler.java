// Stand-in for Mine Mine no Mi's copy of a player's data on respawn (the base mod's PlayerEvent.Clone handling, which
// the add-on does not call): the new player gets the stats, haki, devil fruit and quest log of the one who died, as
// the base mod keeps its player capabilities through death. Runs first, so the add-on's own Clone handlers see them.
package xyz.pixelatedw.mineminenomi.handlers.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "mineminenomi")
public class PlayerCloneHandler {
    @SubscribeEvent(priority = EventPriority.HIGHEST)
    public static void onClone(PlayerEvent.Clone event) {
        CompoundTag from = event.getOriginal().getPersistentData(), to = event.getEntity().getPersistentData();
        for (String key : from.getAllKeys()) if (key.startsWith("mineminenomi:")) to.put(key, from.get(key).copy());
    }
}
