/*
 * Keeps a bounded list of short-lived 3D combat effects on the client, advances them every client
 * tick and draws them as coloured quads once per frame after particles. play turns an incoming
 * message into an effect object by its kind: kinds 0 to 12 map to twelve classes, kinds 32 and up
 * go to the overlay, and any other kind is dropped. When 200 effects are alive, play evicts the
 * oldest. onClientTick bumps the shared tick clock, drops expired effects and lets each survivor
 * tick. onRenderStage loads the shared Pen with the camera and current time, asks each effect for
 * its origin, lets it draw relative to that origin, and submits the dark buffer before the glow
 * buffer. Every shape helper writes through Pen.v, which fades vertices near the eye and clamps
 * alpha, and logging out empties this list, the overlay and the cinematic state.
 */
package xyz.sysaro.roadtolaughtale.fx.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

import xyz.sysaro.roadtolaughtale.RoadToLaughTale;
import xyz.sysaro.roadtolaughtale.cinematic.client.CinematicDirector;
import xyz.sysaro.roadtolaughtale.fx.VfxNetwork;

/**
 * Rendu client des effets de combat 3D (slashs, croissants, éclairs, auras, fissures, rayons,
 * dômes, piliers, traînées, éclats, étincelles, anneaux).
 *
 * <p>Chaque effet reçu par {@link #play} vit quelques ticks et se dessine en quads via un
 * pinceau ({@link Pen}) dans deux tampons (lueur / ombre), envoyés une fois par image après
 * les particules. Les types d'effet à partir de 32 sont confiés à {@link VfxOverlay}.
 */
@Mod.EventBusSubscriber(modid = "roadtolaughtale", value = Dist.CLIENT)
public final class Vfx3D {

	/**
	 * Multiplier from degrees to radians; angles read from messages in degrees (yaw, pitch, roll,
	 * arc ends, spans, facings) are multiplied by it before being used as radians.
	 */
	private static final float DEG = (float) (Math.PI / 180.0);
	/**
	 * Cap on live effects. play removes from the front of LIVE until the size is below this, so
	 * adding a 201st effect pushes out the oldest one.
	 */
	private static final int MAX = 200;

	/**
	 * Effects in arrival order: play appends at the end and evicts index 0, so the front always
	 * holds the oldest. It is read and changed by play, the tick handler and the render handler.
	 */
	private static final List<Fx> LIVE = new ArrayList<>();
	/**
	 * Glow and dark geometry go to separate builders because they are submitted with different
	 * render types; both are restarted as quads at the start of every frame that has live effects.
	 */
	private static final BufferBuilder GLOW_BUFFER = new BufferBuilder(512 * 1024);
	private static final BufferBuilder SOLID_BUFFER = new BufferBuilder(128 * 1024);
	/**
	 * Single pen shared by all effects. onRenderStage rewrites its camera and time fields each
	 * frame, and Pen.origin rewrites its offsets just before each effect draws, so its state is
	 * only meaningful inside that drawing loop.
	 */
	private static final Pen PEN = new Pen();
	/**
	 * Supplies one seed per effect at construction. The per-frame randomness inside effects comes
	 * from fresh sources built from that seed, not from this source.
	 */
	private static final RandomSource RANDOM = RandomSource.m_216327_();

	/**
	 * Set by the first drawing error so the log gets a single stack trace instead of one per
	 * frame; nothing in this class resets it.
	 */
	private static boolean warned;

	private Vfx3D() {
	}

	/**
	 * Entry point for incoming effect messages; the new effect is stamped with the current clock
	 * value by the Fx constructor, so its age starts at zero on this tick.
	 */
	public static void play(final VfxNetwork.Play msg) {

		// Kinds from 32 up are handed to the overlay before any Fx is built, so they never enter
		// LIVE and never count against MAX.
		if (msg.kind() >= 32) {
			VfxOverlay.play(msg);
			return;
		}

		// Kinds 4 and 5 share Crack and differ only in the line flag (star versus single line);
		// negative kinds and kinds 13 to 31 give null and the message is ignored.
		final Fx fx = switch (msg.kind()) {
			case 0 -> new Slash(msg);
			case 1 -> new Crescent(msg);
			case 2 -> new Bolts(msg);
			case 3 -> new Aura(msg);
			case 4 -> new Crack(msg, false);
			case 5 -> new Crack(msg, true);
			case 6 -> new Beam(msg);
			case 7 -> new Dome(msg);
			case 8 -> new Pillar(msg);
			case 9 -> new Trail(msg);
			case 10 -> new Burst(msg);
			case 11 -> new Sparks(msg);
			case 12 -> new Ring(msg);
			default -> null;
		};

		if (fx == null) {
			return;
		}

		// Shrinks the list below MAX before appending, so the size never exceeds 200; the oldest
		// effects at the front are the ones dropped.
		while (LIVE.size() >= MAX) {
			LIVE.remove(0);
		}

		LIVE.add(fx);
	}

	/**
	 * Drops every 3D effect at once. The overlay and cinematic state are separate and are cleared
	 * by onLogout.
	 */
	public static void clear() {
		LIVE.clear();
	}

	@SubscribeEvent
	public static void onLogout(final ClientPlayerNetworkEvent.LoggingOut event) {
		clear();
		VfxOverlay.clear();
		CinematicDirector.reset();
	}

	@SubscribeEvent
	public static void onClientTick(final TickEvent.ClientTickEvent event) {

		final Minecraft mc = Minecraft.m_91087_();

		// Runs only in the END phase. The second condition also returns before the clock moves, so
		// effect ages and animations freeze while it holds.
		if ((event.phase != TickEvent.Phase.END) || mc.m_91104_()) {
			return;
		}

		// The clock only advances here. Fx.start values and PEN.now are both measured in this tick
		// count.
		clock++;

		final Iterator<Fx> it = LIVE.iterator();

		while (it.hasNext()) {
			final Fx fx = it.next();
			// Uses strict >, so an effect is kept through the tick where clock - start equals
			// duration. Drawing already stops at age >= duration, so this only delays removal by
			// one tick. An effect whose drawing failed has duration 0 and is removed on the next
			// tick.
			if ((clock - fx.start) > fx.duration) {
				it.remove();
				continue;
			}
			// tick runs once per client tick only for effects that survived the check, independent
			// of frame rate; Sparks moves its particles here.
			fx.tick();
		}

		// The overlay and the cinematic director advance after the 3D list, on the same tick and
		// behind the same early return.
		VfxOverlay.tick();
		CinematicDirector.tick();
	}

	@SubscribeEvent
	public static void onRenderTick(final TickEvent.RenderTickEvent event) {
		// Only the START phase forwards the frame's partial tick to the cinematic director.
		if (event.phase == TickEvent.Phase.START) CinematicDirector.renderTick(event.renderTickTime);
	}

	@SubscribeEvent
	public static void onRenderStage(final RenderLevelStageEvent event) {

		// With no live effects, the buffers are neither begun nor submitted, so an empty list
		// costs only this check.
		if ((event.getStage() != RenderLevelStageEvent.Stage.AFTER_PARTICLES) || LIVE.isEmpty()) {
			return;
		}

		final Minecraft mc = Minecraft.m_91087_();

		// Effects read the level through the pen (entity lookups in Bolts and Aura), so without a
		// level the frame is skipped before any buffer is started.
		if (mc.f_91073_ == null) {
			return;
		}

		final float t = event.getPartialTick();
		final Camera camera = event.getCamera();

		// The current pose matrix; Pen.v applies it to every vertex, whose position is already
		// made camera-relative by adding the effect's origin offset.
		PEN.view = event.getPoseStack().m_85850_().m_252922_();
		PEN.camera = camera.m_90583_();
		PEN.left = camera.m_252775_();
		PEN.up = camera.m_253028_();
		// now is the clock plus the frame fraction, a continuous time for spins, pulses and
		// sliding rings; for example, tick 120 at partial 0.25 gives 120.25.
		PEN.now = clock + t;
		PEN.partial = t;
		PEN.level = mc.f_91073_;

		// Both builders are restarted as quads every frame, and each effect appends vertices to
		// one of them through Pen.v, four per quad.
		GLOW_BUFFER.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
		SOLID_BUFFER.m_166779_(VertexFormat.Mode.QUADS, DefaultVertexFormat.f_85815_);
		PEN.glow = GLOW_BUFFER;
		PEN.solid = SOLID_BUFFER;

		// Indexed loop with no removals inside. A failing effect is only marked with duration 0,
		// so LIVE is not changed while it is being walked.
		for (int i = 0; i < LIVE.size(); i++) {

			final Fx fx = LIVE.get(i);
			// Age in ticks including the frame fraction. draw gets p = age / duration, so at age
			// 15 of a 30-tick effect p is 0.5.
			final float age = PEN.now - fx.start;

			// An expired effect can stay in LIVE until the next tick removes it; here it is simply
			// not drawn.
			if ((age < 0.0F) || (age >= fx.duration)) {
				continue;
			}

			try {
				// origin is asked every frame, so effects that follow an entity move smoothly with
				// it. Pen.origin then turns it into camera-relative offsets before draw runs.
				PEN.origin(fx.origin(PEN));
				fx.draw(PEN, age / fx.duration, age);
			} catch (final RuntimeException e) {
				// On any runtime error, the trace is logged once and the effect's duration is set
				// to 0. That makes every later age fail the age >= duration test, and the next
				// tick removes the effect.
				if (!warned) {
					warned = true;
					RoadToLaughTale.LOGGER.error("Effet de combat : erreur de dessin", e);
				}
				fx.duration = 0;
			}
		}

		// The dark buffer is submitted before the glow buffer, so glow quads are drawn over the
		// dark shapes of the same frame.
		Types.SOLID.m_276775_(SOLID_BUFFER, RenderSystem.getVertexSorting());
		Types.GLOW.m_276775_(GLOW_BUFFER, RenderSystem.getVertexSorting());
	}

	/**
	 * Pinceau : les effets dessinent en coordonnées relatives à leur origine, chaque vertex est
	 * ensuite recentré sur la caméra. Les rubans sont orientés face à l'œil et s'effacent quand
	 * ils sont vus par la tranche ou de très près.
	 */
	private static final class Pen {

		/**
		 * These fields are loaded by onRenderStage once per frame. glow and solid point to the two
		 * builders that Pen.v chooses between with its dark flag.
		 */
		Matrix4f view;
		Vec3 camera;
		Vector3f left, up;
		float now, partial;
		ClientLevel level;

		BufferBuilder glow, solid;

		/**
		 * ox..oz is the effect origin minus the camera position and is added to every vertex.
		 * ex..ez is its negation, which is the eye's position in effect coordinates and is used
		 * for facing and near-eye fades.
		 */
		float ox, oy, oz, ex, ey, ez;

		/**
		 * The subtraction is done in double before the cast to float, so large world coordinates
		 * lose no precision in the small camera-relative result.
		 */
		void origin(final Vec3 o) {
			this.ox = (float) (o.f_82479_ - this.camera.f_82479_);
			this.oy = (float) (o.f_82480_ - this.camera.f_82480_);
			this.oz = (float) (o.f_82481_ - this.camera.f_82481_);
			this.ex = -this.ox;
			this.ey = -this.oy;
			this.ez = -this.oz;
		}

		/**
		 * Vertex en coordonnées relatives à l'effet ; il s'efface à moins de 1,5 bloc de l'œil.
		 */
		void v(final boolean dark, final float x, final float y, final float z, final int rgb, float a) {

			// Vector from the eye to the vertex, both in effect coordinates.
			final float dx = x - this.ex;
			final float dy = y - this.ey;
			final float dz = z - this.ez;
			final float d2 = (dx * dx) + (dy * dy) + (dz * dz);

			// Between 0.4 and 1.5 blocks from the eye, alpha is scaled linearly from 0 to 1; for
			// example, at 0.95 blocks it is halved, and closer than 0.4 blocks it is zero. A zero
			// or negative alpha skips the scaling.
			if ((d2 < 2.25F) && (a > 0.0F)) {
				a *= Math.max(0.0F, (Mth.m_14116_(d2) - 0.4F) / 1.1F);
			}

			// Alpha is clamped into 0..255 and truncated to an int, so callers pass values on that
			// scale (for example 255 × life) rather than 0..1. rgb is split into its three 8-bit
			// channels.
			final int ai = a <= 0.0F ? 0 : a >= 255.0F ? 255 : (int) a;
			(dark ? this.solid : this.glow).m_252986_(this.view, x + this.ox, y + this.oy, z + this.oz)
					.m_6122_((rgb >> 16) & 255, (rgb >> 8) & 255, rgb & 255, ai)
					.m_5752_();
		}

