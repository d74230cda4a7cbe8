package xyz.sysaro.roadtolaughtale.life.client;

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
import software.bernie.geckolib.renderer.GeoEntityRenderer;

import xyz.sysaro.roadtolaughtale.client.RTLGeoModel;
import xyz.sysaro.roadtolaughtale.life.TownsfolkEntity;

/** Renders townsfolk with the Geo model, animations and texture their kind names; shows quest markers, speech, or name and job above them. */
public class TownsfolkRenderer extends GeoEntityRenderer<TownsfolkEntity> {
	private static final Component MARKER_TARGET = Component.m_237115_("roadtolaughtale.marker.target");
	private static final Component MARKER_TURN_IN = Component.m_237115_("roadtolaughtale.marker.turn_in");
	private static final Component MARKER_IN_PROGRESS = Component.m_237115_("roadtolaughtale.marker.in_progress");
	private static final Component REQUEST_MARK = Component.m_237115_("roadtolaughtale.marker.offer");

	public TownsfolkRenderer(EntityRendererProvider.Context context) {
		super(context, new Model());
		f_114477_ = 0.45F;
	}

	@Override
	public void scaleModelForRender(float widthScale, float heightScale, PoseStack poseStack, TownsfolkEntity animatable,
			BakedGeoModel model, boolean isReRender, float partialTick, int packedLight, int packedOverlay) {
		float scale = animatable.kind().scale();
		// hovering kinds float above the ground and bob gently
		if (animatable.kind().hovers())
			poseStack.m_85837_(0, 0.55 + Math.sin((animatable.f_19797_ + partialTick) * 0.12) * 0.08, 0);
		// The hover lift is applied before the scaled super call, so it stays 0.55 ± 0.08 blocks
		// whatever the kind's scale; the bob repeats about every 52 ticks.
		super.scaleModelForRender(widthScale * scale, heightScale * scale, poseStack, animatable, model, isReRender, partialTick, packedLight, packedOverlay);
	}

	@Override
	public void preRender(PoseStack poseStack, TownsfolkEntity animatable, BakedGeoModel model, MultiBufferSource bufferSource,
			VertexConsumer buffer, boolean isReRender, float partialTick, int packedLight, int packedOverlay, float red, float green, float blue, float alpha) {
		// the collar is hidden once the creature is unchained
		model.getBone("collar").ifPresent(bone -> bone.setHidden(animatable.unchained()));
		super.preRender(poseStack, animatable, model, bufferSource, buffer, isReRender, partialTick, packedLight, packedOverlay, red, green, blue, alpha);
	}

	/**
	 * The label is shown for any marker, any speech or a close look, otherwise by the default
	 * rule.
	 */
	@Override public boolean m_6512_(TownsfolkEntity entity) {
		ClientQuestTracker.MarkerType m = ClientQuestTracker.getMarker(entity);
		return m != ClientQuestTracker.MarkerType.NONE || entity.speech() != null || lookedAt(entity) || super.m_6512_(entity);
	}

	/** True for the citizen directly under the crosshair, close in: it alone gets its job named
	 *  above it — one townie at a time, so the square never becomes a wall of labels. */
	private static boolean lookedAt(TownsfolkEntity entity) {
		Minecraft mc = Minecraft.m_91087_();
		// The squared distance is compared with 144, so "close" means within 12 blocks.
		return mc.f_91076_ == entity && mc.f_91074_ != null && mc.f_91074_.m_20280_(entity) < 144.0;
	}

	@Override
	public void m_7392_(TownsfolkEntity entity, float entityYaw, float partialTick, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
		super.m_7392_(entity, entityYaw, partialTick, poseStack, bufferSource, packedLight);
		// quest targets and ready turn-ins give off an occasional particle above the head
		if (entity.m_9236_().f_46443_ && entity.f_19797_ % 16 == 0) {
			ClientQuestTracker.MarkerType m = ClientQuestTracker.getMarker(entity);
			// The particle spawns within ±0.2 blocks horizontally, 0.35 above the head, drifting
			// up at 0.04.
			if (m == ClientQuestTracker.MarkerType.TARGET || m == ClientQuestTracker.MarkerType.TURN_IN)
				entity.m_9236_().m_7106_(ParticleTypes.f_123748_,
						entity.m_20185_() + (entity.m_217043_().m_188500_() - 0.5) * 0.4, entity.m_20186_() + entity.m_20206_() + 0.35, entity.m_20189_() + (entity.m_217043_().m_188500_() - 0.5) * 0.4, 0, 0.04, 0);
		}
	}

	@Override
	protected void m_7649_(TownsfolkEntity entity, Component name, PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
		Component speech = entity.speech();
		// Speech takes the place of both markers and the name.
		if (speech != null) {
			super.m_7649_(entity, speech, poseStack, buffer, packedLight);
			return;
		}
		// a mark over the citizen the life quest touches, or one with a request to offer
		ClientQuestTracker.MarkerType m = ClientQuestTracker.getMarker(entity);
		if (m != ClientQuestTracker.MarkerType.NONE) {
			// default only covers NONE, which the check above already excludes.
			Component markerComp = switch (m) {
				case TARGET -> MARKER_TARGET;
				case TURN_IN -> MARKER_TURN_IN;
				case IN_PROGRESS -> MARKER_IN_PROGRESS;
				case OFFER -> REQUEST_MARK;
				default -> null;
			};
			if (markerComp != null) {
				// Push and pop keep the bob offset from leaking into later rendering.
				poseStack.m_85836_();
				if (m == ClientQuestTracker.MarkerType.TARGET || m == ClientQuestTracker.MarkerType.TURN_IN) {
					// Partial ticks keep the bob smooth between ticks; its amplitude is 0.12
					// blocks.
					float bob = (float) Math.sin((entity.f_19797_ + Minecraft.m_91087_().m_91296_()) * 0.18F) * 0.12F;
					poseStack.m_85837_(0, bob, 0);
				}
				super.m_7649_(entity, markerComp, poseStack, buffer, packedLight);
				poseStack.m_85849_();
				return;
			}
		}
		// when looked at closely, the name is shown together with the current job
		if (lookedAt(entity)) {
			// The job key is built from the status, so each status needs a matching translation.
			Component status = Component.m_237115_("roadtolaughtale.life.job." + entity.status());
			super.m_7649_(entity, Component.m_237119_().m_7220_(name).m_130946_(" · ").m_7220_(status).m_130940_(ChatFormatting.GRAY),
					poseStack, buffer, packedLight);
		} else {
			super.m_7649_(entity, name, poseStack, buffer, packedLight);
		}
	}

	static final class Model extends RTLGeoModel<TownsfolkEntity> {
		/**
		 * The texture depends on both the kind and the entity's variant.
		 */
		Model() { super("townsfolk_citizen", npc -> npc.kind().texture(npc.variant())); }

		@Override public ResourceLocation getModelResource(TownsfolkEntity npc) { return npc.kind().geo(); }
		@Override public ResourceLocation getAnimationResource(TownsfolkEntity npc) { return npc.kind().animations(); }
	}
}
