// Stand-in for xyz.pixelatedw.mineminenomi.init.ModEffects (written from the add-on's calls).
package xyz.pixelatedw.mineminenomi.init;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

public class ModEffects {
    public static final DeferredRegister<MobEffect> EFFECTS = DeferredRegister.create(
            ResourceKey.<MobEffect>createRegistryKey(new ResourceLocation("minecraft", "mob_effect")), "mineminenomi");
    public static final RegistryObject<MobEffect> UNCONSCIOUS = EFFECTS.register("unconscious", () -> new MobEffect(MobEffectCategory.HARMFUL, 0x2b2b2b));
}
