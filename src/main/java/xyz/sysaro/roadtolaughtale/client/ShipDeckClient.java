package xyz.sysaro.roadtolaughtale.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import xyz.sysaro.roadtolaughtale.ship.ShipEntity;
import xyz.sysaro.roadtolaughtale.ship.ShipType;

/** Keeps the local player walking on a ship's deck: carries them along with the ship's
 * movement and turn, and grounds them on the deck surface. */
@Mod.EventBusSubscriber(modid = "roadtolaughtale", value = Dist.CLIENT)
public final class ShipDeckClient {

	private ShipDeckClient() {
	}

	/**
	 * -1 means no ship was tracked last tick, and carry() then does nothing.
	 */
	private static int shipId = -1;

	private static double lastX;
	private static double lastY;
	private static double lastZ;
	private static float lastYaw;

	@SubscribeEvent
	public static void onPlayerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END || !event.side.isClient()) {
			return;
		}
		LocalPlayer player = Minecraft.m_91087_().f_91074_;
		if (player == null || event.player != player || player.m_20159_()
				|| player.m_5833_() || player.m_150110_().f_35935_ || player.f_19794_) {
			// Any of these states clears the tracked ship, so carrying resumes only after findShip
			// picks one again.
			shipId = -1;
			return;
		}
		// carry with last tick's ship first, ground after
		carry(player);
		ShipEntity ship = findShip(player);
		if (ship == null) {
			shipId = -1;
			return;
		}
		standOnDeck(player, ship);
		// Recorded after grounding, so next tick's carry measures the ship's move from this tick's
		// position and yaw.
		shipId = ship.m_19879_();
		lastX = ship.m_20185_();
		lastY = ship.m_20186_();
		lastZ = ship.m_20189_();
		lastYaw = ship.m_146908_();
	}

	/** last tick's ship is still there: move the player like the deck did */
	private static void carry(LocalPlayer player) {
		if (shipId < 0 || !(player.m_9236_().m_6815_(shipId) instanceof ShipEntity ship)
				|| ship.m_213877_()) {
			return;
		}
		// where was the player relative to the deck at the ship's last position?
		Vec3 local = ShipEntity.worldToLocal(player.m_20185_(), player.m_20186_(),
				player.m_20189_(), lastX, lastY, lastZ, lastYaw);
		// Only a player still over the deck at the old pose is carried; one who stepped off stays
		// put.
		if (!ship.standsOnDeck(local)) {
			return;
		}
		Vec3 to = ShipEntity.localToWorld(local.f_82479_, local.f_82480_, local.f_82481_,
				ship.m_20185_(), ship.m_20186_(), ship.m_20189_(), ship.m_146908_());
		Vec3 delta = to.m_82546_(player.m_20182_());
		float turn = Mth.m_14177_(ship.m_146908_() - lastYaw);
		// Moves below 1.0E-8 together with turns below 1.0E-4 are too small to apply.
		if (delta.m_82556_() < 1.0E-8 && Math.abs(turn) < 1.0E-4F) {
			return;
		}
		// no large jumps and no moving into blocks
		if (delta.m_82556_() > 4.0
				|| blocked(player, player.m_20191_().m_82383_(delta))) {
			// The carry is skipped as a whole, not shortened, when it is too large or would end
			// inside a block.
			return;
		}
		player.m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
		// The same turn goes into all three rotations, so the player's facing stays fixed relative
		// to the deck.
		if (turn != 0F) {
			player.m_146922_(player.m_146908_() + turn);
			player.m_5616_(player.m_6080_() + turn);
			player.f_20883_ += turn;
		}
	}

	/** the first ship within reach that the player stands on or has just sunk into from above */
	private static ShipEntity findShip(LocalPlayer player) {
		// Searches 20 blocks around the player's box and skips sinking ships; when decks overlap,
		// the first match wins.
		List<ShipEntity> ships = player.m_9236_().m_6443_(ShipEntity.class,
				player.m_20191_().m_82400_(20.0),
				ship -> !ship.m_213877_() && !ship.isSinking());
		for (ShipEntity ship : ships) {
			Vec3 local = ship.worldToLocal(player.m_20185_(), player.m_20186_(), player.m_20189_());
			float deckY = ship.getShipType().deckHeightAt((float) local.f_82479_,
					(float) local.f_82481_);
			if (Float.isNaN(deckY)) {
				continue; // no deck at this spot
			}
			// Uses the ship's current height, so last tick's height is measured against where the
			// deck is now.
			double lastLocalY = player.f_19855_ - ship.m_20186_();
			// Also accepts a player up to 2 below the deck who was at most 0.1 under it last tick:
			// deckY 1.0, now 0.4, last 1.0 matches.
			if (ship.standsOnDeck(local)
					|| (local.f_82480_ < deckY && local.f_82480_ > deckY - 2.0
					&& lastLocalY >= deckY - 0.1)) {
				return ship;
			}
		}
		return null;
	}

	/** keep the player inside the hull outline and lift them onto the deck when they sink below it */
	private static void standOnDeck(LocalPlayer player, ShipEntity ship) {
		ShipType type = ship.getShipType();
		Vec3 local = ship.worldToLocal(player.m_20185_(), player.m_20186_(), player.m_20189_());
		double f = local.f_82479_;
		double s = local.f_82481_;
		double y = local.f_82480_;
		float deckY = type.deckHeightAt((float) f, (float) s);
		if (Float.isNaN(deckY)) {
			return;
		}
		boolean moved = false;
		Vec3 motion = player.m_20184_();

		// near deck level: clamp the position inside the hull, slowing horizontal motion
		if (y < deckY + 0.55) {
			// The 0.3 inset keeps the player's box inside the hull, e.g. length 10 gives a half
			// length of 4.7. Math.max stops a hull narrower than 0.6 from giving a negative range.
			double halfLen = type.length() / 2.0F - 0.3;
			double cf = Mth.m_14008_(f, -halfLen, halfLen);
			double halfWidth = Math.max(0.0, type.halfWidth((float) cf) - 0.3);
			double cs = Mth.m_14008_(s, -halfWidth, halfWidth);
			if (cf != f || cs != s) {
				// only clamp where the deck has the same height
				float clampedDeck = type.deckHeightAt((float) cf, (float) cs);
				if (!Float.isNaN(clampedDeck) && Math.abs(clampedDeck - deckY) < 0.01F) {
					f = cf;
					s = cs;
					moved = true;
					// Horizontal motion drops to a fifth so the player stops pushing against the
					// edge.
					motion = new Vec3(motion.f_82479_ * 0.2, motion.f_82480_, motion.f_82481_ * 0.2);
				}
			}
		}

		// not rising and below the deck: put the player on it and land them
		double lastLocalY = player.f_19855_ - ship.m_20186_();
		// Snaps up from within 0.6 below the deck, or from any depth if last tick's height was at
		// least deckY - 0.1.
		if (motion.f_82480_ <= 0.0 && y < deckY && (y > deckY - 0.6 || lastLocalY >= deckY - 0.1)) {
			y = deckY;
			motion = new Vec3(motion.f_82479_, 0.0, motion.f_82481_);
			player.m_6853_(true);
			player.m_183634_();
			moved = true;
		}

		if (!moved) {
			return;
		}
		Vec3 to = ship.localToWorld(f, y, s);
		// When a block is in the way, the whole move is dropped, motion included.
		if (blocked(player, player.m_20191_().m_82383_(to.m_82546_(player.m_20182_())))) {
			return;
		}
		player.m_6034_(to.f_82479_, to.f_82480_, to.f_82481_);
		player.m_20256_(motion);
	}

	/** true when a non-empty block collision shape lies in the box */
	private static boolean blocked(Entity entity, AABB sweep) {
		// Empty shapes returned by the query don't count as blocking.
		for (VoxelShape shape : entity.m_9236_().m_186434_(entity, sweep)) {
			if (!shape.m_83281_()) {
				return true;
			}
		}
		return false;
	}
}
