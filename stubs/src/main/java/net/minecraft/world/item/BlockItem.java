// Stand-in for net.minecraft.world.item.BlockItem (written from the mod's calls): an item that places its block.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private Block block;
    private final ResourceLocation blockId;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
        this.blockId = null;
        f_41373_.put(block, this);
    }

    /** A vanilla block item whose block is looked up by id when first needed. */
    BlockItem(ResourceLocation blockId, Properties properties) {
        super(properties);
        this.blockId = blockId;
    }

    public Block m_40614_() { // getBlock
        if (block == null && blockId != null) {
            try { Class.forName("net.minecraft.world.level.block.Blocks"); } catch (ClassNotFoundException ignored) { }
            block = BuiltInRegistries.BLOCK.get(blockId);
            if (block != null) f_41373_.putIfAbsent(block, this);
        }
        return block;
    }

    @Override public String m_5524_() { // getDescriptionId: the block's
        ResourceLocation id = m_40614_() == null ? null : BuiltInRegistries.BLOCK.getKey(m_40614_());
        return id == null ? super.m_5524_() : "block." + id.getNamespace() + "." + id.getPath();
    }

    /** Places the block against the clicked face (or into the clicked air), then uses up one item. */
    @Override public InteractionResult m_6225_(UseOnContext context) { // useOn
        return m_40576_(new BlockPlaceContext(context));
    }

    public InteractionResult m_40576_(BlockPlaceContext context) { // place
        Block b = m_40614_();
        if (b == null) return InteractionResult.FAIL;
        Level level = context.m_43725_();
        BlockPos pos = context.m_8083_();
        BlockState state = b.m_5573_(context);
        if (state == null) return InteractionResult.FAIL;
        BlockState replaced = level.m_8055_(pos);
        if (!level.m_7731_(pos, state, 11)) return InteractionResult.FAIL;
        Player player = context.m_43723_();
        if (player != null && !level.f_46443_) { // Forge: an entity placed a block (cancelled: the old block is back)
            BlockState against = level.m_8055_(pos.m_121945_(context.m_43719_().m_122424_()));
            if (net.minecraftforge.common.MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.level.BlockEvent.EntityPlaceEvent(
                    new net.minecraftforge.common.util.BlockSnapshot(level.m_46472_(), level, pos, replaced), against, player))) {
                level.m_7731_(pos, replaced, 11);
                return InteractionResult.FAIL;
            }
        }
        ItemStack stack = context.m_43722_();
        if (player == null || !player.m_150110_().f_35937_) stack.m_41774_(1);
        return InteractionResult.m_19078_(level.f_46443_);
    }
}