		/** Ruban face à l'œil : chaque extrémité a sa propre demi-largeur et son alpha. */
		void line(final boolean dark, final float ax, final float ay, final float az, final float bx, final float by, final float bz, final float wa, final float wb, final int rgb, float a0, float a1) {

			// dx..dz is the segment, and mx..mz runs from the eye to its midpoint.
			final float dx = bx - ax;
			final float dy = by - ay;
			final float dz = bz - az;
			final float mx = ((ax + bx) * 0.5F) - this.ex;
			final float my = ((ay + by) * 0.5F) - this.ey;
			final float mz = ((az + bz) * 0.5F) - this.ez;

			// s is the segment crossed with the eye-to-midpoint vector, so it is perpendicular to
			// both and the ribbon spreads across the view. It vanishes when the eye lies on the
			// segment's line, and then nothing is drawn.
			float sx = (dy * mz) - (dz * my);
			float sy = (dz * mx) - (dx * mz);
			float sz = (dx * my) - (dy * mx);
			final float sl = Mth.m_14116_((sx * sx) + (sy * sy) + (sz * sz));

			if (sl < 1.0e-5F) {
				return;
			}

			sx /= sl;
			sy /= sl;
			sz /= sl;

			// The length of the cross product divided by the product of the two lengths gives the
			// sine of the angle between the segment and the view ray; the 1e-5 floor avoids
			// division by zero.
			final float denom = Math.max(1.0e-5F, Mth.m_14116_(((dx * dx) + (dy * dy) + (dz * dz))
					* ((mx * mx) + (my * my) + (mz * mz))));
			final float sin = sl / denom;

			// sin -> 0 : le segment pointe vers l'œil, on l'efface
			if (sin < 0.14F) {
				// Below a sine of 0.14, both alphas scale linearly toward zero; for example, a
				// sine of 0.07 halves them.
				final float k = sin / 0.14F;
				a0 *= k;
				a1 *= k;
			}

			// s'efface aussi tout près de l'œil
			final float distA = Mth.m_14116_((mx * mx) + (my * my) + (mz * mz));

			// When the midpoint is closer than 1.6 blocks, alpha scales from 0 at 0.5 blocks to 1
			// at 1.6 blocks; at 1.05 blocks it is halved. This is on top of the per-vertex fade in
			// v.
			if (distA < 1.6F) {
				final float near = Math.max(0.0F, (distA - 0.5F) / 1.1F);
				a0 *= near;
				a1 *= near;
			}

			// Corners go a−, a+, b+, b− around the quad. wa and wb are half-widths, so the ribbon
			// is 2·wa wide at a.
			v(dark, ax - (sx * wa), ay - (sy * wa), az - (sz * wa), rgb, a0);
			v(dark, ax + (sx * wa), ay + (sy * wa), az + (sz * wa), rgb, a0);
			v(dark, bx + (sx * wb), by + (sy * wb), bz + (sz * wb), rgb, a1);
			v(dark, bx - (sx * wb), by - (sy * wb), bz - (sz * wb), rgb, a1);
		}

		/**
		 * Comme {@link #line}, mais l'alpha retombe à zéro sur les deux bords du ruban
		 * (toujours dans le tampon de lueur).
		 */
		void soft(final float ax, final float ay, final float az, final float bx, final float by, final float bz, final float wa, final float wb, final int rgb, float a0, float a1) {

			// Same facing and fade rules as line; only the vertex layout differs.
			float dx, dy, dz, mx, my, mz, sl;

			dx = bx - ax;
			dy = by - ay;
			dz = bz - az;
			mx = ((ax + bx) * 0.5F) - this.ex;
			my = ((ay + by) * 0.5F) - this.ey;
			mz = ((az + bz) * 0.5F) - this.ez;

			float sx = (dy * mz) - (dz * my);
			float sy = (dz * mx) - (dx * mz);
			float sz = (dx * my) - (dy * mx);

			sl = Mth.m_14116_((sx * sx) + (sy * sy) + (sz * sz));

			if (sl < 1.0e-5F) {
				return;
			}

			sx /= sl;
			sy /= sl;
			sz /= sl;

			final float denom = Math.max(1.0e-5F, Mth.m_14116_(((dx * dx) + (dy * dy) + (dz * dz))
					* ((mx * mx) + (my * my) + (mz * mz))));
			final float sin = sl / denom;

			// sin -> 0 : le segment pointe vers l'œil, on l'efface
			if (sin < 0.14F) {
				final float k = sin / 0.14F;
				a0 *= k;
				a1 *= k;
			}

			// s'efface aussi tout près de l'œil
			final float distA = Mth.m_14116_((mx * mx) + (my * my) + (mz * mz));

			if (distA < 1.6F) {
				final float near = Math.max(0.0F, (distA - 0.5F) / 1.1F);
				a0 *= near;
				a1 *= near;
			}

			// Two quads share the centre line: one from the − edge (alpha 0) to the centre (a0,
			// a1), and one from the centre to the + edge (alpha 0). The colour peaks on the
			// segment and fades to both sides across a total width of 2·wa at a.
			v(false, ax - (sx * wa), ay - (sy * wa), az - (sz * wa), rgb, 0.0F);
			v(false, ax, ay, az, rgb, a0);
			v(false, bx, by, bz, rgb, a1);
			v(false, bx - (sx * wb), by - (sy * wb), bz - (sz * wb), rgb, 0.0F);

			v(false, ax, ay, az, rgb, a0);
			v(false, ax + (sx * wa), ay + (sy * wa), az + (sz * wa), rgb, 0.0F);
			v(false, bx + (sx * wb), by + (sy * wb), bz + (sz * wb), rgb, 0.0F);
			v(false, bx, by, bz, rgb, a1);
		}

		/** Vertex décalé dans le plan de l'écran autour de (cx, cy, cz). */
		void billboard(final boolean dark, final float cx, final float cy, final float cz, final float right, final float up, final int rgb, final float a) {
			// The offset is −left·right + up·up, so a positive right value moves away from the
			// camera's left vector. The quad lies in the screen plane whatever the viewing angle.
			v(dark, cx - (this.left.x() * right) + (this.up.x() * up),
					cy - (this.left.y() * right) + (this.up.y() * up),
					cz - (this.left.z() * right) + (this.up.z() * up),
					rgb, a);
		}
	}

	// Base


	private abstract static class Fx {

		/**
		 * Clock value at construction; age in draw is measured from it.
		 */
		final int start;
		/**
		 * Not final because a drawing error sets it to 0. The constructor's floor of 1 keeps p =
		 * age / duration from dividing by zero.
		 */
		int duration;
		final Vec3 origin;
		final int core, glow, dark;
		/**
		 * Fixed per effect. Effects that reseed from it plus the age get a repeatable pattern for
		 * the same age bucket on every frame.
		 */
		final long seed = Vfx3D.RANDOM.m_188505_();

		Fx(final VfxNetwork.Play msg) {
			this.start = Vfx3D.clock;
			this.duration = Math.max(1, msg.duration());
			this.origin = new Vec3(msg.x(), msg.y(), msg.z());
			// Core and glow are cut to 24 bits. dark is kept unmasked so −1 can stand for "no dark
			// colour"; each drawer tests for −1 and masks the value itself before use.
			this.core = msg.core() & 0xFFFFFF;
			this.glow = msg.glow() & 0xFFFFFF;
			this.dark = msg.dark();
		}

		/** Origine de l'effet, relue à chaque image. */
		Vec3 origin(final Vfx3D.Pen pen) {
			// The default keeps the message position fixed; Bolts and Aura override it to follow
			// an entity.
			return this.origin;
		}

		/** Appelé une fois par tick client. */
		void tick() {
		}

		/** {@code p} : âge relatif dans [0, 1] ; {@code age} en ticks depuis le déclenchement. */
		abstract void draw(Vfx3D.Pen pen, float p, float age);
	}


	/**
	 * Client tick counter advanced only by onClientTick. It is package-visible and starts at 0
	 * with the class.
	 */
	static int clock;

	/**
	 * Cubic ease-out: fast at first, flat at the end. For t = 0.5, u = 0.5 and the result is 1 −
	 * 0.125 = 0.875.
	 */
	private static float easeOut(final float t) {
		final float u = 1.0F - Mth.m_14036_(t, 0, 1);
		return 1.0F - (u * u * u);
	}

	/**
	 * Runs from 0 at t = 0 (1 − 2.2 + 1.2) to 1 at t = 1, overshooting in between. At t = 0.5, u =
	 * −0.5 gives 1 − 0.275 + 0.3 = 1.025, and the peak is about 1.053 near t ≈ 0.64. Dome uses
	 * this for its growth bounce.
	 */
	private static float easeBack(final float t) {
		final float u = Mth.m_14036_(t, 0, 1) - 1.0F;
		return 1.0F + (2.2F * u * u * u) + (1.2F * u * u);
	}

	/** Fondu d'entrée sur {@code in} ticks et de sortie sur la dernière fraction {@code out} de la vie. */
	private static float envelope(final float p, final float age, final float in, final float out) {
		// The two fades multiply. With in ≤ 0 there is no fade-in; b stays 1 until p reaches 1 −
		// out. For example, with out = 0.35 and p = 0.9, b = 0.1 / 0.35 ≈ 0.29.
		final float a = in <= 0.0F ? 1.0F : Mth.m_14036_(age / in, 0, 1);
		final float b = p < 1.0F - out ? 1.0F : Mth.m_14036_((1.0F - p) / out, 0, 1);
		return a * b;
	}

	/** Repère (avant, droite, haut) à partir d'angles en degrés. */
	private static Vector3f[] basis(final float yaw, final float pitch, final float roll) {

		// The right vector r has a zero y component, so before roll it is always horizontal; f
		// carries both yaw and pitch.
		final float yRad = yaw * DEG, pRad = pitch * DEG;

		final Vector3f f = new Vector3f(-Mth.m_14031_(yRad) * Mth.m_14089_(pRad),
				-Mth.m_14031_(pRad),
				Mth.m_14089_(yRad) * Mth.m_14089_(pRad));
		final Vector3f r = new Vector3f(-Mth.m_14089_(yRad), 0.0F, -Mth.m_14031_(yRad));

		return roll(f, r, roll);
	}

	private static Vector3f[] basis(final Vector3f f, final float roll) {

		// When f is within 0.98 of vertical, the horizontal perpendicular (−f.z, 0, f.x) would be
		// nearly zero length before normalizing, so a fixed x axis is used instead. f is expected
		// to be normalized by the caller.
		final Vector3f r = Math.abs(f.y()) > 0.98F ? new Vector3f(1.0F, 0.0F, 0.0F)
				: new Vector3f(-f.z(), 0.0F, f.x()).normalize();

		return roll(f, r, roll);
	}

	private static Vector3f[] roll(final Vector3f f, final Vector3f rRaw, final float roll) {

		final Vector3f r = rRaw;
		// u completes the frame as r × f. The pair (r, u) is then turned by the roll angle within
		// its own plane, and f is returned unchanged as element 0.
		final Vector3f u = new Vector3f(r).cross(f).normalize();

		// A standard 2D rotation by roll: r2 = r·c + u·s and u2 = u·c − r·s, which keeps the two
		// vectors perpendicular.
		final float c = Mth.m_14089_(roll * DEG), s = Mth.m_14031_(roll * DEG);

		final Vector3f r2 = new Vector3f(r).mul(c).add(new Vector3f(u).mul(s));
		final Vector3f u2 = new Vector3f(u).mul(c).sub(new Vector3f(r).mul(s));

		return new Vector3f[] {
			f, r2, u2
		};
	}

	/**
	 * Arc de rayon {@code radius} balayé de {@code a0} à {@code a1} dans le plan (f, r),
	 * épaissi vers l'intérieur et effilé aux deux bouts ; {@code lead} atténue le début de l'arc.
	 */
	private static void arc(final Pen pen, final Vector3f f, final Vector3f r, final Vector3f u, final float cx, final float cy, final float cz, final float radius, final float a0, final float a1, final float thick, final float life, final float lead, final int core, final int glow, final int dark) {

		// Returns with nothing drawn when the effect is almost fully faded or the sweep is under
		// 0.001 rad.
		if ((life <= 0.004F) || (Math.abs(a1 - a0) < 0.001F)) {
			return;
		}

		// Splits the sweep into pieces of about π/40 rad each, within the bounds 6 and 56. For
		// example, a 160° sweep (about 2.79 rad) gives 35 pieces.
		final int seg = Mth.m_14045_((int) (Math.abs(a1 - a0) / (float) (Math.PI / 40.0)), 6, 56);

		float pvx = 0, pvy = 0, pvz = 0, pf = 0, pa = 0;
		for (int i = 0; i <= seg; i++) {

			final float fr = (float) i / seg;
			final float ang = Mth.m_14179_(fr, a0, a1);
			final float cA = Mth.m_14089_(ang), sA = Mth.m_14031_(ang);

			final float vx = (f.x() * cA) + (r.x() * sA);
			final float vy = (f.y() * cA) + (r.y() * sA);
			final float vz = (f.z() * cA) + (r.z() * sA);

			// curv is the end taper named in the javadoc. It scales the blade's thickness through
			// band's f and, tripled and capped at 1, the alpha, so alpha reaches full strength
			// well before thickness does.
			final float curv = (float) Math.pow(Math.max(0.0F, Mth.m_14031_((float) Math.PI * fr)), 0.8);
			// lead dims the start of the arc: the factor runs from 1 − lead at fr = 0 to 1 at fr =
			// 1. With Slash's lead of 0.5, the first vertex gets half alpha.
			final float a = life * (1.0F - lead + (lead * fr)) * Math.min(1.0F, curv * 3.0F);

			// The first point only primes the previous-point variables; each later point draws one
			// band from the previous direction to the current one.
			if (i > 0) {
				Vfx3D.band(pen, cx, cy, cz, pvx, pvy, pvz, pf, pa, vx, vy, vz, curv, a, u, radius, thick, core, glow, dark);
			}

			pvx = vx;
			pvy = vy;
			pvz = vz;
			pf = curv;
			pa = a;
		}

		// fines traînées intérieures
		for (int k = 1; k <= 3; k++) {

			// Three thin lines inside the blade. Line k sits thick·(0.2k + 0.1) inside the radius,
			// so k = 1 is 0.3·thick in and k = 3 is 0.7·thick in. Each spans from 10k % to (100 −
			// 6k) % of the sweep.
			final float rr = radius - (thick * ((0.2F * k) + 0.10F));
			final float d0 = Mth.m_14179_(0.1F * k, a0, a1);
			final float d1 = Mth.m_14179_(1.0F - (0.06F * k), a0, a1);
			final int nSeg = Math.max(4, (seg * 2) / 3);

			float lvx = 0, lvy = 0, lvz = 0, ln = 0;
			for (int i = 0; i <= nSeg; i++) {

				final float fr = (float) i / nSeg;
				final float ang = Mth.m_14179_(fr, d0, d1);
				final float lx = cx + (f.x() * (Mth.m_14089_(ang) * rr)) + (r.x() * (Mth.m_14031_(ang) * rr));
				final float ly = cy + (f.y() * (Mth.m_14089_(ang) * rr)) + (r.y() * (Mth.m_14031_(ang) * rr));
				final float lz = cz + (f.z() * (Mth.m_14089_(ang) * rr)) + (r.z() * (Mth.m_14031_(ang) * rr));
				// Alpha on the 0..255 scale: life × 150, shaped by a hump along the line and
				// divided by k, so the innermost line is a third as bright as the first.
				final float n = life * 150.0F * Mth.m_14031_((float) Math.PI * fr) / k;

				if (i > 0) {
					pen.line(false, lvx, lvy, lvz, lx, ly, lz, thick * 0.03F, thick * 0.03F, core, ln, n);
				}

				lvx = lx;
				lvy = ly;
				lvz = lz;
				ln = n;
			}
		}
	}

