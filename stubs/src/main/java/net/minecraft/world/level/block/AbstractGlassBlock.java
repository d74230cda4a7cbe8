// Stand-in for net.minecraft.world.level.block.AbstractGlassBlock (written from the mod's calls).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class AbstractGlassBlock extends Block {
    public AbstractGlassBlock(BlockBehaviour.Properties properties) { super(properties); }
}
