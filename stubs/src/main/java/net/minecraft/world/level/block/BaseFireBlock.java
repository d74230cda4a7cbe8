// Stand-in for net.minecraft.world.level.block.BaseFireBlock (written from the mod's calls).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class BaseFireBlock extends Block {
    public BaseFireBlock(BlockBehaviour.Properties properties) { super(properties); }
}