	/**
	 * Un morceau d'arc entre deux directions : ombre, lueurs, cœur et reflets de part et
	 * d'autre du plan de l'arc.
	 */
	private static void band(final Pen pen, final float cx, final float cy, final float cz, final float pvx, final float pvy, final float pvz, final float pf, final float pa, final float vx, final float vy, final float vz, final float f, final float a, final Vector3f u, final float radius, final float thick, final int core, final int glow, final int dark) {

		// df and ef are the blade thickness at the previous and current direction, scaled by the
		// taper. Every radius below is measured from og, the arc's edge radius.
		final float df = thick * pf, ef = thick * f, og = radius;

		// The dark underlay needs a dark colour. It covers 1.25× to 0.6× thickness inside the edge
		// at alpha 215 and then fades to 70 at the edge itself, going into the solid buffer.
		if (dark != -1) {

			// ombre sous la lame
			Vfx3D.strip(pen, true, cx, cy, cz, pvx, pvy, pvz, vx, vy, vz,
					og - (df * 1.25F), og - (ef * 1.25F), og - (df * 0.6F), og - (ef * 0.6F),
					dark & 0xFFFFFF, 0, 0, 215.0F * pa, 215.0F * a);
			Vfx3D.strip(pen, true, cx, cy, cz, pvx, pvy, pvz, vx, vy, vz,
					og - (df * 0.6F), og - (ef * 0.6F), og, og, dark & 0xFFFFFF, 215.0F * pa, 215.0F * a, 70.0F * pa, 70.0F * a);
		}

		// lueur large, côté intérieur
		Vfx3D.strip(pen, false, cx, cy, cz, pvx, pvy, pvz, vx, vy, vz,
				og - (df * 1.5F), og - (ef * 1.5F), og - (df * 0.5F), og - (ef * 0.5F), glow, 0, 0, 60.0F * pa, 60.0F * a);
		// lueur large, côté extérieur
		Vfx3D.strip(pen, false, cx, cy, cz, pvx, pvy, pvz, vx, vy, vz,
				og - (df * 0.5F), og - (ef * 0.5F), og + (df * 0.45F), og + (ef * 0.45F), glow, 60.0F * pa, 60.0F * a, 0, 0);

		// lueur serrée
		Vfx3D.strip(pen, false, cx, cy, cz, pvx, pvy, pvz, vx, vy, vz,
				og - df, og - ef, og, og, glow, 0, 0, 235.0F * pa, 235.0F * a);
		// cœur près du bord
		Vfx3D.strip(pen, false, cx, cy, cz, pvx, pvy, pvz, vx, vy, vz,
				og - (df * 0.2F), og - (ef * 0.2F), og, og, core, 0, 0, 255.0F * pa, 255.0F * a);

		// A sliver just outside the edge (6 % of thickness) fades from full core alpha to zero and
		// softens the outer border.
		Vfx3D.strip(pen, false, cx, cy, cz, pvx, pvy, pvz, vx, vy, vz,
				og, og, og + (df * 0.06F), og + (ef * 0.06F), core, 255.0F * pa, 255.0F * a, 0, 0);

		// fil du tranchant
		pen.soft(cx + (pvx * og), cy + (pvy * og), cz + (pvz * og), cx + (vx * og), cy + (vy * og), cz + (vz * og), df * 0.36F, ef * 0.36F, glow, 150.0F * pa, 150.0F * a);
		pen.line(false, cx + (pvx * og), cy + (pvy * og), cz + (pvz * og), cx + (vx * og), cy + (vy * og), cz + (vz * og), df * 0.07F, ef * 0.07F, core, 255.0F * pa, 255.0F * a);
		// reflets perpendiculaires au plan de l'arc, visibles par la tranche
		final float cod = ef * 0.55F, cov = df * 0.55F, rr = og - 0.02F;
		for (int side = -1; side <= 1; side += 2) {
			pen.v(false, cx + (pvx * rr), cy + (pvy * rr), cz + (pvz * rr), glow, 190.0F * pa);
			pen.v(false, cx + (pvx * rr) + (u.x() * cov * side), cy + (pvy * rr) + (u.y() * cov * side), cz + (pvz * rr) + (u.z() * cov * side), glow, 0.0F);
			pen.v(false, cx + (vx * rr) + (u.x() * cod * side), cy + (vy * rr) + (u.y() * cod * side), cz + (vz * rr) + (u.z() * cod * side), glow, 0.0F);
			pen.v(false, cx + (vx * rr), cy + (vy * rr), cz + (vz * rr), glow, 190.0F * a);
		}
	}

	/**
	 * Une bande quad entre deux rayons, avec un alpha par coin.
	 */
	private static void strip(final Pen pen, final boolean dark, final float cx, final float cy, final float cz, final float pvx, final float pvy, final float pvz, final float vx, final float vy, final float vz, final float ip, final float iv, final float op, final float ov, final int rgb, final float aip, final float aiv, final float aop, final float aov) {
		// Corners in order: previous inner, previous outer, current outer, current inner, which
		// walks around the quad. The radii multiply direction vectors from the arc centre.
		pen.v(dark, cx + (pvx * ip), cy + (pvy * ip), cz + (pvz * ip), rgb, aip);
		pen.v(dark, cx + (pvx * op), cy + (pvy * op), cz + (pvz * op), rgb, aop);
		pen.v(dark, cx + (vx * ov), cy + (vy * ov), cz + (vz * ov), rgb, aov);
		pen.v(dark, cx + (vx * iv), cy + (vy * iv), cz + (vz * iv), rgb, aiv);
	}


	/**
	 * Arc-shaped slash whose head sweeps quickly from a0 toward a1 while a tail follows and eats
	 * the arc; its frame comes from yaw, pitch and roll parameters and its geometry is built by
	 * arc.
	 */
	private static final class Slash extends Vfx3D.Fx {

		private final Vector3f[] axes;
		private final float radius, a0, a1, thick;

		Slash(final VfxNetwork.Play msg) {
			super(msg);
			// Parameters 0 to 2 are yaw, pitch and roll in degrees, each defaulting to 0.
			this.axes = Vfx3D.basis(msg.p(0, 0.0F), msg.p(1, 0.0F), msg.p(2, 0.0F));
			this.radius = Math.max(0.5F, msg.p(3, 3.0F));
			// The sweep defaults to −80° to 80°. The radius is at least 0.5 and the thickness at
			// least 0.1.
			this.a0 = msg.p(4, -80.0F) * DEG;
			this.a1 = msg.p(5, 80.0F) * DEG;
			this.thick = Math.max(0.1F, msg.p(6, 1.0F));
		}


		@Override
		void draw(final Vfx3D.Pen pen, final float p, final float age) {

			// la tête balaie l'arc vite, la queue le ronge ensuite
			final float head = Mth.m_14179_(easeOut(p / 0.28F), this.a0, this.a1);
			// The tail starts at p = 0.4 and moves quadratically, reaching 92 % of the sweep at p
			// = 1. At p = 0.7, tail = 0.5 and tailA sits 0.23 of the way from a0. The head is
			// already at a1 from p = 0.28.
			final float tail = p < 0.40F ? 0.0F : (p - 0.4F) / 0.6F;
			final float tailA = Mth.m_14179_(tail * tail * 0.92F, this.a0, this.a1);
			// Full brightness until p = 0.45, then a linear fade; at p = 0.725 life is 0.5, and at
			// p = 1 it is 0.
			final float life = p < 0.45F ? 1.0F : 1.0F - ((p - 0.45F) / 0.55F);
			// la lame s'amincit après le balayage
			final float taper = p < 0.30F ? 1.0F : 1.0F - ((0.55F * (p - 0.30F)) / 0.7F);

			// The arc is drawn from tailA to head around the effect origin. lead is 0.5 only
			// during the sweep (p < 0.3), so the freshly cut part fades in.
			Vfx3D.arc(pen, this.axes[0], this.axes[1], this.axes[2], 0, 0, 0,
					this.radius, tailA, head, this.thick * taper, life, p < 0.3F ? 0.5F : 0.0F,
					this.core, this.glow, this.dark);
		}

	}

	// Croissant


	private static final class Crescent extends Vfx3D.Fx {

		/**
		 * length is the travel distance, size the base radius, span the arc's angle, grow the
		 * final radius factor, and lightning is flag bit 1.
		 */
		private final Vector3f[] axes;
		private final float length, size, span, thick, grow;
		private final boolean lightning;

		Crescent(final VfxNetwork.Play msg) {

			super(msg);

			final Vector3f dir = new Vector3f((float) (msg.x2() - msg.x()), (float) (msg.y2() - msg.y()),
					(float) (msg.z2() - msg.z()));

			// The length is taken before normalize, because JOML's normalize changes dir in place;
			// the 0.01 floor keeps the later math finite when target equals origin.
			this.length = Math.max(0.01F, dir.length());

			// The crescent's forward axis points from origin to target; parameter 0 is the roll in
			// degrees.
			this.axes = Vfx3D.basis(dir.normalize(), msg.p(0, 0.0F));

			this.size = Math.max(0.3F, msg.p(1, 2.0F));
			this.span = msg.p(2, 120.0F) * DEG;
			this.thick = Math.max(0.1F, msg.p(3, 0.9F));
			this.grow = msg.p(4, 1.0F);
			this.lightning = (msg.flags() & 1) != 0;
		}


		@Override
		void draw(final Vfx3D.Pen pen, final float p, final float age) {

			// Progress reaches 1 at p = 0.88, so the crescent arrives slightly before the fade
			// that runs over the last 14 % of the life.
			final float k = Mth.m_14036_(p / 0.88F, 0, 1);
			final float life = p < 0.86F ? 1.0F : (1.0F - p) / 0.14F;
			final Vector3f f = this.axes[0];

			// croissants fantômes qui suivent le principal
			for (int ghost = 3; ghost >= 0; ghost--) {

				final float kk = Math.max(0.0F, k - (ghost * 0.05F));
				final float rr = this.size * (1.0F + ((this.grow - 1.0F) * kk));
				// The centre sits rr behind length·k, so the middle of the arc, rr ahead of its
				// centre along f, reaches length·k; at k = 1 the crescent's front touches the
				// target.
				final float along = (this.length * kk) - rr;
				final float a = life * (ghost == 0 ? 1.0F : 0.34F / ghost);

				Vfx3D.arc(pen, f, this.axes[1], this.axes[2],
						f.x() * along, f.y() * along, f.z() * along,
						rr, -this.span * 0.5F, this.span * 0.5F, this.thick * (ghost == 0 ? 1.0F : 0.8F) * (rr / this.size), a, 0.0F,
						this.core, this.glow, ghost == 0 ? this.dark : -1);
			}

			final float rr = this.size * (1.0F + ((this.grow - 1.0F) * k));
			final float along = (this.length * k) - rr;

			// traînées derrière les deux pointes
			final float tail = Math.min(this.length * k, rr * 2.6F);

			// side −1 and 1 place a streak at each tip (±span/2). Each streak runs backward along
			// f and narrows from 0.22 to 0.04 of the thickness.
			for (int side = -1; side <= 1; side += 2) {

				final float ang = this.span * 0.5F * side;
				final float c = (Mth.m_14089_(ang) * rr) + along;
				final float s = Mth.m_14031_(ang) * rr;
				final float rx = (f.x() * c) + (this.axes[1].x() * s);
				final float ry = (f.y() * c) + (this.axes[1].y() * s);
				final float rz = (f.z() * c) + (this.axes[1].z() * s);

				pen.soft(rx, ry, rz, rx - (f.x() * tail), ry - (f.y() * tail), rz - (f.z() * tail), this.thick * 0.22F, this.thick * 0.04F, this.glow, 210.0F * life, 0.0F);
			}

			// halo au centre du croissant
			final float centreAlong = along + (rr * 0.6F);
			pen.soft(f.x() * centreAlong, f.y() * centreAlong, f.z() * centreAlong,
					(f.x() * centreAlong) - (f.x() * tail * 0.8F), (f.y() * centreAlong) - (f.y() * tail * 0.8F),
					(f.z() * centreAlong) - (f.z() * tail * 0.8F), rr * 0.5F, rr * 0.12F, this.glow, 46.0F * life, 0.0F);

			// foudre autour de la tête
			if (this.lightning) {

				// Reseeding from the seed plus age/2 truncated keeps the bolts identical across
				// frames within each two-tick window and makes them jump to a new shape every
				// second tick.
				final RandomSource r = RandomSource.m_216335_(this.seed + ((long) (age / 2.0F) * 7919L));

				// The bolts start from the front of the arc, along + rr on f, and end at random
				// offsets up to 1.6 radii away on each axis.
				final float ax = f.x() * (along + rr), ay = f.y() * (along + rr), az = f.z() * (along + rr);

				for (int i = 0; i < 5; i++) {
					final float reach = rr * (0.7F + (r.m_188501_() * 0.9F));
					Vfx3D.bolt(pen, r, ax, ay, az, ax + (((r.m_188501_() - 0.5F) * 2.0F) * reach),
							ay + (((r.m_188501_() - 0.5F) * 2.0F) * reach), az + (((r.m_188501_() - 0.5F) * 2.0F) * reach), reach * 0.16F, 1.0F,
							this.core, this.glow, this.dark, life, 1);
				}
			}
		}

	}

