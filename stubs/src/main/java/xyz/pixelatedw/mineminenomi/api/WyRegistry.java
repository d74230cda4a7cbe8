// Stand-in for xyz.pixelatedw.mineminenomi.api.WyRegistry (written from the add-on's calls): Mine Mine no Mi's registries.
package xyz.pixelatedw.mineminenomi.api;

import java.util.function.Supplier;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.IForgeRegistry;
import net.minecraftforge.registries.RegistryManager;
import xyz.pixelatedw.mineminenomi.abilities.haki.BusoshokuHakiHardeningAbility;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityCore;
import xyz.pixelatedw.mineminenomi.api.quests.QuestId;

public class WyRegistry {
    public static class Keys {
        public static final ResourceKey<Registry<QuestId<?>>> QUESTS =
                ResourceKey.createRegistryKey(new ResourceLocation("mineminenomi", "quests"));
        public static final ResourceKey<Registry<AbilityCore<?>>> ABILITIES =
                ResourceKey.createRegistryKey(new ResourceLocation("mineminenomi", "abilities"));
    }

    public static final DeferredRegister<AbilityCore<?>> ABILITY_REGISTER = DeferredRegister.create(Keys.ABILITIES, "mineminenomi");
    public static final Supplier<IForgeRegistry<AbilityCore<?>>> ABILITIES = () -> RegistryManager.get(Keys.ABILITIES);

    static {
        BusoshokuHakiHardeningAbility.INSTANCE = ABILITY_REGISTER.register("busoshoku_haki_hardening", BusoshokuHakiHardeningAbility::core);
    }
}
