/*
 * Renders every captain through one GeckoLib renderer. The model path is read from each entity,
 * the renderer's size fields are rescaled every frame from shownScale, and preRender shows or
 * hides the sword bone. Two layers then re-render the same baked model. The armament layer
 * temporarily hides everything except the forearm bones, draws a dark tinted pass and restores the
 * bones. The glow layer redraws the model with a per-captain mask texture when that captain's id
 * is listed in GLOWING.
 */
package xyz.sysaro.roadtolaughtale.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;
import software.bernie.geckolib.cache.object.GeoBone;
import software.bernie.geckolib.renderer.GeoRenderer;
import software.bernie.geckolib.renderer.layer.GeoRenderLayer;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.entities.CaptainEntity;

/**
 * Shared renderer for the captain bosses. Model and texture come from the entity; the sword bone
 * is hidden while the captain's mood is 1.
 */
public class CaptainRenderer extends RTLGeoRenderer<CaptainEntity> {

  /** Captain roster IDs with authored glow masks (textures/entity/captain/<id>_glowmask.png). */
  private static final Set<String> GLOWING =
      Set.of(
          "akainu",
          "akainu_magma",
          "big_mom",
          "blackbeard",
          "eneru_amaru",
          "king",
          "king_pteranodon",
          "kizaru",
          "kizaru_light",
          "magellan_venom",
          "queen_brachio",
          "s_bear",
          "sengoku_buddha");

  /** Glow layer: re-renders the model with the skin's <id>_glowmask.png at a fixed bright light. */
  private static final class GlowLayer extends GeoRenderLayer<CaptainEntity> {
    GlowLayer(GeoRenderer<CaptainEntity> renderer) {
      super(renderer);
    }

    @Override
    public void render(
        PoseStack poseStack,
        CaptainEntity entity,
        BakedGeoModel model,
        RenderType renderType,
        MultiBufferSource bufferSource,
        VertexConsumer buffer,
        float partialTick,
        int packedLight,
        int packedOverlay) {
      ResourceLocation tex = entity.texture();
      String path = tex.m_135815_();
      // Takes the text after the last '/' and drops its last four characters, the extension. For
      // example, "textures/entity/captain/kizaru.png" gives "kizaru".
      String id = path.substring(path.lastIndexOf('/') + 1, path.length() - 4);
      if (!GLOWING.contains(id)) return;
      ResourceLocation mask = RoadToLaughTale.id("textures/entity/captain/" + id + "_glowmask.png");
      RenderType additive = RenderType.m_234338_(mask);
      // All four colour factors are 1, so the mask texture is drawn untinted.
      getRenderer()
          .reRender(
              model,
              poseStack,
              bufferSource,
              entity,
              additive,
              bufferSource.m_6299_(additive),
              partialTick,
              15728640,
              OverlayTexture.f_118083_,
              1f,
              1f,
              1f,
              1f);
    }
  }

  /** Armament coating: a dark translucent shell over the forearm bones, faded by the armament level. */
  private static final class ArmamentLayer extends GeoRenderLayer<CaptainEntity> {
    ArmamentLayer(GeoRenderer<CaptainEntity> renderer) {
      super(renderer);
    }

    @Override
    public void render(
        PoseStack poseStack,
        CaptainEntity entity,
        BakedGeoModel model,
        RenderType renderType,
        MultiBufferSource bufferSource,
        VertexConsumer buffer,
        float partialTick,
        int packedLight,
        int packedOverlay) {
      float armed = entity.armament(partialTick);
      // At zero strength the layer draws nothing and hides no bones.
      if (armed <= 0f) return;
      List<GeoBone> hidden = new ArrayList<>();
      for (GeoBone bone : model.topLevelBones()) {
        mask(bone, false, hidden);
      }
      RenderType shell = RenderType.m_110473_(getTextureResource(entity));
      // Example: armed 0.5 gives an alpha of 0.465 over the near-black purple tint.
      getRenderer()
          .reRender(
              model,
              poseStack,
              bufferSource,
              entity,
              shell,
              bufferSource.m_6299_(shell),
              partialTick,
              packedLight,
              OverlayTexture.f_118083_,
              0.1f,
              0.05f,
              0.16f,
              0.93f * armed);
      // Bone hidden flags live on the shared baked model, so without this restore any later render
      // of the model would show only the forearms. Only bones recorded by mask are reset, so bones
      // hidden beforehand stay hidden.
      for (GeoBone bone : hidden) {
        bone.setHidden(false);
        bone.setChildrenHidden(false);
      }
    }

    /** Hides every bone except forearm_ bones and their children, recording the bones it hid. */
    private static void mask(
        GeoBone bone,
        boolean staysExposed,
        List<GeoBone> hidden) {
      // Returning here also skips the whole subtree, so none of its descendants are touched or
      // recorded.
      if (bone.isHidden()) return; // bones already hidden are left alone
      boolean keep = staysExposed || bone.getName().startsWith("forearm_");
      if (!keep) {
        bone.setHidden(true);
        // Children are not hidden along with the parent. Each child is visited below and hidden on
        // its own unless it belongs to a kept forearm subtree.
        bone.setChildrenHidden(false);
        hidden.add(bone);
      }
      for (GeoBone child : bone.getChildBones()) {
        mask(child, keep, hidden);
      }
    }
  }

  public CaptainRenderer(EntityRendererProvider.Context ctx) {
    // The anonymous model keeps the texture lookup from CaptainEntity::texture but reads the
    // geometry path from the entity's model().
    super(
        ctx,
        new RTLGeoModel<CaptainEntity>(
            "captain", CaptainEntity::texture) {
          @Override
          public ResourceLocation getModelResource(CaptainEntity entity) {
            return entity.model();
          }
        },
        0.5f,
        false);
    addRenderLayer(new ArmamentLayer(this));
    addRenderLayer(new GlowLayer(this));
  }

  @Override
  public void m_7392_(CaptainEntity entity, float yaw, float partialTick, PoseStack ps, MultiBufferSource buffer, int light) {
    float scale = entity.shownScale(partialTick);
    scaleWidth = scale;
    scaleHeight = scale;
    // Scaled by the same factor as the model. For example, scale 2 sets it to 1.0.
    f_114477_ = 0.5f * scale;
    super.m_7392_(entity, yaw, partialTick, ps, buffer, light);
  }

  @Override
  public void preRender(PoseStack poseStack, CaptainEntity entity, BakedGeoModel model, MultiBufferSource bufferSource, VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
    // Runs on every render, including re-renders by the layers, so the sword reappears once the
    // mood changes.
    boolean bound = entity.mood() == CaptainEntity.CHAINED;
    model.getBone("sword").ifPresent(bone -> bone.setHidden(bound));
    super.preRender(poseStack, entity, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
  }
}
