/*
 * Registers the client-only renderer for the News Coo entity on the mod event bus, so a dedicated
 * server never loads this class.
 */
package xyz.sysaro.roadtolaughtale.news.client;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.news.NewsRegistry;

/**
 * Enregistrement du rendu du News Coo, cote client uniquement.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class NewsClient {

    private NewsClient() {}

    @SubscribeEvent
    public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // Skips registration when the entity type is absent from the registry, so get() below is
        // only reached once it exists.
        if (!NewsRegistry.NEWS_COO.isPresent()) return;
        event.registerEntityRenderer(NewsRegistry.NEWS_COO.get(), NewsCooRenderer::new);
    }
}
