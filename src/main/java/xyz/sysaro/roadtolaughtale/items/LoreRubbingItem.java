package xyz.sysaro.roadtolaughtale.items;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import xyz.sysaro.roadtolaughtale.data.PoneglyphProgress;
import xyz.sysaro.roadtolaughtale.story.LorePoneglyph;

/**
 * Rubbing of a lore Poneglyph (LorePoneglyph). Reading it shows the inscription, whose
 * completeness depends on how many lore Poneglyphs the player knows.
 * Stacks to 16; used in crafting it stays behind as a single copy.
 */
public class LoreRubbingItem extends Item {

	/** NBT key: index of the LorePoneglyph on this rubbing. */
	public static final String KEY_INDEX = "LoreIndex";

	public LoreRubbingItem() {
		// Stacks to 16.
		super(new Properties().m_41487_(16));
	}

	/** LorePoneglyph stored on the stack; index 0 when there is no tag. */
	public static LorePoneglyph loreOf(ItemStack stack) {
		CompoundTag tag = stack.m_41783_();
		// An untagged rubbing falls back to index 0.
		return LorePoneglyph.byIndex(tag == null ? 0 : tag.m_128451_(KEY_INDEX));
	}

	/** Dynamic name including the Poneglyph's name. */
	@Override
	public Component m_7626_(ItemStack stack) {
		return Component.m_237110_("item.roadtolaughtale.lore_rubbing.named", loreOf(stack).getName());
	}

	@Override
	public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
		ItemStack stack = player.m_21120_(hand);
		// Chat lines are sent only from the server side.
		if (!level.f_46443_) {
			LorePoneglyph lore = loreOf(stack);
			// The count of known lore Poneglyphs drives both the inscription's completeness and
			// the partial-reading note.
			int known = PoneglyphProgress.countLore(player);
			// Name and inscription of this rubbing, as far as the player can read it.
			player.m_213846_(Component.m_237119_()
					.m_7220_(lore.getName().m_6881_().m_130940_(ChatFormatting.AQUA))
					.m_7220_(Component.m_237113_(" : ").m_130940_(ChatFormatting.DARK_GRAY))
					.m_7220_(lore.getInscription(known).m_6881_().m_130940_(ChatFormatting.WHITE)));
			// Note when the reading is only partial.
			if (LorePoneglyph.isPartial(known)) {
				player.m_213846_(Component.m_237115_("roadtolaughtale.message.partial_reading")
						.m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
			}
		}
		return InteractionResultHolder.m_19092_(stack, level.f_46443_);
	}

	@Override
	public void m_7373_(ItemStack stack, Level level, List<Component> tooltip, TooltipFlag flag) {
		tooltip.add(Component.m_237115_("item.roadtolaughtale.lore_rubbing.tooltip")
				.m_130940_(ChatFormatting.DARK_GRAY));
	}

	/** The rubbing is kept when crafting: a copy of it with count 1 remains. */
	@Override
	public boolean hasCraftingRemainingItem(ItemStack stack) {
		// Always true, so every craft using a rubbing leaves one behind.
		return true;
	}

	@Override
	public ItemStack getCraftingRemainingItem(ItemStack stack) {
		// The remainder starts from this stack and is set to count 1, whatever the stack count.
		ItemStack copy = stack.m_41777_();
		copy.m_41764_(1);
		return copy;
	}
}
