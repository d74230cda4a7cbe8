// Stand-in for net.minecraftforge.event.AddReloadListenerEvent (written from the mod's calls): the server collects the
// data reload listeners of mods; whoever loads the data packs runs getListeners().
package net.minecraftforge.event;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraftforge.eventbus.api.Event;

public class AddReloadListenerEvent extends Event {
    private final List<SimpleJsonResourceReloadListener> listeners = new ArrayList<>();

    /**
     * Takes only JSON listeners, while Forge's accepts any PreparableReloadListener.
     */
    public void addListener(SimpleJsonResourceReloadListener listener) { listeners.add(listener); }

    public List<SimpleJsonResourceReloadListener> getListeners() { return listeners; }
}
