// Stand-in for net.minecraftforge.event.AddPackFindersEvent (written from the mod's calls): mods add pack sources of a
// pack type. A source is given a consumer to feed its packs to (RepositorySource's one method).
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.repository.Pack;
import net.minecraftforge.eventbus.api.Event;

public class AddPackFindersEvent extends Event {
    private final PackType packType;
    private final List<Consumer<Consumer<Pack>>> sources = new ArrayList<>();

    public AddPackFindersEvent(PackType packType) {
        this.packType = packType;
    }

    public PackType getPackType() { return packType; }

    /**
     * The source is only listed here, while Forge hands each source straight to the pack
     * repository.
     */
    public void addRepositorySource(Consumer<Consumer<Pack>> source) { sources.add(source); }
}
