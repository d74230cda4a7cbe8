/*
 * Renders GeckoLib mobs with a chosen shadow radius, an optional glowing layer fixed at
 * construction, and no topple when they die.
 */
package xyz.sysaro.roadtolaughtale.client;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Mob;

import software.bernie.geckolib.animatable.GeoEntity;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.renderer.GeoEntityRenderer;
import software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer;

/** GeckoLib mob renderer with its own shadow radius and an optional glowing layer. */
public class RTLGeoRenderer<T extends Mob & GeoEntity> extends GeoEntityRenderer<T> {

	public RTLGeoRenderer(EntityRendererProvider.Context context, GeoModel<T> model, float shadowRadius) {
		// This form leaves the glow off. The Franky and Roger's crew registrations use it.
		this(context, model, shadowRadius, false);
	}

	public RTLGeoRenderer(EntityRendererProvider.Context context, GeoModel<T> model, float shadowRadius,
			boolean glowing) {
		super(context, model);
		// Replaces the base renderer's shadow radius with the caller's value.
		this.f_114477_ = shadowRadius;
		if (glowing) {
			this.addRenderLayer(new AutoGlowingGeoLayer<>(this));
		}
	}

	// no tip-over rotation on death
	@Override
	protected float getDeathMaxRotation(T animatable) {
		// A zero maximum rotation keeps the body upright while it dies.
		return 0f;
	}
}