	// Foudre

	private static void bolt(final Pen pen, final RandomSource r, final float sx, final float sy, final float sz, final float ex, final float ey, final float ez, final float wander, final float rad, final int core, final int glow, final int dark, final float life, final int depth) {

		// Segment count comes from about 0.85 blocks per segment, within the bounds 3 and 16; a
		// 5-block bolt gets 5 segments.
		final float len = Mth.m_14116_(((ex - sx) * (ex - sx)) + ((ey - sy) * (ey - sy)) + ((ez - sz) * (ez - sz)));
		final int seg = Mth.m_14045_((int) (len / 0.85F), 3, 16);

		float px = sx, py = sy, pz = sz;
		for (int i = 1; i <= seg; i++) {

			final float t = (float) i / seg;
			float nx = Mth.m_14179_(t, sx, ex);
			float ny = Mth.m_14179_(t, sy, ey);
			float nz = Mth.m_14179_(t, sz, ez);

			// Only interior points are jittered, so the bolt always ends exactly at (ex, ey, ez).
			// The jitter is scaled by 0.45 at the ends rising toward 1 in the middle.
			if (i < seg) {
				final float jit = wander * (0.45F + (0.55F * Mth.m_14031_((float) Math.PI * t)));
				nx += ((r.m_188501_() - 0.5F) * 2.0F) * jit;
				ny += ((r.m_188501_() - 0.5F) * 2.0F) * jit;
				nz += ((r.m_188501_() - 0.5F) * 2.0F) * jit;
			}

			// The width shrinks to half by the end. It feeds three layers: a dark line (0.11 of
			// the width), a soft glow (0.34) and a thin core (0.032).
			final float w = rad * (1.0F - (0.5F * t));

			if (dark != -1) {
				pen.line(true, px, py, pz, nx, ny, nz, w * 0.11F, w * 0.11F, dark & 0xFFFFFF, 235.0F * life, 235.0F * life);
			}

			pen.soft(px, py, pz, nx, ny, nz, w * 0.34F, w * 0.34F, glow, 190.0F * life, 190.0F * life);
			pen.line(false, px, py, pz, nx, ny, nz, w * 0.032F, w * 0.032F, core, 255.0F * life, 255.0F * life);

			// With depth > 0, each interior point may spawn a branch of 18–38 % of the bolt
			// length, narrower and with less wander. The branch gets depth − 1, so depth 1 allows
			// only one level. It shares r, so every call changes the draws that follow.
			if ((depth > 0) && (i < seg) && (r.m_188501_() < 0.24F)) {
				final float reach = len * (0.18F + (r.m_188501_() * 0.2F));
				Vfx3D.bolt(pen, r, nx, ny, nz, nx + (((r.m_188501_() - 0.5F) * 2.0F) * reach),
						ny + (((r.m_188501_() - 0.5F) * 2.0F) * reach), nz + (((r.m_188501_() - 0.5F) * 2.0F) * reach),
						wander * 0.6F, rad * 0.6F, core, glow, dark, life, depth - 1);
			}

			px = nx;
			py = ny;
			pz = nz;
		}
	}

	/**
	 * Group of random lightning bolts whose layout depends on mode; it can follow an entity, and
	 * it redraws its pattern every second tick from the seed.
	 */
	private static final class Bolts extends Vfx3D.Fx {

		private final float radius, thick;
		private final int count, mode, entity;
		private final Vector3f line;

		private Vec3 last;
		private float bodyWidth = 0.7F, bodyHeight = 1.9F;

		Bolts(final VfxNetwork.Play msg) {

			super(msg);

			this.radius = msg.p(0, 6.0F);
			// The count is bounded to 1..48, and the mode selects the switch branch in draw;
			// unknown modes fall into the default burst.
			this.count = Mth.m_14045_((int) msg.p(1, 6.0F), 1, 48);
			this.mode = (int) msg.p(2, 0.0F);
			this.thick = Math.max(0.2F, msg.p(3, 1.0F));
			this.entity = msg.entity();
			// The offset from origin to target is fixed at construction, so in mode 4 the bolts
			// keep this offset even if the origin later follows an entity.
			this.line = new Vector3f((float) (msg.x2() - msg.x()), (float) (msg.y2() - msg.y()),
					(float) (msg.z2() - msg.z()));

			// last starts at the message position, so a missing or despawned entity leaves the
			// bolts at the last known place.
			this.last = this.origin;
		}


		@Override
		Vec3 origin(final Vfx3D.Pen pen) {

			// Entity ids below 0 mean no entity. When the lookup finds the entity, last and the
			// body size are refreshed for this frame; otherwise the previous values stay.
			if (this.entity >= 0) {

				final Entity e = pen.level.m_6815_(this.entity);
				if (e != null) {
					this.last = e.m_20318_(pen.partial);
					this.bodyWidth = e.m_20205_();
					this.bodyHeight = e.m_20206_();
				}
			}

			return this.last;
		}

		@Override
		void draw(final Vfx3D.Pen pen, final float p, final float age) {

			final RandomSource r = RandomSource.m_216335_(this.seed + ((long) (age / 2.0F) * 7919L));
			// Fades in over 1 tick and out over the last 30 % of the life.
			final float life = envelope(p, age, 1.0F, 0.30F);

			for (int i = 0; i < this.count; i++) {

				// certains éclairs sont sautés à chaque tirage
				if (r.m_188501_() < 0.22F) {
					r.m_188505_();
					continue;
				}

				final float az = r.m_188501_() * (float) (2.0 * Math.PI);

				switch (this.mode) {
					case 1 -> {
						// à l'horizontale, près du sol
						final float len = this.radius * (0.5F + (r.m_188501_() * 0.5F));
						Vfx3D.bolt(pen, r, Mth.m_14089_(az) * 0.4F, 0.12F, Mth.m_14031_(az) * 0.4F,
								Mth.m_14089_(az) * len, 0.12F + (r.m_188501_() * 0.5F), Mth.m_14031_(az) * len,
								len * 0.07F, this.thick, this.core, this.glow, this.dark, life, 1);
					}

					case 2 -> {
						// du sol vers le ciel
						final float len = this.radius * Mth.m_14116_(r.m_188501_());
						final float ax = Mth.m_14089_(az) * len, az2 = Mth.m_14031_(az) * len;
						final float top = 12.0F + (r.m_188501_() * 20.0F);
						Vfx3D.bolt(pen, r, ax, 0.1F, az2, ax + (((r.m_188501_() - 0.5F) * 5.0F)),
								top, az2 + (((r.m_188501_() - 0.5F) * 5.0F)), 1.2F, this.thick, this.core, this.glow, this.dark, life, 1);
					}

					case 3 -> {

						// sur le corps de l'entité suivie
						final float rr = this.bodyWidth * 0.6F + 0.25F;
						final float y0 = r.m_188501_() * this.bodyHeight;
						final float az2 = az + (((r.m_188501_() - 0.5F) * 2.4F));

						final float y1 = Mth.m_14036_(y0 + (((r.m_188501_() - 0.5F) * this.bodyHeight * 0.9F)),
								0, this.bodyHeight * 1.1F);

						Vfx3D.bolt(pen, r, Mth.m_14089_(az) * rr, y0, Mth.m_14031_(az) * rr,
								Mth.m_14089_(az2) * rr * 1.3F, y1, Mth.m_14031_(az2) * rr * 1.3F,
								0.16F + (this.bodyHeight * 0.04F), this.thick * (0.5F + (this.bodyHeight * 0.12F)),
								this.core, this.glow, this.dark, life, 0);
					}

					case 4 -> {
						// de l'origine vers la cible
						final float narrow = 0.25F * this.thick;

						Vfx3D.bolt(pen, r, 0.0F, 0.0F, 0.0F,
								this.line.x() + (((r.m_188501_() - 0.5F) * narrow)),
								this.line.y() + (((r.m_188501_() - 0.5F) * narrow)),
								this.line.z() + (((r.m_188501_() - 0.5F) * narrow)),
								Math.max(0.2F, this.line.length() * 0.06F), this.thick, this.core, this.glow, this.dark, life, 1);
					}

					default -> {

						// dans toutes les directions depuis l'origine
						final float pitch = (r.m_188501_() - 0.35F) * 2.2F;
						final float cp = Mth.m_14089_(pitch);
						final float dist = this.radius * (0.55F + (r.m_188501_() * 0.45F));

						Vfx3D.bolt(pen, r, Mth.m_14089_(az) * cp * 0.3F, Mth.m_14031_(pitch) * 0.3F,
								Mth.m_14031_(az) * cp * 0.3F,
								Mth.m_14089_(az) * cp * dist, Mth.m_14031_(pitch) * dist,
								Mth.m_14031_(az) * cp * dist, dist * 0.09F, this.thick, this.core, this.glow, this.dark, life, 1);
					}
				}
			}
		}

	}

	// Aura

	private static final class Aura extends Vfx3D.Fx {

		/**
		 * tongues is the number of rising flames, height and radius scale the body size, lightning
		 * is flag bit 1, and black is flag bit 16 when a dark colour exists.
		 */
		private final int entity, tongues;
		private final float height, radius;
		private final boolean lightning, black;
		private Vec3 last;
		private float bodyWidth = 0.7F, bodyHeight = 1.9F;

		Aura(final VfxNetwork.Play msg) {

			super(msg);
			this.entity = msg.entity();
			this.height = Math.max(0.3F, msg.p(0, 1.3F));
			this.radius = Math.max(0.3F, msg.p(1, 1.0F));
			// The int cast happens before ×4, so parameter 2 = 1.7 gives 9 + 4 = 13 tongues; the
			// result stays within 6..30.
			this.tongues = Mth.m_14045_(9 + ((int) msg.p(2, 1.0F) * 4), 6, 30);
			this.lightning = (msg.flags() & 1) != 0;
			this.black = ((msg.flags() & 0x10) != 0) && (this.dark != -1);
			this.last = this.origin;
		}


		@Override
		Vec3 origin(final Vfx3D.Pen pen) {

			final Entity e = this.entity >= 0 ? pen.level.m_6815_(this.entity) : null;

			if (e != null) {
				this.last = e.m_20318_(pen.partial);
				this.bodyWidth = e.m_20205_();
				this.bodyHeight = e.m_20206_();
			}

			return this.last;
		}

