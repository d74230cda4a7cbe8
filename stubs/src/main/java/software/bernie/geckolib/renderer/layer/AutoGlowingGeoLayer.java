// Stand-in for software.bernie.geckolib.renderer.layer.AutoGlowingGeoLayer (written from the mod's calls): re-renders
// the model, fully lit, with the texture's "_glowmask" variant.
package software.bernie.geckolib.renderer.layer;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.renderer.GeoRenderer;

public class AutoGlowingGeoLayer<T extends GeoAnimatable> extends GeoRenderLayer<T> {
    public AutoGlowingGeoLayer(GeoRenderer<T> renderer) {
        super(renderer);
    }

    /** textures/entity/x.png -> textures/entity/x_glowmask.png */
    public ResourceLocation getGlowTexture(T animatable) {
        ResourceLocation base = getTextureResource(animatable);
        String path = base.m_135815_();
        int dot = path.lastIndexOf('.');
        String glow = dot < 0 ? path + "_glowmask" : path.substring(0, dot) + "_glowmask" + path.substring(dot);
        return new ResourceLocation(base.m_135827_(), glow);
    }

    @Override
    public void render(PoseStack poseStack, T animatable, BakedGeoModel bakedModel, RenderType renderType,
            MultiBufferSource bufferSource, VertexConsumer buffer, float partialTick, int packedLight,
            int packedOverlay) {
        // GeckoLib builds a separate emissive texture from the base texture and its glowmask file;
        // this stub instead hands the eyes render type the glowmask path directly.
        RenderType eyes = RenderType.m_110488_(getGlowTexture(animatable));
        getRenderer().reRender(bakedModel, poseStack, bufferSource, animatable, eyes, bufferSource.m_6299_(eyes),
                partialTick, 15728640, packedOverlay, 1, 1, 1, 1);
    }
}
