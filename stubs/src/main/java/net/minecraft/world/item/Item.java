// Stand-in for net.minecraft.world.item.Item (written from the mod's calls): an item kind with the hooks items override.
package net.minecraft.world.item;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.client.extensions.common.IClientItemExtensions;

public class Item implements ItemLike {
    /** Block to its item, filled by {@link BlockItem}s as they are made (the same map as Block's). */
    public static final Map<Block, Item> f_41373_ = Block.ITEM_BY_BLOCK; // BY_BLOCK

    private final int maxStackSize;
    private final int maxDamage;
    private final Rarity rarity;
    private final boolean fireResistant;
    private final boolean edible;
    @Nullable private final Item craftingRemainder;

    public Item(Properties properties) {
        this.maxStackSize = properties.maxStackSize;
        this.maxDamage = properties.maxDamage;
        this.rarity = properties.rarity;
        this.fireResistant = properties.fireResistant;
        this.edible = properties.edible;
        this.craftingRemainder = properties.craftingRemainder;
    }

    // ---- identity ----

    /** The item made for a block, or AIR. */
    public static Item m_41439_(Block block) { // byBlock
        Item item = f_41373_.get(block);
        if (item != null) return item;
        Item air = Items.f_41852_; // makes sure the vanilla items are registered
        ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
        item = id == null ? null : BuiltInRegistries.ITEM.get(id);
        return item == null ? air : item;
    }

    public String m_5524_() { // getDescriptionId
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? "item.unregistered" : "item." + id.getNamespace() + "." + id.getPath().replace('/', '.');
    }

    public String m_5671_(ItemStack stack) { return m_5524_(); } // getDescriptionId(stack)
    public Component m_41466_() { return Component.translatable(m_5524_()); } // getDescription
    public Component m_7626_(ItemStack stack) { return Component.translatable(m_5671_(stack)); } // getName

    @Override public String toString() {
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(this);
        return id == null ? super.toString() : id.getPath();
    }

    // ---- properties ----

    public final int m_41459_() { return maxStackSize; } // getMaxStackSize
    public final int m_41462_() { return maxDamage; } // getMaxDamage
    public boolean m_41472_() { return edible; } // isEdible
    public ItemStack m_7968_() { return new ItemStack(this); } // getDefaultInstance

    // ---- hooks the items override ----

    /** Right-click in the air: food starts being eaten (when hungry or creative), anything else passes. */
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) { // use
        ItemStack stack = player.m_21120_(hand);
        if (edible && (player.m_36324_().m_38721_() || player.m_150110_().f_35934_)) {
            player.m_6672_(hand);
            return InteractionResultHolder.m_19096_(stack);
        }
        return edible ? InteractionResultHolder.m_19100_(stack) : InteractionResultHolder.m_19098_(stack);
    }

    /** Right-click on a block. */
    public InteractionResult m_6225_(UseOnContext context) { return InteractionResult.PASS; } // useOn

    /** Right-click on a living entity. */
    public InteractionResult m_6880_(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) { // interactLivingEntity
        return InteractionResult.PASS;
    }

    public void m_6883_(ItemStack stack, Level level, Entity entity, int slot, boolean selected) { } // inventoryTick
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) { } // appendHoverText
    public void m_5929_(Level level, LivingEntity living, ItemStack stack, int remainingUseDuration) { } // onUseTick
    /** Done using: food is eaten (hunger +4, one item used up unless creative). */
    public ItemStack m_5922_(ItemStack stack, Level level, LivingEntity living) { // finishUsingItem
        if (edible && living instanceof Player p) {
            p.m_36324_().m_38707_(4, 0.6F);
            if (!p.m_150110_().f_35937_) stack.m_41774_(1);
        }
        return stack;
    }
    public void m_5551_(ItemStack stack, Level level, LivingEntity living, int timeLeft) { } // releaseUsing
    public int m_8105_(ItemStack stack) { return edible ? 32 : 0; } // getUseDuration
    public UseAnim m_6164_(ItemStack stack) { return edible ? UseAnim.EAT : UseAnim.NONE; } // getUseAnimation
    public boolean m_5812_(ItemStack stack) { return stack.m_41793_(); } // isFoil

    // ---- Forge IForgeItem ----

    public boolean hasCraftingRemainingItem(ItemStack stack) { return craftingRemainder != null; }
    public ItemStack getCraftingRemainingItem(ItemStack stack) { return craftingRemainder == null ? ItemStack.EMPTY : new ItemStack(craftingRemainder); }
    public void onArmorTick(ItemStack stack, Level level, Player player) { }
    @Nullable public String getArmorTexture(ItemStack stack, Entity entity, EquipmentSlot slot, String type) { return null; }
    public void initializeClient(Consumer<IClientItemExtensions> consumer) { }

    /** Item settings, as the builder calls set them. */
    public static class Properties {
        int maxStackSize = 64;
        int maxDamage;
        Rarity rarity = Rarity.COMMON;
        boolean fireResistant;
        boolean edible;
        Item craftingRemainder;

        public Properties m_41487_(int max) { this.maxStackSize = max; return this; } // stacksTo
        public Properties m_41503_(int damage) { this.maxDamage = damage; this.maxStackSize = 1; return this; } // durability
        public Properties m_41497_(Rarity rarity) { this.rarity = rarity; return this; } // rarity
        public Properties m_41486_() { this.fireResistant = true; return this; } // fireResistant
        public Properties m_41495_(Item remainder) { this.craftingRemainder = remainder; return this; } // craftRemainder
        Properties edible() { this.edible = true; return this; }
    }
}
