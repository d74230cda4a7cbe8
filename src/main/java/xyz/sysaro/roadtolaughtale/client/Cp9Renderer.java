/*
 * Picks each agent's resources per entity, resizes the renderer from the agent's renderScale
 * before delegating, and sets three bones in preRender from isMasked.
 */
package xyz.sysaro.roadtolaughtale.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.entities.Cp9Entity;

/**
 * Shared renderer for the CP9 agents: model, animation and texture paths are all taken from the
 * agent's model name.
 */
public class Cp9Renderer extends RTLGeoRenderer<Cp9Entity> {

  public Cp9Renderer(EntityRendererProvider.Context ctx) {
    // Example: modelName "lucci" resolves to textures/entity/lucci.png, geo/lucci.geo.json and
    // animations/lucci.animation.json.
    super(ctx, new RTLGeoModel<Cp9Entity>(
        "npc_lucci", agent -> RoadToLaughTale.id("textures/entity/" + agent.modelName() + ".png")) {
      @Override
      public ResourceLocation getModelResource(Cp9Entity agent) {
        return RoadToLaughTale.id("geo/" + agent.modelName() + ".geo.json");
      }

      @Override
      public ResourceLocation getAnimationResource(Cp9Entity agent) {
        return RoadToLaughTale.id("animations/" + agent.modelName() + ".animation.json");
      }
    }, 0.45f);
  }

  @Override
  public void m_7392_(Cp9Entity agent, float entityYaw, float partialTick,
      PoseStack ps, MultiBufferSource buffer, int light) {
    float scale = agent.renderScale();
    scaleWidth = scale;
    scaleHeight = scale;
    // Scaled together with the model. For example, scale 2 sets it to 0.9.
    f_114477_ = 0.45f * scale;
    super.m_7392_(agent, entityYaw, partialTick, ps, buffer, light);
  }

  @Override
  public void preRender(PoseStack ps, Cp9Entity agent, BakedGeoModel model, MultiBufferSource src,
                        VertexConsumer buf, boolean isReRender, float partialTick, int light, int overlay,
                        float red, float green, float blue, float alpha) {
    // Masked agents show the mask bone and hide the hattori and civil bones.
    boolean mask = agent.isMasked();
    // Visibility is set in both directions every render, so switching isMasked takes effect on the
    // next frame. A model without one of these bones simply skips it.
    model.getBone("mask").ifPresent(bone -> bone.setHidden(!mask));
    model.getBone("hattori").ifPresent(bone -> bone.setHidden(mask));
    model.getBone("civil").ifPresent(bone -> bone.setHidden(mask));
    super.preRender(ps, agent, model, src, buf, isReRender, partialTick, light, overlay, red, green, blue, alpha);
  }
}
