/*
 * A helmet whose worn-tick logic runs only on the server. Each tick it adds an effect to the
 * wearer if that effect is absent. On ticks where the player's tick count is a multiple of 40, it
 * finds living Monsters within 8 blocks that are targeting the wearer, gives each two timed
 * effects and spawns red haki particles on them. On the client, initializeClient supplies a hat
 * model that is built on first use and cached. If that model can't be built, the default armor
 * model is used instead.
 */
package xyz.sysaro.roadtolaughtale.items;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

import xyz.sysaro.roadtolaughtale.entities.GolDRogerEntity;
import xyz.pixelatedw.mineminenomi.models.armors.StrawHatModel;

/**
 * Luffy's Straw Hat, worn on the head. While worn it keeps an effect on the
 * wearer and, every two seconds, weakens and slows hostile monsters nearby
 * that are targeting the wearer.
 */
public class StrawHatItem extends ArmorItem {

	public StrawHatItem() {
		super(RTLArmorMaterials.STRAW_HAT, ArmorItem.Type.HELMET,
				new Item.Properties().m_41503_(1200).m_41497_(Rarity.EPIC).m_41486_());
	}

	@Override
	public boolean m_5812_(ItemStack stack) {
		return true; // always glows
	}

	@Override
	public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) {
		// The texture is read from the mineminenomi namespace, the same mod that supplies
		// StrawHatModel.
		return "mineminenomi:textures/models/armor/straw_hat.png";
	}

	@Override
	public void initializeClient(Consumer<IClientItemExtensions> consumer) {
		consumer.accept(new IClientItemExtensions() {
			// Cached for this extensions object: built on the first render request and reused
			// after that.
			private HumanoidModel<?> model;
			@Override
			public HumanoidModel<?> getHumanoidArmorModel(LivingEntity entityLiving, ItemStack itemStack,
														  EquipmentSlot armorSlot, HumanoidModel<?> _default) {
				if (model == null) {
					// If anything is thrown while building the model, this call returns the
					// default model and model stays null, so the next render tries again.
					try {
						model = new StrawHatModel(Minecraft.m_91087_().m_167973_()
								.m_171103_(StrawHatModel.LAYER_LOCATION));
					} catch (Throwable t) {
						return _default;
					}
				}
				return model;
			}
		});
	}

	@Override
	public void onArmorTick(ItemStack stack, Level level, Player player) {
		if (level.f_46443_) return; // effects are applied on the server
		// Keep the wearer's effect topped up while the hat is worn.
		if (!player.m_21023_(MobEffects.f_19621_)) {
			// Added only once the effect is absent, for 100 ticks at amplifier 1, so after it runs
			// out it returns on the next worn tick.
			player.m_7292_(new MobEffectInstance(MobEffects.f_19621_, 100, 1, false, false, true));
		}
		// Every two seconds: hostiles nearby that target the wearer are weakened and slowed.
		if (player.f_19797_ % 40 != 0) return;
		// Expected to pass because the client side has already returned above; the cast gives
		// access to the particle call.
		if (!(level instanceof ServerLevel sl)) return;
		// Grows the wearer's box by 8 on every side, so a box 0.6 wide becomes 16.6 wide.
		AABB aura = player.m_20191_().m_82400_(8.0);
		// A monster must be alive and aimed at this exact player; monsters chasing other players
		// nearby are left alone.
		List<Monster> hostiles = sl.m_6443_(Monster.class, aura,
				m -> m.m_6084_() && m.m_5448_() == player);
		for (Monster monster : hostiles) {
			// Both effects last 60 ticks, longer than the 40-tick gap between passes. A monster
			// that keeps targeting the wearer is covered again 20 ticks before its effects would
			// end.
			monster.m_7292_(new MobEffectInstance(MobEffects.f_19613_, 60, 1, false, false, true));
			monster.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 60, 0, false, false, true));
			sl.m_8767_(GolDRogerEntity.HAKI_RED, monster.m_20185_(), monster.m_20186_() + 1.0, monster.m_20189_(),
					2, 0.2, 0.3, 0.2, 0.01);
		}
	}

	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Component.m_237115_("item.roadtolaughtale.straw_hat.tooltip1")
				.m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
		tooltip.add(Component.m_237115_("item.roadtolaughtale.straw_hat.tooltip2").m_130940_(ChatFormatting.YELLOW));
		tooltip.add(Component.m_237115_("item.roadtolaughtale.straw_hat.tooltip3").m_130940_(ChatFormatting.GRAY));
	}
}