		@Override
		void draw(final Vfx3D.Pen pen, final float p, final float age) {

			// Fades in over 4 ticks and out over the last 7 ticks, with the fade fraction capped
			// at half the life; for a 40-tick aura, out = 0.175, which is 7 ticks.
			final float life = envelope(p, age, 4.0F, Math.min(0.5F, 7.0F / this.duration));
			// an is the base radius around the body, and H is the flame height scaled from the
			// body height.
			final float an = this.bodyWidth * 0.5F + 0.4F;
			final float H = this.bodyHeight * this.height;
			final int SEG = 7;

			// langues qui montent autour du corps, une sur deux en ombre si demandé
			for (int i = 0; i < this.tongues; i++) {

				final boolean shadow = this.black && ((i & 1) == 1);
				final float id = i * 1.713F;
				// Tongues are spaced evenly around the body, with even and odd ones turning in
				// opposite directions over time.
				final float spin = ((float) Math.PI * 2.0F * i / this.tongues)
						+ (pen.now * 0.035F * ((i & 1) == 0 ? 1.0F : -1.0F));
				// Each tongue's height breathes between 0.7 and 1.2 of H, offset by its index.
				final float reach = H * (0.7F + (0.5F * (0.5F + (0.5F * Mth.m_14031_(pen.now * 0.55F + (id * 2.3F))))));

				// A tongue starts near the radius an, varied by index, and closes to 40 % of it at
				// its tip. Shadow tongues are 25 % wider.
				final float start = an * (0.85F + (0.3F * Mth.m_14031_(id * 3.1F)));
				final float wBase = (0.26F + (0.1F * this.bodyWidth)) * this.radius * (shadow ? 1.25F : 1.0F);

				float pux = 0, puy = 0, puz = 0;
				for (int s = 0; s <= SEG; s++) {

					final float f = (float) s / SEG;
					final float r = start * (1.0F - (0.6F * f));
					// A sideways sway that grows with height (f) and is zero at the base, so the
					// roots stay on the ring.
					final float lean = Mth.m_14031_(pen.now * 0.7F + id + (f * 5.0F)) * 0.20F * f * this.radius;
					final float ux = (Mth.m_14089_(spin) * r) - (Mth.m_14031_(spin) * lean);
					final float uz = (Mth.m_14031_(spin) * r) + (Mth.m_14089_(spin) * lean);
					final float uy = reach * f;

					if (s > 0) {
						final float fp = (float) (s - 1) / SEG;
						// Width and alpha both fall to zero at the tip, using exponents 0.85 and
						// 0.6, so the colour thins out before the shape does.
						final float wp = wBase * (float) Math.pow(1.0F - fp, 0.85);
						final float wf = wBase * (float) Math.pow(1.0F - f, 0.85);
						final float a0 = life * (float) Math.pow(1.0F - fp, 0.6);
						final float a1 = life * (float) Math.pow(1.0F - f, 0.6);

						// In black mode, odd tongues are a single dark ribbon in the solid buffer;
						// the others get a glow ribbon plus a core ribbon at 40 % width.
						if (shadow) {
							pen.line(true, pux, puy, puz, ux, uy, uz, wp, wf, this.dark & 0xFFFFFF, 215.0F * a0, 215.0F * a1);
						} else {
							pen.soft(pux, puy, puz, ux, uy, uz, wp, wf, this.glow, 200.0F * a0, 200.0F * a1);
							// cœur plus fin à l'intérieur de la langue
							pen.soft(pux, puy, puz, ux, uy, uz, wp * 0.4F, wf * 0.4F, this.core, 215.0F * a0, 150.0F * a1);
						}
					}

					pux = ux;
					puy = uy;
					puz = uz;
				}
			}

			// anneau pulsant au sol
			final float pr = an * (1.5F + (0.25F * Mth.m_14031_(pen.now * 0.5F)));
			Vfx3D.flatRing(pen, false, 0, 0.06F, 0, pr * 0.55F, pr, this.glow, 0.0F, 170.0F * life);
			Vfx3D.flatRing(pen, false, 0, 0.06F, 0, pr, pr * 1.12F, this.glow, 170.0F * life, 0.0F);

			// petits éclairs autour du corps
			if (this.lightning) {

				// Same two-tick reseed as the other lightning. Five short bolts jump between
				// heights around the body, with no branches.
				final RandomSource r = RandomSource.m_216335_(this.seed + ((long) (age / 2.0F) * 7919L));

				for (int i = 0; i < 5; i++) {
					final float az = r.m_188501_() * (float) (2.0 * Math.PI);
					final float az2 = az + (((r.m_188501_() - 0.5F) * 2.6F));
					final float y0 = r.m_188501_() * H * 0.8F;
					final float y1 = Mth.m_14036_(y0 + (((r.m_188501_() - 0.4F) * H * 0.8F)),
							0, H * 1.1F);

					Vfx3D.bolt(pen, r, Mth.m_14089_(az) * an, y0, Mth.m_14031_(az) * an,
							Mth.m_14089_(az2) * an * 1.5F, y1, Mth.m_14031_(az2) * an * 1.5F,
							0.2F + (an * 0.12F), 0.7F + (this.bodyHeight * 0.1F),
							this.core, this.glow, this.dark, life, 0);
				}
			}
		}

	}

	/** Anneau horizontal (disque si {@code ri} vaut 0), avec un alpha intérieur et extérieur. */
	private static void flatRing(final Pen pen, final boolean dark, final float cx, final float cy, final float cz, final float ri, final float ro, final int rgb, final float ai, final float ao) {

		// 40 flat segments; with ri = 0 the inner corners coincide and each quad becomes a wedge
		// of a filled disc.
		final int SEG = 40;

		for (int i = 0; i < SEG; i++) {

			final float a0 = 6.2831855F * i / SEG;
			final float a1 = 6.2831855F * (i + 1) / SEG;
			final float c0 = Mth.m_14089_(a0), s0 = Mth.m_14031_(a0);
			final float c1 = Mth.m_14089_(a1), s1 = Mth.m_14031_(a1);

			pen.v(dark, cx + (c0 * ri), cy, cz + (s0 * ri), rgb, ai);
			pen.v(dark, cx + (c0 * ro), cy, cz + (s0 * ro), rgb, ao);
			pen.v(dark, cx + (c1 * ro), cy, cz + (s1 * ro), rgb, ao);
			pen.v(dark, cx + (c1 * ri), cy, cz + (s1 * ri), rgb, ai);
		}
	}

	/**
	 * Hauteur du sol sous (x, z) : premier bloc avec une forme de collision en descendant depuis
	 * {@code hint + 2.5}, sur dix blocs au plus ; {@code hint} si rien n'est trouvé.
	 */
	private static float ground(final ClientLevel level, final double x, final double hint, final double z) {

		final BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();

		final int top = Mth.m_14107_(hint + 2.5);

		for (int y = top; y >= top - 9; y--) {

			cur.m_122178_(Mth.m_14107_(x), y, Mth.m_14107_(z));

			final VoxelShape shape = level.m_8055_(cur).m_60812_(level, cur);

			// An empty collision shape means nothing solid in that cell, so the scan moves one
			// block down.
			if (!shape.m_83281_()) {
				// haut réel de la forme (dalles, chemins…)
				return (float) (y + shape.m_83297_(Direction.Axis.Y));
			}
		}

		return (float) hint;
	}

	// Fissures

	private static final class Crack extends Vfx3D.Fx {

		/**
		 * (x0, y0, z0, x1, y1, z1, w0, w1, distance au début, distance à la fin, 1 pour un
		 * segment principal sinon 0) — y relatif à l'origine, posé sur le sol.
		 */
		private final List<float[]> SEGMENTS = new ArrayList<>();
		/**
		 * reach is the distance the propagation front covers, travel the ticks it takes to cover
		 * it, and endury the height of the vertical veil (line mode only).
		 */
		private final float reach, endury, travel;

		Crack(final VfxNetwork.Play msg, final boolean line) {
			super(msg);

			// The level may be missing at construction; then every segment lies at y = 0 relative
			// to the origin.
			final ClientLevel level = Minecraft.m_91087_().f_91073_;
			// Seeded from the effect's seed, so the crack layout is built once here and never
			// changes while drawing.
			final RandomSource r = RandomSource.m_216335_(this.seed);

			if (line) {

				// une fissure principale de l'origine vers la cible
				final float dx = (float) (msg.x2() - msg.x()), dz = (float) (msg.z2() - msg.z());
				final float length = Math.max(0.5F, Mth.m_14116_((dx * dx) + (dz * dz)));
				final float width = Math.max(0.05F, msg.p(0, 0.4F));

				this.reach = length;
				this.endury = msg.p(1, 0.0F);
				this.travel = Math.max(1.0F, msg.p(2, 8.0F));

				final float ux = dx / length, uz = dz / length;
				// About one step per 0.9 blocks, at least 2; a 9-block crack gets 10 steps.
				final int STEPS = Math.max(2, (int) (length / 0.9F));
				float pX = 0, pZ = 0, pY = level == null ? 0.0F
						: Vfx3D.ground(level, msg.x(), msg.y(), msg.z()) - (float) msg.y();

				for (int i = 1; i <= STEPS; i++) {

					final float fr = (float) i / STEPS;
					// Interior points wander sideways by up to 0.45 of the width; the last step
					// has no offset, so the crack ends exactly at the target.
					final float side = i == STEPS ? 0.0F : ((r.m_188501_() - 0.5F) * width * 0.9F);
					final float x = (ux * length * fr) - (uz * side);
					final float z = (uz * length * fr) + (ux * side);
					// Each ground search is hinted with the previous segment's height, so the
					// crack follows terrain step by step.
					final float y = level == null ? 0.0F
							: Vfx3D.ground(level, msg.x() + x, msg.y() + pY, msg.z() + z) - (float) msg.y();
					// The half-width is 30 % at both ends and full in the middle of the line.
					final float w0 = width * (0.30F + (0.70F * Mth.m_14031_((float) Math.PI * (i - 1) / STEPS)));
					final float w1 = width * (0.30F + (0.70F * Mth.m_14031_((float) Math.PI * fr)));

					// The start and end distances along the crack (elements 8 and 9) decide when
					// the front reaches this segment. The last element, 1, marks it as main.
					this.SEGMENTS.add(new float[] {
						pX, pY, pZ, x, y, z, w0, w1, length * (i - 1) / STEPS, length * fr, 1.0F
					});

					// embranchement latéral une fois sur deux
					if (r.m_188501_() < 0.5F) {

						final float ang = (r.m_188499_() ? 1.0F : -1.0F) * (0.6F + (r.m_188501_() * 0.7F));
						final float cA = Mth.m_14089_(ang), sA = Mth.m_14031_(ang);

						this.branch(level, msg, r, x, y, z, ux * cA - (uz * sA), uz * cA + (ux * sA),
								width * (1.2F + (r.m_188501_() * 2.4F)),
								w1 * 0.55F, length * fr, 0);
					}

					pX = x;
					pZ = z;
					pY = y;
				}

			} else {

				// étoile de fissures autour de l'origine
				this.reach = Math.max(1.0F, msg.p(0, 8.0F));
				this.endury = 0.0F;
				this.travel = Math.max(2.0F, this.duration * 0.16F);

				final int remains = Mth.m_14045_((int) msg.p(1, 8.0F), 1, 40);
				final float facing = msg.p(2, 0.0F) * DEG, spanning = msg.p(3, 360.0F) * DEG;
				final float proto = Math.max(0.2F, msg.p(4, 1.0F));
				final float yawFwd = (float) Math.atan2(Mth.m_14089_(facing), -Mth.m_14031_(facing));

				for (int i = 0; i < remains; i++) {

					// cercle complet, ou éventail centré sur la direction donnée
					final float ang = spanning >= 6.2731853F
							? 6.2831855F * (i + (r.m_188501_() * 0.7F)) / remains
							: (yawFwd + (spanning * ((((float) i + 0.5F) / remains) - 0.5F))
							+ ((r.m_188501_() - 0.5F) * spanning / remains * 0.6F));

					// Each spoke runs 55–100 % of reach and may fork twice; only the first level
					// (forksLeft ≥ 2) is marked main.
					this.branch(level, msg, r, 0, 0, 0, Mth.m_14089_(ang), Mth.m_14031_(ang),
							this.reach * (0.55F + (r.m_188501_() * 0.45F)),
							0.30F * proto, 0.0F, 2);
				}
			}
		}

		/** Marche aléatoire au sol ; peut bifurquer tant que {@code forksLeft} est positif. */
		private void branch(final ClientLevel level, final VfxNetwork.Play msg, final RandomSource r, float X, float Y, float Z, float dx, float dz, final float LONG, final float thickS, final float traveled, final int forksLeft) {

			float pX = X, pZ = Z, pY = Y;
			float done = 0.0F;

			// The 900-segment cap is shared across every branch of the crack, so deep forking
			// stops adding geometry once it is reached.
			while ((done < LONG) && (this.SEGMENTS.size() < 900)) {

				// Steps are 0.6–1.3 blocks, trimmed so the final step lands exactly on LONG.
				final float step = Math.min(LONG - done, 0.6F + (r.m_188501_() * 0.7F));
				final float turn = (r.m_188501_() - 0.5F) * 0.9F;

				final float cT = Mth.m_14089_(turn), sT = Mth.m_14031_(turn);
				final float nd0 = (dx * cT) - (dz * sT), nd1 = (dx * sT) + (dz * cT);

				// la direction suit en partie le virage
				dx = dx * 0.55F + (nd0 * 0.45F);
				dz = dz * 0.55F + (nd1 * 0.45F);

				final float mag = Mth.m_14116_((dx * dx) + (dz * dz));

				dx /= mag;
				dz /= mag;

				final float nx = pX + (nd0 * step);
				final float nz = pZ + (nd1 * step);
				final float ny = level == null ? pY
						: Vfx3D.ground(level, msg.x() + nx, msg.y() + pY, msg.z() + nz) - (float) msg.y();

				// The width narrows linearly from thickS at the start to 10 % of it at LONG.
				final float w0 = thickS * (1.0F - ((done / LONG) * 0.9F));
				final float w1 = thickS * (1.0F - (((done + step) / LONG) * 0.9F));

				this.SEGMENTS.add(new float[] {
					pX, pY, pZ, nx, ny, nz, w0, w1, traveled + done, traveled + done + step,
					forksLeft >= 2 ? 1.0F : 0.0F
				});

				done += step;

				// While forks remain and less than 85 % of the length is done, each step has a
				// chance to fork. The fork takes 30–65 % of the remaining length at 65 % of the
				// current width.
				if ((forksLeft > 0) && (done < (LONG * 0.85F)) && (r.m_188501_() < 0.3F)) {

					final float fork = (r.m_188499_() ? 1.0F : -1.0F) * (0.5F + (r.m_188501_() * 0.6F));
					final float fCa = Mth.m_14089_(fork), fSa = Mth.m_14031_(fork);

					this.branch(level, msg, r, nx, ny, nz, dx * fCa - (dz * fSa), dx * fSa + (dz * fCa),
							(LONG - done) * (0.30F + (r.m_188501_() * 0.35F)),
							w1 * 0.65F, traveled + done, forksLeft - 1);
				}

				pX = nx;
				pZ = nz;
				pY = ny;
			}
		}

