package xyz.sysaro.roadtolaughtale.items;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

import xyz.sysaro.roadtolaughtale.campaign.Campaign;
import xyz.sysaro.roadtolaughtale.data.LaughTaleData;
import xyz.sysaro.roadtolaughtale.data.PoneglyphProgress;
import xyz.sysaro.roadtolaughtale.init.RTLSounds;
import xyz.sysaro.roadtolaughtale.quests.RTLQuestHooks;
import xyz.sysaro.roadtolaughtale.story.RoadPoneglyph;
import xyz.sysaro.roadtolaughtale.story.VoiceLine;
import xyz.sysaro.roadtolaughtale.story.Voices;
import xyz.sysaro.roadtolaughtale.world.LaughTale;

/**
 * The Road Log Pose.
 *
 * Used on Laugh Tale it sends the player home at once. Anywhere else it needs
 * every Road poneglyph read and the campaign far enough along; holding it for
 * the full charge then opens the player's expedition and takes them, together
 * with nearby players allowed into it, to Laugh Tale.
 */
public class RoadLogPoseItem extends Item {

	/**
	 * 60 ticks, three seconds at 20 ticks per second, of holding before the charge completes and
	 * the departure runs.
	 */
	private static final int CHARGE_TICKS = 60;
	/**
	 * Added to every side of the user's box, so crew up to 24 blocks away on each axis qualify;
	 * the area is a box, not a sphere.
	 */
	private static final double CREW_PICKUP_RADIUS = 24.0;

	public RoadLogPoseItem() {
		super(new Item.Properties().m_41487_(1).m_41497_(Rarity.EPIC).m_41486_());
	}

	@Override
	public UseAnim m_6164_(ItemStack stack) {
		return UseAnim.BOW; // draw-and-wind pose
	}

	@Override
	public int m_8105_(ItemStack stack) {
		return CHARGE_TICKS;
	}

