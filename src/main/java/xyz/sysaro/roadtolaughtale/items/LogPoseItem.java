package xyz.sysaro.roadtolaughtale.items;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import xyz.sysaro.roadtolaughtale.campaign.Campaign;
import xyz.sysaro.roadtolaughtale.campaign.CampaignNavigation;
import xyz.sysaro.roadtolaughtale.config.RTLConfig;
import xyz.sysaro.roadtolaughtale.data.PoneglyphProgress;
import xyz.sysaro.roadtolaughtale.data.RoadClues;
import xyz.sysaro.roadtolaughtale.init.RTLSounds;
import xyz.sysaro.roadtolaughtale.story.RoadPoneglyph;
import xyz.sysaro.roadtolaughtale.world.features.RoadIslandLayout;

/**
 * Log Pose: points toward the current campaign target or, once the campaign is complete,
 * toward the nearest road island the player has a clue for and has not finished yet.
 *
 * Right-click: campaign description, compass direction and either the exact distance
 * (Eternal Pose config) or a qualitative hint (near / warmer / colder).
 * Held in either hand: shows a needle in the action bar.
 */
public class LogPoseItem extends Item {

	/**
	 * Beyond this many blocks no hint is given in normal mode.
	 */
	private static final int HINT_DISTANCE = 1500;
	/**
	 * Below this many blocks the hint is always "very_near", whatever the previous reading.
	 */
	private static final int VERY_NEAR = 60;
	/**
	 * Minimum change in blocks between two readings of the same target for warmer or colder.
	 */
	private static final int HINT_STEP = 30;
	/**
	 * Compound on the stack holding the previous reading's Key and Distance.
	 */
	private static final String TAG_LAST = "RTLLogPoseLast";

	public LogPoseItem() {
		super(new Properties().m_41487_(1).m_41497_(Rarity.UNCOMMON));
	}

