/*
 * Draws the News Coo through Geckolib using NewsCooModel, which shows or hides held-item bones per
 * delivery.
 */
package xyz.sysaro.roadtolaughtale.news.client;

import net.minecraft.client.renderer.entity.EntityRendererProvider;

import software.bernie.geckolib.renderer.GeoEntityRenderer;

import xyz.sysaro.roadtolaughtale.news.NewsCooEntity;

public class NewsCooRenderer extends GeoEntityRenderer<NewsCooEntity> {

    public NewsCooRenderer(EntityRendererProvider.Context context) {
        super(context, new NewsCooModel());
        this.f_114477_ = 0.3F;
        // Scales the whole model to 80 percent of its authored size.
        this.withScale(0.8F);
    }

}
