package xyz.sysaro.roadtolaughtale.client;

import java.util.function.Function;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

import software.bernie.geckolib.constant.DataTickets;
import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.animatable.model.CoreGeoBone;
import software.bernie.geckolib.core.animation.AnimationState;
import software.bernie.geckolib.model.GeoModel;
import software.bernie.geckolib.model.data.EntityModelData;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;

/** Convention-based GeckoLib model: geo/, animations/ and textures/entity/<name> by name,
 * or a per-animatable texture. */
public class RTLGeoModel<T extends GeoAnimatable> extends GeoModel<T> {

	private final ResourceLocation model;
	private final ResourceLocation animations;
	private final Function<T, ResourceLocation> texture;

	public RTLGeoModel(String name) {
		// The default texture is the same for every animatable, e.g. "franky" gives
		// id("textures/entity/franky.png").
		this(name, animatable -> RoadToLaughTale.id("textures/entity/" + name + ".png"));
	}

	public RTLGeoModel(String name, Function<T, ResourceLocation> texture) {
		// e.g. "sea_king" gives geo/sea_king.geo.json and animations/sea_king.animation.json;
		// subclasses that override the getters never use these.
		this.model = RoadToLaughTale.id("geo/" + name + ".geo.json");
		this.animations = RoadToLaughTale.id("animations/" + name + ".animation.json");
		this.texture = texture;
	}

	@Override
	public ResourceLocation getModelResource(T animatable) {
		return this.model;
	}

	@Override
	public ResourceLocation getTextureResource(T animatable) {
		return this.texture.apply(animatable);
	}

	@Override
	public ResourceLocation getAnimationResource(T animatable) {
		return this.animations;
	}

	// head rotation written last time and the tracking offsets added to it, so an
	// unchanged bone pose can be reset to its base before the new offset is applied
	private final float[] headWritten = new float[4]; // last lx, ly, applied dx, dy

	@Override
	public void setCustomAnimations(T animatable, long instanceId, AnimationState<T> animationState) {
		super.setCustomAnimations(animatable, instanceId, animationState);
		if (!(animatable instanceof Entity)) {
			return;
		}
		// Models without a bone named "head" get no head tracking.
		CoreGeoBone head = this.getAnimationProcessor().getBone("head");
		if (head == null) {
			return;
		}
		EntityModelData entityModelData = animationState == null ? null
				: animationState.getData(DataTickets.ENTITY_MODEL_DATA);
		if (entityModelData == null) {
			return;
		}
		// if the bone still holds our last write, strip the old offset before adding the new one
		final float lastX = this.headWritten[0];
		final float lastY = this.headWritten[1];
		// Exact equality matches only the value read back after our own write, meaning no
		// animation touched the bone since. Then the old offset comes off: last write 0.9 with
		// offset 0.4 gives base 0.5. Any other value is taken as a fresh pose.
		final float baseX = head.getRotX() == lastX ? lastX - this.headWritten[2] : head.getRotX();
		final float baseY = head.getRotY() == lastY ? lastY - this.headWritten[3] : head.getRotY();
		// no head tracking while dying
		final boolean dead = animatable instanceof LivingEntity living && living.m_21224_();
		// Degrees to radians (π/180): a 30° pitch becomes about 0.524.
		final float dx = dead ? 0f : entityModelData.headPitch() * 0.017453292F;
		final float dy = dead ? 0f : entityModelData.netHeadYaw() * 0.017453292F;
		head.setRotX(baseX + dx);
		head.setRotY(baseY + dy);
		// Stored as read back from the bone, so next frame's equality check compares against what
		// the bone really holds.
		this.headWritten[0] = head.getRotX();
		this.headWritten[1] = head.getRotY();
		this.headWritten[2] = dx;
		this.headWritten[3] = dy;
	}
}
