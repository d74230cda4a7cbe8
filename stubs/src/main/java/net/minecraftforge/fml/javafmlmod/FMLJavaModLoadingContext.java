// Stand-in for net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext (written from the mod's calls): gives the
// mod being constructed its own mod event bus.
package net.minecraftforge.fml.javafmlmod;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.ModLoadingContext;

public class FMLJavaModLoadingContext {
    private static final Map<String, FMLJavaModLoadingContext> CONTEXTS = new LinkedHashMap<>();
    private final IEventBus modBus;

    private FMLJavaModLoadingContext(String modId) {
        this.modBus = new EventBus("mod:" + modId);
    }

    /** The context of the mod ModLoadingContext names as active. */
    public static FMLJavaModLoadingContext get() { return of(ModLoadingContext.get().getActiveNamespace()); }

    public static synchronized FMLJavaModLoadingContext of(String modId) {
        return CONTEXTS.computeIfAbsent(modId, FMLJavaModLoadingContext::new);
    }

    /** Every mod bus made so far, in mod order. */
    public static synchronized List<IEventBus> allModBuses() {
        List<IEventBus> buses = new ArrayList<>();
        CONTEXTS.values().forEach(c -> buses.add(c.modBus));
        return buses;
    }

    public IEventBus getModEventBus() { return modBus; }
}
