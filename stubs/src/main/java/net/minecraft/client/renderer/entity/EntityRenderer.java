// Stand-in for net.minecraft.client.renderer.entity.EntityRenderer (written from the mod's calls): base of the entity
// renderers. Draws nothing, but runs the name-tag decision and keeps the last name tag it would have drawn.
package net.minecraft.client.renderer.entity;

import javax.annotation.Nullable;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher f_114476_; // entityRenderDispatcher
    protected float f_114477_; // shadowRadius
    /** Stand-in only: the name tag the last render call would have drawn (null: none). */
    @Nullable
    public Component lastNameTag;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.m_174022_();
    }

    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource buffer,
            int packedLight) { // render
        lastNameTag = null;
        if (m_6512_(entity)) {
            m_7649_(entity, entity.m_5446_(), poseStack, buffer, packedLight);
        }
    }

    public boolean m_6512_(T entity) { // shouldShowName
        return entity.m_8077_();
    }

    protected void m_7649_(T entity, Component name, PoseStack poseStack, MultiBufferSource buffer, int packedLight) { // renderNameTag
        // No distance check here; Minecraft skips tags farther than 64 blocks.
        lastNameTag = name;
    }
}
