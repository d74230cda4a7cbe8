/*
 * Registers the client's entity renderers, key mappings and HUD overlays when the mod bus fires
 * its registration events. Most mobs get an RTLGeoRenderer built on an RTLGeoModel, whose geo,
 * animation and texture paths all come from one name, plus a shadow radius and a glow flag.
 * Roger's crew instead resolve each resource from the entity's variant, and each ShipType gets its
 * own ShipRenderer.
 */
package xyz.sysaro.roadtolaughtale.client;

import net.minecraft.client.renderer.entity.ThrownItemRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.entities.RogerCrewEntity;
import xyz.sysaro.roadtolaughtale.init.RTLEntities;
import xyz.sysaro.roadtolaughtale.ship.ShipType;

/**
 * Listens on the mod bus rather than the game bus, and only on the physical client, because that
 * is where these registration events are fired.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class RTLClient {

	private RTLClient() {
	}

	@SubscribeEvent
	public static void onRegisterRenderers(EntityRenderersEvent.RegisterRenderers event) {
		// bosses get the glowing layer
		event.registerEntityRenderer(RTLEntities.GOL_D_ROGER.get(),
				ctx -> new RTLGeoRenderer<>(ctx, new RTLGeoModel<>("gol_d_roger"), 0.5f, true));
		event.registerEntityRenderer(RTLEntities.PONEGLYPH_GUARDIAN.get(),
				ctx -> new RTLGeoRenderer<>(ctx, new RTLGeoModel<>("poneglyph_guardian"), 0.6f, true));
		event.registerEntityRenderer(RTLEntities.CAPTAIN.get(), CaptainRenderer::new);
		// Roger's Crew: model, texture and animations come from the crew member's variant
		event.registerEntityRenderer(RTLEntities.ROGER_CREW.get(),
				ctx -> new RTLGeoRenderer<>(ctx,
						new RTLGeoModel<RogerCrewEntity>("crew_rayleigh",
								crew -> crew.getVariant().getTexture()) {
							// Both getters are overridden, so the paths built from the constructor
							// name are replaced and each render uses the resources of that crew
							// member's current variant.
							@Override
							public ResourceLocation getModelResource(RogerCrewEntity crew) {
								return crew.getVariant().getModel();
							}

							@Override
							public ResourceLocation getAnimationResource(RogerCrewEntity crew) {
								return crew.getVariant().getAnimations();
							}
						},
						0.45f));
		event.registerEntityRenderer(RTLEntities.FRANKY.get(),
				ctx -> new RTLGeoRenderer<>(ctx, new RTLGeoModel<>("franky"), 0.6f).withScale(1.25f));
		// The loop variable is a fresh, effectively final value on each pass, so each lambda keeps
		// its own ship type rather than the last one.
		for (ShipType type : ShipType.values()) {
			event.registerEntityRenderer(RTLEntities.SHIPS.get(type).get(),
					ctx -> new ShipRenderer(ctx, type));
		}
		// cannonballs: thrown-item renderer at ball-item scale
		event.registerEntityRenderer(RTLEntities.CANNONBALL.get(),
				ctx -> new ThrownItemRenderer<>(ctx, 1.6f, true));
		// The true argument draws the ball at full brightness, and both cannonball kinds share
		// these settings.
		event.registerEntityRenderer(RTLEntities.KAIROSEKI_CANNONBALL.get(),
				ctx -> new ThrownItemRenderer<>(ctx, 1.6f, true));
		event.registerEntityRenderer(RTLEntities.STORY_NPC.get(), StoryNpcRenderer::new);
		event.registerEntityRenderer(RTLEntities.CP9_AGENT.get(), Cp9Renderer::new);
		event.registerEntityRenderer(RTLEntities.SEA_KING.get(), SeaKingRenderer::new);
	}

	/**
	 * ShipClientEvents polls and drains these three mappings every client tick.
	 */
	@SubscribeEvent
	public static void onRegisterKeys(RegisterKeyMappingsEvent event) {
		event.register(ShipKeys.ANCHOR);
		event.register(ShipKeys.HOLD);
		event.register(ShipKeys.FIRE);
	}

	@SubscribeEvent
	public static void onRegisterOverlays(RegisterGuiOverlaysEvent event) {
		// Each HUD is drawn after the named vanilla layer, and so on top of it.
		event.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "ship_hud", ShipHud::render);
		event.registerAbove(VanillaGuiOverlay.CHAT_PANEL.id(), "story_hud", StoryHud::render);
	}
}
