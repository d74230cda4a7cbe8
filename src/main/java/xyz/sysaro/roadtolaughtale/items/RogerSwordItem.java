package xyz.sysaro.roadtolaughtale.items;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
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
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.item.Tiers;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.UseAnim;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import xyz.sysaro.roadtolaughtale.cinematic.ScreenFx;
import xyz.sysaro.roadtolaughtale.entities.GolDRogerEntity;
import xyz.sysaro.roadtolaughtale.init.RTLSounds;
import xyz.sysaro.roadtolaughtale.world.Techniques;

/**
 * Gol D. Roger's blade — Kamusari.
 *
 * Hold right-click to channel; a haki aura coils around the wielder. Released
 * after a full charge, it cuts a line twenty blocks long, striking every living
 * thing along it once.
 */
public class RogerSwordItem extends SwordItem {

	/** Ticks of channelling needed before a release fires Kamusari. */
	private static final int CHARGE_MIN_TICKS = 15;
	/** How far the slash reaches. */
	private static final double KAMUSARI_RANGE = 20.0;
	/** Damage dealt to each target struck. */
	private static final float KAMUSARI_DAMAGE = 34.0f;

	public RogerSwordItem() {
		super(Tiers.NETHERITE, 11, -2.4f,
				new Item.Properties().m_41503_(3500).m_41497_(Rarity.EPIC).m_41486_());
	}

	@Override
	public boolean m_5812_(ItemStack stack) {
		return true; // it always glows
	}

	@Override
	public int m_8105_(ItemStack stack) {
		// 72000 ticks is an hour at 20 ticks per second, so in practice the channel lasts until
		// released.
		return 72000; // channel until released
	}

