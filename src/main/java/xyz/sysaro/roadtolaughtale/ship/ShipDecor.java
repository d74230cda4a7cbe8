/*
 * Describes one decoration placed on a ship: its slot number, the exact block state, the item it
 * came from and, for chest and barrel blocks, a container of stored items. Static checks decide
 * which item stacks may become decorations and which block states carry storage, and the instance
 * checks identify blocks with special handling. Two save methods write either only the visible
 * data or the visible data plus the container items into a single tag, and load reads either form
 * back. deckAccess supplies a container access object for menus opened from a decoration.
 */
package xyz.sysaro.roadtolaughtale.ship;

import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.IntFunction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.DoublePlantBlock;
import net.minecraft.world.level.block.EnderChestBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.TorchBlock;
import net.minecraft.world.level.block.piston.PistonBaseBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

/**
 * 一件船上装饰: 占用的槽位、完整的 {@link BlockState} 与对应物品.
 * 箱/桶类方块 ({@link #hasContainer}) 额外附带 {@link #container}.
 */
public final class ShipDecor {
    /** 装饰箱 UI 槽位数 (单箱). */
    public static final int CHEST_SLOTS = 27;

    /**
     * Written as "Slot" and passed to the container factory on load, so a restored container is
     * tied to the same slot.
     */
    public final int slot;
    public final BlockState state;
    public final ItemStack item;
    /** 自带容器时的藏货箱, 否则 null. */
    @Nullable
    public final SimpleContainer container;

    public ShipDecor(int slot, BlockState state, ItemStack item, @Nullable SimpleContainer container) {
        this.slot = slot;
        this.state = state;
        this.item = item;
        this.container = container;
    }

    /** 可放置为装饰方块的物品: 方块物品, 排除门/双格植物/液体/活塞及不可见方块. */
    public static boolean canPlace(ItemStack stack) {
        // Rejecting non-block items here is what lets stateFor cast without checking, so stateFor
        // should only receive stacks that pass this test.
        if (!(stack.m_41720_() instanceof BlockItem bi)) return false;
        Block b = bi.m_40614_();
        return !(b instanceof DoorBlock)
                && !(b instanceof DoublePlantBlock)
                && !(b instanceof LiquidBlock)
                && !(b instanceof PistonBaseBlock)
                && b.m_49966_().m_60799_() != RenderShape.INVISIBLE;
    }

    /** 该方块带可存取的容器 (箱/桶). */
    public static boolean hasContainer(BlockState s) {
        return s.m_60734_() instanceof ChestBlock || s.m_60734_() instanceof BarrelBlock;
    }

    /** 是否末影箱. */
    public boolean isEnderChest() {
        return state.m_60734_() instanceof EnderChestBlock;
    }

    /** 是否为 {@link Blocks#f_50091_}. */
    public boolean isCraftingTable() {
        return state.m_60713_(Blocks.f_50091_);
    }

    /** 灯笼或火把. */
    public boolean isLantern() {
        return state.m_60734_() instanceof LanternBlock || state.m_60734_() instanceof TorchBlock;
    }

    /** 是否营火且处于 lit=true. */
    public boolean isLitCampfire() {
        // The property is checked for presence before it is read, because reading a property a
        // state lacks throws.
        return state.m_60734_() instanceof CampfireBlock && state.m_61138_(BlockStateProperties.f_61443_)
                && state.m_61143_(BlockStateProperties.f_61443_);
    }

    public static BlockState stateFor(ItemStack stack) {
        Block b = ((BlockItem) stack.m_41720_()).m_40614_();
        // Always returns the default state, so block-state data carried by the item stack is not
        // applied.
        return b.m_49966_();
    }

    /** 仅可视数据 (Slot/State/Item), 不含容器内容. */
    public CompoundTag saveVisual() {
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("Slot", slot);
        tag.m_128365_("State", NbtUtils.m_129202_(state));
        // The item is saved with its count and tag so it can be handed back unchanged.
        tag.m_128365_("Item", item.m_41739_(new CompoundTag()));
        return tag;
    }

    /** 完整持久化 (含箱内物品). */
    public CompoundTag save() {
        CompoundTag tag = saveVisual();
        if (container != null) {
            // The contents are copied slot by slot into a list sized to the container and written
            // into the same tag as the visual data, which is where load reads them from.
            NonNullList<ItemStack> list = NonNullList.m_122780_(container.m_6643_(), ItemStack.f_41583_);
            for (int i = 0; i < list.size(); i++) list.set(i, container.m_8020_(i));
            ContainerHelper.m_18973_(tag, list);
        }
        return tag;
    }

    @Nullable
    public static ShipDecor load(CompoundTag tag, @Nullable IntFunction<SimpleContainer> containerFactory) {
        // The block state is resolved through the block registry lookup; a result that is air
        // makes the whole entry load as null, so callers must handle a null return.
        BlockState state = NbtUtils.m_247651_(
                BuiltInRegistries.f_256975_.m_255303_(), tag.m_128469_("State"));
        if (state.m_60795_()) return null;
        ItemStack item = ItemStack.m_41712_(tag.m_128469_("Item"));
        // If the saved item is missing or empty, it is rebuilt from the state's block.
        if (item.m_41619_()) item = new ItemStack(state.m_60734_());
        int slot = tag.m_128451_("Slot");
        SimpleContainer container = null;
        // The container is rebuilt only when a factory is given and the block is a chest or
        // barrel; with a null factory, only the visual data loads and any saved items are ignored.
        if (containerFactory != null && hasContainer(state)) {
            container = containerFactory.apply(slot);
            // The list takes its size from the factory's container, so saved slot indexes outside
            // that range are not loaded.
            NonNullList<ItemStack> list = NonNullList.m_122780_(container.m_6643_(), ItemStack.f_41583_);
            ContainerHelper.m_18980_(tag, list);
            for (int i = 0; i < list.size(); i++) container.m_6836_(i, list.get(i));
        }
        return new ShipDecor(slot, state, item, container);
    }

    /**
     * 装饰容器的 {@link ContainerLevelAccess}: 求值始终为空,
     * 执行时以给定的 level 与 pos 调用.
     */
    public static ContainerLevelAccess deckAccess(Level level, BlockPos pos) {
        return new ContainerLevelAccess() {
            // An evaluate call never runs the function and always returns empty, so any caller
            // check that depends on a position falls back to its default.
            @Override public <T> Optional<T> m_6721_(BiFunction<Level, BlockPos, T> fn) {
                // 不提供方块位置, 依赖求值结果的校验走各自的默认值
                return Optional.empty();
            }

            @Override public void m_39292_(BiConsumer<Level, BlockPos> fn) {
                // An execute call always runs the callback with the level and position captured
                // when deckAccess was called.
                fn.accept(level, pos);
            }
        };
    }
}