	/**
	 * The client starts winding up before the requirements are known. The server then sends the
	 * player home at once on Laugh Tale, refuses and cancels the client's charge, or lets the
	 * wind-up run.
	 */
	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);
		// This branch also runs for a non-server player on the server side. Its Laugh Tale return
		// matches the server's, so the client never starts a charge that the server handles at
		// once.
		if (level.f_46443_ || !(player instanceof ServerPlayer serverPlayer)) {
			// On Laugh Tale the pose acts at once; elsewhere begin the wind-up.
			if (LaughTale.isLaughTale(level)) return InteractionResultHolder.m_19096_(stack);
			player.m_6672_(hand); // begin the wind-up
			return InteractionResultHolder.m_19096_(stack);
		}

		boolean onLaughTale = LaughTale.isLaughTale(level);
		if (onLaughTale) {
			departureFlash(serverPlayer);
			LaughTale.travelHome(serverPlayer);
			// 100-tick cooldown, five seconds, so the trip home can't be repeated straight away.
			serverPlayer.m_36335_().m_41524_(this, 100);
			return InteractionResultHolder.m_19096_(stack);
		}

		// The pose only works once every Road poneglyph is read and the campaign allows it.
		if (!PoneglyphProgress.hasAllRoads(player)) {
			// Reports how many Roads are read out of RoadPoneglyph.ALL.length.
			serverPlayer.m_213846_(Component
					.m_237110_("roadtolaughtale.message.pose_incomplete",
							new Object[]{PoneglyphProgress.countRoads(player), RoadPoneglyph.ALL.length})
					.m_130940_(ChatFormatting.RED));
			// A short cooldown (20 ticks here, 40 below) so the refusal message can't be repeated
			// every tick.
			serverPlayer.m_36335_().m_41524_(this, 20);
			// The client already began its charge in its own branch, so it has to be stopped from
			// here.
			cancelClientCharge(serverPlayer, hand);
			return InteractionResultHolder.m_19100_(stack);
		}
		if (!Campaign.canUseRedLogPose(player)) {
			serverPlayer.m_213846_(Component
					.m_237110_("roadtolaughtale.message.campaign_incomplete",
							new Object[]{Campaign.act(player).getTitle()})
					.m_130940_(ChatFormatting.RED));
			for (Component line : Campaign.describe(serverPlayer)) {
				serverPlayer.m_213846_(line);
			}
			serverPlayer.m_36335_().m_41524_(this, 40);
			cancelClientCharge(serverPlayer, hand);
			return InteractionResultHolder.m_19100_(stack);
		}

		// Spin sound as the wind-up begins.
		level.m_5594_(null, player.m_20183_(), RTLSounds.POSE_SPIN.get(), SoundSource.PLAYERS, 1.0f, 1.0f);
		if (onLaughTale) return InteractionResultHolder.m_19096_(stack);
		player.m_6672_(hand);
		return InteractionResultHolder.m_19096_(stack);
	}

	/**
	 * Called after a refusal, when the client has already begun winding up.
	 */
	private static void cancelClientCharge(ServerPlayer player, InteractionHand hand) {
		if (!player.m_6117_()) {
			// Start a channel if none exists, so stopping it also ends the client's charge.
			player.m_6672_(hand);
		}
		player.m_5810_();
	}

	@Override
	public void m_5929_(Level level, LivingEntity livingEntity, ItemStack stack, int remainingUseDuration) {
		if (level.f_46443_ || !(livingEntity instanceof ServerPlayer player)
				|| !(level instanceof ServerLevel sl)) {
			return;
		}
		// Away from Laugh Tale the requirements are checked again while charging.
		if (!LaughTale.isLaughTale(level)) {
			// Progress can change mid-charge, so every tick checks again and stops the use instead
			// of letting it complete.
			if (!PoneglyphProgress.hasAllRoads(player) || !Campaign.canUseRedLogPose(player)) {
				player.m_5810_();
				return;
			}
		}

		// Ticks held so far, from 0 on the first tick up to 60.
		int charged = m_8105_(stack) - remainingUseDuration;
		if (charged % 2 != 0) return; // particles every other tick
		// Example: at 30 ticks frac is 0.5 and the radius is 2.4 - 0.85 = 1.55. The radius shrinks
		// from 2.4 to 0.7 at full charge, and the phase advances 0.35 radians per tick.
		float frac = Mth.m_14036_((float) charged / CHARGE_TICKS, 0.0f, 1.0f);
		spiral(sl, player, 2.4 - 1.7 * frac, charged * 0.35, frac);
	}

	/** The log pose whirlwind: particle streams spiralling around the entity. */
	public static void spiral(ServerLevel sl, LivingEntity le, double radius, double phase, float charge) {
		double cx = le.m_20185_(), cy = le.m_20186_() + 1.0, cz = le.m_20189_();
		int streams = 3;
		for (int s = 0; s < streams; s++) {
			// Three streams spaced 120 degrees apart.
			double angle = phase + s * ((Math.PI * 2) / streams);
			// For a non-negative phase, rise cycles through [-0.9, 1.1); each stream is offset by
			// 0.7 so the streams sit at different heights.
			double rise = ((phase * 0.25) + s * 0.7) % 2.0 - 0.9;
			double px = Math.cos(angle) * radius;
			double pz = Math.sin(angle) * radius;
			sl.m_8767_(ParticleTypes.f_123760_, cx, cy, cz, 0, px, rise - 1.0, pz, 1.0);
			double inner = angle - 0.35;
			sl.m_8767_(ParticleTypes.f_123789_, cx + Math.cos(inner) * radius, cy + rise,
					cz + Math.sin(inner) * radius, 1, 0, 0, 0, 0);
		}
		// Past 0.75, which is 45 of 60 ticks, an extra burst marks the charge as nearly complete.
		if (charge > 0.75f) {
			sl.m_8767_(ParticleTypes.f_123810_, cx, cy, cz, 1, 0.3, 0.5, 0.3, 0.02);
		}
	}

	/**
	 * Particle burst at the spot a player departs from.
	 */
	public static void departureFlash(ServerPlayer player) {
		if (!(player.m_9236_() instanceof ServerLevel sl)) return;
		double x = player.m_20185_();
		double y = player.m_20186_() + 1.0;
		double z = player.m_20189_();
		sl.m_8767_(ParticleTypes.f_123747_, x, y, z, 1, 0.0, 0.0, 0.0, 0.0);
		sl.m_8767_(ParticleTypes.f_123810_, x, y, z, 60, 0.3, 0.6, 0.3, 0.25);
		sl.m_8767_(ParticleTypes.f_123789_, x, y, z, 40, 0.5, 0.8, 0.5, 0.1);
	}

	@Override
	public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity livingEntity) {
		// Runs when the full charge completes. The requirements are checked a third time because
		// they may have changed since the last tick.
		if (level.f_46443_ || !(livingEntity instanceof ServerPlayer player)) return stack;
		// On Laugh Tale no wind-up is ever started, so this is only a guard.
		if (LaughTale.isLaughTale(level)) return stack; // handled at once in use
		MinecraftServer server = player.m_20194_();
		if (server == null) return stack;
		if (!PoneglyphProgress.hasAllRoads(player) || !Campaign.canUseRedLogPose(player)) return stack;

		LaughTaleData data = LaughTaleData.get(server);
		// The expedition is opened and its crew synced before anyone travels, because the canEnter
		// check below reads it.
		LaughTaleData.Expedition expedition = data.open(player);
		data.syncCrew(player, expedition);
		level.m_5594_(null, player.m_20183_(), RTLSounds.LAUGH_TALE_OPEN.get(), SoundSource.PLAYERS, 2.0f, 1.0f);
		Voices.play(player, VoiceLine.POSE_USED);

		departureFlash(player);
		// Nearby players allowed into the expedition travel along.
		if (level instanceof ServerLevel sl) {
			// The search box is taken from the user's position while they are still here.
			AABB near = player.m_20191_().m_82400_(CREW_PICKUP_RADIUS);
			for (ServerPlayer nearby : sl.m_45976_(ServerPlayer.class, near)) {
				if (nearby == player) continue;
				if (expedition.canEnter(nearby.m_20148_())) {
					departureFlash(nearby);
					LaughTale.travelTo(nearby, expedition);
				}
			}
		}
		// The user travels only after the crew have been moved.
		LaughTale.travelTo(player, expedition);
		player.m_36335_().m_41524_(this, 200); // ~10s before it can be wound again
		RTLQuestHooks.onReachedLaughTale(player);
		return stack;
	}

	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Component.m_237115_("item.roadtolaughtale.road_log_pose.tooltip1").m_130940_(ChatFormatting.GRAY));
		tooltip.add(Component.m_237115_("item.roadtolaughtale.road_log_pose.tooltip2").m_130940_(ChatFormatting.DARK_GRAY));
	}

	@Override
	public boolean m_5812_(ItemStack stack) {
		return true; // always glows
	}
}