		@Override
		void draw(final Vfx3D.Pen pen, final float p, final float age) {

			// front de propagation des fissures
			final float front = this.reach * Mth.m_14036_(age / this.travel, 0, 1) * 1.02F;
			final float life = p < 0.7F ? 1.0F : (1.0F - p) / 0.3F;

			for (final float[] s : this.SEGMENTS) {

				if (s[8] > front) {
					continue;
				}

				// la lueur refroidit après le passage du front
				final float since = age - (this.travel * s[8] / this.reach);
				float cool = Mth.m_14036_(1.0F - (since / Math.max(8.0F, this.duration * 0.5F)), 0, 1);
				cool *= cool;

				// normale horizontale du segment
				final float dx = s[3] - s[0], dz = s[5] - s[2];
				final float horLen = Mth.m_14116_((dx * dx) + (dz * dz));

				// Nearly vertical segments have no usable horizontal normal and are skipped.
				if (horLen < 0.0001F) {
					continue;
				}

				final float nx = -dz / horLen, nz = dx / horLen;

				// fond sombre, puis lueurs et cœur
				Crack.flat(pen, true, s, nx, nz, 1.0F, 0.030F, this.dark == -1 ? 0x060404 : this.dark & 0xFFFFFF, 225.0F * life);
				Crack.flat(pen, false, s, nx, nz, 4.2F, 0.045F, this.glow, 110.0F * cool * life);
				Crack.flat(pen, false, s, nx, nz, 1.5F, 0.050F, this.glow, 230.0F * cool * life);
				Crack.flat(pen, false, s, nx, nz, 0.55F, 0.055F, this.core, 255.0F * cool * life);

				// voile vertical le long des segments principaux, juste après le passage du front
				if ((this.endury > 0.0F) && (s[10] > 0.5F)) {

					final float shock = Mth.m_14036_(1.0F - (since / 7.0F), 0, 1);

					if (shock > 0.0F) {

						// Each end's height is derived from its distance along the crack, so it is
						// the same on every frame, and it shrinks to 55 % as the shock fades.
						final float h0 = this.endury * (0.4F + (0.6F * Mth.m_14187_(Mth.m_14031_(s[8] * 12.9898F) * 43758.547F)))
								* (0.55F + (0.45F * shock));
						final float h1 = this.endury * (0.4F + (0.6F * Mth.m_14187_(Mth.m_14031_(s[9] * 12.9898F) * 43758.547F)))
								* (0.55F + (0.45F * shock));
						final float va = 105.0F * shock * shock;

						// hauteurs pseudo-aléatoires par extrémité
						pen.v(false, s[0], s[1] + 0.05F, s[2], this.glow, va);
						pen.v(false, s[0], s[1] + h0, s[2], this.glow, 0.0F);
						pen.v(false, s[3], s[4] + h1, s[5], this.glow, 0.0F);
						pen.v(false, s[3], s[4] + 0.05F, s[5], this.glow, va);

						pen.v(false, s[0], s[1] + 0.05F, s[2], this.core, 210.0F * shock);
						pen.v(false, s[0], s[1] + (h0 * 0.28F), s[2], this.core, 0.0F);
						pen.v(false, s[3], s[4] + (h1 * 0.28F), s[5], this.core, 0.0F);
						pen.v(false, s[3], s[4] + 0.05F, s[5], this.core, 210.0F * shock);
					}
				}
			}
		}

		private static void flat(final Pen pen, final boolean dark, final float[] s, final float nx, final float nz, final float mult, final float onYf, final int color, float a) {

			// Alpha of 1 or less truncates to at most 1 in Pen.v, so the layer is skipped.
			if (a <= 1.0F) {
				return;
			}

			final float hw0 = s[6] * mult, hw1 = s[7] * mult, onY = onYf;

			// The dark layer is one solid quad with equal alpha at every corner.
			if (dark) {
				// ombre : quad plein
				pen.v(true, s[0] - (nx * hw0), s[1] + onY, s[2] - (nz * hw0), color, a);
				pen.v(true, s[0] + (nx * hw0), s[1] + onY, s[2] + (nz * hw0), color, a);
				pen.v(true, s[3] + (nx * hw1), s[4] + onY, s[5] + (nz * hw1), color, a);
				pen.v(true, s[3] - (nx * hw1), s[4] + onY, s[5] - (nz * hw1), color, a);

				return;
			}

			// The glow layers use two quads that fade from the centre line to each edge, like
			// Pen.soft but flat on the ground.
			pen.v(false, s[0] - (nx * hw0), s[1] + onY, s[2] - (nz * hw0), color, 0.0F);
			pen.v(false, s[0], s[1] + onY, s[2], color, a);
			pen.v(false, s[3], s[4] + onY, s[5], color, a);
			pen.v(false, s[3] - (nx * hw1), s[4] + onY, s[5] - (nz * hw1), color, 0.0F);

			pen.v(false, s[0], s[1] + onY, s[2], color, a);
			pen.v(false, s[0] + (nx * hw0), s[1] + onY, s[2] + (nz * hw0), color, 0.0F);
			pen.v(false, s[3] + (nx * hw1), s[4] + onY, s[5] + (nz * hw1), color, 0.0F);
			pen.v(false, s[3], s[4] + onY, s[5], color, a);
		}
	}

	// Rayon

	private static final class Beam extends Vfx3D.Fx {

		/**
		 * Offset from origin to target, fixed at construction. The radius is at least 0.03; flag 8
		 * adds rings and flag 1 adds lightning.
		 */
		private final Vector3f toTarget;
		private final float radius;
		private final boolean rings, lightning;

		Beam(final VfxNetwork.Play msg) {

			super(msg);
			this.toTarget = new Vector3f((float) (msg.x2() - msg.x()), (float) (msg.y2() - msg.y()),
					(float) (msg.z2() - msg.z()));
			this.radius = Math.max(0.03F, msg.p(0, 0.5F));
			this.rings = (msg.flags() & 8) != 0;
			this.lightning = (msg.flags() & 1) != 0;
		}

		@Override
		void draw(final Vfx3D.Pen pen, final float p, final float age) {

			// ouverture rapide puis amincissement progressif
			final float open = p < 0.12F ? easeOut(p / 0.12F)
					: 1.0F - (0.92F * (float) Math.pow((p - 0.12F) / 0.88F, 2.2));
			// A ±8 % flicker on the current radius, driven by the continuous time.
			final float r = this.radius * open * (0.92F + (0.08F * Mth.m_14031_(pen.now * 2.3F)));
			final float life = p < 0.8F ? 1.0F : (1.0F - p) / 0.2F;

			final float ex = this.toTarget.x(), ey = this.toTarget.y(), ez = this.toTarget.z();
			// The beam is split into about one piece per 2.5 blocks (within 1..16), so each piece
			// gets its own facing and near-eye fade.
			final int pieces = Mth.m_14045_((int) (this.toTarget.length() / 2.5F), 1, 16);

			for (int i = 0; i < pieces; i++) {

				final float f0 = (float) i / pieces, f1 = (float) (i + 1) / pieces;
				pen.soft(ex * f0, ey * f0, ez * f0, ex * f1, ey * f1, ez * f1, r * 3.4F, r * 3.4F, this.glow, 90.0F * life, 90.0F * life);
				pen.soft(ex * f0, ey * f0, ez * f0, ex * f1, ey * f1, ez * f1, r * 1.7F, r * 1.7F, this.glow, 230.0F * life, 230.0F * life);
				pen.soft(ex * f0, ey * f0, ez * f0, ex * f1, ey * f1, ez * f1, r * 0.6F, r * 0.6F, this.core, 230.0F * life, 230.0F * life);
				pen.line(false, ex * f0, ey * f0, ez * f0, ex * f1, ey * f1, ez * f1, r * 0.16F, r * 0.16F, this.core, 255.0F * life, 255.0F * life);
			}

			// A bright disc at each end: radius 3.2·r at the origin and 4.4·r at the target.
			Vfx3D.disc(pen, 0, 0, 0, r * 3.2F, this.core, this.glow, 255.0F * life);
			Vfx3D.disc(pen, ex, ey, ez, r * 4.4F, this.core, this.glow, 255.0F * life);

			// anneaux qui glissent le long du rayon
			final float len = this.toTarget.length();
			// Rings need a beam longer than 1 block. Their plane is built from the beam direction
			// crossed with the up axis, with the x axis as fallback when the beam is nearly
			// vertical.
			if (this.rings && (len > 1.0F)) {

				final Vector3f f = new Vector3f(this.toTarget).normalize();
				final Vector3f r2 = Math.abs(f.y()) > 0.98F ? new Vector3f(1.0F, 0.0F, 0.0F)
						: new Vector3f(f).cross(0.0F, 1.0F, 0.0F).normalize();
				final Vector3f u = new Vector3f(f).cross(r2);

				for (int i = 0; i < 5; i++) {

					// mod advances with time, and the five rings are offset by fifths of the
					// cycle. Each ring's position along the beam, its radius and its fade all
					// follow mod, so a ring fades out as it travels.
					final float mod = Mth.m_14187_((i / 5.0F) + (pen.now * 0.07F));
					final float cup = len * mod;
					final float cr = r * (2.0F + (1.6F * mod));

					Vfx3D.loop(pen, f.x() * cup, f.y() * cup, f.z() * cup, r2, u,
							cr, cr + (r * 0.5F), this.glow, 0.0F, 190.0F * life * (1.0F - mod));
				}
			}

			// éclairs le long du rayon
			if (this.lightning) {

				// Three bolts from near the origin to near the target, reshuffled every second
				// tick and spread by 2.5·r.
				final RandomSource r3 = RandomSource.m_216335_(this.seed + ((long) (age / 2.0F) * 7919L));

				for (int i = 0; i < 3; i++) {
					final float sp = r * 2.5F;
					Vfx3D.bolt(pen, r3, ((r3.m_188501_() - 0.5F) * sp), ((r3.m_188501_() - 0.5F) * sp),
							((r3.m_188501_() - 0.5F) * sp), ex + (((r3.m_188501_() - 0.5F) * sp)),
							ey + (((r3.m_188501_() - 0.5F) * sp)), ez + (((r3.m_188501_() - 0.5F) * sp)),
							r * 1.6F, 0.6F + r, this.core, this.glow, this.dark, life, 0);
				}
			}
		}

	}

	/** Disque face à l'œil, plein au centre et transparent au bord. */
	private static void disc(final Pen pen, final float cx, final float cy, final float cz, final float rad, final int core, final int glow, final float a) {

		final int SEG = 14;

		for (int i = 0; i < SEG; i++) {

			final float a0 = ((float) Math.PI * 2.0F * i / SEG), a1 = (float) Math.PI * 2.0F * (i + 1) / SEG;

			// Each quad repeats the centre vertex at both ends, so it draws as a triangle from the
			// centre to one rim edge; the 14 triangles form a fan.
			pen.billboard(false, cx, cy, cz, 0, 0, core, a);
			pen.billboard(false, cx, cy, cz, Mth.m_14089_(a0) * rad, Mth.m_14031_(a0) * rad, glow, 0.0F);
			pen.billboard(false, cx, cy, cz, Mth.m_14089_(a1) * rad, Mth.m_14031_(a1) * rad, glow, 0.0F);
			pen.billboard(false, cx, cy, cz, 0, 0, core, a);
		}
	}

	/** Anneau dans le plan (r, u) entre les rayons {@code ri} et {@code ro}. */
	private static void loop(final Pen pen, final float cx, final float cy, final float cz, final Vector3f r, final Vector3f u, final float ri, final float ro, final int rgb, float ai, float ao) {

		// Same layout as flatRing, but in the plane spanned by r and u instead of the horizontal
		// plane.
		final int SEG = 36;

		for (int i = 0; i < SEG; i++) {

			final float a0 = 6.2831855F * i / SEG, a1 = 6.2831855F * (i + 1) / SEG;
			final float c0 = Mth.m_14089_(a0), s0 = Mth.m_14031_(a0);
			final float c1 = Mth.m_14089_(a1), s1 = Mth.m_14031_(a1);

			final float ux0 = (r.x() * c0) + (u.x() * s0), uy0 = (r.y() * c0) + (u.y() * s0), uz0 = (r.z() * c0) + (u.z() * s0);
			final float ux1 = (r.x() * c1) + (u.x() * s1), uy1 = (r.y() * c1) + (u.y() * s1), uz1 = (r.z() * c1) + (u.z() * s1);

			pen.v(false, cx + (ux0 * ri), cy + (uy0 * ri), cz + (uz0 * ri), rgb, ai);
			pen.v(false, cx + (ux0 * ro), cy + (uy0 * ro), cz + (uz0 * ro), rgb, ao);
			pen.v(false, cx + (ux1 * ro), cy + (uy1 * ro), cz + (uz1 * ro), rgb, ao);
			pen.v(false, cx + (ux1 * ri), cy + (uy1 * ri), cz + (uz1 * ri), rgb, ai);
		}
	}

	// Dôme

	private static final class Dome extends Vfx3D.Fx {

		/**
		 * 12 latitude rings by 24 longitude segments. grow is the tick count for the bounce-in, at
		 * least 1. Flags: 2 adds a grid, 4 limits the dome to the upper half, 32 makes a flash,
		 * and 64 dims it.
		 */
		private static final int LAT = 12, LON = 24;
		private final float radius, grow;
		private final boolean grid, half, flash, faint;