	/** While held, every 15 ticks: bearing particles and a needle toward the target in the action bar. */
	@Override
	public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
		if (level.f_46443_ || !(entity instanceof ServerPlayer player)) {
			return;
		}
		// Main hand or offhand only; keyed to game time, so every held Log Pose refreshes on the
		// same tick.
		if ((selected || player.m_21206_() == stack) && level.m_46467_() % 15 == 0) {
			// A completed campaign never asks for a campaign target.
			CampaignNavigation.Target target = Campaign.isComplete(player) ? null : CampaignNavigation.target(player);
			int dx;
			int dz;
			String label;
			// A campaign target in another dimension shows nothing here, because the campaign is
			// not complete and the last branch returns.
			if (target != null && target.dimension().equals(level.m_46472_())) {
				dx = target.pos().m_123341_() - player.m_146903_();
				dz = target.pos().m_123343_() - player.m_146907_();
				label = target.label().getString();
			} else if (Campaign.isComplete(player)) {
				// Campaign finished: fall back to the nearest unfinished road island.
				RoadIslandLayout.Island island = nearestRoad(player);
				if (island == null) {
					return;
				}
				dx = island.x() - player.m_146903_();
				dz = island.z() - player.m_146907_();
				label = island.road().getName().getString();
			} else {
				return;
			}
			// Squares computed in double; an int product would overflow, e.g. dx = 50000 gives
			// 2.5e9.
			double dist = Math.sqrt((double) dx * dx + (double) dz * dz);
			// Under one block there is no usable direction, and dividing by dist would blow up.
			if (dist < 1.0) {
				return;
			}
			// Particles in front of the player's eyes toward the target.
			if (level instanceof ServerLevel serverLevel) {
				double nx = dx / dist;
				double nz = dz / dist;
				double px = player.m_20185_();
				double py = player.m_20186_() + player.m_20192_() - 0.25;
				double pz = player.m_20189_();
				serverLevel.m_8767_(ParticleTypes.f_175830_,
						px + nx * 0.8, py, pz + nz * 0.8, 1, nx * 0.05, 0.01, nz * 0.05, 0.02);
				serverLevel.m_8767_(ParticleTypes.f_175827_,
						px + nx * 1.5, py, pz + nz * 1.5, 1, 0.0, 0.0, 0.0, 0.0);
			}
			// Arrow relative to where the player is facing.
			double targetYaw = Math.toDegrees(Math.atan2(-dx, dz));
			float playerYaw = player.m_146908_();
			// The sector tests below assume diff lies within -180..180; positive means the target
			// is to the right.
			double diff = Mth.m_14175_(targetYaw - playerYaw);
			String arrow;
			ChatFormatting color;
			// Eight 45-degree sectors; exactly ±22.5 still counts as straight ahead.
			if (Math.abs(diff) <= 22.5) {
				arrow = "\u25b2"; color = ChatFormatting.GREEN;
			} else if (diff > 22.5 && diff <= 67.5) {
				arrow = "\u2b08"; color = ChatFormatting.YELLOW;
			} else if (diff > 67.5 && diff <= 112.5) {
				arrow = "\u25b6"; color = ChatFormatting.GOLD;
			} else if (diff > 112.5 && diff <= 157.5) {
				arrow = "\u2b0a"; color = ChatFormatting.RED;
			} else if (Math.abs(diff) > 157.5) {
				arrow = "\u25bc"; color = ChatFormatting.DARK_RED;
			} else if (diff < -22.5 && diff >= -67.5) {
				arrow = "\u2b09"; color = ChatFormatting.YELLOW;
			} else if (diff < -67.5 && diff >= -112.5) {
				arrow = "\u25c0"; color = ChatFormatting.GOLD;
			} else {
				arrow = "\u2b0b"; color = ChatFormatting.RED;
			}
			// Distance shown truncated to whole blocks.
			Component needleMsg = Component.m_237113_("\uD83E\uDDED [Log Pose] ")
					.m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD)
					.m_7220_(Component.m_237113_(arrow + " ").m_130944_(color, ChatFormatting.BOLD))
					.m_7220_(Component.m_237113_(label + " (" + (int) dist + "m)").m_130940_(ChatFormatting.AQUA));
			player.m_5661_(needleMsg, true);
		}
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);
		if (level.f_46443_ || !(player instanceof ServerPlayer serverPlayer)) {
			return InteractionResultHolder.m_19092_(stack, level.f_46443_);
		}

		// Short cooldown against sound and message spam.
		serverPlayer.m_36335_().m_41524_(this, 20);
		level.m_5594_(null, player.m_20183_(), RTLSounds.POSE_SPIN.get(),
				SoundSource.PLAYERS, 0.6F, 1.6F);

		// Campaign objective description.
		for (Component line : Campaign.describe(serverPlayer)) {
			serverPlayer.m_213846_(line);
		}
		// Runs after the description is sent, so the lines above reflect the state before this
		// call.
		Campaign.onLogPoseUsed(serverPlayer);

		// Target: the campaign target while the campaign runs, else the nearest unfinished road.
		CampaignNavigation.Target target = Campaign.isComplete(serverPlayer) ? null
				: CampaignNavigation.target(serverPlayer);
		Component label;
		int dx;
		int dz;
		String key;
		if (target != null) {
			// Returns before any reading is stored, so the warmer/colder baseline is left
			// untouched.
			if (!target.dimension().equals(level.m_46472_())) {
				serverPlayer.m_213846_(Component.m_237115_("roadtolaughtale.log_pose.elsewhere")
						.m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
				return InteractionResultHolder.m_19090_(stack);
			}
			label = target.label();
			dx = target.pos().m_123341_() - player.m_146903_();
			dz = target.pos().m_123343_() - player.m_146907_();
			// The hint memory is keyed per target, so switching targets starts a fresh comparison.
			key = target.pos().m_123344_();
		} else if (Campaign.isComplete(serverPlayer)) {
			RoadIslandLayout.Island island = nearestRoad(serverPlayer);
			if (island == null) {
				serverPlayer.m_213846_(Component.m_237115_(
						PoneglyphProgress.hasAllRoads(player)
								? "roadtolaughtale.log_pose.all_roads"
								: "roadtolaughtale.log_pose.no_target")
						.m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
				return InteractionResultHolder.m_19090_(stack);
			}
			label = island.road().getName();
			dx = island.x() - player.m_146903_();
			dz = island.z() - player.m_146907_();
			key = island.road().getId();
		} else {
			serverPlayer.m_213846_(Component.m_237115_("roadtolaughtale.log_pose.no_target")
					.m_130944_(ChatFormatting.GRAY, ChatFormatting.ITALIC));
			return InteractionResultHolder.m_19090_(stack);
		}
		int distance = (int) Math.sqrt((double) dx * dx + (double) dz * dz);

		if (level instanceof ServerLevel serverLevel) {
			showBearing(serverLevel, serverPlayer, dx, dz);
		}
		Component direction = Component.m_237115_("roadtolaughtale.compass." + compassOf(dx, dz));

		// Eternal Pose: direction plus exact distance.
		if (RTLConfig.eternalPosePrecise()) {
			serverPlayer.m_213846_(Component.m_237110_(
					"roadtolaughtale.log_pose.bearing_precise", label, direction, distance)
					.m_130940_(ChatFormatting.AQUA));
			return InteractionResultHolder.m_19090_(stack);
		}

		// Normal mode: direction only.
		serverPlayer.m_213846_(Component.m_237110_(
				"roadtolaughtale.log_pose.bearing", label, direction)
				.m_130940_(ChatFormatting.AQUA));

		// Qualitative hint instead of the number.
		String hint = hint(stack, key, distance);
		if (hint != null) {
			serverPlayer.m_213846_(Component.m_237115_("roadtolaughtale.log_pose." + hint)
					.m_130944_(ChatFormatting.ITALIC, ChatFormatting.GRAY));
		}
		return InteractionResultHolder.m_19090_(stack);
	}

	/**
	 * Nearest road island in the overworld whose road the player has a clue for and has not
	 * completed yet. In SCATTERED mode the search is limited to 10000 blocks.
	 */
	@Nullable
	private static RoadIslandLayout.Island nearestRoad(ServerPlayer player) {
		// Only the overworld has road islands to point at; anywhere else gives null.
		if (!player.m_9236_().m_46472_().equals(Level.f_46428_)) {
			return null;
		}
		RoadIslandLayout.Island best = null;
		long bestDistance = Long.MAX_VALUE;
		int px = player.m_146903_();
		int pz = player.m_146907_();
		boolean scattered = RTLConfig.islandMode() == RTLConfig.IslandMode.SCATTERED;
		for (RoadIslandLayout.Island island : RoadIslandLayout.islandsNear(
				player.m_284548_(), px, pz, scattered ? 10000 : Integer.MAX_VALUE)) {
			RoadPoneglyph road = island.road();
			if (road != null && !PoneglyphProgress.hasRoad(player, road) && RoadClues.has(player, road)) {
				// Long arithmetic keeps squared distances from overflowing at far coordinates.
				long ddx = island.x() - px;
				long ddz = island.z() - pz;
				long d = ddx * ddx + ddz * ddz;
				// Strict comparison keeps the first island found on a tie.
				if (d < bestDistance) {
					best = island;
					bestDistance = d;
				}
			}
		}
		return best;
	}

	/**
	 * Stores the current reading ({key, distance}) on the stack and returns a qualitative hint
	 * compared with the previous reading of the same target, or null when too far away.
	 */
	@Nullable
	private static String hint(ItemStack stack, String key, int distance) {
		CompoundTag tag = stack.m_41784_();
		CompoundTag last = tag.m_128469_(TAG_LAST);
		// A match only when the previous reading was taken for this same key.
		boolean same = key.equals(last.m_128461_("Key"));
		int before = last.m_128451_("Distance");

		// Current reading for next time.
		CompoundTag now = new CompoundTag();
		now.m_128359_("Key", key);
		now.m_128405_("Distance", distance);
		tag.m_128365_(TAG_LAST, now);

		if (distance > HINT_DISTANCE) {
			return null;
		}
		if (distance < VERY_NEAR) {
			return "very_near";
		}
		// before > 0 skips a stored distance of 0. Example: 200 then 160 is 40 closer, so
		// "warmer"; 200 then 180 only gives "near".
		if (same && before > 0 && before - distance >= HINT_STEP) {
			return "warmer";
		}
		if (same && before > 0 && distance - before >= HINT_STEP) {
			return "colder";
		}
		return "near";
	}

	/** A short line of particles from the player toward the target. */
	private static void showBearing(ServerLevel level, ServerPlayer player, int dx, int dz) {
		double length = Math.sqrt((double) dx * dx + (double) dz * dz);
		if (length < 1.0) {
			return;
		}
		double nx = dx / length;
		double nz = dz / length;
		double y = player.m_20186_() + 1.3;
		for (int i = 1; i <= 8; i++) {
			// Particles from 0.95 to 3.4 blocks out, 0.35 apart.
			double d = 0.6 + i * 0.35;
			level.m_8767_(ParticleTypes.f_175827_,
					player.m_20185_() + nx * d, y, player.m_20189_() + nz * d, 1, 0.0, 0.0, 0.0, 0.0);
		}
	}

	/** Minecraft compass: -Z is north, +X is east. */
	private static String compassOf(int dx, int dz) {
		// Example: dx 0, dz -10 gives 0 (north); dx 10, dz 0 gives 90 (east).
		double angle = Math.toDegrees(Math.atan2(dx, -dz)); // 0 north, 90 east, -90 west.
		if (angle < 0) {
			angle += 360;
		}
		// 8 compass points, 45 degrees apart.
		String[] points = {"north", "north_east", "east", "south_east",
				"south", "south_west", "west", "north_west"};
		// Rounding can reach 8 (e.g. 350 degrees gives 7.78, rounded to 8), and % 8 wraps that
		// back to north.
		return points[(int) Math.round(angle / 45.0) % 8];
	}

	@Override
	public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Component.m_237115_("item.roadtolaughtale.log_pose.tooltip").m_130940_(ChatFormatting.GRAY));
	}
}
