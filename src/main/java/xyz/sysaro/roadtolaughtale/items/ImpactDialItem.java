package xyz.sysaro.roadtolaughtale.items;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import xyz.sysaro.roadtolaughtale.cinematic.ScreenFx;

/**
 * Impact Dial.
 *
 * - Uncharged: sneak + right click charges the dial at the cost of 4 damage.
 *   A plain right click only shows a hint.
 * - Charged: the next right click releases a forward cone (26 damage) and a recoil
 *   that pushes the user backwards and hurts them.
 */
public class ImpactDialItem extends Item {

	/**
	 * Stack tag key read by the glint, the use action and the tooltip; true only between a charge
	 * and the next release.
	 */
	private static final String TAG_CHARGED = "Charged";
	private static final float IMPACT_DAMAGE = 26.0F;

	public ImpactDialItem() {
		super(new Properties().m_41487_(1).m_41497_(Rarity.RARE));
	}

	// The glint shows that the dial is charged.
	@Override
	public boolean m_5812_(ItemStack stack) {
		// A stack that has never been charged may have no tag at all; that counts as uncharged.
		CompoundTag tag = stack.m_41783_();
		return tag != null && tag.m_128471_(TAG_CHARGED);
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);
		// Both branches below write the charge flag through this same tag.
		CompoundTag tag = stack.m_41784_();
		boolean charged = tag.m_128471_(TAG_CHARGED);

		// The charged state is read before this check, but only the server side acts on it.
		if (level.f_46443_) {
			return InteractionResultHolder.m_19092_(stack, true);
		}
		// Only reached when the check above is false; the cast relies on that being a ServerLevel.
		ServerLevel server = (ServerLevel) level;

		// Uncharged: sneaking charges the dial, otherwise show a hint.
		if (!charged) {
			// Charging does not depend on the 4 damage landing: its result is ignored.
			if (player.m_36341_()) {
				// Pay 4 damage, then charge the dial.
				player.m_6469_(level.m_269111_().m_269264_(), 4.0F);
				tag.m_128379_(TAG_CHARGED, true);
				server.m_5594_(null, player.m_20183_(), SoundEvents.f_12346_,
						SoundSource.PLAYERS, 1.5F, 0.6F);
				server.m_8767_(ParticleTypes.f_123808_, player.m_20185_(), player.m_20186_() + 1.0,
						player.m_20189_(), 15, 0.3, 0.3, 0.3, 0.1);
				player.m_5661_(Component.m_237115_("roadtolaughtale.dial.impact_charged")
						.m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD), true);
				return InteractionResultHolder.m_19090_(stack);
			}
			player.m_5661_(Component.m_237115_("roadtolaughtale.dial.impact_hint")
					.m_130940_(ChatFormatting.GRAY), true);
			return InteractionResultHolder.m_19098_(stack);
		}

		// Charged: releases the shot.
		Vec3 look = player.m_20154_().m_82541_();
		// Shot origin at 0.8 of eye height above the feet, e.g. an eye height of 1.62 gives 1.296.
		Vec3 origin = player.m_20182_().m_82520_(0.0, player.m_20192_() * 0.8, 0.0);

		// Shot sound and shock wave.
		server.m_5594_(null, player.m_20183_(), SoundEvents.f_11913_,
				SoundSource.PLAYERS, 2.0F, 0.8F);
		ScreenFx.impact(server, player.m_20182_().m_82520_(0.0, 0.2, 0.0), 8.0F, 1.4F);
		server.m_5594_(null, player.m_20183_(), SoundEvents.f_215771_,
				SoundSource.PLAYERS, 1.2F, 1.4F);
		// Particle trail along the look direction.
		for (int i = 1; i <= 8; i++) {
			// Points 1 to 8 blocks out along the normalized look vector.
			Vec3 p = origin.m_82549_(look.m_82490_(i));
			server.m_8767_(ParticleTypes.f_235902_, p.f_82479_, p.f_82480_, p.f_82481_, 1, 0.0, 0.0, 0.0, 0.0);
			server.m_8767_(ParticleTypes.f_123766_, p.f_82479_, p.f_82480_, p.f_82481_, 2, 0.3, 0.3, 0.3, 0.0);
		}

		// Box grown by 6 blocks on every axis; the cone test below narrows it to the front.
		AABB hitArea = player.m_20191_().m_82400_(6.0);
		List<LivingEntity> targets = server.m_6443_(LivingEntity.class, hitArea, e -> {
			// Every candidate must pass all of these checks before the cone test runs.
			if (e == player || !e.m_6084_() || player.m_7307_(e) || !player.m_142582_(e)) {
				return false;
			}
			Vec3 diff = e.m_20191_().m_82399_().m_82546_(origin);
			// Skips a centre within 0.01 blocks of the origin so the direction can be normalized;
			// a dot product above 0.4 keeps targets within about 66 degrees of the look direction.
			return diff.m_82556_() > 1.0E-4 && look.m_82526_(diff.m_82541_()) > 0.4;
		});
		for (LivingEntity target : targets) {
			target.m_6469_(server.m_269111_().m_269075_(player), IMPACT_DAMAGE);
			// Horizontal push is twice the look components, so looking straight up or down barely
			// pushes; the lift is always 0.6.
			target.m_5997_(look.f_82479_ * 2.0, 0.6, look.f_82481_ * 2.0);
			target.f_19864_ = true;
		}

		// Recoil: hurts the user and pushes them backwards.
		player.m_6469_(server.m_269111_().m_269264_(), 4.0F);
		player.m_5997_(-look.f_82479_ * 0.8, 0.2, -look.f_82481_ * 0.8);
		player.f_19864_ = true;

		// Shot consumed: the dial must be charged again, after a cooldown.
		tag.m_128379_(TAG_CHARGED, false);
		player.m_36335_().m_41524_(this, 60);

		player.m_5661_(Component.m_237115_("roadtolaughtale.dial.impact_released")
				.m_130944_(ChatFormatting.RED, ChatFormatting.BOLD), true);
		return InteractionResultHolder.m_19090_(stack);
	}

	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
		CompoundTag tag = stack.m_41783_();
		// A missing tag shows the uncharged line.
		boolean charged = tag != null && tag.m_128471_(TAG_CHARGED);
		if (charged) {
			tooltip.add(Component.m_237115_("item.roadtolaughtale.impact_dial.charged")
					.m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
		} else {
			tooltip.add(Component.m_237115_("item.roadtolaughtale.impact_dial.uncharged")
					.m_130940_(ChatFormatting.GRAY));
		}
		tooltip.add(Component.m_237115_("item.roadtolaughtale.impact_dial.tooltip")
				.m_130940_(ChatFormatting.DARK_AQUA));
	}
}