		Dome(final VfxNetwork.Play msg) {
			super(msg);
			this.radius = Math.max(0.5F, msg.p(0, 6.0F));
			this.grow = Math.max(1.0F, msg.p(1, 6.0F));
			this.grid = (msg.flags() & 2) != 0;
			this.half = (msg.flags() & 4) != 0;
			this.flash = (msg.flags() & 32) != 0;
			this.faint = (msg.flags() & 64) != 0;
		}

		@Override
		void draw(final Vfx3D.Pen pen, final float p, final float age) {

			// éclair : la sphère s'ouvre d'un coup puis s'éteint ; sinon elle grandit et tient
			final float r = this.flash ? this.radius * (0.30F + (0.85F * easeOut(p * 1.3F)))
					: this.radius * easeBack(age / this.grow);
			// A flash fades from the start along a 1.6 power curve; a normal dome holds full
			// brightness until p = 0.75 and then fades linearly.
			final float life = this.flash ? (float) Math.pow(1.0F - p, 1.6)
					: p < 0.75F ? 1.0F : (1.0F - p) / 0.25F;
			// les grands dômes sont plus discrets
			final float bulk = this.radius > 9.0F && !this.flash ? 0.55F : 1.0F;
			final float life2 = life * bulk * (this.faint ? 0.4F : 1.0F);

			final int rings = LAT, segs = LON;
			// With phi limited to π/2, cos(phi) stays non-negative, so only the upper hemisphere
			// is built.
			final float phiMax = this.half ? (float) (Math.PI / 2.0) : (float) Math.PI;

			// trans[i] = {sin(phi), cos(phi)}
			final float[][] trans = new float[rings + 1][];
			for (int i = 0; i <= rings; i++) {
				final float phi = phiMax * i / rings;
				trans[i] = new float[] {
					Mth.m_14031_(phi), Mth.m_14089_(phi)
				};
			}

			// Each cell is a quad between two latitude rings and two longitudes; its corners get
			// their brightness from corner.
			for (int i = 0; i < rings; i++) {
				for (int j = 0; j < segs; j++) {

					final float j0 = 6.2831855F * j / segs;
					final float j1 = 6.2831855F * (j + 1) / segs;

					this.corner(pen, trans[i], j0, r, life2);
					this.corner(pen, trans[i + 1], j0, r, life2);
					this.corner(pen, trans[i + 1], j1, r, life2);
					this.corner(pen, trans[i], j1, r, life2);
				}
			}

			if (this.grid) {
				// Grid lines thicken with the radius; at r = 10 they are 0.07 blocks. Parallels
				// are every second ring from ring 2 and meridians every third longitude, which
				// gives 5 parallels and 8 meridians.
				final float gw = 0.030F + (r * 0.004F);
				// parallèles
				for (int i = 2; i < rings; i += 2) {
					for (int j = 0; j < segs; j++) {
						final float j0 = 6.2831855F * j / segs;
						final float j1 = 6.2831855F * (j + 1) / segs;
						pen.line(false, trans[i][0] * Mth.m_14089_(j0) * r, trans[i][1] * r,
								trans[i][0] * Mth.m_14031_(j0) * r, trans[i][0] * Mth.m_14089_(j1) * r,
								trans[i][1] * r, trans[i][0] * Mth.m_14031_(j1) * r,
								gw, gw, this.core, 120.0F * life2, 120.0F * life2);
					}
				}
				// méridiens
				for (int j = 0; j < segs; j += 3) {
					final float j0 = 6.2831855F * j / segs;
					for (int i = 0; i < rings; i++) {
						pen.line(false, trans[i][0] * Mth.m_14089_(j0) * r, trans[i][1] * r,
								trans[i][0] * Mth.m_14031_(j0) * r, trans[i + 1][0] * Mth.m_14089_(j0) * r,
								trans[i + 1][1] * r, trans[i + 1][0] * Mth.m_14031_(j0) * r,
								gw, gw, this.core, 120.0F * life2, 120.0F * life2);
					}
				}
			}
		}

		/** Un vertex de la sphère, plus opaque là où elle est vue par la tranche. */
		private void corner(final Pen pen, final float[] tr, final float j0, final float r, final float life2) {

			final float nx = tr[0] * Mth.m_14089_(j0), ny = tr[1], nz = tr[0] * Mth.m_14031_(j0);
			final float vx = nx * r, vy = ny * r, vz = nz * r;
			// direction vers l'œil
			final float vxd = pen.ex - vx, vyd = pen.ey - vy, vzd = pen.ez - vz;
			final float mag = Mth.m_14116_((vxd * vxd) + (vyd * vyd) + (vzd * vzd));
			// rim is 0 where the surface faces the eye and 1 where it is seen edge-on. band turns
			// it into brightness from 0.1 to 1.0, so the silhouette glows most.
			final float rim = mag < 0.0001F ? 0.0F
					: 1.0F - Math.abs(((nx * vxd) + (ny * vyd) + (nz * vzd)) / mag);

			final float band = 0.10F + (0.90F * (float) Math.pow(rim, 1.7));

			// coque sombre juste à l'intérieur
			if (this.dark != -1) {
				// The dark shell sits at 97 % of the radius, just inside the glow, and is never
				// fully transparent (at least 55 % of its alpha).
				pen.v(true, vx * 0.97F, vy * 0.97F, vz * 0.97F, this.dark & 0xFFFFFF,
						235.0F * life2 * (0.55F + (0.45F * band)));
			}

			pen.v(false, vx, vy, vz, this.glow, 150.0F * life2 * band);
		}

	}

	// Pilier lumineux centré

	private static final class Pillar extends Vfx3D.Fx {

		private final float radius, height;
		private final boolean lightning;

		Pillar(final VfxNetwork.Play msg) {
			super(msg);
			this.radius = Math.max(0.1F, msg.p(0, 2.0F));
			this.height = Math.max(1.0F, msg.p(1, 30.0F));
			this.lightning = (msg.flags() & 1) != 0;
		}

		@Override
		void draw(final Vfx3D.Pen pen, final float p, final float age) {

			// ouverture, maintien puis extinction
			final float open = p < 0.1F ? easeOut(p / 0.1F)
					: (p > 0.65F ? Math.max(0.0F, 1.0F - ((p - 0.65F) / 0.35F)) : 1.0F);
			// The radius shrinks only to 25 % of its full value as the pillar closes, with a ±7 %
			// flicker over time.
			final float r = this.radius * (0.25F + (0.75F * open))
					* (0.93F + (0.07F * Mth.m_14031_(pen.now * 1.9F)));

			final float H = this.height, life = open;
			final int sides = 20;

			for (int i = 0; i < sides; i++) {

				final float a0 = 6.2831855F * i / sides, a1 = 6.2831855F * (i + 1) / sides;
				final float c0 = Mth.m_14089_(a0), s0 = Mth.m_14031_(a0);
				final float c1 = Mth.m_14089_(a1), s1 = Mth.m_14031_(a1);

				// paroi extérieure, puis cœur plus étroit
				this.wall(pen, c0, s0, c1, s1, r, 0, H * 0.22F, this.glow, 80.0F * life, 55.0F * life);
				this.wall(pen, c0, s0, c1, s1, r, H * 0.22F, H, this.glow, 55.0F * life, 0);
				this.wall(pen, c0, s0, c1, s1, r * 0.22F, 0, H * 0.30F, this.core, 140.0F * life, 80.0F * life);
				this.wall(pen, c0, s0, c1, s1, r * 0.22F, H * 0.30F, H * 0.92F, this.core, 80.0F * life, 0);
			}

			// anneau et disque au sol
			Vfx3D.flatRing(pen, false, 0, 0.08F, 0, r * 0.6F, r * 2.8F, this.glow, 110.0F * life, 0.0F);
			Vfx3D.flatRing(pen, false, 0, 0.10F, 0, 0, r * 1.1F, this.core, 130.0F * life, 70.0F * life);

			// anneaux qui montent le long du pilier
			for (int i = 0; i < 4; i++) {

				// Four rings rise to 55 % of the height, growing wider and fading as they rise,
				// spaced a quarter cycle apart.
				final float mod = Mth.m_14187_((i / 4.F) + (pen.now * 0.05F));
				final float y = H * 0.55F * mod;
				Vfx3D.flatRing(pen, false, 0, y, 0, r * 1.15F, r * (1.5F + mod), this.glow, 185.0F * life * (1.0F - mod), 0);
			}

			// éclairs qui descendent du pilier vers le sol
			if (this.lightning) {

				// Six bolts start at 40–90 % of the height and end at ground level, rotated 0.7
				// rad and pushed 1.4× further out.
				final RandomSource r2 = RandomSource.m_216335_(this.seed + ((long) (age / 2.0F) * 7919L));

				for (int i = 0; i < 6; i++) {
					final float az = r2.m_188501_() * (float) (2.0 * Math.PI);
					final float dist = r * (0.30F + (r2.m_188501_() * 1.3F));
					Vfx3D.bolt(pen, r2, Mth.m_14089_(az) * dist, H * (0.4F + (r2.m_188501_() * 0.5F)), Mth.m_14031_(az) * dist,
							Mth.m_14089_(az + 0.7F) * dist * 1.4F, 0.1F, Mth.m_14031_(az + 0.7F) * dist * 1.4F,
							r * 0.55F, 0.8F + (r * 0.25F), this.core, this.glow, this.dark, life, 1);
				}
			}
		}

		private void wall(final Pen pen, final float c0, final float s0, final float c1, final float s1, final float r, float yb, float yt, int rgb, final float ab, final float at) {

			pen.v(false, c0 * r, yb, s0 * r, rgb, ab);
			pen.v(false, c0 * r, yt, s0 * r, rgb, at);
			pen.v(false, c1 * r, yt, s1 * r, rgb, at);
			pen.v(false, c1 * r, yb, s1 * r, rgb, ab);

		}

	}

	// Traînée

	private static final class Trail extends Vfx3D.Fx {

		private final Vector3f path;
		private final float width;

		Trail(final VfxNetwork.Play msg) {
			super(msg);
			this.path = new Vector3f((float) (msg.x2() - msg.x()), (float) (msg.y2() - msg.y()),
					(float) (msg.z2() - msg.z()));
			this.width = Math.max(0.05F, msg.p(0, 0.6F));
		}

		@Override
		void draw(final Vfx3D.Pen pen, final float p, final float age) {

			// Fades along a 1.3 power curve while the width shrinks from 100 % to 40 %.
			final float life = (float) Math.pow(1.0F - p, 1.30);
			final float w = this.width * (0.40F + (0.60F * (1.0F - p)));
			final float px = this.path.x(), py = this.path.y(), pz = this.path.z();

			// ombre, plus large vers la cible
			if (this.dark != -1) {
				// All layers are wider and brighter at the target end; the dark ribbon goes from
				// 0.2·w and alpha 60 at the origin to 0.6·w and alpha 200 at the target.
				pen.line(true, 0, 0, 0, px, py, pz, w * 0.20F, w * 0.60F, this.dark & 0xFFFFFF,
						60.0F * life, 200.0F * life);
			}

			pen.soft(0, 0, 0, px, py, pz, w * 0.50F, w * 1.50F, this.glow, 40.0F * life, 215.0F * life);
			pen.soft(0, 0, 0, px, py, pz, w * 0.14F, w * 0.40F, this.core, 90.0F * life, 255.0F * life);

			// fines traînées décalées autour du trajet
			final RandomSource r = RandomSource.m_216335_(this.seed);

			for (int i = 0; i < 7; i++) {
				final float ox = (r.m_188501_() - 0.5F) * this.width * 3.2F;
				final float oy = (r.m_188501_() - 0.5F) * this.width * 3.2F;
				final float oz = (r.m_188501_() - 0.5F) * this.width * 3.2F;
				final float s0 = r.m_188501_() * 0.5F;
				final float s1 = Math.min(1.0F, s0 + 0.3F + (r.m_188501_() * 0.4F));
				pen.soft(ox + (px * s0), oy + (py * s0), oz + (pz * s0), ox + (px * s1), oy + (py * s1),
						oz + (pz * s1), this.width * 0.07F, this.width * 0.07F, this.glow, 0.0F, 170.0F * life);
			}
		}

	}

	// Éclat

	private static final class Burst extends Vfx3D.Fx {

		private final float size;
		private final int rays;

		Burst(final VfxNetwork.Play msg) {
			super(msg);
			this.size = Math.max(0.2F, msg.p(0, 3.0F));
			this.rays = Mth.m_14045_((int) msg.p(1, 14.0F), 4, 48);
		}

