// Stand-in for xyz.pixelatedw.mineminenomi.init.ModFactions (written from the add-on's calls).
package xyz.pixelatedw.mineminenomi.init;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;
import xyz.pixelatedw.mineminenomi.api.entities.charactercreator.Faction;

public class ModFactions {
    public static final ResourceKey<Registry<Faction>> KEY = ResourceKey.createRegistryKey(new ResourceLocation("mineminenomi", "factions"));
    public static final DeferredRegister<Faction> FACTIONS = DeferredRegister.create(KEY, "mineminenomi");
    public static final RegistryObject<Faction> PIRATE = FACTIONS.register("pirate", () -> new Faction("pirate"));
    public static final RegistryObject<Faction> MARINE = FACTIONS.register("marine", () -> new Faction("marine"));
    public static final RegistryObject<Faction> BANDIT = FACTIONS.register("bandit", () -> new Faction("bandit"));
}
