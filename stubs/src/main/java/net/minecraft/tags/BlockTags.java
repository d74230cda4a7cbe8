// Stand-in for net.minecraft.tags.BlockTags (written from the mod's calls): the vanilla block tags the mod names.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

public final class BlockTags {
    private static TagKey<Block> tag(String name) { return TagKey.m_203882_(Registries.BLOCK, new ResourceLocation("minecraft", name)); }

    public static final TagKey<Block> f_13029_ = tag("sand"); // SAND
    public static final TagKey<Block> f_13035_ = tag("leaves"); // LEAVES
    public static final TagKey<Block> f_13061_ = tag("base_stone_overworld"); // BASE_STONE_OVERWORLD
    public static final TagKey<Block> f_13076_ = tag("fire"); // FIRE
    public static final TagKey<Block> f_13087_ = tag("campfires"); // CAMPFIRES
    public static final TagKey<Block> f_13089_ = tag("wool"); // WOOL
    public static final TagKey<Block> f_13106_ = tag("logs"); // LOGS
    public static final TagKey<Block> f_144274_ = tag("dirt"); // DIRT
    public static final TagKey<Block> f_144279_ = tag("snow"); // SNOW
    public static final TagKey<Block> f_198156_ = tag("terracotta"); // TERRACOTTA
}