	@Override
	public UseAnim m_6164_(ItemStack stack) {
		return UseAnim.BOW; // draw and hold
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);
		player.m_6672_(hand);
		if (!level.f_46443_) {
			level.m_5594_(null, player.m_20183_(), SoundEvents.f_11887_, SoundSource.PLAYERS, 1.4f, 0.7f);
		}
		return InteractionResultHolder.m_19096_(stack);
	}

	@Override
	public void m_5929_(Level level, LivingEntity living, ItemStack stack, int remainingUseDuration) {
		int charged = m_8105_(stack) - remainingUseDuration;
		if (!(level instanceof ServerLevel sl)) return;

		// The coiling aura: haki particles beside the wielder.
		if (charged % 3 == 0) {
			Vec3 look = living.m_20154_();
			Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
			// Looking straight up or down leaves a near-zero horizontal vector. +z is used instead
			// of normalising it.
			flat = flat.m_82556_() < 1.0E-4 ? new Vec3(0, 0, 1) : flat.m_82541_();
			// The aura sits 1.3 blocks ahead and 0.75 to the side, using (-z, x) as the sideways
			// direction.
			double ax = living.m_20185_() + flat.f_82479_ * 1.3 - flat.f_82481_ * 0.75;
			double ay = living.m_20186_() + living.m_20192_() * 0.55;
			double az = living.m_20189_() + flat.f_82481_ * 1.3 + flat.f_82479_ * 0.75;
			// One particle every 3 ticks: black on multiples of 6 and red otherwise, so the
			// colours alternate.
			sl.m_8767_(charged % 6 == 0 ? GolDRogerEntity.HAKI_BLACK : GolDRogerEntity.HAKI_RED,
					ax, ay, az, 1, 0.08, 0.25, 0.08, 0.02);
		}
		// Hold effect, telling whether the charge is complete.
		if (charged % 8 == 0) {
			Techniques.kamusariHold(sl, living, charged >= CHARGE_MIN_TICKS);
		}
		// Fires exactly once, at 15 ticks (0.75 s).
		if (charged == CHARGE_MIN_TICKS) {
			// Fully charged cue.
			sl.m_8767_(ParticleTypes.f_123747_, living.m_20185_(), living.m_20186_() + 1.2, living.m_20189_(),
					1, 0, 0, 0, 0);
			level.m_5594_(null, living.m_20183_(), SoundEvents.f_12521_, SoundSource.PLAYERS, 1.2f, 1.4f);
			Techniques.kamusariReady(sl, living);
		}
	}

	@Override
	public void m_5551_(ItemStack stack, Level level, LivingEntity living, int timeLeft) {
		int charged = m_8105_(stack) - timeLeft;
		// A release before 15 ticks, for example after 10, fires nothing and causes no wear or
		// cooldown.
		if (charged < CHARGE_MIN_TICKS) return; // too short a charge does nothing
		if (!(level instanceof ServerLevel sl)) return;
		releaseKamusari(sl, living, stack);
	}

	private void releaseKamusari(ServerLevel sl, LivingEntity user, ItemStack stack) {
		// The direction is normalised so each step below is exactly half a block.
		Vec3 dir = user.m_20154_().m_82541_();
		Vec3 origin = user.m_20182_().m_82520_(0, user.m_20192_() * 0.75, 0);

		Techniques.kamusari(sl, user, origin, dir, KAMUSARI_RANGE, 1.0f);

		// Cast sounds and the haki screen effect.
		sl.m_5594_(null, user.m_20183_(), SoundEvents.f_12317_, SoundSource.PLAYERS, 2.0f, 0.5f);
		sl.m_5594_(null, user.m_20183_(), SoundEvents.f_11913_, SoundSource.PLAYERS, 1.5f, 1.3f);
		ScreenFx.haki(sl, user.m_20182_().m_82520_(0, 0.1, 0), 9.0f, false, user);
		sl.m_5594_(null, user.m_20183_(), RTLSounds.ROGER_STEP.get(), SoundSource.PLAYERS, 1.8f, 1.2f);
		// Strike every living thing along the line, each only once.
		Set<LivingEntity> struck = new HashSet<>();
		// 40 steps of half a block, so the points run from 0.5 to 20 blocks out.
		int steps = (int) (KAMUSARI_RANGE * 2);
		for (int i = 1; i <= steps; i++) {
			Vec3 point = origin.m_82549_(dir.m_82490_(i * 0.5));

			// The line: alternating red/black haki along the slash.
			if (i >= 12 && i % 4 == 0) {
				// Line particles start 6 blocks out (step 12) and repeat every 2 blocks; steps
				// divisible by 8 are red.
				sl.m_8767_(i % 8 == 0 ? GolDRogerEntity.HAKI_RED : GolDRogerEntity.HAKI_BLACK,
						point.f_82479_, point.f_82480_, point.f_82481_, 1, 0.3, 0.3, 0.3, 0.01);
			}

			// Hits are tested once per block. Each box reaches 1.6 blocks around its point, so
			// neighbouring boxes overlap, and the struck set keeps a target from being hit twice.
			if (i % 2 != 0) continue;
			AABB hit = new AABB(point.m_82492_(1.6, 1.6, 1.6), point.m_82520_(1.6, 1.6, 1.6));
			List<LivingEntity> targets = sl.m_6443_(LivingEntity.class, hit, e ->
					e != user && e.m_6084_() && !struck.contains(e) && !user.m_7307_(e));
			for (LivingEntity target : targets) {
				struck.add(target);
				// A player user gets a player damage source; any other user gets a mob source.
				if (user instanceof Player p) {
					target.m_6469_(sl.m_269111_().m_269075_(p), KAMUSARI_DAMAGE);
				} else {
					target.m_6469_(sl.m_269111_().m_269333_(user), KAMUSARI_DAMAGE);
				}
				// Push targets along the slash direction.
				target.m_5997_(dir.f_82479_ * 1.5, 0.45, dir.f_82481_ * 1.5);
				target.m_20256_(target.m_20184_().m_82520_(dir.f_82479_ * 1.2, 0.3, dir.f_82481_ * 1.2));
				target.f_19864_ = true;
				sl.m_8767_(ParticleTypes.f_123797_, target.m_20185_(), target.m_20186_() + 1.0, target.m_20189_(),
						15, 0.4, 0.4, 0.4, 0.1);
			}
		}
		// Burst at the end of the line.
		Vec3 endPoint = origin.m_82549_(dir.m_82490_(KAMUSARI_RANGE));
		// The end point is 20 blocks along the line, the same as the last step.
		sl.m_8767_(ParticleTypes.f_123813_, endPoint.f_82479_, endPoint.f_82480_, endPoint.f_82481_, 2, 0.4, 0.4, 0.4, 0.0);

		// Wear the blade and start the cooldown.
		stack.m_41622_(5, user, u -> u.m_21190_(user.m_7655_()));
		// Each release costs 5 durability, so 3500 allows 700 releases. The 80-tick cooldown, four
		// seconds, applies only to players.
		if (user instanceof Player p) {
			p.m_36335_().m_41524_(this, 80);
			p.m_5661_(Component.m_237115_("roadtolaughtale.action.kamusari")
					.m_130944_(ChatFormatting.DARK_RED, ChatFormatting.BOLD), true);
		}
	}

	@Override
	public void m_7373_(ItemStack stack, @javax.annotation.Nullable Level level,
								List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Component.m_237115_("item.roadtolaughtale.roger_sword.tooltip1")
				.m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
		tooltip.add(Component.m_237115_("item.roadtolaughtale.roger_sword.tooltip2").m_130940_(ChatFormatting.RED));
		tooltip.add(Component.m_237115_("item.roadtolaughtale.roger_sword.tooltip3").m_130940_(ChatFormatting.GRAY));
	}
}
