// Stand-in for net.minecraft.world.item.ItemStack (written from the mod's calls): an item, a count and a tag.
package net.minecraft.world.item;

import java.util.List;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;

/**
 * Holds an item, a count and an optional tag; damage, custom name and saving all go through the
 * tag, and use, tick and tooltip calls pass to the item.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    public static final ItemStack f_41583_ = EMPTY; // EMPTY

    @Nullable private final Item item;
    private int count;
    @Nullable private CompoundTag tag;
    private int popTime;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = asItem(item);
        this.count = count;
    }

    public ItemStack(ItemLike item, int count, @Nullable CompoundTag tag) {
        this(item, count);
        this.tag = tag == null ? null : tag.copy();
    }

    private static Item asItem(ItemLike like) {
        if (like instanceof Item i) return i;
        if (like instanceof net.minecraft.world.level.block.Block b) return Item.m_41439_(b);
        return null;
    }

    // ---- item and count ----

    public Item m_41720_() { return isEmpty() ? Items.f_41852_ : item; } // getItem
    public boolean m_41619_() { // isEmpty
        return this == EMPTY || item == null || item == Items.f_41852_ || count <= 0;
    }
    public boolean isEmpty() { return m_41619_(); }
    public int m_41613_() { return isEmpty() ? 0 : count; } // getCount
    public void m_41764_(int count) { if (this != EMPTY) this.count = count; } // setCount
    public void m_41769_(int n) { m_41764_(count + n); } // grow
    public void m_41774_(int n) { m_41769_(-n); } // shrink
    public void grow(int n) { m_41769_(n); }

    public int m_41741_() { return m_41720_().m_41459_(); } // getMaxStackSize

    public boolean m_150930_(Item other) { return m_41720_() == other; } // is(Item)
    public boolean is(Item other) { return m_150930_(other); }

    /** Whether the item (or its id) is a member of the item tag. */
    public boolean m_204117_(TagKey<Item> tagKey) { // is(TagKey)
        return !isEmpty() && (tagKey.contains(item) || tagKey.contains(BuiltInRegistries.ITEM.getKey(item)));
    }

    /** Takes up to {@code amount} off this stack into a new one. */
    public ItemStack m_41620_(int amount) { // split
        int n = Math.min(amount, m_41613_());
        ItemStack taken = m_255036_(n);
        m_41774_(n);
        return taken;
    }

    public ItemStack m_41777_() { // copy
        if (isEmpty()) return EMPTY;
        ItemStack c = new ItemStack(item, count, tag);
        c.popTime = popTime;
        return c;
    }

    public ItemStack m_255036_(int count) { // copyWithCount
        if (isEmpty()) return EMPTY;
        ItemStack c = m_41777_();
        c.m_41764_(count);
        return c;
    }

    public static boolean m_150942_(ItemStack a, ItemStack b) { // isSameItemSameTags
        return a.m_41720_() == b.m_41720_() && java.util.Objects.equals(a.tag, b.tag);
    }

    // ---- tag ----

    @Nullable public CompoundTag m_41783_() { return tag; } // getTag
    public boolean m_41782_() { return !isEmpty() && tag != null && !tag.isEmpty(); } // hasTag
    public CompoundTag m_41784_() { if (tag == null) tag = new CompoundTag(); return tag; } // getOrCreateTag
    public void m_41751_(@Nullable CompoundTag tag) { this.tag = tag; } // setTag

    /** The compound under {@code key} in the tag, made if absent. */
    public CompoundTag m_41698_(String key) { // getOrCreateTagElement
        CompoundTag t = m_41784_();
        if (!t.contains(key, 10)) t.put(key, new CompoundTag());
        return t.getCompound(key);
    }

    @Nullable public CompoundTag m_41737_(String key) { // getTagElement
        return tag != null && tag.contains(key, 10) ? tag.getCompound(key) : null;
    }

    // ---- name ----

    /** The custom name (display.Name) when set, else the item's name. */
    public Component m_41786_() { // getHoverName
        CompoundTag display = m_41737_("display");
        if (display != null && display.contains("Name", 8)) {
            Component named = Component.Serializer.m_130701_(display.getString("Name"));
            if (named != null) return named;
        }
        return m_41720_().m_7626_(this);
    }

    public ItemStack m_41714_(@Nullable Component name) { // setHoverName
        if (name == null) {
            CompoundTag display = m_41737_("display");
            if (display != null) display.remove("Name");
        } else {
            m_41698_("display").putString("Name", Component.Serializer.m_130703_(name));
        }
        return this;
    }

    public boolean m_41788_() { // hasCustomHoverName
        CompoundTag display = m_41737_("display");
        return display != null && display.contains("Name", 8);
    }

    // ---- enchantment glint, food ----

    public boolean m_41793_() { return tag != null && !tag.getList("Enchantments", 10).isEmpty(); } // isEnchanted
    public boolean m_41614_() { return m_41720_().m_41472_(); } // isEdible

    // ---- damage ----

    public boolean m_41763_() { return !isEmpty() && m_41720_().m_41462_() > 0; } // isDamageableItem
    public int m_41776_() { return m_41720_().m_41462_(); } // getMaxDamage
    public int m_41773_() { return tag == null ? 0 : tag.getInt("Damage"); } // getDamageValue
    public void m_41721_(int damage) { m_41784_().putInt("Damage", Math.max(0, damage)); } // setDamageValue
    public boolean m_41768_() { return m_41763_() && m_41773_() > 0; } // isDamaged

    /** Wears the stack; when worn out it breaks (shrinks by one) and calls {@code onBroken}. */
    public <T extends LivingEntity> void m_41622_(int amount, T entity, Consumer<T> onBroken) { // hurtAndBreak
        // Damageability here rests on max damage alone, while vanilla also exempts stacks whose
        // tag sets Unbreakable; and only creative players are spared, where vanilla also skips all
        // wear on the client side.
        if (!m_41763_() || amount <= 0) return;
        if (entity instanceof Player p && p.m_150110_().f_35937_) return;
        // The whole amount is added, whereas vanilla first lowers it by the Unbreaking level.
        int damage = m_41773_() + amount;
        m_41721_(damage);
        if (damage >= m_41776_()) {
            onBroken.accept(entity);
            m_41774_(1);
            m_41721_(0);
        }
    }

    // ---- NBT ----

    /** Writes id, Count and tag into {@code out}. */
    public CompoundTag m_41739_(CompoundTag out) { // save
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(m_41720_());
        out.putString("id", id == null ? "minecraft:air" : id.toString());
        out.putByte("Count", (byte) m_41613_());
        if (tag != null) out.put("tag", tag.copy());
        return out;
    }
    public CompoundTag save(CompoundTag out) { return m_41739_(out); }

    /** Reads what {@link #m_41739_} wrote; EMPTY for an unknown id. */
    public static ItemStack m_41712_(CompoundTag in) { // of
        Item item = BuiltInRegistries.ITEM.get(new ResourceLocation(in.getString("id")));
        if (item == null || item == Items.f_41852_) return EMPTY;
        ItemStack s = new ItemStack(item, in.getByte("Count"));
        if (in.contains("tag", 10)) s.tag = in.getCompound("tag").copy();
        return s;
    }
    public static ItemStack of(CompoundTag in) { return m_41712_(in); }

    // ---- use, delegating to the item ----

    public InteractionResultHolder<ItemStack> m_41682_(Level level, Player player, InteractionHand hand) { // use
        return m_41720_().m_7203_(level, player, hand);
    }
    public InteractionResult m_41661_(UseOnContext context) { return m_41720_().m_6225_(context); } // useOn
    public InteractionResult m_41647_(Player player, LivingEntity target, InteractionHand hand) { // interactLivingEntity
        return m_41720_().m_6880_(this, player, target, hand);
    }
    public void m_41666_(Level level, Entity entity, int slot, boolean selected) { // inventoryTick
        if (popTime > 0) popTime--;
        if (!isEmpty()) m_41720_().m_6883_(this, level, entity, slot, selected);
    }
    /**
     * Only the hover name and the item's own lines are listed; vanilla also adds enchantments,
     * attribute modifiers, durability and, with advanced tooltips, the item id.
     */
    public List<Component> m_41651_(@Nullable Player player, TooltipFlag flag) { // getTooltipLines
        List<Component> lines = new java.util.ArrayList<>();
        lines.add(m_41786_());
        m_41720_().m_7373_(this, player == null ? null : player.m_9236_(), lines, flag);
        return lines;
    }

    @Override public String toString() { return m_41613_() + " " + m_41720_(); }
}
