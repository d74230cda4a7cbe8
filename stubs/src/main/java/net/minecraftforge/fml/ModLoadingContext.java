// Stand-in for net.minecraftforge.fml.ModLoadingContext (written from the mod's calls): the mod being loaded, and the
// configs mods register (ModLoader loads them).
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.List;
import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.config.ModConfig;

public class ModLoadingContext {
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();
    private final List<ModConfig> configs = new ArrayList<>();
    private String activeNamespace = "minecraft";

    public static ModLoadingContext get() { return INSTANCE; }

    public String getActiveNamespace() { return activeNamespace; }

    /** Set by ModLoader while a mod is constructed. */
    public void setActiveNamespace(String modId) { activeNamespace = modId; }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec) {
        addConfig(new ModConfig(type, spec, activeNamespace));
    }

    public void registerConfig(ModConfig.Type type, ForgeConfigSpec spec, String fileName) {
        addConfig(new ModConfig(type, spec, activeNamespace, fileName));
    }

    private synchronized void addConfig(ModConfig config) {
        configs.add(config);
    }

    public synchronized List<ModConfig> getConfigs() { return new ArrayList<>(configs); }
}
