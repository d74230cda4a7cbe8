/*
 * Each rubbing is bound to one RoadPoneglyph, passed in when it is built, and everything it shows
 * comes from that poneglyph. Using it makes the server send the holder two chat lines: the stone's
 * name joined to its inscription, then its bearing. The tooltip shows the same bearing in the
 * poneglyph's colour. Crafting gives back a stack built from the used one, so the rubbing stays.
 */
package xyz.sysaro.roadtolaughtale.items;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import xyz.sysaro.roadtolaughtale.story.RoadPoneglyph;

/**
 * A rubbing of a Road Poneglyph: using it shows the inscription and the bearing
 * its stone points toward. It is kept when used in crafting.
 */
public class RoadRubbingItem extends Item {

	/**
	 * Final, so an instance keeps one poneglyph for its whole life; both the chat text and the
	 * tooltip read it.
	 */
	private final RoadPoneglyph road;

	public RoadRubbingItem(RoadPoneglyph road) {
		super(new Item.Properties().m_41487_(1).m_41497_(Rarity.RARE).m_41486_());
		this.road = road;
	}

	public RoadPoneglyph getRoad() {
		return road;
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);
		// Only the server pass sends the chat lines, and the client pass skips them.
		if (!level.f_46443_) {
			player.m_213846_(Component.m_237119_()
					.m_7220_(road.getName())
					.m_7220_(Component.m_237113_(" : ").m_130940_(ChatFormatting.DARK_GRAY))
					.m_7220_(road.getInscription().m_6881_().m_130940_(ChatFormatting.WHITE)));
			// The bearing is looked up as the key "roadtolaughtale.bearing." plus getBearing(),
			// the same key the tooltip builds, so every bearing value needs a language entry.
			player.m_213846_(Component.m_237110_("roadtolaughtale.message.bearing",
					new Object[]{Component.m_237115_("roadtolaughtale.bearing." + road.getBearing())})
					.m_130940_(ChatFormatting.GOLD));
		}
		return InteractionResultHolder.m_19092_(stack, level.f_46443_);
	}

	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Component.m_237115_("roadtolaughtale.bearing." + road.getBearing()).m_130940_(road.getColor()));
		tooltip.add(Component.m_237115_("item.roadtolaughtale.road_rubbing.tooltip")
				.m_130940_(ChatFormatting.DARK_GRAY));
	}

	@Override
	public boolean m_5812_(ItemStack stack) {
		return true;
	}

	/**
	 * Returning true tells Forge to put getCraftingRemainingItem's stack back into the grid in
	 * place of the used rubbing.
	 */
	@Override
	public boolean hasCraftingRemainingItem(ItemStack stack) {
		return true;
	}

	@Override
	public ItemStack getCraftingRemainingItem(ItemStack stack) {
		return stack.m_41777_(); // the rubbing is kept after crafting
	}
}
