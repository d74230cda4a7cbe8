/*
 * Hooks three client events. After particles are drawn each frame, it emits sphere meshes for
 * qualifying players and diving ships into one sorted translucent quad buffer and flushes that
 * buffer once. The two fog handlers share deepWater to darken the fog colour and push the fog back
 * while the camera is in water in the Fishman realm. sphere moves to the centre relative to the
 * camera and walks a latitude-longitude grid. vertex shades each corner with a rim term and a
 * fixed highlight, which together set its alpha and colour.
 */
package xyz.sysaro.roadtolaughtale.client;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;

import xyz.sysaro.roadtolaughtale.ship.ShipEntity;
import xyz.sysaro.roadtolaughtale.world.FishmanRealm;

/**
 * Draws translucent bubble spheres around underwater players and diving ships, and tints and
 * extends the underwater fog in the Fishman realm.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale", value = Dist.CLIENT)
public final class Bubbles {

  /**
   * Holds only static event handlers, so it is never instantiated.
   */
  private Bubbles() {}

  /**
   * Latitude bands and longitude slices of each sphere: 12 times 20 gives 240 quads, or 960
   * vertices, per sphere.
   */
  private static final int RINGS = 12;
  private static final int SEGMENTS = 20;

  /**
   * Subclassing RenderType gives this nested class access to the protected static builder members
   * used for BUBBLE.
   */
  private static final class Types extends RenderType {

    private Types(
        String name,
        VertexFormat format,
        VertexFormat.Mode mode,
        int size,
        boolean crumbling,
        boolean sort,
        Runnable setup,
        Runnable tear) {
      super(name, format, mode, size, crumbling, sort, setup, tear);
    }

    /**
     * Built once when Types is first loaded: position-colour quads with a 4096 buffer size and
     * sorting turned on, so the translucent faces of overlapping spheres are ordered before
     * drawing.
     */
    static final RenderType BUBBLE =
        RenderType.m_173215_(
            "roadtolaughtale_bubble",
            DefaultVertexFormat.f_85815_,
            VertexFormat.Mode.QUADS,
            4096,
            false,
            true,
            RenderType.CompositeState.m_110628_()
                .m_173292_(RenderType.f_173091_)
                .m_110685_(RenderType.f_110139_)
                .m_110661_(RenderType.f_110110_)
                .m_110687_(RenderType.f_110115_)
                .m_110691_(false));
  }

  @SubscribeEvent
  public static void onRenderStage(RenderLevelStageEvent event) {
    // The event fires for several stages every frame, and drawing at just one keeps each sphere
    // from being emitted more than once.
    if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) {
      return;
    }
    Minecraft mc = Minecraft.m_91087_();
    ClientLevel level = mc.f_91073_;
    if (level == null || mc.f_91074_ == null) {
      return;
    }
    float partialTick = event.getPartialTick();
    // The camera position is subtracted from each centre in sphere, because the pose stack here is
    // camera-relative.
    Vec3 cam = event.getCamera().m_90583_();
    PoseStack pose = event.getPoseStack();
    MultiBufferSource.BufferSource buffers = mc.m_91269_().m_110104_();
    // One consumer is shared by every sphere this frame and flushed once at the end.
    VertexConsumer consumer = buffers.m_6299_(Types.BUBBLE);
    boolean inFishman = FishmanRealm.is(level);
    boolean drew = false;

    // Underwater players: everyone in the Fishman realm, elsewhere only the local player with the effect.
    for (Player player : level.m_6907_()) {
      if (player.m_5833_() || player.m_20145_() || !player.m_5842_()) {
        continue;
      }
      boolean local = player == mc.f_91074_;
      if (local && mc.f_91066_.m_92176_().m_90612_() && mc.m_91288_() == player) {
        continue; // own bubble hides in first person
      }
      if (!inFishman && !(local && player.m_21023_(MobEffects.f_19592_))) {
        continue;
      }
      // The centre is the player's position interpolated by partialTick, raised by a per-player
      // height offset less 0.05 blocks.
      Vec3 center = player.m_20318_(partialTick).m_82520_(0, player.m_20192_() - 0.05D, 0);
      sphere(pose, consumer, cam, center, 0.6f, 0.9f);
      drew = true;
    }

    // Diving ships get a sphere around the hull while water lies below its centre.
    for (Entity entity : level.m_104735_()) {
      if (!(entity instanceof ShipEntity ship) || !ship.isDiving()) {
        continue;
      }
      Vec3 center = ship.m_20318_(partialTick).m_82520_(0, ship.getShipType().deck() + 1.0D, 0);
      // Checks the block one below the centre, rounded down, against the fluid tag.
      if (!level.m_6425_(BlockPos.m_274561_(center.f_82479_, center.f_82480_ - 1, center.f_82481_))
          .m_205070_(FluidTags.f_13131_)) {
        continue;
      }
      // Sized to the hull's larger extent. For example, length 20 and beam 8 give max(12.4, 7.2) =
      // 12.4.
      float radius = (float) Math.max(ship.getShipType().length() * 0.62, ship.getShipType().beam() * 0.9);
      sphere(pose, consumer, cam, center, radius, 0.55f);
      drew = true;
    }

    if (drew) {
      // Ending the batch draws the queued quads at this stage. When nothing was emitted this
      // frame, the call is skipped.
      buffers.m_109912_(Types.BUBBLE); // flush
    }
  }

  /** True when the camera is in water inside the Fishman realm. */
  private static boolean deepWater(Camera camera) {
    Minecraft mc = Minecraft.m_91087_();
    return mc.f_91073_ != null
        && FishmanRealm.is(mc.f_91073_)
        && camera.m_167685_() == FogType.WATER;
  }

  @SubscribeEvent
  public static void onFogColor(ViewportEvent.ComputeFogColor event) {
    if (deepWater(event.getCamera())) {
      // Scales each channel separately, so white fog (1, 1, 1) becomes (0.25, 0.30, 0.42), a
      // darker, bluer tint.
      event.setRed(event.getRed() * 0.25f);
      event.setGreen(event.getGreen() * 0.30f);
      event.setBlue(event.getBlue() * 0.42f);
    }
  }

  @SubscribeEvent
  public static void onRenderFog(ViewportEvent.RenderFog event) {
    // Fog already reaching 150 or farther is left as it is, so this can only lengthen the view.
    if (deepWater(event.getCamera()) && event.getFarPlaneDistance() < 150f) {
      event.setNearPlaneDistance(-8f);
      event.setFarPlaneDistance(150f);
      // In Forge the changed distances take effect only when this event is cancelled.
      event.setCanceled(true);
    }
  }

  private static void sphere(PoseStack pose, VertexConsumer consumer, Vec3 cam, Vec3 center, float radius, float alpha) {
    // The push is paired with the pop at the end, so the translation applies to this sphere alone.
    pose.m_85836_();
    pose.m_85837_(center.f_82479_ - cam.f_82479_, center.f_82480_ - cam.f_82480_, center.f_82481_ - cam.f_82481_);
    Matrix4f matrix = pose.m_85850_().m_252922_();
    Vec3 toCam = cam.m_82546_(center);
    double dist = toCam.m_82553_();
    boolean inside = dist < radius; // camera is inside the sphere
    // Unit vector from the centre toward the camera. When the camera sits at the centre it falls
    // back to +Z to avoid dividing by a near-zero distance.
    Vec3 view = dist < 1.0E-4 ? new Vec3(0, 0, 1) : toCam.m_82490_(1.0D / dist);
    Vec3 sun = new Vec3(0.35D, 0.85D, 0.4D).m_82541_(); // fixed highlight direction

    // v runs over latitude from 0 to PI and u over longitude from 0 to 2 PI. Each cell is emitted
    // as one quad, corners in the order (u0,v0), (u0,v1), (u1,v1), (u1,v0).
    for (int ring = 0; ring < RINGS; ring++) {
      float v0 = (float) Math.PI * ring / RINGS;
      float v1 = (float) Math.PI * (ring + 1) / RINGS;
      for (int seg = 0; seg < SEGMENTS; seg++) {
        float u0 = 2.0f * (float) Math.PI * seg / SEGMENTS;
        float u1 = 2.0f * (float) Math.PI * (seg + 1) / SEGMENTS;
        vertex(matrix, consumer, radius, u0, v0, view, sun, inside, alpha);
        vertex(matrix, consumer, radius, u0, v1, view, sun, inside, alpha);
        vertex(matrix, consumer, radius, u1, v1, view, sun, inside, alpha);
        vertex(matrix, consumer, radius, u1, v0, view, sun, inside, alpha);
      }
    }
    pose.m_85849_();
  }

  private static void vertex(Matrix4f matrix, VertexConsumer consumer, float radius, float u, float v, Vec3 view, Vec3 sun, boolean inside, float alpha) {
    // The unit normal comes from spherical angles with Y as the pole. It doubles as the vertex
    // position once it is scaled by radius.
    float nx = Mth.m_14031_(v) * Mth.m_14089_(u);
    float ny = Mth.m_14089_(v);
    float nz = Mth.m_14031_(v) * Mth.m_14031_(u);
    // The absolute value treats faces pointing toward and away from the camera alike, so the back
    // half is shaded like the front.
    double front = Math.abs(nx * view.f_82479_ + ny * view.f_82480_ + nz * view.f_82481_);
    // Outside the sphere this is 0 where the surface faces the camera and 1 at the silhouette.
    // From inside, a flat 0.25 is used everywhere.
    double fresnel = inside ? 0.25 : (1.0 - front) * (1.0 - front); // rim glow
    double specular = Math.max(0, nx * sun.f_82479_ + ny * sun.f_82480_ + nz * sun.f_82481_);
    // The power of 24 narrows the highlight to normals close to the fixed direction.
    specular = Math.pow(specular, 24);
    // Floor alpha keeps the shell visible overall, the specular spot brightens it,
    // the rim stays a highlight along the silhouette.
    float a = (float) Math.min(0.85, 0.05 + 0.50 * fresnel * alpha + 0.60 * specular * alpha);
    // Blends the colour from (0.62, 0.90, 1) at 0 to white at 1, so rims and highlights look
    // paler.
    float far = (float) Math.min(1.0, specular + 0.30 * fresnel);
    consumer
        .m_252986_(matrix, nx * radius, ny * radius, nz * radius)
        .m_85950_(0.62f + 0.38f * far, 0.90f + 0.10f * far, 1f, a)
        .m_5752_();
  }
}
