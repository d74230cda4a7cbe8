/*
 * Registers the townsfolk renderer on the client's mod event bus, binding the townsfolk entity
 * type to TownsfolkRenderer when renderers are registered.
 */
package xyz.sysaro.roadtolaughtale.life.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.life.LifeRegistry;

@Mod.EventBusSubscriber(modid = "roadtolaughtale", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class LifeClient {
	private LifeClient() {}

	@SubscribeEvent
	public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
		// Returns without registering unless the registry is ready and the townsfolk type is
		// present, so get() below runs only once that type exists.
		if (!LifeRegistry.ready() || !LifeRegistry.TOWNSFOLK.isPresent()) return;
		event.registerEntityRenderer(LifeRegistry.TOWNSFOLK.get(), TownsfolkRenderer::new);
	}
}
