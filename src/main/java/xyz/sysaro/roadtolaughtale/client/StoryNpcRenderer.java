/*
 * Renders story NPCs, taking model, texture, animations and size from each NPC's role. The name
 * tag appears when the client quest tracker marks the role as a story target, when the player is
 * looking at the NPC nearby, or when the base renderer would show it. Story targets show a bobbing
 * marker label instead of their name and give off a particle every 16 ticks. Before each draw,
 * three model bones are set hidden or shown.
 */
package xyz.sysaro.roadtolaughtale.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import software.bernie.geckolib.cache.object.BakedGeoModel;

import xyz.sysaro.roadtolaughtale.campaign.NpcRole;
import xyz.sysaro.roadtolaughtale.entities.StoryNpcEntity;
import xyz.sysaro.roadtolaughtale.life.client.ClientQuestTracker;

public class StoryNpcRenderer extends RTLGeoRenderer<StoryNpcEntity> {
    public StoryNpcRenderer(EntityRendererProvider.Context context) {
        // The texture comes from the lambda, while the model and animations come from the
        // overrides below, all chosen by role.
        super(context, new RTLGeoModel<>("npc_iceburg", npc -> npc.getRole().getTexture()) {
            @Override
            public ResourceLocation getModelResource(StoryNpcEntity npc) {
                return npc.getRole().getModel();
            }

            @Override
            public ResourceLocation getAnimationResource(StoryNpcEntity npc) {
                return npc.getRole().getAnimations();
            }
        }, 0.45F);
    }

    private static final Component STORY_MARKER = Component.m_237115_("roadtolaughtale.marker.story");

    @Override
    public boolean m_6512_(StoryNpcEntity entity) {
        // Any one of the three conditions is enough, and they are tested in this order.
        return ClientQuestTracker.isStoryTarget(entity.getRole()) || lookedAt(entity) || super.m_6512_(entity);
    }

    /**
     * True if the player's crosshair is on this NPC and it is within 16 blocks.
     */
    private static boolean lookedAt(StoryNpcEntity entity) {
        Minecraft mc = Minecraft.m_91087_();
        // The squared distance is compared with 16 squared (256), so no square root is needed.
        return mc.f_91076_ == entity && mc.f_91074_ != null
                && mc.f_91074_.m_20280_(entity) < 16.0D * 16.0D;
    }

    @Override
    public void m_7392_(StoryNpcEntity npc, float entityYaw, float partialTick, PoseStack poseStack,
                        MultiBufferSource buffer, int packedLight) {
        NpcRole role = npc.getRole();
        // The size fields are set on every call before drawing, because one renderer instance
        // draws every NPC and each NPC's role scale must replace the one left by the last NPC. The
        // 0.45 matches the value passed to the constructor.
        this.scaleWidth = role.getScale();
        this.scaleHeight = role.getScale();
        this.f_114477_ = 0.45F * role.getScale();
        super.m_7392_(npc, entityYaw, partialTick, poseStack, buffer, packedLight);

        // Only in a client-side level, on every 16th tick of the entity's age, and only for story
        // targets. It spawns one particle 0.35 above the head, jittered up to ±0.2 on x and z,
        // moving upward at 0.04.
        if (npc.m_9236_().f_46443_ && npc.f_19797_ % 16 == 0
                && ClientQuestTracker.isStoryTarget(role)) {
            npc.m_9236_().m_7106_(ParticleTypes.f_123748_,
                    npc.m_20185_() + (npc.m_217043_().m_188500_() - 0.5D) * 0.4D,
                    npc.m_20186_() + npc.m_20206_() + 0.35D,
                    npc.m_20189_() + (npc.m_217043_().m_188500_() - 0.5D) * 0.4D,
                    0.0D, 0.04D, 0.0D);
        }
    }

    @Override
    protected void m_7649_(StoryNpcEntity entity, Component name, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        if (ClientQuestTracker.isStoryTarget(entity.getRole())) {
            poseStack.m_85836_();
            // A sine wave of amplitude 0.12 moves the label up and down, smoothed by the partial
            // tick. The pose push and pop keep the offset from leaking into later drawing.
            float bob = (float) Math.sin((entity.f_19797_ + Minecraft.m_91087_().m_91296_()) * 0.18F) * 0.12F;
            poseStack.m_85837_(0, bob, 0);
            super.m_7649_(entity, STORY_MARKER, poseStack, buffer, packedLight);
            poseStack.m_85849_();
            return;
        }
        if (lookedAt(entity)) {
            // Looked-at NPCs show their role name in gold bold instead of the given name.
            super.m_7649_(entity, entity.getRole().getName().m_6881_() // Copy & set style
                    .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), poseStack, buffer, packedLight);
            return;
        }
        // Otherwise the name passed in by the caller is shown.
        super.m_7649_(entity, name, poseStack, buffer, packedLight);
    }

    @Override
    public void preRender(PoseStack poseStack, StoryNpcEntity npc, BakedGeoModel model, MultiBufferSource bufferSource,
                          VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay,
                          float red, float green, float blue, float alpha) {
        // All three bones are set explicitly on every render, so state from a previous render
        // cannot carry over. Bones missing from the model are skipped.
        model.getBone("mask").ifPresent(bone -> bone.setHidden(true));
        model.getBone("hattori").ifPresent(bone -> bone.setHidden(false));
        model.getBone("civil").ifPresent(bone -> bone.setHidden(false));
        super.preRender(poseStack, npc, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
    }
}