		@Override
		void draw(final Vfx3D.Pen pen, final float p, final float age) {

			// Rays are re-scattered every second tick. They grow from 45 % to full size by p =
			// 0.35 while fading along a 1.25 power curve.
			final RandomSource r = RandomSource.m_216335_(this.seed + ((long) (age / 2.0F) * 7919L));
			final float k = 0.45F + (0.55F * easeOut(p / 0.35F));
			final float life = (float) Math.pow(1.0F - p, 1.25);

			for (int i = 0; i < this.rays; i++) {

				// Ray i points inside its own angular slot, jittered by up to 0.8 of the slot, so
				// rays never bunch fully together.
				final float ang = 6.2831855F * (i + (r.m_188501_() * 0.8F)) / this.rays;
				final float reach = this.size * k * (0.6F + (r.m_188501_() * 1.1F));
				final float half = this.size * 0.045F * (0.6F + r.m_188501_());
				final float c = Mth.m_14089_(ang), s = Mth.m_14031_(ang);
				final float gap = this.size * 0.06F;

				// un rayon sur trois en ombre si une couleur sombre est donnée
				final boolean shady = this.dark != -1 && (i % 3) == 0;
				final int col = shady ? this.dark & 0xFFFFFF : this.core;
				final float alpha = (shady ? 235.0F : 255.0F) * life;

				// rayon en pointe face à l'œil
				pen.billboard(shady, 0, 0, 0, c * gap - (s * half), s * gap + (c * half), col, alpha);
				pen.billboard(shady, 0, 0, 0, c * gap + (s * half), s * gap - (c * half), col, alpha);
				pen.billboard(shady, 0, 0, 0, c * reach, s * reach, shady ? col : this.glow, 0.0F);
				pen.billboard(shady, 0, 0, 0, c * reach, s * reach, shady ? col : this.glow, 0.0F);
			}

			// cœur et halo
			Vfx3D.disc(pen, 0, 0, 0, this.size * 0.5F * k, this.core, this.glow, 255.0F * life);
			Vfx3D.disc(pen, 0, 0, 0, this.size * 1.1F * k, this.glow, this.glow, 110.0F * life);
		}

	}

	// Étincelles

	private static final class Sparks extends Vfx3D.Fx {

		/** Par étincelle : position (x, y, z), vitesse (x, y, z), part de la durée de vie. */
		private final float[] data;
		/**
		 * count is bounded to 1..260. Positions in data start at zero (array default) and are
		 * moved only by tick.
		 */
		private final int count;
		private final float gravity;

		Sparks(final VfxNetwork.Play msg) {

			super(msg);
			this.count = Mth.m_14045_((int) msg.p(0, 30.0F), 1, 260);
			final float speed = Math.max(0.02F, msg.p(1, 0.5F));
			// spread is half of the given cone angle, so the default of 360 allows directions up
			// to 180° from the aim.
			final float spread = msg.p(2, 360.0F) * DEG * 0.5F;
			this.gravity = msg.p(3, 0.03F);
			this.data = new float[this.count * 7];

			// The aim is read as a direction straight from x2, y2, z2, not as a target minus the
			// origin; a near-zero vector gives the upward spray instead.
			final Vector3f dir = new Vector3f((float) msg.x2(), (float) msg.y2(), (float) msg.z2());
			final boolean aimed = dir.lengthSquared() > 1.0e-6F;
			final Vector3f[] axes = aimed ? Vfx3D.basis(dir.normalize(), 0.0F) : null;
			final RandomSource r = RandomSource.m_216335_(this.seed);

			for (int i = 0; i < this.count; i++) {

				final float vx, vy, vz;

				if (axes != null) {
					// cône autour de la direction donnée
					final float off = spread * Mth.m_14116_(r.m_188501_());
					final float turn = r.m_188501_() * 6.2831855F;
					final float fwd = Mth.m_14089_(off), side = Mth.m_14031_(off);
					vx = (axes[0].x() * fwd)
							+ (((axes[1].x() * Mth.m_14089_(turn)) + (axes[2].x() * Mth.m_14031_(turn))) * side);
					vy = (axes[0].y() * fwd)
							+ (((axes[1].y() * Mth.m_14089_(turn)) + (axes[2].y() * Mth.m_14031_(turn))) * side);
					vz = (axes[0].z() * fwd)
							+ (((axes[1].z() * Mth.m_14089_(turn)) + (axes[2].z() * Mth.m_14031_(turn))) * side);
				} else {
					// gerbe autour de l'origine, plutôt vers le haut
					final float turn = r.m_188501_() * 6.2831855F;
					// up runs from −0.5 to 1.1, and flat keeps the horizontal part so the vector
					// is about unit length while |up| ≤ 1, which favours upward sparks.
					final float up = (r.m_188501_() * 1.6F) - 0.5F;
					final float flat = Mth.m_14116_(Math.max(0.0F, 1.0F - Math.min(1.0F, up * up)));
					vx = Mth.m_14089_(turn) * flat;
					vy = up;
					vz = Mth.m_14031_(turn) * flat;
				}

				// Speed varies from 35 % to 125 % of the base.
				final float pace = speed * (0.35F + (r.m_188501_() * 0.9F));
				final int at = i * 7;
				this.data[at + 3] = vx * pace;
				this.data[at + 4] = vy * pace;
				this.data[at + 5] = vz * pace;
				// Each spark dies after 55–100 % of the effect's duration.
				this.data[at + 6] = 0.55F + (r.m_188501_() * 0.45F);
			}
		}

		@Override
		void tick() {

			for (int i = 0; i < this.count; i++) {
				final int at = i * 7;
				// Position moves by the velocity; the velocity then loses 7 % per tick and gravity
				// comes off y, so sparks slow down and arc downward.
				this.data[at] += this.data[at + 3];
				this.data[at + 1] += this.data[at + 4];
				this.data[at + 2] += this.data[at + 5];
				// frottement et gravité
				this.data[at + 3] *= 0.93F;
				this.data[at + 4] = (this.data[at + 4] * 0.93F) - this.gravity;
				this.data[at + 5] *= 0.93F;
			}
		}

		@Override
		void draw(final Vfx3D.Pen pen, final float p, final float age) {

			for (int i = 0; i < this.count; i++) {

				final int at = i * 7;
				// Progress through the spark's own life. With a share of 0.8 at p = 0.4, life =
				// 0.5 and alpha is 255·(1 − 0.25) ≈ 191.
				final float life = p / this.data[at + 6];

				if (life >= 1.0F) {
					continue;
				}

				// The frame fraction times the current velocity moves the spark smoothly between
				// ticks.
				final float x = this.data[at] + (this.data[at + 3] * pen.partial);
				final float y = this.data[at + 1] + (this.data[at + 4] * pen.partial);
				final float z = this.data[at + 2] + (this.data[at + 5] * pen.partial);
				final float stretch = 1.6F;
				final float alpha = 255.0F * (1.0F - (life * life));

				// trait étiré vers l'arrière selon la vitesse
				pen.line(false, x, y, z, x - (this.data[at + 3] * stretch), y - (this.data[at + 4] * stretch),
						z - (this.data[at + 5] * stretch), 0.05F, 0.015F, life < 0.35F ? this.core : this.glow, alpha, 0.0F);
			}
		}

	}

	// Anneau

	private static final class Ring extends Vfx3D.Fx {

		private final Vector3f normal, e1, e2;
		private final float from, to, band;

		Ring(final VfxNetwork.Play msg) {

			super(msg);
			// x2, y2, z2 are the ring's normal, with straight up as fallback. e1 and e2 span the
			// ring's plane, and e1 falls back to the x axis when the normal is nearly vertical.
			final Vector3f n = new Vector3f((float) msg.x2(), (float) msg.y2(), (float) msg.z2());
			this.normal = n.lengthSquared() < 1.0e-6F ? new Vector3f(0.0F, 1.0F, 0.0F) : n.normalize();
			this.e1 = Math.abs(this.normal.y()) > 0.98F ? new Vector3f(1.0F, 0.0F, 0.0F)
					: new Vector3f(this.normal).cross(0.0F, 1.0F, 0.0F).normalize();
			this.e2 = new Vector3f(this.normal).cross(this.e1);
			this.from = msg.p(0, 0.5F);
			this.to = msg.p(1, 6.0F);
			this.band = Math.max(0.05F, msg.p(2, 1.0F));
		}

		@Override
		void draw(final Vfx3D.Pen pen, final float p, final float age) {

			// The radius eases from `from` to `to` and slows at the end; the fade runs linearly
			// from p = 0.55.
			final float r = Mth.m_14179_(easeOut(p), this.from, this.to);
			final float life = p < 0.55F ? 1.0F : (1.0F - p) / 0.45F;
			// The glow band is band wide inside r and never inside the centre. The core line is
			// the outer 14 % of the band, and a thinner glow extends outward by 0.3·band.
			final float inner = Math.max(0.0F, r - this.band);

			Vfx3D.loop(pen, 0, 0, 0, this.e1, this.e2, inner, r, this.glow, 0.0F, 225.0F * life);
			Vfx3D.loop(pen, 0, 0, 0, this.e1, this.e2, r - (this.band * 0.14F), r, this.core, 0.0F, 255.0F * life);
			Vfx3D.loop(pen, 0, 0, 0, this.e1, this.e2, r, r + (this.band * 0.3F), this.glow, 225.0F * life, 0.0F);

			final int SEG = 36;

			// ombre à l'intérieur de l'anneau
			if (this.dark != -1) {

				// The dark underlay fills from 0.7·band inside the glow out to its inner edge, at
				// alpha 190 on the inner edge and 0 toward the centre.
				final float back = Math.max(0.0F, inner - (this.band * 0.7F));

				for (int i = 0; i < SEG; i++) {

					final float a0 = 6.2831855F * i / SEG, a1 = 6.2831855F * (i + 1) / SEG;

					for (int k = 0; k < 4; k++) {
						// k = 0..3 gives corners (a0, back), (a0, inner), (a1, inner), (a1, back);
						// only the inner corners get alpha.
						final float ang = k != 0 && k != 1 ? a1 : a0;
						final float rad = k != 0 && k != 3 ? inner : back;
						final float x = (this.e1.x() * Mth.m_14089_(ang)) + (this.e2.x() * Mth.m_14031_(ang));
						final float y = (this.e1.y() * Mth.m_14089_(ang)) + (this.e2.y() * Mth.m_14031_(ang));
						final float z = (this.e1.z() * Mth.m_14089_(ang)) + (this.e2.z() * Mth.m_14031_(ang));
						pen.v(true, x * rad, y * rad, z * rad, this.dark & 0xFFFFFF,
								k != 0 && k != 3 ? 190.0F * life : 0.0F);
					}
				}
			}

			// reflets de part et d'autre du plan, visibles par la tranche
			final float lip = this.band * 0.35F;

			for (int i = 0; i < SEG; i++) {

				final float a0 = 6.2831855F * i / SEG, a1 = 6.2831855F * (i + 1) / SEG;
				final float x0 = ((this.e1.x() * Mth.m_14089_(a0)) + (this.e2.x() * Mth.m_14031_(a0))) * r;
				final float y0 = ((this.e1.y() * Mth.m_14089_(a0)) + (this.e2.y() * Mth.m_14031_(a0))) * r;
				final float z0 = ((this.e1.z() * Mth.m_14089_(a0)) + (this.e2.z() * Mth.m_14031_(a0))) * r;
				final float x1 = ((this.e1.x() * Mth.m_14089_(a1)) + (this.e2.x() * Mth.m_14031_(a1))) * r;
				final float y1 = ((this.e1.y() * Mth.m_14089_(a1)) + (this.e2.y() * Mth.m_14031_(a1))) * r;
				final float z1 = ((this.e1.z() * Mth.m_14089_(a1)) + (this.e2.z() * Mth.m_14031_(a1))) * r;

				for (int side = -1; side <= 1; side += 2) {
					pen.v(false, x0, y0, z0, this.glow, 170.0F * life);
					pen.v(false, x0 + (this.normal.x() * lip * side), y0 + (this.normal.y() * lip * side),
							z0 + (this.normal.z() * lip * side), this.glow, 0.0F);
					pen.v(false, x1 + (this.normal.x() * lip * side), y1 + (this.normal.y() * lip * side),
							z1 + (this.normal.z() * lip * side), this.glow, 0.0F);
					pen.v(false, x1, y1, z1, this.glow, 170.0F * life);
				}
			}
		}

	}

	/**
	 * Holds the two render types used to submit the pen's buffers: one for glow geometry and one
	 * for dark geometry. Both take quads in the same vertex format that onRenderStage begins the
	 * builders with.
	 */
	private static final class Types extends RenderType {

		/**
		 * Glow type: quads, 4096 as the buffer size, and false for both flags passed after it.
		 */
		static final RenderType GLOW = net.minecraft.client.renderer.RenderType.m_173215_("roadtolaughtale_vfx_glow",
				DefaultVertexFormat.f_85815_,
				VertexFormat.Mode.QUADS,
				4096,
				false,
				false,
				net.minecraft.client.renderer.RenderType.CompositeState.m_110628_()
						.m_173292_(net.minecraft.client.renderer.RenderType.f_173091_)
						.m_110685_(net.minecraft.client.renderer.RenderType.f_110136_)
						.m_110661_(net.minecraft.client.renderer.RenderType.f_110110_)
						.m_110687_(net.minecraft.client.renderer.RenderType.f_110115_)
						.m_110691_(false));

		/**
		 * Dark type: same as glow except that the last flag is true and one composite state entry
		 * is different.
		 */
		static final RenderType SOLID = net.minecraft.client.renderer.RenderType.m_173215_("roadtolaughtale_vfx_solid",
				DefaultVertexFormat.f_85815_,
				VertexFormat.Mode.QUADS,
				4096,
				false,
				true,
				net.minecraft.client.renderer.RenderType.CompositeState.m_110628_()
						.m_173292_(net.minecraft.client.renderer.RenderType.f_173091_)
						.m_110685_(net.minecraft.client.renderer.RenderType.f_110139_)
						.m_110661_(net.minecraft.client.renderer.RenderType.f_110110_)
						.m_110687_(net.minecraft.client.renderer.RenderType.f_110115_)
						.m_110691_(false));

		private Types(final String name, final VertexFormat format, final VertexFormat.Mode mode,
					  final int bufferSize, final boolean affectsCrumbling, final boolean sortOnUpload,
					  final Runnable setup, final Runnable clear) {
			super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, setup, clear);
		}
	}
}
