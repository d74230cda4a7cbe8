// Stand-in for Mine Mine no Mi's Busoshoku Haki hardening ability (written from the add-on's calls).
package xyz.pixelatedw.mineminenomi.abilities.haki;

import net.minecraftforge.registries.RegistryObject;
import xyz.pixelatedw.mineminenomi.api.abilities.AbilityCore;
import xyz.pixelatedw.mineminenomi.api.abilities.IAbility;

public class BusoshokuHakiHardeningAbility implements IAbility {
    public static RegistryObject<AbilityCore<BusoshokuHakiHardeningAbility>> INSTANCE;

    public static AbilityCore<BusoshokuHakiHardeningAbility> core() {
        return new AbilityCore<>(c -> new BusoshokuHakiHardeningAbility(c));
    }

    private final AbilityCore<?> core;

    public BusoshokuHakiHardeningAbility(AbilityCore<?> core) {
        this.core = core;
    }

    @Override
    public AbilityCore<?> getCore() {
        return core;
    }
}
