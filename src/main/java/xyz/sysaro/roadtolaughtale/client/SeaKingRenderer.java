package xyz.sysaro.roadtolaughtale.client;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import xyz.sysaro.roadtolaughtale.entities.SeaKingEntity;

/** Sea King renderer with a large shadow and the glowing layer. */
public class SeaKingRenderer extends RTLGeoRenderer<SeaKingEntity> {
	public SeaKingRenderer(EntityRendererProvider.Context context) {
		// A shadow radius of 2.4 is four times the guardian's 0.6.
		super(context, new RTLGeoModel<>("sea_king"), 2.4f, true);
	}
}
