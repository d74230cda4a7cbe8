package xyz.sysaro.roadtolaughtale.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.level.block.RenderShape;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;
import net.minecraftforge.client.model.data.ModelData;

import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.renderer.GeoEntityRenderer;

import xyz.sysaro.roadtolaughtale.ship.ShipDecor;
import xyz.sysaro.roadtolaughtale.ship.ShipEntity;
import xyz.sysaro.roadtolaughtale.ship.ShipType;

/**
 * One renderer per ship type. The type is fixed at construction and supplies the model scale,
 * draft and decor slots.
 */
public class ShipRenderer extends GeoEntityRenderer<ShipEntity> {
    private final ShipType type;

    public ShipRenderer(EntityRendererProvider.Context context, ShipType type) {
        super(context, new Model(type));
        this.type = type;
        this.f_114477_ = 0;
    }

    @Override
    protected void applyRotations(ShipEntity entity, PoseStack poseStack,
                                  float ageInTicks, float rotationYaw, float partialTick) {
        // The decor pass in m_7392_ reuses this same transform, so the hull and the decor stay in
        // step.
        shipTransform(entity, poseStack, partialTick);
        // Optional render scale of the model about its origin; 1.0 = off.
        float scale = type.modelScale();
        if (scale != 1.0F) {
            poseStack.m_85841_(scale, scale, scale);
        }
    }

    /** Yaw, then vertical bob and roll/pitch pivoted at the waterline.
     * Shared by the hull and the block decor. */
    private void shipTransform(ShipEntity entity, PoseStack poseStack, float partialTick) {
        float yaw = Mth.m_14189_(partialTick, entity.f_19859_, entity.m_146908_());
        // The render origin sits at the draft: bob moves the model about it and
        // roll/pitch pivot there too.
        float waterline = type.draft();
        poseStack.m_252781_(Axis.f_252436_.m_252977_(180F - yaw));
        // Order matters. Yaw comes first, so roll and pitch act in the ship's own frame. The
        // up/down translate pair makes them pivot at the waterline instead of the model origin.
        // The bob goes only into the first translate, so the second one does not cancel it.
        poseStack.m_252880_(0, waterline + entity.getVisualBob(partialTick), 0);
        poseStack.m_252781_(Axis.f_252403_.m_252977_(entity.getVisualRoll(partialTick)));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(entity.getVisualPitch(partialTick)));
        poseStack.m_252880_(0, -waterline, 0);
    }

    @Override
    public void m_7392_(ShipEntity entity, float entityYaw, float partialTick,
                        PoseStack poseStack, MultiBufferSource buffer,
                        int packedLight) {
        // The decor pass applies shipTransform again itself. The model scale from applyRotations
        // is not applied to the decor.
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);

        // Deck decor rides the same transform, so bob/roll sway it together with the hull.
        ShipDecor[] decor = entity.getDecorView();
        // Skip the whole push and transform when every decor slot is empty.
        boolean any = false;
        for (ShipDecor d : decor) any |= d != null;
        if (!any) return;
        // Pops at the end of the method. The decor transform must not leak into later rendering.
        poseStack.m_85836_();
        shipTransform(entity, poseStack, partialTick);
        Minecraft mc = Minecraft.m_91087_();
        for (ShipDecor d : decor) {
            // Slot indices beyond this type's slot list are skipped rather than thrown.
            if (d == null || d.slot >= type.slots().size()) continue;
            ShipType.Slot slot = type.slots().get(d.slot);
            poseStack.m_85836_();
            // Slot position and facing, then center the block on it.
            poseStack.m_252880_(slot.s(), slot.y(), -slot.f());
            poseStack.m_252781_(Axis.f_252436_.m_252977_(slot.rot()));
            poseStack.m_85841_(DECOR_SCALE, DECOR_SCALE, DECOR_SCALE);
            // After scaling, shift half a block in X and Z so the block's unit cube is centered on
            // the slot. Y stays at the slot's base.
            poseStack.m_85837_(-0.5, 0, -0.5);
            try {
                if (d.state.m_60799_() == RenderShape.MODEL) {
                    mc.m_91289_().renderSingleBlock(d.state, poseStack, buffer, packedLight,
                            OverlayTexture.f_118083_,
                            ModelData.EMPTY, null);
                } else {
                    // Non-model decor via the item's custom renderer.
                    IClientItemExtensions.of(d.item)
                            .getCustomRenderer()
                            .m_108829_(d.item, ItemDisplayContext.NONE,
                                    poseStack, buffer, packedLight,
                                    OverlayTexture.f_118083_);
                }
            } catch (RuntimeException ignored) {
                // Broken decor must not break the ship's render.
            }
            // This sits outside the try, so the per-slot push is always popped even when a decor
            // render throws.
            poseStack.m_85849_();
        }
        poseStack.m_85849_();
    }

    /** Render scale of the decor blocks. */
    private static final float DECOR_SCALE = 0.9F;

    /**
     * GeckoLib model that turns the "wheel" bone with the ship's steering.
     */
    private static final class Model extends RTLGeoModel<ShipEntity> {
        Model(ShipType type) { super(type.modelName()); }

        @Override
        public void setCustomAnimations(ShipEntity entity, long instanceId,
                                        AnimationState<ShipEntity> state) {
            super.setCustomAnimations(entity, instanceId, state);
            // The locally controlled ship uses its rudder; otherwise the turn comes
            // from the yaw change since the last tick.
            CoreGeoBone wheel = getAnimationProcessor().getBone("wheel");
            // Models without a "wheel" bone skip this. The rudder or yaw delta is scaled by 30 and
            // clamped to ±120 degrees, so a 2-degree turn spins the wheel 60.
            if (wheel != null) {
                float spin = entity.m_6109_()
                        ? entity.getRudder()
                        : Mth.m_14177_(entity.m_146908_() - entity.f_19859_);
                // Degrees to radians.
                wheel.setRotZ(Mth.m_14036_(spin * 30F, -120F, 120F) * 0.017453292F);
            }
        }
    }

}
