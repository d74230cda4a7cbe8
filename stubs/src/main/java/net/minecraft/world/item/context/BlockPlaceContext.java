// Stand-in for net.minecraft.world.item.context.BlockPlaceContext (written from the mod's calls): where a block goes.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;

public class BlockPlaceContext extends UseOnContext {
    private final boolean replaceClicked;
    private final BlockPos placePos;

    public BlockPlaceContext(UseOnContext context) {
        super(context.m_43725_(), context.m_43723_(), context.m_43724_(), context.m_43722_(), context.m_43718_());
        BlockPos clicked = context.m_8083_();
        this.replaceClicked = context.m_43725_().m_8055_(clicked).m_60795_();
        this.placePos = replaceClicked ? clicked : clicked.m_121945_(context.m_43719_());
    }

    /** The clicked block when it is air, else the block against the clicked face. */
    @Override public BlockPos m_8083_() { return placePos; } // getClickedPos
}
